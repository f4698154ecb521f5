/*
 * Applies one device-list response on the thread whose Handler runs it. On code 200 it refills the
 * fragment's wifiDeviceInfoBeanList from the parsed entries and numbers them. It then rebuilds the
 * selected list through UPIotList and broadcasts GET_BIND_DEV_LIST. A 401 calls logoutHttp
 * instead.
 */
package alterio

import android.content.Intent
import android.util.Log

import com.alibaba.fastjson.JSON
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.ilop.demo.page.bean.CKDeviceInfoBean
import com.inuker.bluetooth.library.utils.BluetoothUtils

import org.json.JSONObject

class DeviceListResponseRunnable(private val fragment: HomeFragment, private val response: IoTResponse) : Runnable {
    override fun run() {
        val resData = response.data
        val code = response.code
        if (code != 200) {
            if (code == 401) {
                fragment.logoutHttp()
            }
            return
        }
        // Cleared only once the code is 200, so a failed response keeps the current list.
        fragment.wifiDeviceInfoBeanList.clear()

        // If parsing throws after the clear, the list stays empty or partly filled, and neither
        // UPIotList nor the broadcast runs.
        try {
            resData?.let {
                if( resData is JSONObject){
                    Log.e(fragment.TAG, "onResponse: 获取到设备列表=" + it)
                    val aliyunDeviceInfoBeanList = JSON.parseArray(resData.getJSONArray("data").toString(), CKDeviceInfoBean::class.java)
                    for (i in aliyunDeviceInfoBeanList.indices) {
                        fragment.wifiDeviceInfoBeanList.add(aliyunDeviceInfoBeanList[i])
                    }

                    //重载WIFI设备排序
                    for (j in 1..fragment.wifiDeviceInfoBeanList.size) {
                        // Positions are 1-based, so three devices get 1, 2 and 3; setDrayWIFI
                        // later sends this number as fromOrder.
                        fragment.wifiDeviceInfoBeanList[j - 1].setiNowPosition(j)
                        Log.e(fragment.TAG, "setDrayWIFI: " + fragment.wifiDeviceInfoBeanList[j - 1].iotId + ",nowOrder:" + j)

                    }
                    fragment.UPIotList()
                    BluetoothUtils.sendBroadcast(Intent("GET_BIND_DEV_LIST"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
