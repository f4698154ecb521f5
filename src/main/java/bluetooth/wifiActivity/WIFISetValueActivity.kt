/*
 * Shows and edits the settings of the device selected in HomeFragment. All values are read from
 * that device's DeviceWorkInfo in DataAnalysisHelper.deviceStateMap. onCreate fills the pages once
 * and registers the data broadcasts, which go to SetValueReceiver holding this activity. A write
 * follows these steps: the control password (skipped once WIFIMainControlActivity.isCheckedPwd is
 * set), the confirmation window from setDataWindow, SendSetDataRunnable storing sendLocation and
 * sendValue and sending, then checkSetTheResult comparing them with the read-back and restarting
 * polling. Every delayed task runs on one main-looper handler that onDestroy clears.
 */
package bluetooth.wifiActivity

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import bluetooth.adapter.MyPagerAdapter
import bluetooth.adapter.SelectTypeAdapter
import bluetooth.otaHelp.GetOTAAddrThread
import bluetooth.otaHelp.SendOTAFileThread
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.CheckPwdDialog
import bluetooth.view.CustomSpinner
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.data.DeviceWorkInfo
import java.util.Locale
import kotlin.math.abs
import alterio.BaseActivity
import alterio.HomeFragment

/**
 * Tab 2 of WIFIMainControlActivity: the settings of the cloud device selected in HomeFragment, on
 * the five pages of the Bluetooth settings screen. Values come from the 0x80-0xEF block that
 * WIFIMainControlActivity polls; writes go out through the cloud after the control password and
 * a confirmation, and are checked against the next read-back (15 s time-out).
 */
class WIFISetValueActivity : BaseActivity() {
    /**
     * The page views are inflated in initUI. initUI5 and every update method use them, so initUI
     * must run first or lateinit access throws.
     */
    private lateinit var view1: View
    private lateinit var view2: View
    lateinit var view3: View
    private lateinit var view4: View
    lateinit var view5: View
    /**
     * titleList and lineList are filled in the same order, so index i is page i in both, which
     * showTitle relies on.
     */
    private val titleList = ArrayList<TextView>()
    private val lineList = ArrayList<TextView>()
    /** The settings block starts at register 0x80, so index = register - 0x80. */
    private val iStartLocation = 0x80
    /**
     * The position in these arrays is the number setxieyi writes, so their order sets the values
     * sent to the device.
     */
    lateinit var protocolTypeArray: Array<String>
    lateinit var communicationModeArray: Array<String>
    /**
     * Created in onCreate and dismissed in onDestroy.
     */
    lateinit var areaCountDownWindow: AreaCountDownWindow
    val needOTA = false
    val isSendOTAFile = false
    val getOTAAddrThread: GetOTAAddrThread? = null
    val sendOTAAddrThread: SendOTAFileThread? = null
    /** Set when mode/protocol were written, so the next full frame resyncs the spinners. */
    var isSetProtocolTypeCommunicationMode = false
    /** Register and value of the write waiting for its read-back; both 0 when none is pending. */
    var sendLocation = 0
    var sendValue = 0
    /**
     * Must be true for checkSetTheResult to act; that method clears it together with sendLocation
     * and sendValue.
     */
    var writeReply = false
    /**
     * This handler uses the main looper, so every runnable posted on it (time-out, polling
     * restart, reads) runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /** Restarts WIFIMainControlActivity's polling, which a confirmed write stops. */
    val timeRunnable: Runnable = Runnable { WIFIMainControlActivity.getInstance().startSendTimer(true) }
    /**
     * Posted with a 15 s delay for each confirmed write and for the read button; checkSetTheResult
     * removes it once the read-back arrives.
     */
    val setOutTimeRunnable: Runnable = OutTimeRunnable(this)
    /**
     * Two separate instances of the same read, so removing one from the handler leaves the other
     * scheduled.
     */
    val xieyiRunnable: Runnable = ReadXieyiRunnable()
    val d1D2Runnable: Runnable = ReadXieyiRunnable()
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val receiver = SetValueReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_value)
        // Created before the pages so that onDestroy can always dismiss it.
        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)
        initUI()
        initUI5()
        // The pages are filled only when state for the selected device is cached. Every update
        // method goes through info(), which would throw, so otherwise the pages keep their layout
        // text.
        if (DataAnalysisHelper.deviceStateMap[iotId()] != null) {
            updatePage1ByData()
            updatePage2ByData()
            updatePage3ByData()
            updatePage4ByData()
            updatePage5ByData()
            updateJunHengInfo()
            updateJunHengValueState()
        }
        val filter = IntentFilter()
        for (action in arrayOf("BROADCAST_SEND_CHANGE_NAME", "BROADCAST_BMS_ALI_DATA_80TOEF", "BROADCAST_OTA",
                "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE", "BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE",
                "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE", "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET",
                "BROADCAST_BMS_WRITE_DATA")) {
            filter.addAction(action)
        }
        // RECEIVER_NOT_EXPORTED lets only this app's broadcasts in; nameReply addresses its
        // broadcast to this package with setPackage, so it still arrives.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        // 读取通讯方式和协议类型
        handler.post(xieyiRunnable)
    }

    /**
     * Throws when no device is selected in HomeFragment.
     */
    private fun iotId(): String = HomeFragment.instance.nowCkDeviceInfoBean!!.iotId

    /**
     * Throws when the selected device has no entry in the state map.
     */
    private fun info(): DeviceWorkInfo = DataAnalysisHelper.deviceStateMap[iotId()]!!

    /** The five pages; a title's tag is its page number. */
    private fun initUI() {
        for (id in intArrayOf(R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3, R.id.tvTitle4, R.id.tvTitle5)) titleList.add(findViewById(id))
        for (id in intArrayOf(R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5)) lineList.add(findViewById(id))
        view1 = layoutInflater.inflate(R.layout.pager_1, null)
        view2 = layoutInflater.inflate(R.layout.pager_2, null)
        view3 = layoutInflater.inflate(R.layout.pager_3, null)
        view4 = layoutInflater.inflate(R.layout.pager_4, null)
        view5 = layoutInflater.inflate(R.layout.pager_5, null)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = MyPagerAdapter(arrayListOf(view1, view2, view3, view4, view5))
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                showTitle(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })
        for (view in titleList) {
            // Tags come from the layout and must parse as 0–4, or toInt throws. Setting
            // currentItem fires onPageSelected, which recolours the titles.
            view.setOnClickListener { viewPager.currentItem = it.tag.toString().toInt() }
        }
        // Marks the first page at start, as selecting a page is what normally triggers showTitle.
        showTitle(0)
    }

    private fun showTitle(page: Int) {
        for (i in titleList.indices) {
            // The selected page gets white text and a white underline; the others get dimmed text
            // and a transparent underline.
            titleList[i].setTextColor(resources.getColor(if (i == page) R.color.color_white else R.color.edit_border_color))
            lineList[i].setBackgroundColor(resources.getColor(if (i == page) R.color.color_white else R.color.transparent_background))
        }
    }

    /**
     * 第五页与第三页的开关、通讯方式/协议、改名、升级
     */
    private fun initUI5() {
        // Loaded before initPopup and the spinner adapters, which both read them.
        protocolTypeArray = resources.getStringArray(R.array.protocol_type_array)
        communicationModeArray = resources.getStringArray(R.array.communication_mode_array)
        // Each popup gets its own list and dismiss listener; width and height are in pixels.
        initPopup(R.id.protocolType_image, R.id.protocolType_text, R.id.spinner_relative1, protocolTypeArray, 850, ProtocolTypeDismissListener)
        initPopup(R.id.communicationMode_image, R.id.communicationMode_text, R.id.spinner_relative2, communicationModeArray, 225, CommunicationModeDismissListener)
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).adapter = SelectTypeAdapter(this, ArrayList(protocolTypeArray.asList()))
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).adapter = SelectTypeAdapter(this, ArrayList(communicationModeArray.asList()))
        view5.findViewById<View>(R.id.tvSetType).setOnClickListener(CommunicationModeClickListener(this))
        // Read button: shows the waiting dialog, arms the 15 s time-out, then reads the
        // mode/protocol pair at once.
        view5.findViewById<View>(R.id.tvRedType).setOnClickListener {
            loadingDialog.showAndMsg(getString(R.string.qing_shaohou))
            handler.postDelayed(setOutTimeRunnable, 15000)
            handler.post(xieyiRunnable)
        }
        // 充电、放电、加热开关（第五页与第三页）：视图的tag为当前状态
        view5.findViewById<View>(R.id.imgChongSwitch).setOnClickListener(ChargeSwitchClickListener(this))
        view3.findViewById<View>(R.id.imgChongSwitch3).setOnClickListener(ChargeSwitch3ClickListener(this))
        view5.findViewById<View>(R.id.imgFangSwitch).setOnClickListener(DischargeSwitchClickListener(this))
        view3.findViewById<View>(R.id.imgFangSwitch3).setOnClickListener(DischargeSwitch3ClickListener(this))
        view5.findViewById<View>(R.id.imgJiaReSwitch).setOnClickListener(HeatingSwitchClickListener(this))
        view3.findViewById<View>(R.id.imgJiaReSwitch3).setOnClickListener(HeatingSwitch3ClickListener(this))
        // 强启
        view5.findViewById<View>(R.id.tvQiangQi).setOnClickListener(ForceStartClickListener(this))
        // 升级
        view5.findViewById<View>(R.id.tvUpgrade).setOnClickListener(SecurityCodeClickListener)
        view5.findViewById<View>(R.id.rlVersions).setOnClickListener(OtaClickListener(this))
        // No module check over the cloud: the rename and upgrade rows always show
        view5.findViewById<View>(R.id.rlVersions).visibility = View.VISIBLE
        view5.findViewById<View>(R.id.llChangeName).visibility = View.VISIBLE
        // 修改名称
        view5.findViewById<EditText>(R.id.etChangeName).setText(HomeFragment.instance.nowCkDeviceInfoBean!!.nickName)
        // A name that is empty after trimming is refused before any request is made.
        view5.findViewById<View>(R.id.tvChangeName).setOnClickListener {
            val name = view5.findViewById<EditText>(R.id.etChangeName).text.toString().trim()
            if (name == "") {
                showToast(getString(R.string.mingcheng_buneng_weikong))
            } else {
                changeName(name)
            }
        }
    }

    /** A list popup under anchorId; picking an item shows it on textId and offers the write. */
    private fun initPopup(buttonId: Int, textId: Int, anchorId: Int, items: Array<String>, height: Int, onDismiss: PopupWindow.OnDismissListener) {
        val inflate = LayoutInflater.from(this).inflate(R.layout.popup_layout, null)
        val listView = inflate.findViewById<ListView>(R.id.popup_list_view)
        listView.adapter = ArrayAdapter(this, R.layout.item_spinner_text, items)
        val popupWindow = PopupWindow(inflate, 550, height)
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener(onDismiss)
        // Picking an item in either popup writes both values, because setxieyi reads both text
        // views.
        listView.setOnItemClickListener { _, _, position, _ ->
            view5.findViewById<TextView>(textId).text = items[position]
            popupWindow.dismiss()
            setxieyi()
        }
        // The same button opens the popup or closes it if it is already showing.
        view5.findViewById<View>(buttonId).setOnClickListener {
            if (popupWindow.isShowing) popupWindow.dismiss() else popupWindow.showAsDropDown(view5.findViewById(anchorId))
        }
        // Shows the first item until one is picked; it maps to index 0 in setxieyi.
        view5.findViewById<TextView>(textId).text = items[0]
    }

    /** Writes the mode and protocol shown on the popups to 0xD1-0xD2 (D210). */
    private fun setxieyi() {
        // indexOf returns -1 for text not in the array, and coerceAtLeast(0) sends index 0
        // instead.
        val protocolIndex = protocolTypeArray.indexOf(view5.findViewById<TextView>(R.id.protocolType_text).text.toString()).coerceAtLeast(0)
        val modeIndex = communicationModeArray.indexOf(view5.findViewById<TextView>(R.id.communicationMode_text).text.toString()).coerceAtLeast(0)
        // The mode fills the high four hex digits and the protocol the low four. Mode 1 with
        // protocol 3 gives "00010003", which checkSetTheResult rebuilds as (1 shl 16) + 3 = 65539.
        val data = CreateCtrDataHelper.getWriteDataByLocNumber(0xd1, String.format(Locale.ENGLISH, "%04X%04X", modeIndex, protocolIndex), 2)
        if (WIFIMainControlActivity.getInstance().isCheckedPwd) {
            setDataWindow(data, getString(R.string.shifou_shezhi_xieyi) + getString(R.string.tishi) + getString(R.string.xuanpei_gongneng), true)
        } else {
            // XieyiClickListener gets the frame already built, so the values are those on the
            // popups at the moment of the pick.
            val dialog = CheckPwdDialog(mContext, R.style.dialog_style)
            dialog.setOldPwd(info().strControlPwd)
            dialog.setOnClickListener(XieyiClickListener(this, data))
            dialog.show()
        }
    }

    /** Renames the device in the cloud, then reports it as BROADCAST_SEND_CHANGE_NAME. */
    private fun changeName(name: String) {
        loadingDialog.showAndMsg(getString(R.string.qing_shaohou))
        // The iotId is taken now, so the reply and broadcast name the device that was renamed.
        val bean = HomeFragment.instance.nowCkDeviceInfoBean!!
        val params = HashMap<String, Any?>()
        params["groupId"] = null
        params["iotId"] = bean.iotId
        params["nickName"] = name
        // HTTP code 200 counts as success; any other code, or onFailure, counts as failure.
        val request = IoTRequestBuilder().setPath("/uc/setDeviceNickName").setScheme(Scheme.HTTPS)
            .setApiVersion("1.0.2").setAuthType("iotAuth").setParams(params).build()
        IoTAPIClientFactory().client.send(request, object : IoTCallback {
            override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                nameReply(bean.iotId, false, name)
            }

            override fun onResponse(ioTRequest: IoTRequest, ioTResponse: IoTResponse) {
                nameReply(bean.iotId, ioTResponse.code == 200, name)
            }
        })
    }

    private fun nameReply(iotId: String, isSuccess: Boolean, name: String) {
        // Runs on the UI thread whichever thread the client calls back on. The nickname changes
        // locally only on success, while the broadcast always goes out, carrying iotId as MAC and
        // the result as STATE.
        runOnUiThread {
            loadingDialog.dismiss()
            if (isSuccess) HomeFragment.instance.nowCkDeviceInfoBean!!.nickName = name
            sendBroadcast(Intent("BROADCAST_SEND_CHANGE_NAME").setPackage(packageName).putExtra("MAC", iotId).putExtra("STATE", isSuccess))
        }
    }

    /**
     * 设置确认框：确认后发送data，outTime为true时开启超时检测
     */
    fun setDataWindow(data: String, msg: String, outTime: Boolean) {
        // Each call builds a new window; nothing is sent until the user confirms.
        AreaAddWindowHint(mContext, R.style.dialog_style, "", SetDataWindowPeriodListener(this, data, outTime), msg).show()
    }

    /** Confirms, then writes iValue to register iLocation (D206); the password is already checked. */
    fun sureCtrAction(iLocation: Int, iValue: Int, view: View, strMsg: String) {
        // Writes made through this path always run with the time-out on.
        setDataWindow(CreateCtrDataHelper.getWriteDataByLocNumber(iLocation, iValue), strMsg, true)
    }

    /** The settings-tab upgrade is the cloud firmware upgrade of the live tab. */
    fun startOTA() {
        WIFILiveDataActivity.getInstance().getSecurityCode2()
    }

    /**
     * Compares the pending write with the value just read back when its register lies in
     * startLocation..endLocation, then ends the write and restarts polling.
     */
    fun checkSetTheResult(startLocation: Int, endLocation: Int, location: String) {
        // Returns when nothing is pending (sendLocation 0), no write reply has come, or the
        // register lies outside this frame's range. The pending write then waits for a later frame
        // or for the time-out.
        if (sendLocation == 0 || !writeReply || sendLocation < startLocation || sendLocation > endLocation) {
            return
        }
        // In the settings frame the index is register − 0x80, so a write to 0xD8 (216) is checked
        // at index 88.
        val data1 = when {
            // D210 00D1: mode and protocol as one 32-bit value
            sendLocation == 0xD1 -> (info().strCommunicationMode shl 16) + info().strProtocolType
            // The balance settings frame starts at 0xCC, so register 0xCE is read at index 2.
            location == "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET" -> info().contentByteArrayByReadSetCCtoD0[sendLocation - 0xCC]
            // The run-state frame is indexed by the register number itself.
            location == "BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE" -> info().contentByteArrayByReadRun[sendLocation]
            else -> info().contentByteArrayByReadSet[sendLocation - iStartLocation]
        }
        loadingDialog.dismiss()
        // An exact match with the read-back shows the success text; any difference shows the other
        // message.
        showToast(getString(if (sendValue == data1) R.string.shezhi_chenggong else R.string.chongxing_chaoshi))
        // The write is settled here, so its 15 s time-out is cancelled.
        handler.removeCallbacks(setOutTimeRunnable)
        sendLocation = 0
        sendValue = 0
        writeReply = false
        // Removing before posting keeps at most one polling restart queued; polling resumes 1 s
        // later.
        handler.removeCallbacks(timeRunnable)
        handler.postDelayed(timeRunnable, 1000)
    }

    /**
     * Register 140 is read at index 12.
     */
    private fun set(register: Int): Int = info().contentByteArrayByReadSet[register - iStartLocation]

    /** raw × scale − offset in format, or "--" for 65535 (no value). */
    private fun show(page: View, id: Int, register: Int, format: String, scale: Float, unit: String, offset: Float = 0f) {
        // Register 152 holding 85 with offset 40 shows "45℃"; register 140 holding 3650 at scale
        // 0.001 shows "3.650V".
        val raw = set(register)
        page.findViewById<TextView>(id).text =
            if (raw == 65535) "--" else String.format(Locale.ENGLISH, format, raw * scale - offset) + unit
    }

    /** Voltage, voltage difference and over-current limits. */
    fun updatePage1ByData() {
        show(view1, R.id.tvDanGuoV1, 140, "%.3f", 0.001f, "V")
        show(view1, R.id.tvDanQianV1, 142, "%.3f", 0.001f, "V")
        show(view1, R.id.tvZongGuoV1, 144, "%.1f", 0.1f, "V")
        show(view1, R.id.tvZongQianV1, 146, "%.1f", 0.1f, "V")
        show(view1, R.id.tvYaChaV1, 160, "%.3f", 0.001f, "V")
        // 电流带3000A偏移，显示绝对值
        for ((id, register) in arrayOf(R.id.tvChongGuoV1 to 148, R.id.tvFangGuoV1 to 150)) {
            view1.findViewById<TextView>(id).text = if (set(register) == 65535) "--"
            else String.format(Locale.ENGLISH, "%.2f", abs(set(register) * 0.1f - 3000)) + "A"
        }
    }

    /** Battery type, capacity, cell voltage, sleep time, SOC, balance start/difference, colour bands. */
    fun updatePage2ByData() {
        // Codes other than 0–2 hide the field; its previous text stays but is invisible.
        val type = when (set(137)) {
            0 -> getString(R.string.linsuan_tieli)
            1 -> getString(R.string.san_yuan_li)
            2 -> getString(R.string.tai_suanli)
            else -> null
        }
        view2.findViewById<TextView>(R.id.tvDianLeiV2).visibility = if (type == null) View.INVISIBLE else View.VISIBLE
        if (type != null) view2.findViewById<TextView>(R.id.tvDianLeiV2).text = type
        show(view2, R.id.tvERongV2, 128, "%.1f", 0.1f, "AH")
        show(view2, R.id.tvDanJiV2, 129, "%.3f", 0.001f, "V")
        show(view2, R.id.tvXiuDengV2, 138, "%.0f", 1f, "S")
        show(view2, R.id.tvSOCV2, 167, "%.1f", 0.1f, "%")
        // Registers 163 and 164 appear here with two decimals and on page 3, in updateJunHengInfo,
        // with three.
        show(view2, R.id.tvJunYaV2, 163, "%.2f", 0.001f, "V")
        show(view2, R.id.tvJunChaV2, 164, "%.2f", 0.001f, "V")
        show(view2, R.id.tvCaiDan1V2, 131, "%.0f", 1f, "")
        show(view2, R.id.tvCaiDan2V2, 132, "%.0f", 1f, "")
        show(view2, R.id.tvCaiDan3V2, 133, "%.0f", 1f, "")
    }

    /** Colour bands and temperature sensors, registers 130-136. */
    fun updatePage3ByData() {
        // The seven views read consecutive registers 130–136 in array order, so the id order must
        // match.
        val ids = intArrayOf(R.id.tvCaiDanV3, R.id.tvCaiDan1V3, R.id.tvCaiDan2V3, R.id.tvCaiDan3V3, R.id.tvCaiWen1V3, R.id.tvCaiWen2V3, R.id.tvCaiWen3V3)
        for (i in ids.indices) {
            show(view3, ids[i], 130 + i, "%.0f", 1f, "")
        }
    }

    /** Temperature limits, stored with a +40 offset. */
    fun updatePage4ByData() {
        // Stored with +40, so raw 0 shows "-40℃".
        show(view4, R.id.tvChongGaoV4, 152, "%.0f", 1f, "℃", 40f)
        show(view4, R.id.tvChongDiV4, 154, "%.0f", 1f, "℃", 40f)
        show(view4, R.id.tvFangGaoV4, 156, "%.0f", 1f, "℃", 40f)
        show(view4, R.id.tvFangDiV4, 158, "%.0f", 1f, "℃", 40f)
        // A difference, so it has no offset.
        show(view4, R.id.tvWenChaV4, 162, "%.0f", 1f, "℃")
        show(view4, R.id.tvGongWenV4, 168, "%.0f", 1f, "℃", 40f)
        show(view4, R.id.tvWenDuCaiJiV4, 134, "%.0f", 1f, "")
    }

    /** Charge (165) and discharge (166) switches on pages 5 and 3; each image's tag is its state. */
    fun updatePage5ByData() {
        for ((register, ids) in arrayOf(165 to intArrayOf(R.id.imgChongSwitch, R.id.imgChongSwitch3), 166 to intArrayOf(R.id.imgFangSwitch, R.id.imgFangSwitch3))) {
            // Any non-zero value counts as on; the same Boolean is set as the tag on both pages.
            val isOn = set(register) != 0
            for ((page, id) in arrayOf(view5 to ids[0], view3 to ids[1])) {
                val image = page.findViewById<ImageView>(id)
                image.tag = isOn
                image.setImageResource(if (isOn) R.drawable.img_switch_open else R.drawable.img_switch_close)
            }
        }
    }

    /** Balance start voltage (163) and difference (164). */
    fun updateJunHengInfo() {
        // The same registers as on page 2, here with three decimals.
        show(view3, R.id.tvJunHengDianYa3V3, 163, "%.3f", 0.001f, "V")
        show(view3, R.id.tvJunHengDianCha3V3, 164, "%.3f", 0.001f, "V")
    }

    /** The balance state (current, MOS temperature) is shown on the live tab. */
    fun updateJunHengState() {}

    /** Balance current setting and balancer switch (0xCC-0xD0). */
    fun updateJunHengValueState() {
        // The float is shown without formatting, so the text is its default string, for example
        // "1.5A".
        view3.findViewById<TextView>(R.id.tvJunHengDianLiu3V3).text = "${info().fJunHengDianLiuValue}A"
        view3.findViewById<ImageView>(R.id.imgJunHengKaiGuan3)
            .setImageResource(if (info().isJunHengKaiGuanValue) R.drawable.img_switch_open else R.drawable.img_switch_close)
    }

    override fun onDestroy() {
        super.onDestroy()
        // removeCallbacksAndMessages(null) drops every pending time-out, read and polling restart
        // posted on this handler, so none of them runs after the activity is gone.
        unregisterReceiver(receiver)
        handler.removeCallbacksAndMessages(null)
        areaCountDownWindow.dismiss()
    }
}
