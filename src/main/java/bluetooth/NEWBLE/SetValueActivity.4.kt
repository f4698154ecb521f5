package bluetooth.NEWBLE

import android.os.Handler
import android.text.SpannableString
import android.text.SpannedString
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import bluetooth.data.MessgageouerEvent
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import alterio.BaseActivity

class SetValueActivity : BaseActivity() {
    private lateinit var view4: View
    private var setOutTimeRunnable: Runnable? = null
    private val handler: Handler = Handler()
    private val onSetClickListener4 = object : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }
    private lateinit var ss: SpannableString


    /**
     * 接收消息通知的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(wifiMessageInfo: MessgageouerEvent) {
        Log.e("TAG", "onReceiveMessageInfo: " + wifiMessageInfo.stradta)
        var stradta = wifiMessageInfo.stradta
        // The first four characters select the message type; a string shorter than four characters
        // throws here.
        when (stradta.substring(0, 4)) {
            "5110" -> {
                // The timeout callback is removed only while the loading dialog is still showing.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                    handler.removeCallbacks(setOutTimeRunnable)
                }
                // Characters 8 to 11 equal to "0002" mean the setting succeeded; any other value
                // shows the timeout message.
                if ((stradta.subSequence(8, 12) == "0002")) {
                    showToast(getString(R.string.shezhi_chenggong))
                    // After a successful set, send a read for location 0x010b with count 2 to the
                    // selected device, if it has a regulator.
                    var data= CreateCtrDataHelper.getReadDataByLocNumber2((0x010b),2)
                    val hashMap = ConnectTypeActivity.getInstance().bleCombination
                    val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                    val bluetoothRegulate = hashMap[nowSelectDevice.address]
                    bluetoothRegulate?.startSendData(data)

                } else {
                    showToast(getString(R.string.chongxing_chaoshi))
                }
            }
          "5103"->{

                Log.e("8103", "onReceive: $stradta" )
                // Characters 6 to 13 hold an 8-digit hex value. For example, "000186A0" is 100000,
                // which shows as "100.0AH".
                val abc=stradta.substring(6,14)

                val a=abc.toInt(16)

                // Locale.ENGLISH keeps the decimal point as "." whatever the device locale is.
                this.findViewById<TextView>(R.id.tvsjijiromgliang).text= String.format(Locale.ENGLISH,"%.1f",a*0.001f)+"AH"
            }
        }
    }

        /**
         * view4 and ss must be set before this runs, or the lateinit access throws.
         */
        private fun initUI4() {
        view4.findViewById<TextView>(R.id.tvChongGaoS4).setOnClickListener(onSetClickListener4)  //充电高压
        view4.findViewById<TextView>(R.id.tvChongDiS4).setOnClickListener(onSetClickListener4) //充电低压
        view4.findViewById<TextView>(R.id.tvFangGaoS4).setOnClickListener(onSetClickListener4)//放电高压
        view4.findViewById<TextView>(R.id.tvFangDiS4).setOnClickListener(onSetClickListener4)//放电低压
        view4.findViewById<TextView>(R.id.tvWenChaS4).setOnClickListener(onSetClickListener4)//温差
        view4.findViewById<TextView>(R.id.tvGongWenS4).setOnClickListener(onSetClickListener4)//工温
        view4.findViewById<TextView>(R.id.tvWenDuCaiJiS4).setOnClickListener(onSetClickListener4)//温度采集
        view4.findViewById<EditText>(R.id.tvChongGaoE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvChongDiE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvFangGaoE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvFangDiE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvWenChaE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvGongWenE4).hint = SpannedString(ss)
        view4.findViewById<EditText>(R.id.tvWenDuCaiJiE4).hint = SpannedString(ss)
    }

}
