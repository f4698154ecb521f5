/*
 * Parses hex text frames that arrive from a device, keyed by its MAC address, and records the
 * decoded values in a per-MAC DeviceWorkInfo held in a shared map. Each frame is split into a
 * head, a type code, a body and a trailer. The head picks the read, write, write-all or OTA reply
 * path, and the type code or register prefix then picks the DeviceWorkInfo method that does the
 * decoding. After each decode an Android broadcast carrying the MAC is sent, so receivers can read
 * the updated state from the map. The companion holds a singleton, and initDataInfo has to run
 * before any frame is parsed.
 */
package com.inuker.bluetooth.data

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import com.smart.datalibrary.data.http.HttpHelper
import com.smart.datalibrary.data.http.InitSDK
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * The context passed to the first getInstance call is the one used for every broadcast this class
 * sends.
 */
class DataAnalysisHelper(context: Context) {
    lateinit var mContext: Context
    private var strData: String? = null
    init {
        mContext = context
    }
    fun analysisPress(mac: String, strData: String) {
        if (mContext == null) Log.e("TAG", "analysisPress:mcontent为空 ")
    }

    // Frame layout: 4-char head, 2-char type, payload, 4-char trailer
    fun analysisPressValueByCan(mac: String, strData: String) {
        // The parser ends the whole process unless initDataInfo has stored an application first,
        // so initDataInfo must be called before any frame arrives.
        if (dataApplication == null) {
            Process.killProcess(Process.myPid())
        }
        // Creates the DeviceWorkInfo for a MAC the first time it is seen and reuses it afterwards.
        // Either way, the shared deviceState is repointed to that entry, so it always holds the
        // state of the last device parsed.
        if (deviceStateMap[mac] == null) {
            deviceState = DeviceWorkInfo(mac)
            deviceStateMap[mac] = deviceState
        } else {
            deviceState = deviceStateMap[mac]!!
        }
        // Ten characters is the smallest length at which the head, type and trailer substrings
        // below stay in range.
        if (strData.length < 10) {
            Log.e("TAG", "analysisPressValueByCan: frame too short $strData")
            return
        }
        val dataHead = strData.substring(0, 4)
        val dataType = strData.substring(4, 6)
        val dataBody = strData.substring(6, strData.length - 4)
        // The head comparison is case-sensitive, while the type codes below are matched ignoring
        // case.
        if (dataHead.equals(BaseVolume.CMD_HEAD_READ, ignoreCase = false)) {
            // Each read type code sends the body to one DeviceWorkInfo decoder and then sends a
            // broadcast named after that decoder. A type code that matches no branch is dropped
            // without any broadcast.
            if (dataType.equals("7C", ignoreCase = true)) {
                deviceState.analysisRunDataInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_RUNINFO").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("20", ignoreCase = true)) {
                deviceState.analysisRunDataInfoByLastBatteryValue(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_RUNINFO_LAST_BATTERY_V").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("52", ignoreCase = true)) {
                deviceState.analysisSetDataInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_SETINFO").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("40", ignoreCase = true)) {
                deviceState.analyVersionDataInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_VERSION").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("06", ignoreCase = true)) {
                deviceState.analyPwdDataInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_PWD").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("12", ignoreCase = true)) {
                deviceState.analyJunHengStateInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("0A", ignoreCase = true)) {
                deviceState.analyJunHengSetValueInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("04", ignoreCase = true)) {
                // The body goes to the communication-mode/protocol-type decoder only if it has at
                // least 6 characters and chars 0–1 and chars 4–5 are both "00". For example, body
                // "000100" takes that path and returns early, while body "010203" falls through to
                // the product-date decoder.
                if (dataBody.length >= 6) {
                    val dataBodyHead04 = dataBody.substring(0, 2)
                    if (dataBodyHead04.equals("00")) {
                        val dataBodyHeader =  dataBody.substring(4, 6)
                        if (dataBodyHeader.equals("00")) {
                            deviceState.analyCommunicationModeProtocolTypeInfo(dataBody)
                            mContext.sendBroadcast(
                                Intent("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE").putExtra(
                                    "BLE_MAC",
                                    mac
                                )
                            )
                            return
                        }
                    }
                }
                deviceState.analyProductDate(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_READ_COMMUNICATION_PRODUCT_DATE").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("FE", ignoreCase = true)) {
                deviceState.analyHistoryInfo(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_READ_HISTORY_REPLY").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            }else if (dataType.equals("18", ignoreCase = true)) {
                deviceState.analySNCode(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_BMS_OTA_DATA_SNCODE").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            } else if (dataType.equals("02", ignoreCase = true) && dataBody.length >= 4) {
                // The isD7 flag, set through setD7, decides whether these four hex characters are
                // read as forceStart or as the calefaction flag. A non-hex value makes toInt(16)
                // throw out of this method.
                if (isD7) {
                    deviceState.forceStart = dataBody.substring(0, 4).toInt(16)
                    mContext.sendBroadcast(
                        Intent("BROADCAST_READ_FORCESTART").putExtra(
                            "BLE_MAC",
                            mac
                        )
                    )
                } else {
                    val strJHED = dataBody.substring(0, 4)
                    // Only the exact value 1 turns calefaction on. Body "0001" gives true, and
                    // "0002" gives false.
                    deviceState.calefaction = strJHED.toInt(16) == 1
                    deviceState.strCalefaction = dataBody.substring(0, 4)
                    mContext.sendBroadcast(
                        Intent("BROADCAST_READ_CALEFACTION").putExtra(
                            "BLE_MAC",
                            mac
                        )
                    )
                }
            }else if (dataType.equals("FC", ignoreCase = true)) {
                deviceState.analyAliData00To7E(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_BMS_ALI_DATA_00TO7E").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            }else if (dataType.equals("E0", ignoreCase = true)) {
                deviceState.analyAliData80ToEF(dataBody)
                mContext.sendBroadcast(
                    Intent("BROADCAST_BMS_ALI_DATA_80TOEF").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            }
        } else if (dataHead.equals(BaseVolume.CMD_HEAD_WRITE, ignoreCase = false)) {
            // Here dataLength is everything between the head and the trailer: a 4-character
            // register prefix followed by a 4-character value.
            val dataLength = strData.substring(4, strData.length-4)
            // Eight characters are needed so that both substring(0, 4) and substring(4, 8) below
            // stay in range.
            if (dataLength.length < 8) {
                Log.e("TAG", "analysisPressValueByCan: frame too short $strData")
                return
            }
            if (dataLength.length > 3) {
                val isS006Or002 = dataLength.substring(0, 4)
                // The register prefix is matched ignoring case. For example, "00d70001" stores
                // forceStart = 1 and broadcasts the raw value "0001".
                if (isS006Or002.equals("00D1", ignoreCase = true)) {
                    deviceState.strCommunicationMode = (dataLength.substring(4, 8).toInt(16))
                    mContext.sendBroadcast(
                        Intent("BROADCAST_READ_COMMUNICATION_MODE").putExtra(
                            "BLE_MAC",
                            mac
                        )
                    )
                } else if (dataLength.substring(0, 4).equals("00D2", ignoreCase = true)) {
                    // This register only updates the stored protocol type and sends no broadcast
                    // of its own. The generic write broadcast below still goes out.
                    deviceState.strProtocolType =(dataLength.substring(4, 8).toInt(16))
                } else if (dataLength.substring(0, 4).equals("00D7", ignoreCase = true)) {
                    deviceState.forceStart =(dataLength.substring(4, 8).toInt(16))
                    mContext.sendBroadcast(
                        Intent("BROADCAST_WRITE_FORCESTART").putExtra(
                            "BLE_MAC",
                            mac
                        ).putExtra(
                            "BROADCAST_BMS_WRITE_DATA_VALUE",
                            dataLength.substring(4, 8)
                        )
                    )
                    Log.e("验证D7D8", "写D7的回复 $strData")
                } else if (dataLength.substring(0, 4).equals("00D8", ignoreCase = true)) {
                    deviceState.calefaction = (dataLength.substring(4, 8).toInt(16) == 1)
                    mContext.sendBroadcast(
                        Intent("BROADCAST_WRITE_CALEFACTION").putExtra(
                            "BLE_MAC",
                            mac
                        )
                    )
                    Log.e("验证D7D8", "写D8的回复 $strData")
                }
            }
            // Every write reply of valid length ends with this generic broadcast, whether or not a
            // register prefix matched above. It carries chars 2–3 of the prefix and the
            // 4-character value.
            Log.e("TAG", "analysisPressValueByCan: $dataLength")
            mContext.sendBroadcast(
                Intent("BROADCAST_BMS_WRITE_DATA").putExtra(
                    "BLE_MAC",
                    mac
                ).putExtra("D206", dataLength.subSequence(2, 4)).putExtra("BROADCAST_BMS_WRITE_DATA_VALUE", dataLength.substring(4, 8))
            )
        } else if (dataHead.equals(BaseVolume.CMD_HEAD_WRITE_ALL, ignoreCase = false)) {
            val dataLength = strData.substring(4, strData.length-4)
            Log.e("TAG", "analysisPressValueByCan: 写多个的回复$dataLength")
            // Only a write-all reply starting with register "00D1" produces a broadcast. Other
            // write-all replies are just logged.
            if (dataLength.length >= 4 && dataLength.substring(0, 4).equals("00D1", ignoreCase = true)) {
                mContext.sendBroadcast(
                    Intent("BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE").putExtra(
                        "BLE_MAC",
                        mac
                    )
                )
            }
        } else if (dataHead == BaseVolume.CMD_BMS_OTA_HEAD) { // BMS OTA step reply, as the cloud path sends it (DemoApplication.SyncData)
            // The whole raw frame is forwarded unparsed. The broadcast is limited to this app's
            // own package.
            mContext.sendBroadcast(Intent("BROADCAST_BMS_OTA_DATA").setPackage(mContext.packageName).putExtra("BLE_MAC", mac).putExtra("BMSOTADATA", strData))
        } else if (dataHead == BaseVolume.CMD_HEAD_WRITE_BIN_OTA_ALL_REPLY && strData.startsWith("0F", 4)) { // .bin OTA reply: 5110 0Fxx count data CRC
            // The reply ID is chars 4–7, and the result is everything from char 12 up to the
            // trailer, so chars 8–11 are not forwarded.
            mContext.sendBroadcast(Intent("BROADCAST_BMS_BIN_UP_REPLY").setPackage(mContext.packageName).putExtra("BLE_MAC", mac)
                .putExtra("BROADCAST_BMS_BIN_UP_ID_REPLY", strData.substring(4, 8)).putExtra("BROADCAST_BMS_BIN_UP_RESULT_REPLY", strData.substring(12, strData.length - 4)))
        }
    }

    companion object {
        /**
         * The singleton is created lazily by getInstance and never replaced.
         */
        lateinit var dataAnalysisHelper: DataAnalysisHelper
        /**
         * This is the shared, mutable pointer to the most recently parsed device. Its empty-MAC
         * placeholder stays in place until the first frame arrives.
         */
        var deviceState = DeviceWorkInfo("")
        private var dataApplication: Application? = null
        /**
         * Receivers of the broadcasts look up a device here by the BLE_MAC extra. Entries are
         * added but never removed.
         */
        var deviceStateMap = HashMap<String, DeviceWorkInfo>()
        @JvmStatic
        fun getInstance(con: Context): DataAnalysisHelper {
            // Later calls ignore the context argument once the instance exists. The check and
            // assignment are not synchronized.
            if (!Companion::dataAnalysisHelper.isInitialized) {
                dataAnalysisHelper = DataAnalysisHelper(con)
            }
            return dataAnalysisHelper
        }

        var isD7 = false
        /**
         * The JvmName annotations give these accessors JVM names that differ from the getters
         * generated for the properties they return, so both can coexist.
         */
        @JvmName("deviceStateMapFn") fun getDeviceStateMap() = deviceStateMap
        @JvmName("deviceStateFn") fun getDeviceState() = deviceState
        @JvmName("setD7Fn") fun setD7(b: Boolean) { isD7 = b }

        var nowReadLocaction = 0

        /**
         * This stores the application that the frame parser checks for, after setting up the SDK,
         * and then requests the app state link through HttpHelper.
         */
        fun initDataInfo(con: Context, application: Application) {
            InitSDK(con, application)
            dataApplication = application
            HttpHelper.getInstance().getAPPStateLink()
        }
    }
}
