package bluetooth.NEWBLE

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import alterio.BaseActivity
import util.Utils

/**
 * Settings screen. view5 and view3 are lateinit, so both must be assigned before initUI5 runs, or
 * the first findViewById on them throws.
 */
class SetValueActivity : BaseActivity() {

    private lateinit var view5: View

    private lateinit var view3: View

    /**
     * true while the protocol popup is open from the last button release. The communication flag
     * below works the same way.
     */
    var isProtocolTypeSecondClick: Boolean = false

    var isCommunicationModeSecondClick: Boolean = false

    lateinit var protocolTypeArray: Array<String>

    lateinit var communicationModeArray: Array<String>

    /**
     * Decides whether the version text gets the upgrade suffix and the red dot is shown.
     */
    private var needOTA = false //蓝牙需要升级

    // 重启和柜灵设置共用的点击监听
    private val onSetClickListener5 = object : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * tab五的数据及事件
     */
    private fun initUI5() {
        // Each popup inflates its own copy of popup_layout, so the two lists and windows do not
        // share views.
        val inflate: View =
            LayoutInflater.from(this).inflate(R.layout.popup_layout, null)
        val mListView = inflate.findViewById<ListView>(R.id.popup_list_view)

        protocolTypeArray = getResources().getStringArray(R.array.protocol_type_array)

        // 使用ArrayAdapter适配器添加数据
        val arr_adapter = ArrayAdapter(
            this,
            R.layout.item_spinner_text,
            protocolTypeArray
        )
        mListView.adapter = arr_adapter// 正常的listview设置适配器

        // 创建PopupWindow并设置popup菜单的大小
        val popupWindow = PopupWindow(
            inflate,
            550,
            850
        )

        // 点击外部消失
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener { })

        // 弹框点击事件，及判断该弹框是否被点击过：第一次弹出，第二次收回
        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            // 第一个参数表示接收这个监听的ListView对象
            // 第二个参数表示在ListView中被点击的子项的视图对象
            // 第三个参数表示被点击的子项视图对象在适配器中的索引
            // 第四个参数表示被点击的子项的行号
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, l: Long
            ) {
                Log.e("onItemClickListener", "onItemClick: 点击了第$position")

                findViewById<TextView>(R.id.protocolType_text).setText(
                    protocolTypeArray[position]
                )

                //设置为未选中状态的按钮背景
                view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(R.drawable.protocol_type_unselect_up_image)

                // Picking an item closes the popup, so the flag is reset to keep the next release
                // opening it again.
                isProtocolTypeSecondClick = false
                popupWindow.dismiss()
                setxieyi()
            }
        }

        view5.findViewById<Button>(R.id.protocolType_image)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    // 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP. On down only the pressed
                    // background changes. The open or close happens on up.
                    if (event.getAction() == 0) {
                        if (isProtocolTypeSecondClick) {
                            //设置为选中状态的按钮背景
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(
                                R.drawable.protocol_type_select_down_image
                            )
                        } else {
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(
                                R.drawable.protocol_type_unselect_down_image
                            )
                        }
                    } else if (event.getAction() == 1) {
                        if (isProtocolTypeSecondClick) {
                            //设置为未选中状态的按钮背景
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(R.drawable.protocol_type_unselect_up_image)

                            popupWindow.dismiss()
                        } else {
                            view5.findViewById<Button>(R.id.protocolType_image).setBackgroundResource(R.drawable.protocol_type_select_up_image)

                            popupWindow.showAsDropDown(view5.findViewById(R.id.spinner_relative1))
                        }
                        // The flag flips on every release, so true means the popup was opened by
                        // the last release. The next release closes it.
                        isProtocolTypeSecondClick = !isProtocolTypeSecondClick
                    }
                    // Returning false leaves the event unconsumed, so the button's own handling
                    // still runs.
                    return false
                }
            })

        // The first entry is shown until the user picks one. An empty array would throw here.
        view5.findViewById<TextView>(R.id.protocolType_text).setText(
            protocolTypeArray[0]
        )

        // ========= protocolType 配置结束============

        //此布局只有一个ListView，只有它在弹窗上显示
        val inflate1 =
            LayoutInflater.from(this).inflate(R.layout.popup_layout, null)
        val mListView1 = inflate1.findViewById<ListView>(R.id.popup_list_view)

        communicationModeArray =
            getResources().getStringArray(R.array.communication_mode_array)

        // 使用ArrayAdapter适配器添加数据
        val arr_adapter1 = ArrayAdapter(
            this,
            R.layout.item_spinner_text,
            communicationModeArray
        )
        mListView1.adapter = arr_adapter1 // 正常的listview设置适配器

        // 创建PopupWindow并设置popup菜单的大小
        val popupWindow1 = PopupWindow(
            inflate1,
            550,
            225
        )

        // 点击空白处时，隐藏掉pop窗口
        popupWindow1.isOutsideTouchable = true
        popupWindow1.setOnDismissListener(PopupWindow.OnDismissListener { })

        // 弹框点击事件，及判断该弹框是否被点击过
        mListView1.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            // 第一个参数表示接收这个监听的ListView对象
            // 第二个参数表示在ListView中被点击的子项的视图对象
            // 第三个参数表示被点击的子项视图对象在适配器中的索引
            // 第四个参数表示被点击的子项的行号
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, l: Long
            ) {
                Log.e("onItemClickListener", "onItemClick: 点击了第$position")
                findViewById<TextView>(R.id.communicationMode_text).setText(
                    communicationModeArray[position]
                )
                //设置为未选中状态的按钮背景
                view5.findViewById<Button>(R.id.communicationMode_image)
                    .setBackgroundResource(R.drawable.protocol_type_unselect_up_image)
                // Same reset as the protocol list, so the next release on the button opens the
                // popup again.
                isCommunicationModeSecondClick = false
                popupWindow1.dismiss() // 弹出窗口消失
                setxieyi()
            }
        })

        view5.findViewById<Button>(R.id.communicationMode_image)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.getAction() == 0) {
                        if (isCommunicationModeSecondClick) {
                            //设置为选中状态的按钮背景
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(
                                    R.drawable.protocol_type_select_down_image
                                )
                        } else {
                            //设置为未选中状态的按钮背景
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(
                                    R.drawable.protocol_type_unselect_down_image
                                )
                        }
                    } else if (event.getAction() == 1) {
                        if (isCommunicationModeSecondClick) {
                            //设置为未选中状态的按钮背景
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(
                                    R.drawable.protocol_type_unselect_up_image
                                )

                            popupWindow1.dismiss()
                        } else {
                            view5.findViewById<Button>(R.id.communicationMode_image)
                                .setBackgroundResource(R.drawable.protocol_type_select_up_image)

                            popupWindow1.showAsDropDown(view5.findViewById(R.id.spinner_relative2))
                        }
                        // Same toggle as the protocol button. true means popupWindow1 is showing
                        // from the last release.
                        isCommunicationModeSecondClick = !isCommunicationModeSecondClick
                    }
                    return false
                }
            })

        // Same default as the protocol text. An empty communication array would throw.
        view5.findViewById<TextView>(R.id.communicationMode_text).setText(
            communicationModeArray[0]
        )


        // `== true` also covers a missing combination for the address, which hides the version
        // row.
        if (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.isB40 == true) {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.VISIBLE

        } else {
            view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.GONE
        }


        // The version string holds hex byte pairs. Characters 8..10 are checked for "FF" (any
        // case), and 10..16 are three bytes shown as major.minor.patch. Strings of 16 characters
        // or fewer skip this block, so the version text and red dot keep their layout defaults.
        if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.length > 16) {
            var pid = ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(8, 10)

            if (pid.equals("FF", true))
            {
                var pro = ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 16)

                // Non-hex characters in these pairs make toInt(16) throw NumberFormatException.
                if (pro.substring(
                        0,
                        2
                    ).toInt(16) < 2
                ) {
                    needOTA = true
                } else if (pro.substring(0, 2).toInt(16) == 2 && pro.substring(2, 4)
                        .toInt(16) < 3
                ) {
                    needOTA = true
                } else if (pro.substring(0, 2).toInt(16) == 2 && pro.substring(2, 4)
                        .toInt(16) == 1 && pro.substring(4, 6).toInt(16) < 22
                ) {
                    needOTA = true
                }

                // 131350 is 0x020116, so this matches only when the three bytes read 02 01 16,
                // which the log below prints as 2.1.22.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(
                        10,
                        16
                    ).toInt(16) == 131350
                ) {
                    needOTA = false
                }
                // 514 is 0x0202, so this matches any device whose first two bytes read 02 02,
                // whatever the third byte is.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(
                        10,
                        14
                    ).toInt(16) == 514
                ) {
                    needOTA = false
                }

                // 3 here is the first version byte alone, so any major version 3 shows the version
                // row, even when the isB40 check above hid it.
                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(
                        10,
                        12
                    ).toInt(16) == 3
                ) {
                    view5.findViewById<RelativeLayout>(R.id.rlVersions).visibility = View.VISIBLE
                }
                needOTA = false


                // Each pair is printed in decimal, so "02010B" logs as 2.1.11.
                Log.e(
                    "TAG",
                    "initUI5: 蓝牙版本号" + pro.substring(0, 2)
                        .toInt(16) + "." + pro.substring(2, 4).toInt(16) + "." + pro.substring(
                        4,
                        6
                    ).toInt(16)
                )


                if (needOTA) { //需要升级

                    view5.findViewById<TextView>(R.id.tvVersions).setText(
                        (pro.substring(0, 2)
                            .toInt(16).toString() + "." + pro.substring(2, 4)
                            .toInt(16) + "." + pro.substring(4, 6)
                            .toInt(16)) + getString(
                            R.string.ke_shengji
                        )
                    )

                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.VISIBLE

                } else { //不需要升级

                    view5.findViewById<TextView>(R.id.tvVersions).setText(
                        (pro.substring(0, 2)
                            .toInt(16).toString() + "." + pro.substring(2, 4)
                            .toInt(16) + "." + pro.substring(4, 6)
                            .toInt(16)))

                    view5.findViewById<ImageView>(R.id.imgRed).visibility = View.GONE

                }
            }

        }

        view5.findViewById<TextView>(R.id.tvUpgrade).setOnClickListener { }


        view5.findViewById<ImageView>(R.id.imgChongSwitch)
            .setOnClickListener {

                // Every action handler returns early when BlueToothState() equals
                // BlueToothNoeExisted, before any dialog or send.
                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }


                // A null tag means no state has been stored yet, so nothing is sent. A non-Boolean
                // tag would throw ClassCastException on the cast below.
                if (view5.findViewById<ImageView>(R.id.imgChongSwitch).tag == null) {

                    return@setOnClickListener
                }

                // Both branches show the same message and send the same command and request id, so
                // the tag only decides whether anything is sent.
                if (view5.findViewById<ImageView>(R.id.imgChongSwitch).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_chongqi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_ChongQi,
                        NewReqId_ChongQi
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_chongqi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_ChongQi,
                        NewReqId_ChongQi
                    )
                }

            }


        view3.findViewById<ImageView>(R.id.imgChongSwitch3)
            .setOnClickListener {
                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }

                if (view3.findViewById<ImageView>(R.id.imgChongSwitch3).tag == null) {

                    return@setOnClickListener
                }

                // Same gate as imgChongSwitch, but reading the view3 copy of the switch.
                if (view3.findViewById<ImageView>(R.id.imgChongSwitch3).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_chongqi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_ChongQi,
                        NewReqId_ChongQi
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_chongqi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_ChongQi,
                        NewReqId_ChongQi
                    )}
            }

        view5.findViewById<ImageView>(R.id.imgFangSwitch)
            .setOnClickListener {

                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }

                if (view5.findViewById<ImageView>(R.id.imgFangSwitch).tag == null) {

                    return@setOnClickListener
                }

                // Both branches send NewDØ_FangYu with NewReqId_FangYu. The tag value does not
                // change the request.
                if (view5.findViewById<ImageView>(R.id.imgFangSwitch).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_fangyuzhuyi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_FangYu,
                        NewReqId_FangYu
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_fangyuzhuyi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_FangYu,
                        NewReqId_FangYu
                    )
                }

            }


        view3.findViewById<ImageView>(R.id.imgFangSwitch3)
            .setOnClickListener {
                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }

                if (view3.findViewById<ImageView>(R.id.imgFangSwitch3).tag == null) {

                    return@setOnClickListener
                }

                if (view3.findViewById<ImageView>(R.id.imgFangSwitch3).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_fangyuzhuyi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_FangYu,
                        NewReqId_FangYu
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_fangyuzhuyi))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_FangYu,
                        NewReqId_FangYu
                    )
                }

            }



        view5.findViewById<LinearLayout>(R.id.llChongQi)
            .setOnClickListener(onSetClickListener5)

        // 恢复出厂设置
        view5.findViewById<LinearLayout>(R.id.llHuiFu)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    noSuchFunction()
                }
            })

        // 柜灵设置
        view5.findViewById<LinearLayout>(R.id.llGuiLing)
            .setOnClickListener(onSetClickListener5)

        // 设置密码
        view5.findViewById<LinearLayout>(R.id.llMiMa)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Opens the password screen without checking Bluetooth state, unlike the
                    // switch handlers.
                    startActivity(
                        Intent(
                            mContext,
                            SetPwdActivity().javaClass
                        )
                    )
                }
            })

        // 升级
        view5.findViewById<RelativeLayout>(R.id.rlVersions)
            .setOnClickListener {
                // The upgrade screen opens only when that same Bluetooth state check passes.
                if (BlueToothState() == BlueToothNoeExisted) {
                    return@setOnClickListener
                }

                val intent = Intent(mContext, OTAUPdate()::class.java)
                startActivity(intent)
            }

        // `!!` throws if no combination is registered for the current address. Other handlers use
        // `?.` and silently send nothing.
        if (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.mCharacterName != null) {
            view5.findViewById<LinearLayout>(R.id.llChangeName).visibility = View.VISIBLE
        } else {
            view5.findViewById<LinearLayout>(R.id.llChangeName).visibility = View.GONE
        }

        // Prefills the editor with nameLong. Edits are sent only through tvChangeName.
        view5.findViewById<EditText>(R.id.etChangeName).setText(
            ConnectTypeActivity.getInstance().nowSelectDevice.nameLong
        )

        view5.findViewById<TextView>(R.id.tvChangeName).setOnClickListener {

            var name = view5.findViewById<EditText>(R.id.etChangeName).text.toString()

            // Leading and trailing whitespace is dropped before the empty and length checks, and
            // the trimmed value is what gets sent.
            var nameTrim = name.trim()

            // 版本号足够新时名称最长19字节，否则最长12字节
            var allocation = true
            // Uses >= 16 because substring(10, 16) needs at least 16 characters. Shorter strings
            // always get the 12 limit.
            if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.length >= 16) {
                var pro = ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 16)
                // 131339 is 0x02010B, so the longer name limit applies only from 2.1.11 upward.
                // For example, "02010A" gives 131338 and falls back to the 12 limit.
                if (pro.toInt(16) < 131339) {
                    allocation = false
                }
                else{
                    allocation = true
                }
            } else {
                allocation = false
            }

            if (allocation) {
                if (nameTrim == "") {
                    showToast(getString(R.string.mingcheng_buneng_weikong))
                    return@setOnClickListener
                }

                // Inputs of exactly 19 pass. Only values above 19 are rejected.
                if (Utils.stringToByte(nameTrim) > 19) {
                    showToast(getString(R.string.mingcheng_guochang))
                    return@setOnClickListener
                }
            } else {
                if (nameTrim == "") {
                    showToast(getString(R.string.mingcheng_buneng_weikong))
                    return@setOnClickListener
                }

                // Same check as above with a limit of 12 for older or short version strings.
                if (Utils.stringToByte(nameTrim) > 12) {
                    showToast(getString(R.string.mingcheng_guochang))
                    return@setOnClickListener
                }


            }




            getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))

            // 515 is 0x0203. There is no length check in this handler, so a version shorter than
            // 14 characters throws here. All three branches send the same trimmed name.
            if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 14)
                    .toInt(16) == 515) {
                ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sendChangeName(nameTrim)
            } else {


                if (ConnectTypeActivity.getInstance().nowSelectDevice.versions.substring(10, 12)
                        .toInt(16) == 3) {
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sendChangeName(
                        nameTrim
                    )


                } else {
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.sendChangeName(
                        nameTrim
                    )


                }
            }

        }

        view5.findViewById<TextView>(R.id.tvHistory).setOnClickListener {

            getLoadingDialog().showAndMsg(getString(R.string.zhengzai_chaxun_lishi_jilu))

            // The 5 second callback is posted before the request, so it is scheduled even when
            // `?.` below skips the send because no combination exists.
            mHandler.postDelayed(getHistoryTimeOut(), 5 * 1000L)


            // 第一个clientData   第二个locnumber
            val hexData = CreateCtrDataHelper.getReadDataByLocNumber(256, 127)
            // A missing combination for the address makes `?.` skip the send. The loading dialog
            // is still shown.
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(
                hexData
            )
        }

        // 加热设置
        view5.findViewById<ImageView>(R.id.imgJiaReSwitch)
            .setOnClickListener {
                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }

                if (view5.findViewById<ImageView>(R.id.imgJiaReSwitch).tag == null) {

                    return@setOnClickListener
                }

                // Both branches send the same heating command. Only a null tag stops the send.
                if (view5.findViewById<ImageView>(R.id.imgJiaReSwitch).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_jiare))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_JiaRe,
                        NewReqId_JiaRe
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_jiare))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_JiaRe,
                        NewReqId_JiaRe
                    )
                }

            }


        view3.findViewById<ImageView>(R.id.imgJiaReSwitch3)
            .setOnClickListener {
                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }

                if (view3.findViewById<ImageView>(R.id.imgJiaReSwitch3).tag == null) {

                    return@setOnClickListener
                }

                if (view3.findViewById<ImageView>(R.id.imgJiaReSwitch3).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_jiare))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_JiaRe,
                        NewReqId_JiaRe
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shezhi_jiare))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_JiaRe,
                        NewReqId_JiaRe
                    )
                }

            }

        // 强弃
        view5.findViewById<TextView>(R.id.tvQiangQi)
            .setOnClickListener {

                if (BlueToothState() == BlueToothNoeExisted) {

                    return@setOnClickListener
                }

                if (view5.findViewById<TextView>(R.id.tvQiangQi).tag == null) {

                    return@setOnClickListener
                }
                // Both branches send NewDØ_QiangQi with NewReqId_QiangQi, whatever the tag holds.
                if (view5.findViewById<TextView>(R.id.tvQiangQi).tag as Boolean) {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shukai_yanji))
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_QiangQi,
                        NewReqId_QiangQi
                    )
                } else {

                    getLoadingDialog()
                        .showAndMsg(getString(R.string.zhengzai_shukai_yanji))

                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.sendBluetoothSet(
                        NewDØ_QiangQi,
                        NewReqId_QiangQi
                    )
                }


            }


    }

}
