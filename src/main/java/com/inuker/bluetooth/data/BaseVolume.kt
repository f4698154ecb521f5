/*
 * Holds the shared string keys, hex command heads and numeric codes, plus static helpers that move
 * between hex text, bytes, binary text and ASCII codes. hexStringToBytes and bytesToHexString
 * convert in opposite directions, and getCRC runs on top of hexStringToBytes to produce a checksum
 * as four hex digits. The helpers keep no state, so they can be called in any order from any
 * thread. stringToAscii and asciiToString use the same comma-separated format, so text can be
 * encoded with one and decoded with the other.
 */
package com.inuker.bluetooth.data

class BaseVolume {
    companion object {
        const val CMD_HEAD_READ = "D203"
        const val CMD_HEAD_READ_8103 = "5103"
        const val CMD_HEAD_WRITE = "D206"
        const val CMD_HEAD_WRITE_ALL = "D210"
        const val CMD_HEAD_WRITE_8110 = "5110"
        const val BLE_MAC_LIST = "BLE_MAC_LIST"
        const val BLE_MAC = "BLE_MAC"
        const val BLE_CONNECT = "BLE_CONNECT"
        const val BLE_CONNECT_STATE = "BLE_CONNECT_STATE"
        const val BLE_CONNECTING =  0
        const val BLE_CONNECT_SUCCEED = 1
        const val BLE_CONNECT_FAIL =  2

        const val BLE_APPLICATION_RECORD = "BLE_APPLICATION_RECORD"
        const val BLE_APPLICATION_RECORD_4G = "BLE_APPLICATION_RECORD_4G"
        const val BIND_DEV_SUCCESS = "BIND_DEV_SUCCESS"
        const val CMD_HEAD_READ_8103_ACTION = "CMD_HEAD_READ_8103_ACTION"
        const val CMD_HEAD_WRITE_8110_ACTION = "CMD_HEAD_WRITE_8110_ACTION"

        //    广播
        const val BROADCAST_RECVPIPE_TYPE_BLE_MAC = "BROADCAST_RECVPIPE_TYPE_BLE_MAC"
        const val BROADCAST_RECVPIPE_TYPE_PWD = "BROADCAST_RECVPIPE_TYPE_PWD"
        const val BROADCAST_RECVPIPE_TYPE_RUNINFO = "BROADCAST_RECVPIPE_TYPE_RUNINFO"
        const val BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V =
            "BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V"
        const val BROADCAST_RECVPIPE_TYPE_SETINFO = "BROADCAST_RECVPIPE_TYPE_SETINFO"
        const val BROADCAST_RECVPIPE_TYPE_SETI_PWD = "BROADCAST_RECVPIPE_TYPE_SETI_PWD"
        const val BROADCAST_RECVPIPE_TYPE_SETI_RESULT = "BROADCAST_RECVPIPE_TYPE_SETI_RESULT"
        const val BROADCAST_RECVPIPE_TYPE_VERSION = "BROADCAST_RECVPIPE_TYPE_VERSION"
        const val BROADCAST_RECVPIPE_TYPE_BLE_STATE = "BROADCAST_RECVPIPE_TYPE_BLE_STATE"
        const val BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE = "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE"
        const val BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET = "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET"
        const val BROADCAST_RECVPIPE = "BROADCAST_RECVPIPE"
        const val BROADCAST_SEND_PID = "BROADCAST_SEND_PID"
        const val BROADCAST_SEND_CODE = "BROADCAST_SEND_CODE"
        const val BROADCAST_SEND_LENGTH = "BROADCAST_SEND_LENGTH"
        const val BROADCAST_SEND_RESULT = "BROADCAST_SEND_RESULT"  //    返回结果
        const val BROADCAST_SEND_TIMEOUT = "BROADCAST_SEND_TIMEOUT"
        const val BROADCAST_OTA = "BROADCAST_OTA"
        const val BROADCAST_READ_FORCESTART = "BROADCAST_READ_FORCESTART"
        const val BROADCAST_READ_COMMUNICATION_PRODUCT_DATE = "BROADCAST_READ_COMMUNICATION_PRODUCT_DATE" //    通讯板的生产日期
        const val BROADCAST_READ_COMMUNICATION_MODE = "BROADCAST_READ_COMMUNICATION_MODE" //    通讯的模式
        const val BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE = "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE" //    通讯的模式和协议
        const val BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE = "BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE" //    通讯的模式和协议类型
        const val BROADCAST_READ_HISTORY_REPLY = "BROADCAST_READ_HISTORY_REPLY" //    历史数据
        const val BROADCAST_SEND_E_MAIL_REPLY = "BROADCAST_SEND_E_MAIL_REPLY" //    邮箱数据
        const val BROADCAST_QUERY_VERSIONS = "BROADCAST_QUERY_VERSIONS" //    版本更新
        const val BROADCAST_CHANGE_NAME_RECONNECTION = "BROADCAST_CHANGE_NAME_RECONNECTION" //   重新连接
        const val BROADCAST_WRITE_CALEFACTION = "BROADCAST_WRITE_CALEFACTION" //   写加热
        const val BROADCAST_READ_CALEFACTION = "BROADCAST_READ_CALEFACTION" //    读加热
        const val BROADCAST_WRITE_FORCESTART = "BROADCAST_WRITE_FORCESTART" //  写强制启动
        const val BROADCAST_READ_FORCESTART_AND_CALEFACTION = "BROADCAST_READ_FORCESTART_AND_CALEFACTION" //  读加热和强制启动
        const val BROADCAST_SEND_CHANGE_NAME = "BROADCAST_SEND_CHANGE_NAME" //  改名
        const val CONNECT_TYPE = "CONNECT_TYPE" //  连接类型
        const val BROADCAST_BMS_OTA_DATA = "BROADCAST_BMS_OTA_DATA" //  BMS升级data
        const val BROADCAST_BMS_WRITE_DATA = "BROADCAST_BMS_WRITE_DATA" //  BMS升级回复 写到哪里
        const val BROADCAST_BMS_WRITE_DATA_VALUE = "BROADCAST_BMS_WRITE_DATA_VALUE" //  BMS升级回复 写到哪里
        const val BROADCAST_BMS_OTA_DATA_SNCODE = "BROADCAST_BMS_OTA_DATA_SNCODE" //  BMSsn码
        const val BROADCAST_BMS_OTA_DATA_FAILURE = "BROADCAST_BMS_OTA_DATA_FAILURE" //  BMSOTA失败
        const val BROADCAST_BMS_ALI_DATA_00TO7E = "BROADCAST_BMS_ALI_DATA_00TO7E" //  BMS_ALI 00TO7E
        const val BROADCAST_BMS_ALI_DATA_80TOEF = "BROADCAST_BMS_ALI_DATA_80TOEF" //  BMS_ALI 80TOEF
        const val BROADCAST_BMS_MOS_TEMPERATURE = "BROADCAST_BMS_MOS_TEMPERATURE" //  BMS_ALI mos
        const val BROADCAST_BMS_BIN_UP_REPLY = "BROADCAST_BMS_BIN_UP_REPLY" //  BMS_ALI BIN升级信息
        const val BROADCAST_BMS_BIN_UP_ID_REPLY = "BROADCAST_BMS_BIN_UP_ID_REPLY" //  BMS_ALI ID
        const val BROADCAST_BMS_BIN_UP_CHECK_REPLY = "BROADCAST_BMS_BIN_UP_CHECK_REPLY" //  BMS_ALI 校验回复
        const val BROADCAST_BMS_BIN_UP_RESULT_REPLY = "BROADCAST_BMS_BIN_UP_RESULT_REPLY" //  BMS_ALI 升级结果
        const val CMD_HEAD_WRITE_BIN_OTA_UP_RESULT = "0F01" //  BIN升级文件发送结果
        const val CMD_HEAD_WRITE_BIN_OTA_OVER = "0F03" //  BIN升级完成
        const val CMD_HEAD_WRITE_BIN_OTA_SEND_FILE = "0F02" //  BIN升级文件发送
        const val CMD_HEAD_WRITE_BIN_OTA_SEND_FILE_REPLY = "0F04" //  BIN升级文件发送返回
        const val CMD_HEAD_WRITE_BIN_OTA_CHECK_STATE = "0F05" //  BIN升级文件查询状态
        /**
         * This reply head has the same value, "5110", as CMD_HEAD_WRITE_8110, so a frame matched
         * against one also matches the other.
         */
        const val CMD_HEAD_WRITE_BIN_OTA_ALL = "8110" //  8110  pc到从机
        const val CMD_HEAD_WRITE_BIN_OTA_ALL_REPLY = "5110" //  5110 从机到pc
        /**
         * Together with SERIES_CONNECTION_TYPE = 2 further down, the connection types are 0, 1 and
         * 2, so a new type needs a number outside that set.
         */
        const val SINGLE_UNIT_TYPE = 0//单机
        const val PARALLEL_CONNECTION_TYPE = 1//并机
        //        最大连接数
        const val MAXIMUM_CONNECTION_NUMBER = 6
        //        单机最大连接数
        const val MAXIMUM_CONNECTION_NUMBER_SINGLE_UNIT = 1
        const val SERIES_CONNECTION_TYPE = 2//串联

        const val CMD_BMS_OTA_HEAD = "A5FF"
        const val CMD_BMS_OTA_HEAD_FAILURE = "A501"

        const val CMD_BMS_OTA_COMMUNICATION_ADDRESS = "01"


        // CRC16 (Modbus) 校验，结果低字节在前
        @JvmStatic
        fun getCRC(strData: String): String {
            // Input must be hex text, two digits per byte; the CRC is computed over the decoded
            // bytes, not over the characters.
            val bytes = hexStringToBytes(strData) //获取byte数组

            // The register starts at 0xFFFF and each byte is folded in bit by bit. The returned
            // text swaps the two bytes so the low byte comes first: a final register of 0x1234 is
            // returned as "3412".
            var crc = 0xffff

            for (b in bytes) {
                // The mask turns a negative Byte such as 0xF0 (-16) into 240 before the xor, so no
                // sign bits reach the upper half of the register.
                crc = crc xor (b.toInt() and 0xff)
                for (j in 0 until 8) {
                    // On each of the eight shifts, the value 0xA001 is xored in only when the bit
                    // being shifted out is 1.
                    if (crc and 1 != 0) {
                        crc = crc shr 1 xor 0xa001
                    } else {
                        crc = crc shr 1
                    }
                }
            }

            // 高低字节交换
            return String.format("%04X", ((crc and 0xff00) shr 8) or ((crc and 0xff) shl 8))
        }

        //获取字节数组
        @JvmStatic
        fun hexStringToBytes(hexString: String?): ByteArray {
            // Null or empty input gives an empty array instead of an exception.
            if (hexString == null || hexString == "") {
                return ByteArray(0)
            }
            // Uppercasing is needed because charToByte only finds the digits 0-9 and A-F, so
            // "1af0" decodes the same as "1AF0".
            val hex = hexString.uppercase()
            // Integer division drops a trailing odd digit: "ABC" decodes to one byte, 0xAB.
            val len = hex.length / 2
            val chars = hex.toCharArray()
            val d = ByteArray(len)
            for (i in 0 until len) {
                val pos = i * 2
                // High digit shifted four bits, OR low digit: "F0" gives 15 shl 4 or 0 = 240,
                // stored as the Byte -16.
                d[i] = (charToByte(chars[pos]).toInt() shl 4 or charToByte(chars[pos + 1]).toInt()).toByte()
            }
            return d
        }

        //Char 转换成字节
        private fun charToByte(c: Char): Byte {
            // The index of the character in the digit string is its nibble value, for example 'C'
            // gives 12.
            return "0123456789ABCDEF".indexOf(c).toByte()
        }

        @JvmStatic
        fun bytesToHexString(src: ByteArray?): String {
            val stringBuilder = StringBuilder("")
            // Both null and an empty array give "".
            if (src == null || src.isEmpty()) {
                return ""
            }
            for (b in src) {
                // Masking with 0xFF maps the signed byte -1 to 255, so toHexString gives "ff"
                // rather than eight hex digits.
                val v = b.toInt() and 0xFF
                val hv = Integer.toHexString(v)
                // toHexString has no leading zero, so 0x0A would come out as "a"; adding a '0'
                // keeps two digits per byte, giving lowercase text such as "0aff".
                if (hv.length < 2) {
                    stringBuilder.append(0)
                }
                stringBuilder.append(hv)
            }
            return stringBuilder.toString()
        }

        /**
         * iValue 需要装换的十进制
         * iNumber 保留的字节数（ 8bit 一个字节）
         */
        fun intToBinary(iValue: Int, iNumber: Int): String {
            // toBinaryString has no leading zeros, so 5 gives "101"; a negative value gives all 32
            // bits.
            var binary = Integer.toBinaryString(iValue)//返回一个整数参数的二进制字符串表示形式
            //左侧补0
            for (index in 0 until iNumber * 8 - binary.length) {
                binary = "0$binary"
            }
            return binary
        }

        //    字符串转成以逗号分隔的ASCII码
        fun stringToAscii(value: String): String {
            // Each character's code is written in decimal: "Hi" gives "72,105", and an empty
            // string gives "".
            val sbu = StringBuffer()
            val chars = value.toCharArray() //将字符串转为字符数组
            for (i in chars.indices) {
                // The comma goes after every character except the last, so there is no trailing
                // separator.
                if (i != chars.size - 1) {
                    sbu.append(chars[i].code.toString()).append(",")
                } else {
                    sbu.append(chars[i].code)
                }
            }
            return sbu.toString()
        }

        //    以Ascii码表示的字符串转成字符串
        fun asciiToString(value: String): String {
            val sbu = StringBuffer()
            // Reverses stringToAscii by splitting on commas and turning each decimal code back
            // into a character: "72,105" gives "Hi".
            val chars = value.split(",").toTypedArray()
            for (i in chars.indices) {
                sbu.append(chars[i].toInt().toChar())
            }
            return sbu.toString()
        }

        // 字符串转化为十六进制编码
        fun convertStringToHex(str: String): String {
            // Each character code is written in lowercase hex with no padding: "AB" gives "4142".
            val chars = str.toCharArray()
            val hex = StringBuffer()
            for (i in chars.indices) {
                hex.append(Integer.toHexString(chars[i].code))
            }
            return hex.toString()
        }
    }
}
