/*
 * Builds hex command strings. Each function formats its numbers as fixed-width uppercase hex,
 * joins them after a fixed prefix, and appends the checksum that BaseVolume.getCRC computes over
 * that whole string. The functions share no state and may be called in any order.
 */
package com.inuker.bluetooth.data

class CreateCtrDataHelper {
    companion object {
        /**
         * 读取指令：D203 + 起始位置 + 读取长度 + CRC
         */
        fun getReadDataByLocNumber(iStartLoc: Int, iMaxLenght: Int): String {
            // %04X pads to four digits, so 200 becomes "00C8". Values above 0xFFFF yield more
            // digits and lengthen the frame.
            val sLoc = String.format("%04X", iStartLoc)
            val sLenght = String.format("%04X", iMaxLenght)
            var rq = "D203$sLoc$sLenght"
            return rq + BaseVolume.getCRC(rq)
        }

        fun getReadDataByLocNumber2(iStartLoc: Int, iMaxLenght: Int): String {
            val sLoc = String.format("%04X", iStartLoc)
            val sLenght = String.format("%04X", iMaxLenght)
            var rq = "8103$sLoc$sLenght"
            return rq + BaseVolume.getCRC(rq)
        }

        /**
         * 写单个数据
         */
        fun getWriteDataByLocNumber(iStartLoc: Int, iValue: Int): String {
            val sLoc = String.format("%04X", iStartLoc)
            val sValue = String.format("%04X", iValue)
            var rq = "D206$sLoc$sValue"
            return rq + BaseVolume.getCRC(rq)
        }

        fun getWriteDataByLocNumber2(iStartLoc: Int, iValue: Int): String {
            val sLoc = String.format("%04X", iStartLoc)
            // The value takes eight digits to fill the two words declared by the fixed count 0002,
            // so 1 becomes "00000001".
            val sValue = String.format("%08X", iValue)
            var rq = "8110${sLoc}0002${sValue}"
            return rq + BaseVolume.getCRC(rq)
        }

        fun getWritePwd(strPwd: String): String {
            // Password bytes use the platform default charset. The word count stays 0003 whatever
            // the password length.
            val strHex = BaseVolume.bytesToHexString(strPwd.toByteArray())
            var rq = "D21000C90003$strHex"
            return rq + BaseVolume.getCRC(rq)
        }


        /**
         * 写一段的指令
         */
        fun getWriteDataByLocNumber(iStartLoc: Int, iValue: String, number: Int): String {
            val sLoc = String.format("%04X", iStartLoc)
            val sNumber = String.format("%04X", number)
            // iValue is inserted unchanged, so the caller must pass hex whose length matches
            // number.
            var rq = "D210$sLoc$sNumber$iValue"
            return rq + BaseVolume.getCRC(rq)
        }

        fun getWriteTime(
            iStartLoc: Int,
            number: Int,
            year: Int,
            month: Int,
            day: Int,
            hour: Int,
            minute: Int,
            second: Int
        ): String {
            val sLoc = String.format("%04X", iStartLoc)
            val sNumber = String.format("%04X", number)

            // Year is sent as an offset from 2000, so 2024 becomes "18". Each field is one byte.
            val sYear = String.format("%02X", year - 2000)
            val sMonth = String.format("%02X", month)
            val sDay = String.format("%02X", day)
            val sH = String.format("%02X", hour)
            val sM = String.format("%02X", minute)
            val sS = String.format("%02X", second)
            var rq = "D210$sLoc$sNumber$sYear$sMonth$sDay$sH$sM$sS"
            return rq + BaseVolume.getCRC(rq)
        }

        fun getBinOTAData(
            location: String,
            lenght: String,
            data: String
        ): String {
            // Location and length are inserted as given, unpadded, so callers must pre-format
            // them.
            var rq = "8110$location$lenght$data"
            return rq + BaseVolume.getCRC(rq)
        }
    }
}
