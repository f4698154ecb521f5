package bluetooth.NEWBLE

import android.text.SpannableString
import android.text.SpannedString
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.BaseActivity

class SetValueActivity : BaseActivity(){

    /**
     * One hint text is shared by every input. Each field gets its own SpannedString copy of it.
     */
    private lateinit var ss: SpannableString

    /**
     * view2 and view3 are lateinit, so they must be assigned before initUI2 or initUI3 runs, or
     * the first access throws.
     */
    private lateinit var view1: View
    lateinit var view2: View
    lateinit var view3: View


    private val onSetClickListener2 = object : View.OnClickListener{
        override fun onClick(view: View) {
            // Each set button reads only its own paired input. Clicks from any other view return
            // without effect.
            val tvE = when(view.id){
                R.id.tvERongS2 -> view2.findViewById(R.id.tvERongE2) as EditText
                R.id.tvshijirongliangS2 -> view2.findViewById(R.id.tvshijirongliangE2) as EditText
                R.id.tvDanJiS2 -> view2.findViewById(R.id.tvDanJiE2) as EditText
                R.id.tvXiuDengS2 -> view2.findViewById(R.id.tvXiuDengE2) as EditText
                R.id.tvSOCS2 -> view2.findViewById(R.id.tvSOCE2) as EditText
                R.id.tvJunYaS2 -> view2.findViewById(R.id.tvJunYaE2) as EditText
                R.id.tvJunChaS2 -> view2.findViewById(R.id.tvJunChaE2) as EditText
                R.id.tvCaiDan1S2 -> view2.findViewById(R.id.tvCaiDan1E2) as EditText
                R.id.tvCaiDan2S2 -> view2.findViewById(R.id.tvCaiDan2E2) as EditText
                R.id.tvCaiDan3S2 -> view2.findViewById(R.id.tvCaiDan3E2) as EditText
                else -> return
            }
            var content = tvE.text.toString()
            // An empty field is ignored silently, with no toast.
            if(content == "") return


            // Every branch that reaches the send step assigns a real location, so -1 never leaves
            // this method.
            var iLocation = -1
            val iContent = when(view.id){
                R.id.tvERongS2 -> {
                    // Zero and anything above 4400 are refused with a toast and nothing is sent.
                    // Accepted values go unscaled to location 162.
                    if(content.toInt() == 0 || content.toInt() > 4400){
                        Toast.makeText(this@SetValueActivity,
                            R.string.set_error_message, Toast.LENGTH_SHORT).show()
                        return
                    }
                    iLocation = 162
                    content.toInt()
                }
                R.id.tvDanJiS2 -> {
                    // The range is 48.0 to 52.0 inclusive, sent as hundredths: 50.5 becomes 5050,
                    // for location 154.
                    if(content.toFloat() >= 48.0f && content.toFloat() <= 52.0f){
                        iLocation  = 154
                        (content.toFloat() * 100.0f).toInt()
                    }else{
                        Toast.makeText(this@SetValueActivity,
                            R.string.set_error_message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                R.id.tvXiuDengS2 -> {
                    // Accepted range is 5 to 50 inclusive, for location 161.
                    if(content.toInt() >= 5 && content.toInt() <= 50){
                        iLocation = 161
                        content.toInt()
                    }else{
                        Toast.makeText(this@SetValueActivity,
                            R.string.set_error_message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                R.id.tvSOCS2 -> {
                    // Accepted range is 20 to 100 inclusive, for location 168.
                    if(content.toInt() >= 20 && content.toInt() <= 100){
                        iLocation = 168
                        content.toInt()
                    }else{
                        Toast.makeText(this@SetValueActivity,
                            R.string.set_error_message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                R.id.tvJunYaS2 -> {
                    // Accepted range is 170 to 240 inclusive, for location 153.
                    if(content.toInt() >= 170 && content.toInt() <= 240){
                        iLocation  = 153
                        content.toInt()
                    }else{
                        Toast.makeText(this@SetValueActivity,
                            R.string.set_error_message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                R.id.tvJunChaS2 -> {
                    // Accepted range is 5 to 20 inclusive, for location 155.
                    if(content.toInt() >= 5 && content.toInt() <= 20){
                        iLocation  = 155
                        content.toInt()
                    }else{
                        Toast.makeText(this@SetValueActivity,
                            R.string.set_error_message, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                // The CaiDan rows and the real-capacity row have no range check here; only
                // checkSetContent limits them.
                R.id.tvCaiDan1S2 -> {
                    iLocation  = 157
                    content.toInt()
                }
                R.id.tvCaiDan2S2 -> {
                    iLocation  = 158
                    content.toInt()
                }
                R.id.tvCaiDan3S2 -> {
                    iLocation  = 159
                    content.toInt()
                }
                R.id.tvshijirongliangS2 -> {
                    // 0x2e is location 46, far below the 153 to 168 block the other rows use.
                    iLocation  = 0x2e
                    content.toInt()
                }
                else -> {content.toInt()}
            }


            // The location and value are stored as tags on the clicked view before checkedPwd
            // runs, so the view carries both under key_arg1 and key_arg2.
            if(checkSetContent(iContent)){
                view.setTag(R.id.key_arg1, iLocation)
                view.setTag(R.id.key_arg2, iContent)
                checkedPwd(iLocation, iContent, view)
            }


        }
    }

    private inner class SetValueActivityInitUI2Listener(activity: SetValueActivity) : View.OnClickListener {
        override fun onClick(p0: View?) {
            val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
            val deviceStateBean = DataAnalysisHelper.getDeviceStateMap().get(nowSelectDevice.address)
            // Rows change only when the work model is 0x01 and the LiZu flag is false. Otherwise
            // the click leaves the layout as it is. A state entry must exist for the selected
            // device's address.
            if (deviceStateBean!!.getWorkModel() == 0x01&&deviceStateBean.isLiZuFlag() == false)
            {
                    // The XiuDeng check comes first, so it wins when both flags would allow a
                    // layout.
                    if (deviceStateBean.canShouldShowXiuDengRen())
                {
                    view2.findViewById<View>(R.id.trLiZu).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trLiqiMi).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trXiuDengRen).setVisibility(View.VISIBLE);
                    view2.findViewById<View>(R.id.trSCO).setVisibility(View.VISIBLE);
                    view2.findViewById<View>(R.id.trCaiDan1).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trDanji).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan2).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan3).setVisibility(View.GONE);
                    (p0 as ImageView).setImageResource(R.mipmap.dianchi_xiudeng)
                } else
                    if (deviceStateBean.canShouldShowDanji())
                {
                    view2.findViewById<View>(R.id.trLiZu).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trLiqiMi).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trXiuDengRen).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trSCO).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan1).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trDanji).setVisibility(View.VISIBLE);
                    view2.findViewById<View>(R.id.trCaiDan2).setVisibility(View.GONE);
                    view2.findViewById<View>(R.id.trCaiDan3).setVisibility(View.GONE);
                    (p0 as ImageView).setImageResource(R.mipmap.dianchi_danji);
                }
            }
        }

    }

    private val onSetClickListener3 = SetValueActivityOnSetClickListener3()

    private inner class SetValueActivityOnSetClickListener3 : View.OnClickListener {
        override fun onClick(view: View) {
            // "00" is the fallback for ids not listed below. Those ids also get location -1.
            var content = "00"
            when (view.id) {
                R.id.tvCaiDanS3 -> content = view3.findViewById<EditText>(R.id.tvCaiDanE3).text.toString()
                R.id.tvCaiDan1S3 -> content = view3.findViewById<EditText>(R.id.tvCaiDan1E3).text.toString()
                R.id.tvCaiDan2S3 -> content = view3.findViewById<EditText>(R.id.tvCaiDan2E3).text.toString()
                R.id.tvCaiDan3S3 -> content = view3.findViewById<EditText>(R.id.tvCaiDan3E3).text.toString()
                R.id.tvCaiWen1S3 -> content = view3.findViewById<EditText>(R.id.tvCaiWen1E3).text.toString()
                R.id.tvCaiWen2S3 -> content = view3.findViewById<EditText>(R.id.tvCaiWen2E3).text.toString()
                R.id.tvCaiWen3S3 -> content = view3.findViewById<EditText>(R.id.tvCaiWen3E3).text.toString()
            }


            if(content == "") return

            // CaiDan rows use locations 201 to 204, and CaiWen rows use 169 to 171 with the typed
            // text unchanged.
            val iLocation = when(view.id){
                R.id.tvCaiDanS3 -> {
                    content = Integer.toHexString(content.toInt())
                    201
                }
                R.id.tvCaiDan1S3 -> {
                    content = Integer.toHexString(content.toInt())
                    202
                }
                R.id.tvCaiDan2S3 -> {
                    content = Integer.toHexString(content.toInt())
                    203
                }
                R.id.tvCaiDan3S3 -> {
                    content = Integer.toHexString(content.toInt())
                    204
                }
                R.id.tvCaiWen1S3 -> {
                    169
                }
                R.id.tvCaiWen2S3 -> {
                    170
                }
                R.id.tvCaiWen3S3 -> {
                    171
                }
                else -> -1
            }

            // Like the view2 rows, location and value are tagged onto the view before checkedPwd.
            if (checkSetContent(content.toInt())) {
                view.setTag(R.id.key_arg1, iLocation)
                view.setTag(R.id.key_arg2, content.toInt())
                checkedPwd(iLocation, content.toInt(), view)
            }
        }
    }

    /**
     * All view2 set buttons share one listener, which tells them apart by view id. A button added
     * here also needs a branch in both of that listener's when blocks.
     */
    private fun initUI2(){
        view2.findViewById<TextView>(R.id.tvSelectDianChi).setOnClickListener(SetValueActivityInitUI2Listener(this@SetValueActivity))
        view2.findViewById<TextView>(R.id.tvERongS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvDanJiS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvXiuDengS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvSOCS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunYaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvJunChaS2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvCaiDan1S2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvCaiDan2S2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvCaiDan3S2).setOnClickListener(onSetClickListener2)
        view2.findViewById<TextView>(R.id.tvshijirongliangS2).setOnClickListener(onSetClickListener2)

        view2.findViewById<EditText>(R.id.tvERongE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvshijirongliangE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvDanJiE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvXiuDengE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvSOCE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvJunYaE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvJunChaE2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvCaiDan1E2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvCaiDan2E2).hint = SpannedString(ss)
        view2.findViewById<EditText>(R.id.tvCaiDan3E2).hint = SpannedString(ss)
    }

    /**
     * The three balance inputs get hints here but have their own listeners, not
     * onSetClickListener3.
     */
    private fun initUI3(){
        view3.findViewById<TextView>(R.id.tvCaiDanS3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiDan3S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<TextView>(R.id.tvCaiWen1S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen2S3).setOnClickListener(onSetClickListener3)
        view3.findViewById<TextView>(R.id.tvCaiWen3S3).setOnClickListener(onSetClickListener3)

        view3.findViewById<EditText>(R.id.tvCaiDanE3).hint = SpannedString(ss)

        view3.findViewById<EditText>(R.id.tvCaiDan1E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan2E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiDan3E3).hint = SpannedString(ss)

        view3.findViewById<EditText>(R.id.tvCaiWen1E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen2E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvCaiWen3E3).hint = SpannedString(ss)

        view3.findViewById<EditText>(R.id.tvJunHengDianLiu3E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvJunHengDianYa3E3).hint = SpannedString(ss)
        view3.findViewById<EditText>(R.id.tvJunHengDianCha3E3).hint = SpannedString(ss)

        // Toggles the balancer switch: sends the opposite of the device's current state
        view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                val deviceStateBean = DataAnalysisHelper.getDeviceStateMap().get(nowSelectDevice.address)
                // The switch toggles by sending the opposite of the stored state: 0 when it is on,
                // 1 when it is off. The target is location 0xcf.
                val tag =if (deviceStateBean!!.isJunHengKaiGuanValue) "00" else "01"
                if(checkSetContent(tag.toInt())){
                    checkedPwd(0xcf, tag.toInt(), view3.findViewById(R.id.imgJunHengKaiGuan3))
                }
            }
        })

        // These balance rows store no tags on the view; the location and value go straight to
        // checkedPwd.
        view3.findViewById<TextView>(R.id.tvJunHengDianLiu3S3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val editText = view3.findViewById<EditText>(R.id.tvJunHengDianLiu3E3)
                val content = editText.text.toString()
                if(content == "") return
                // Current is sent in tenths: 1.5 becomes 15, for location 0xd0. toInt() truncates
                // toward zero.
                val iContent = (content.toFloat() * 10).toInt()
                if(checkSetContent(iContent)){
                    checkedPwd(0xd0, iContent, view3.findViewById(R.id.tvJunHengDianLiu3S3))
                }
            }
        })

        view3.findViewById<TextView>(R.id.tvJunHengDianYa3S3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val editText = view3.findViewById<EditText>(R.id.tvJunHengDianYa3E3)
                val content = editText.text.toString()
                if(content == "") return
                // Voltage is sent in thousandths: 3.5 becomes 3500, for location 0xa3.
                val iContent = (content.toFloat() * 1000).toInt()
                if(checkSetContent(iContent)){
                    checkedPwd(0xa3, iContent, view3.findViewById(R.id.tvJunHengDianYa3S3))
                }
            }
        })

        view3.findViewById<TextView>(R.id.tvJunHengDianCha3S3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val editText = view3.findViewById<EditText>(R.id.tvJunHengDianCha3E3)
                val content = editText.text.toString()
                if(content == "") return
                // Sent in thousandths like the voltage: 0.25 becomes 250, for location 0xa4.
                val iContent = (content.toFloat() * 1000).toInt()
                if(checkSetContent(iContent)){
                    checkedPwd(0xa4, iContent, view3.findViewById(R.id.tvJunHengDianCha3S3))
                }
            }
        })
    }


}
