/*
 * Shows the user's grouped Wi-Fi devices, lets the user choose single (0), parallel (1) or series
 * (2) grouping, and combines their readings on a dial. The list from /uc/listBindingByAccount
 * reaches wifiDeviceInfoBeanList through DeviceListResponseRunnable. UPIotList then filters it by
 * the semicolon-separated iotIds saved under WIFI_IOTID_LIST into selectWIFIDeviceInfoBeanList,
 * which backs the ListView. While the fragment is resumed, a 30-second task sends read requests to
 * each selected device with status 1. Each BROADCAST_BMS_ALI_DATA_00TO7E broadcast sums
 * DataAnalysisHelper's state arrays into the V, A, Ah and SOC fields.
 */
package alterio

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import bluetooth.NEWBLE.SelectTypeWindowHint
import bluetooth.adapter.WIFIDeviceRecordListAdapter
import bluetooth.circleprogress.CircleProgress
import bluetooth.circleprogress.DialProgress
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.wifiActivity.WIFIDeviceListActivity
import bluetooth.wifiActivity.WIFIMainControlActivity

import com.aliyun.alink.linksdk.tools.ThreadTools
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder
import com.aliyun.iot.aep.sdk.log.ALog
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.bean.CKDeviceInfoBean
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.library.utils.BluetoothUtils
import com.smartIPandeInfo.data.MessageInfo
import com.smartIPandeInfo.data.WIFIMessageInfo

import java.math.BigDecimal

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

import alterio.accountInfo.MyLoginActivity
import alterio.http.HttpHelperByUser
import alterio.myView.AreaAddWindow
import alterio.myView.AreaAddWindowHint
import alterio.myView.AreaOTAProgressWindow
import alterio.myView.LoadingDialog
import alterio.myView.LoadingProgressDialog
import alterio.myView.SelectMenuWindowDialog

/**
 * 主页
 */
class HomeFragment : Fragment() {

    /**
     * Filled only by UPIotList, and by the row-state click that removes one entry. It is handed to
     * the adapter in initUI. UPIotList clears and refills this same list before calling
     * notifyDataSetChanged.
     */
    var selectWIFIDeviceInfoBeanList: ArrayList<CKDeviceInfoBean> = ArrayList()

    /**
     * Set when a row with status 1 is tapped, just before WIFIMainControlActivity is started.
     */
    var nowCkDeviceInfoBean: CKDeviceInfoBean? = null//当前设备

    /**
     * Created in initUI. UPIotList and the EventBus handlers dereference it with !!, so they must
     * not run before initUI has finished.
     */
    private var mAdapter: WIFIDeviceRecordListAdapter? = null
    /**
     * Created in initUI. reSetName and CreateShareCode show it and dismiss it from their request
     * callbacks.
     */
    internal var loading: LoadingDialog? = null
    /**
     * Inflated on the first onCreateView and returned on every later call, so the same view tree
     * and its listeners are reused.
     */
    lateinit var viewParent: View

    internal val TAG = "HomeFragment"

    //wifi类型设备列表
    var wifiDeviceInfoBeanList = ArrayList<CKDeviceInfoBean>()

    /**
     * Makes onViewCreated do its one-time work only once per instance: the dialogs, initUI with
     * its receiver registration, and the EventBus registration.
     */
    private var isFirstShow = true

    private var loadingProgressDialog: LoadingProgressDialog? = null

    private var areaOTAProgressWindow: AreaOTAProgressWindow? = null

    /**
     * Bound to the looper of the thread that constructed the fragment. Network callbacks post
     * their list and view work through it.
     */
    internal var mHandler = Handler()

    /**
     * homeFragment is lateinit, so getInstance throws UninitializedPropertyAccessException until a
     * fragment has passed its first onViewCreated; afterwards it returns the most recent such
     * fragment.
     */
    companion object {
        private lateinit var homeFragment: HomeFragment

        fun getInstance(): HomeFragment {
            return homeFragment
        }

        // Property form of getInstance. The JvmName keeps its generated Java getter from clashing
        // with the getInstance() function above.
        @get:JvmName("instanceRef") val instance: HomeFragment get() = getInstance()
    }

    /**
     * Returns the fragment's current view and throws NullPointerException when there is none, for
     * example after the view has been destroyed.
     */
    private fun requireView() = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //优化页面创建，onCreateView 方法进行 viewParent 判空
        if (!::viewParent.isInitialized) {
            // Inflated with a null parent, so layout params from the container are not applied to
            // the root view.
            viewParent = inflater.inflate(R.layout.fragment_home, null)
        }
        return viewParent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isFirstShow) {
            loadingProgressDialog = LoadingProgressDialog(getContext(), R.style.dialog_style)
            areaOTAProgressWindow = AreaOTAProgressWindow(getContext(), R.style.ASlideDialog)
            homeFragment = this
            initUI()
            isFirstShow = false
            // Paired with the single unregister in onDestroy. EventBus throws if the same
            // subscriber is registered twice, and this guard prevents that.
            EventBus.getDefault().register(this)
        }
    }

    //初始化控件
    private fun initUI() {

        // Must run after the view exists, because every step below looks up views through
        // requireView.
        mAdapter = WIFIDeviceRecordListAdapter(getContext(), selectWIFIDeviceInfoBeanList)

        mAdapter!!.setOnItemClick(object : WIFIDeviceRecordListAdapter.OnItemClick {
            override fun setOnItemClick(position: Int) {
                // Rows whose status is not 1 only show a toast and open nothing.
                if (selectWIFIDeviceInfoBeanList.get(position).status != 1) {
                    showToast(getString(R.string.shebei_yi_lixian))
                    return
                }
                nowCkDeviceInfoBean = selectWIFIDeviceInfoBeanList.get(position)
                val intent = Intent(activity, WIFIMainControlActivity::class.java)
                // Only this exact productKey, compared case-sensitively, gets devicetype "4g";
                // every other device gets "wifi".
                if (nowCkDeviceInfoBean!!.productKey.equals("a1tL1peZPEG")) {
                    intent.putExtra("devicetype", "4g")
                } else {
                    intent.putExtra("devicetype", "wifi")
                }
                startActivity(intent)
            }

            override fun setOnItemLongClick(position: Int) {}

            // Takes the row out of the grouping. It clears the device's "//type" preference, drops
            // the row, rewrites WIFI_IOTID_LIST from the remaining ids and then re-filters through
            // UPIotList.
            override fun setOnItemStateClick(position: Int) {
                DemoApplication.getInstance().saveValueBySharedPreferences(selectWIFIDeviceInfoBeanList.get(position).iotId + "//type", "")
                selectWIFIDeviceInfoBeanList.removeAt(position)
                var strIotIDList = ""
                for (i in selectWIFIDeviceInfoBeanList.indices) {
                    // Each id is followed by ';', so ids A and B give "A;B;". The empty piece
                    // after the last ';' matches no device that has a non-empty iotId.
                    strIotIDList += selectWIFIDeviceInfoBeanList.get(i).iotId + ";"
                }
                DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_IOTID_LIST", strIotIDList)
                UPIotList()
            }

        })

        val listView = this.requireView().findViewById(R.id.listview) as ListView
        listView.setAdapter(mAdapter)
        mAdapter!!.notifyDataSetChanged()

        loading = LoadingDialog(context, R.style.dialog_style)

        val setConnectType = DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE")
        if (setConnectType !== "") {
            // toInt throws NumberFormatException for a non-numeric stored value. The values saved
            // in this class are "0", "1" and "2".
            upConnectType(setConnectType.toInt())
        }

        // Starts the asynchronous fetch. Its result arrives through DeviceListResponseRunnable,
        // posted on mHandler.
        initDeviceList()

        // Happens once per instance because initUI runs only on the first onViewCreated; onDestroy
        // unregisters the receiver.
        registerBroadcastReceiver()

        //单组
        this.requireView().findViewById<LinearLayout>(R.id.llSingleUnit).setOnClickListener {
            selectSingleUnit()
        }

        //并联
        this.requireView().findViewById<LinearLayout>(R.id.llParallel).setOnClickListener {
            // Parallel and series go through selectTypeHintWindow, which asks for confirmation
            // when the mode would change, because changing the mode empties the saved grouping.
            selectTypeHintWindow(getString(R.string.binglian_tishi), 1)
        }

        //串联
        this.requireView().findViewById<LinearLayout>(R.id.llSeries).setOnClickListener {
            selectTypeHintWindow(getString(R.string.chuanlian_tishi), 2)
        }

        //添加设备
        this.requireView().findViewById<ImageView>(R.id.imgAddDevice).setOnClickListener {
            // Read again on every tap, because the mode may have changed since initUI. Modes 1 and
            // 2 open the device list directly. Mode 0, or no saved mode, goes through
            // selectSingleUnit. Any other stored number does nothing.
            val setConnectType = DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE")
            if (setConnectType !== "") {
                when(setConnectType.toInt()){
                    0->{
                        selectSingleUnit()
                    }
                    1->{
                        startActivity(Intent(context, WIFIDeviceListActivity::class.java))
                    }
                    2->{
                        startActivity(Intent(context, WIFIDeviceListActivity::class.java))
                    }
                }
            } else {
                selectSingleUnit()
            }
        }
    }

    /**
     * 注册广播
     */
    private fun registerBroadcastReceiver() {
        // SCAN_QR and BIND_DEV_SUCCESS lead to a reload of the device list. The two
        // BROADCAST_BMS_ALI_DATA actions drive the read-request and display cycle in
        // mBroadcastReceiver.
        val intentFilter = IntentFilter()
        intentFilter.addAction("SCAN_QR")
        intentFilter.addAction("BIND_DEV_SUCCESS")
        intentFilter.addAction("BROADCAST_BMS_ALI_DATA_80TOEF")
        intentFilter.addAction("BROADCAST_BMS_ALI_DATA_00TO7E")
        // RECEIVER_NOT_EXPORTED exists only from API 33. With it, broadcasts from other apps do
        // not reach this receiver; below 33 the manifest's signature permission keeps them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context!!.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context!!.registerReceiver(mBroadcastReceiver, intentFilter, context!!.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    /**
     * 更新连接类型提示
     */
    private fun upConnectType(type: Int) {
        // Highlights the tile for the given mode and darkens the other two. A value other than 0,
        // 1 or 2 changes no tile but still resets the readings below.
        when (type) {
            0 -> {
                this.requireView().findViewById<LinearLayout>(R.id.llSingleUnit).setBackgroundResource(R.drawable.danzuhight)
                this.requireView().findViewById<LinearLayout>(R.id.llParallel).setBackgroundResource(R.drawable.binlianlow)
                this.requireView().findViewById<LinearLayout>(R.id.llSeries).setBackgroundResource(R.drawable.chuanlianlow)

                this.requireView().findViewById<TextView>(R.id.tvSingleUnit).setTextColor(resources.getColor(R.color.color_white))
                this.requireView().findViewById<TextView>(R.id.tvParallel).setTextColor(resources.getColor(R.color.color_black))
                this.requireView().findViewById<TextView>(R.id.tvSeries).setTextColor(resources.getColor(R.color.color_black))
            }
            1 -> {
                this.requireView().findViewById<LinearLayout>(R.id.llSingleUnit).setBackgroundResource(R.drawable.danzulow)
                this.requireView().findViewById<LinearLayout>(R.id.llParallel).setBackgroundResource(R.drawable.binlianhight)
                this.requireView().findViewById<LinearLayout>(R.id.llSeries).setBackgroundResource(R.drawable.chuanlianlow)

                this.requireView().findViewById<TextView>(R.id.tvSingleUnit).setTextColor(resources.getColor(R.color.color_black))
                this.requireView().findViewById<TextView>(R.id.tvParallel).setTextColor(resources.getColor(R.color.color_white))
                this.requireView().findViewById<TextView>(R.id.tvSeries).setTextColor(resources.getColor(R.color.color_black))
            }
            2 -> {
                this.requireView().findViewById<LinearLayout>(R.id.llSingleUnit).setBackgroundResource(R.drawable.danzulow)
                this.requireView().findViewById<LinearLayout>(R.id.llParallel).setBackgroundResource(R.drawable.binlianlow)
                this.requireView().findViewById<LinearLayout>(R.id.llSeries).setBackgroundResource(R.drawable.chuanlianhight)

                this.requireView().findViewById<TextView>(R.id.tvSingleUnit).setTextColor(resources.getColor(R.color.color_black))
                this.requireView().findViewById<TextView>(R.id.tvParallel).setTextColor(resources.getColor(R.color.color_black))
                this.requireView().findViewById<TextView>(R.id.tvSeries).setTextColor(resources.getColor(R.color.color_white))
            }
        }

        // Resets the dial and blanks the V, A and Ah fields, so figures from the previous mode
        // disappear until the next summed broadcast.
        updateNowValue(0f)
        this.requireView().findViewById<TextView>(R.id.tvDYValue).text = ""
        this.requireView().findViewById<TextView>(R.id.tvDLValue).text = ""
        this.requireView().findViewById<TextView>(R.id.tvGLValue).text = ""

    }

    /**
     * 选择单组
     */
    private fun selectSingleUnit() {
        // Moving into single mode from any stored value other than "0" empties WIFI_IOTID_LIST and
        // the shown list first. Choosing single mode again keeps the grouping.
        if (DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE") != 0.toString()) {
            DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_IOTID_LIST", "")
            UPIotList()
        }
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", "0")
        upConnectType(0)
        startActivity(Intent(context, WIFIDeviceListActivity::class.java))
    }

    /**
     * 选择并联
     */
    private fun selectParallelConnection() {
        // Saves mode 1 without clearing the grouping. selectTypeHintWindow clears it first when
        // the mode is actually changing.
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", "1")
        upConnectType(1)
        startActivity(Intent(context, WIFIDeviceListActivity::class.java))
    }

    /**
     * 选择串联
     */
    private fun selectSeriesConnection() {
        // Same as selectParallelConnection, but with mode 2 and the series tile.
        DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_CONNECT_TYPE", "2")
        upConnectType(2)
        startActivity(Intent(context, WIFIDeviceListActivity::class.java))
    }

    /**
     * 选择连接方式时 提示心窗口
     */
    private fun selectTypeHintWindow(strHintMsg: String, type: Int) {
        // When the stored mode already equals type, the mode is applied again with no prompt and
        // the grouping is kept. Otherwise the user must confirm first. The callers here pass 1 or
        // 2.
        if (DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE") == "" + type.toString()) {
            when (type) {
                0 -> {
                    selectSingleUnit()
                }
                1 -> {
                    selectParallelConnection()
                }
                2 -> {
                    selectSeriesConnection()
                }
            }
        } else {
            SelectTypeWindowHint(context, R.style.dialog_style, object : SelectTypeWindowHint.PeriodListener {
                override fun confirmListener() {
                    // Confirming empties the saved id list and the shown list before the new mode
                    // is saved.
                    DemoApplication.getInstance().saveValueBySharedPreferences("WIFI_IOTID_LIST", "")
                    UPIotList()
                    when (type) {
                        0 -> {
                            selectSingleUnit()
                        }
                        1 -> {
                            selectParallelConnection()
                        }
                        2 -> {
                            selectSeriesConnection()
                        }
                    }
                }

                // Cancelling leaves both the mode and the grouping unchanged.
                override fun cancelListener() {

                }
            }
                    , strHintMsg, true).show()
        }
    }

    /**
     * 获取列表
     */
    fun initDeviceList() {
        Log.e(TAG, "获取设备列表。。。。。。。。。")
        val requestParams = HashMap<String, Any>()

        // Sent with an empty parameter map under iotAuth. Every successful call replaces the whole
        // local list.
        val request = IoTRequestBuilder()
            .setPath("/uc/listBindingByAccount")
            .setScheme(Scheme.HTTPS)
            .setApiVersion("1.0.2")
            .setAuthType("iotAuth")
            .setParams(requestParams)
            .build()

        val callback = object : IoTCallback {
            // Failures are only logged, so the list from the previous fetch stays on screen.
            override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                e.printStackTrace()
            }

            override fun onResponse(ioTRequest: IoTRequest, response: IoTResponse) {
                // Posting to mHandler runs the list update and view changes on mHandler's looper,
                // not on the thread that delivers the callback.
                mHandler.post(DeviceListResponseRunnable(this@HomeFragment, response))
            }
        }
        IoTAPIClientFactory().getClient().send(request, callback)
    }

    /**
     * 更新数据列表
     */
    fun UPIotList() {
        // Rebuilds the selection in the order of wifiDeviceInfoBeanList, not in the stored order,
        // and compares ids ignoring case. For example, stored "B;A;" with devices [A, B, C]
        // selects [A, B], flags them as grouped and leaves C unflagged. An id stored twice is
        // added twice.
        val strWifiArry = DemoApplication.getInstance().getValueBySharedPreferences("WIFI_IOTID_LIST")
        val strings = strWifiArry.split(";")

        // All grouping flags are reset first, so devices no longer in the stored list lose their
        // grouped mark.
        selectWIFIDeviceInfoBeanList.clear()
        for (i in wifiDeviceInfoBeanList.indices) {
            wifiDeviceInfoBeanList.get(i).setSetGrouping(false)
        }

        for (i in wifiDeviceInfoBeanList.indices) {
            for (j in strings.indices) {
                if (wifiDeviceInfoBeanList.get(i).iotId.equals(strings.get(j), true)) {
                    wifiDeviceInfoBeanList.get(i).setSetGrouping(true)
                    selectWIFIDeviceInfoBeanList.add(wifiDeviceInfoBeanList[i])
                }
            }
        }
        // Requires initUI to have run, since mAdapter is null before that.
        mAdapter!!.notifyDataSetChanged()

        // Shows how many entries the selection holds after filtering.
        this.requireView().findViewById<TextView>(R.id.tvAddSum).text = "" + selectWIFIDeviceInfoBeanList.size.toString()
    }

    /**
     * 更新仪表盘
     */
    internal fun updateNowValue(iValue: Float) {
        // 65535 is handled apart from all other values: the field shows "--", both progress views
        // are set to 0 and the needle swings to -110 degrees.
        if (iValue == 65535.0f) {
            this.requireView().findViewById<TextView>(R.id.tvNowValue).text = "--"
            this.requireView().findViewById<CircleProgress>(R.id.circle_progress_bar).value = 0f
            this.requireView().findViewById<DialProgress>(R.id.dial_progress_bar).value = 0f

            startAnimator(this.requireView().findViewById<ImageView>(R.id.imgZhiZhen).rotation, -110f, 1000)
        } else {
            this.requireView().findViewById<TextView>(R.id.tvNowValue).text = MiscUtil.getSOCData(iValue) + "%"
            this.requireView().findViewById<CircleProgress>(R.id.circle_progress_bar).value = iValue
            this.requireView().findViewById<DialProgress>(R.id.dial_progress_bar).value = iValue

            // The needle angle maps 0..100 linearly onto -110..110 degrees. For example, 50 gives
            // 50/100*220-110 = 0, and 100 gives 110.
            startAnimator(this.requireView().findViewById<ImageView>(R.id.imgZhiZhen).rotation, (iValue / 100) * 220 - 110f, 1000)
        }
    }

    /**
     * 启动动画
     *
     * @param start    起始值
     * @param end      结束值
     * @param animTime 时间
     */
    private fun startAnimator(start: Float, end: Float, animTime: Long) {
        // Each call starts a new animator that begins at the needle's current rotation, so the
        // needle moves on from wherever it is.
        val animator = ValueAnimator.ofFloat(start, end)
        animator.duration = animTime
        // 添加监听器，以便在值更新时执行操作
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // For an ofFloat animator, animatedValue is a Float; the string round trip returns
                // the same number.
                val value = animation.animatedValue.toString().toFloat()
                if (requireView().findViewById<ImageView>(R.id.imgZhiZhen) != null) {
                    requireView().findViewById<ImageView>(R.id.imgZhiZhen).rotation = value
                }
            }
        })
        animator.start()
    }

    //广播接收器
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs on the main thread, because no Handler was passed when the receiver was
            // registered, so it can update views directly.
            val action = intent.action
            if (action.equals("SCAN_QR", ignoreCase = false)) {
                val strScanResult = intent.getStringExtra("scan")
                val requestParams = HashMap<String, Any>()
                // A missing "scan" extra becomes the text "null", because Kotlin's toString on a
                // null String returns "null".
                requestParams["qrKey"] = strScanResult.toString()

                val request = IoTRequestBuilder()
                    .setPath("/uc/scanBindByShareQrCode")
                    .setApiVersion("1.0.8")
                    .setAuthType("iotAuth")
                    .setParams(requestParams)
                    .build()

                val callback = object : IoTCallback {
                    override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                        showToast(e.toString())
                    }

                    override fun onResponse(ioTRequest: IoTRequest, response: IoTResponse) {
                        if (response.code == 200) {
                            // Success reloads the whole device list instead of inserting the newly
                            // shared device.
                            initDeviceList()
                        } else {
                            showToast(response.localizedMsg)
                        }
                    }
                }
                IoTAPIClientFactory().getClient().send(request, callback)
            } else if (action.equals("BIND_DEV_SUCCESS", ignoreCase = false)) {

                // A bind completed elsewhere only needs the list reloaded from the server.
                initDeviceList()
            } else if (action.equals("BROADCAST_BMS_ALI_DATA_80TOEF", ignoreCase = false)) {


                // Ignored while paused, because onPause sets timeSend to false.
                if (!timeSend) return


                for (i in selectWIFIDeviceInfoBeanList.indices) {
                    if (selectWIFIDeviceInfoBeanList.get(i).status == 1) {


                        // Sends one getReadDataByLocNumber(0, 126) request to each selected device
                        // with status 1.
                        val contentByte = CreateCtrDataHelper.getReadDataByLocNumber(0, 126)
                        DemoApplication.getInstance().StartSendDataByIotIdTimeOut(selectWIFIDeviceInfoBeanList[i].iotId, contentByte)
                    }
                }
            } else if (action.equals("BROADCAST_BMS_ALI_DATA_00TO7E", ignoreCase = false)) {
                // Read once per broadcast. The toInt calls below assume a numeric value was
                // stored.
                val connectType = DemoApplication.getInstance().getValueBySharedPreferences("WIFI_CONNECT_TYPE")

                var iCount = 0


                var dbSumDL = 0.0
                var dbSumDY = 0.0
                var dbSumGL = 0.0
                // 最小 SOC
                var dbMinSOC = 1000.0
                // SOC 合计
                var dbAllSOC = 0.0


                for (i in selectWIFIDeviceInfoBeanList.indices) {
                    if (selectWIFIDeviceInfoBeanList.get(i).status == 1) {
                        // A device counts only if its status is 1 and the state map holds both its
                        // set array and its run array, each with more than one element.
                        if (DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId) != null && DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadSet.size > 1 && DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun.size > 1) {


                            // Both set-array values are scaled by 0.001 and formatted to two
                            // decimals, so they can be compared as text below.
                            val strCurrentCellCapacity = String.format("%.2f", DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadSet[12] * 0.001f)
                            val strDeviceType = String.format("%.2f", DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadSet[14] * 0.001f)
                            // Run index 41 is offset by 30000 and scaled by 0.1. A raw 30150 gives
                            // 15.0 and a raw 29900 gives -10.0, so this figure keeps its sign,
                            // unlike the abs() sums.
                            var dbCT = (DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun[41] - 30000) * 0.1

                            // Only these two exact pairs of formatted text rescale the figure; for
                            // example, 15.0 becomes 52.08 under the first pair.
                            if (strCurrentCellCapacity == "3.71" && strDeviceType == "2.71") {
                                dbCT *= 3.472
                            } else if (strCurrentCellCapacity == "3.72" && strDeviceType == "2.72") {
                                dbCT *= 3.37
                            }

                            // The SOC, V and Ah figures are scaled by 0.1 and then made absolute,
                            // so a raw 875 adds 87.5.
                            dbAllSOC += Math.abs(DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun[42] * 0.1)
                            dbSumDL += dbCT
                            dbSumDY += Math.abs(DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun[40] * 0.1)

                            iCount++
                            dbSumGL += Math.abs(DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun[48] * 0.1)
                            // dbMinSOC starts at 1000, so the first SOC below that replaces it. If
                            // it is still 1000 after the loop, it is set to 0.
                            if (Math.abs(DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun[42] * 0.1) < dbMinSOC) {
                                dbMinSOC = Math.abs(DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadRun[42] * 0.1)
                            }


                            // Set index 9 chooses the battery-type label. Every counted device
                            // writes it again, so the last counted device's value is shown.
                            val nDeviceType = DataAnalysisHelper.getDeviceStateMap().get(selectWIFIDeviceInfoBeanList.get(i).iotId)!!.contentByteArrayByReadSet[9]
                            when (nDeviceType) {
                                0 -> requireView().findViewById<TextView>(R.id.tvdianchileixingmian).text = Editable.Factory.getInstance().newEditable(getString(R.string.linsuan_tieli))
                                1 -> requireView().findViewById<TextView>(R.id.tvdianchileixingmian).text = Editable.Factory.getInstance().newEditable(getString(R.string.san_yuan_li))
                                2 -> requireView().findViewById<TextView>(R.id.tvdianchileixingmian).text = Editable.Factory.getInstance().newEditable(getString(R.string.tai_suanli))
                                else -> requireView().findViewById<TextView>(R.id.tvdianchileixingmian).text = "--"
                            }

                            // In mode 0 the loop stops after the first counted device, so iCount
                            // is 1 and the mode-0 averages are that device's own values.
                            if (connectType.toInt() == 0) break
                        }
                    }
                }

                // If no device counted, the previous readings stay on screen.
                if (iCount > 0) {

                    // Rounded half-up to one decimal, so a mean of 87.25 becomes 87.3.
                    val avgSOC = BigDecimal(dbAllSOC / iCount).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()

                    if (dbMinSOC == 1000.0) {
                        dbMinSOC = 0.0
                    }


                    // Ah is summed in every mode. Mode 1 sums A and averages V. Mode 2 sums V,
                    // averages A and shows the lowest SOC instead of the mean. For example, two
                    // devices at 10 A and 52 V show 20.0A and 52.0V in mode 1, and 10.0A and
                    // 104.0V in mode 2. A mode other than 0, 1 or 2 updates nothing.
                    when (connectType.toInt()) {
                        0 -> {
                            val dlValue = BigDecimal(dbSumDL / iCount).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                            requireView().findViewById<TextView>(R.id.tvDLValue).text = dlValue.toString() + "A"

                            val dyValue = BigDecimal(dbSumDY / iCount).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                            requireView().findViewById<TextView>(R.id.tvDYValue).text = dyValue.toString() + "V"

                            requireView().findViewById<TextView>(R.id.tvGLValue).text = "" + BigDecimal(dbSumGL).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat() + "Ah"
                            updateNowValue(avgSOC)
                        }
                        1 -> {
                            val dlValue = BigDecimal(dbSumDL).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                            requireView().findViewById<TextView>(R.id.tvDLValue).text = dlValue.toString() + "A"

                            val dyValue = BigDecimal(dbSumDY / iCount).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                            requireView().findViewById<TextView>(R.id.tvDYValue).text = dyValue.toString() + "V"

                            requireView().findViewById<TextView>(R.id.tvGLValue).text = "" + BigDecimal(dbSumGL).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat() + "Ah"
                            updateNowValue(avgSOC)
                        }
                        2 -> {
                            val dlValue = BigDecimal(dbSumDL / iCount).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                            requireView().findViewById<TextView>(R.id.tvDLValue).text = dlValue.toString() + "A"

                            val dyValue = BigDecimal(dbSumDY).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                            requireView().findViewById<TextView>(R.id.tvDYValue).text = dyValue.toString() + "V"

                            requireView().findViewById<TextView>(R.id.tvGLValue).text = "" + BigDecimal(dbSumGL).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat() + "Ah"
                            updateNowValue(BigDecimal(dbMinSOC).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat())
                        }
                    }
                }
            }
        }
    }

    internal fun logoutHttp() {
        // Called when the device-list request returns 401. The cast throws ClassCastException if
        // the host activity is not a BaseActivity.
        HttpHelperByUser.getInstance().logoutUser(
            DemoApplication.getInstance().language,
            activity as BaseActivity,
            object : HttpHelperByUser.HttpHelperCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                    // Auto login is turned off before the login screen opens in a new, cleared
                    // task, and the host activity is then finished.
                    DemoApplication.getInstance().saveBooleanBySharedPreferences("SHARED_AUTO_LOGIN", false)
                    val intent = Intent(context, MyLoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    activity!!.finish()
                }

                override fun onError(iCode: Int, strErrorInfo: String?) {
                    // On failure the user stays logged in and only sees the error code and
                    // message.
                    showToast(iCode.toString() + " : " + strErrorInfo)
                }
            }
        )
    }

    /**
     * Drives runnableSendTime through post and postDelayed; handleMessage ignores every message.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {

        }
    }

    /**
     * Delivered on the main thread. iCode 1 reloads the device list, and every other code is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(messageInfo: MessageInfo) {
        if (messageInfo.iCode == 1) {
            initDeviceList()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(wifiMessageInfo: WIFIMessageInfo) {
        // Updates the matching device's status, comparing ids ignoring case. The selected list
        // holds the same bean objects, so its rows, the 30-second task and the broadcasts all see
        // the new status.
        if (wifiMessageInfo.iCode == 0xF000) {//监听设备状态改变

            for (i in wifiDeviceInfoBeanList.indices) {
                if (wifiDeviceInfoBeanList[i].iotId.equals(wifiMessageInfo.strIotID, true)) {
                    wifiDeviceInfoBeanList[i].status = wifiMessageInfo.iParam
                    mAdapter!!.notifyDataSetChanged()
                    break
                }
            }


            return
        }
        if (wifiMessageInfo.iCode == 0xF200) {//删除设备返回
            // Only a false blParam changes anything. The matching device is removed from the full
            // list, the selection is re-filtered and GET_BIND_DEV_LIST is broadcast.
            if (wifiMessageInfo.blParam) {//成功回调
            } else {//失败回调
                for (i in wifiDeviceInfoBeanList.indices) {
                    if (wifiDeviceInfoBeanList[i].iotId.equals(wifiMessageInfo.strIotID, true)) {
                        wifiDeviceInfoBeanList.removeAt(i)
                        mAdapter!!.notifyDataSetChanged()
                        break
                    }
                }
                UPIotList()
                BluetoothUtils.sendBroadcast(Intent("GET_BIND_DEV_LIST"))

            }
            return
        }

    }

    /**
     * 设备编辑
     */
    private fun deviceSelectMenu(mCkDeviceInfoBean: CKDeviceInfoBean) {
        // Menu choice 0 renames, 1 creates a share code, 2 only shows a toast, and 3 asks for
        // confirmation before unbinding. Other numbers do nothing.
        SelectMenuWindowDialog(context, R.style.BottomDialog, mCkDeviceInfoBean.owned, object : SelectMenuWindowDialog.PeriodListener {
            override fun refreshListener(number: Int) {
                when (number) {
                    0 -> {
                        reSetName(mCkDeviceInfoBean)
                    }
                    1 -> {
                        CreateShareCode(mCkDeviceInfoBean)
                    }
                    2 -> {
                        showToast("管理按钮")
                    }
                    3 -> {
                        removeDeviceByIotID(mCkDeviceInfoBean.iotId)
                    }
                }
            }
        }).show()
    }

    /**
     * 重置设备名称
     */
    private fun reSetName(mCkDeviceInfoBean: CKDeviceInfoBean) {
        val mName = mCkDeviceInfoBean.nickName
        AreaAddWindow(context, R.style.ASlideDialog, getString(R.string.chong_mingming), object : AreaAddWindow.PeriodListener {
            override fun refreshListener(string: String?) {
                // An unchanged name or an empty name sends no request; the empty case only
                // dismisses the loading dialog.
                if (string == mCkDeviceInfoBean.nickName) {
                    return
                }
                if (string == "") {
                    mHandler.post {
                        loading?.dismiss()
                    }
                    return
                }
                if (loading != null) loading!!.show()
                val requestParams = HashMap<String, Any?>()
                // groupId is sent as an explicit null together with the iotId and the new name.
                requestParams["groupId"] = null
                requestParams["iotId"] = mCkDeviceInfoBean.iotId
                requestParams["nickName"] = string

                val request = IoTRequestBuilder()
                    .setPath("/uc/setDeviceNickName")
                    .setScheme(Scheme.HTTPS)
                    .setApiVersion("1.0.2")
                    .setAuthType("iotAuth")
                    .setParams(requestParams)
                    .build()

                val callback = object : IoTCallback {
                    override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                        mHandler.post {
                            loading?.dismiss()
                        }
                        showToast(e.toString())
                    }

                    override fun onResponse(ioTRequest: IoTRequest, response: IoTResponse) {
                        // The dialog is dismissed on every response. Only code 200 reloads the
                        // list, so the new name appears once the server returns it.
                        mHandler.post {
                            loading?.dismiss()
                        }
                        if (response.code == 200) {
                            initDeviceList()
                        } else {
                            showToast(response.localizedMsg)
                        }
                    }
                }
                IoTAPIClientFactory().getClient().send(request, callback)
            }
        }, mName, false).show()
    }

    /**
     * 生成分享码
     */
    private fun CreateShareCode(mCkDeviceInfoBean: CKDeviceInfoBean) {
        // loading!! requires initUI to have run. Only this one iotId is shared, together with an
        // empty scene list.
        loading!!.show()
        val requestParams = HashMap<String, Any>()
        // 创建集合
        val arrayIotID = ArrayList<String>()
        val arrayScene = ArrayList<Any>()
        arrayIotID.add(mCkDeviceInfoBean.iotId)
        requestParams["iotIdList"] = arrayIotID
        requestParams["sceneIdList"] = arrayScene

        val request = IoTRequestBuilder()
            .setPath("/uc/generateShareQrCode")
            .setApiVersion("1.0.6")
            .setAuthType("iotAuth")
            .setParams(requestParams)
            .build()

        IoTAPIClientFactory().getClient().send(request, object : IoTCallback {
            override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                mHandler.post {
                    loading?.dismiss()
                    showToast(e.toString())
                }
            }

            override fun onResponse(request: IoTRequest, response: IoTResponse) {
                ALog.d(TAG, "onResponse registerVirtualDevice")
                loading!!.dismiss()
                val resData = response.data
                val code = response.code
                val localizedMsg = response.localizedMsg
                if (code != 200) {
                    mHandler.post {
                        showToast(localizedMsg)
                    }
                    return
                }
                try {
                    // A successful response's data must be a JSONObject holding qrKey. The key is
                    // passed to ShareDeviceActivity with the device's nickName, iotId and
                    // deviceName; a missing qrKey raises the JSONException caught below.
                    val jsonObject = resData as JSONObject?
                    val intent = Intent(activity, ShareDeviceActivity::class.java)
                    intent.putExtra("qrKey", jsonObject!!.getString("qrKey"))
                    intent.putExtra("nickName", mCkDeviceInfoBean.nickName)
                    intent.putExtra("iotId", mCkDeviceInfoBean.iotId)
                    intent.putExtra("deviceName", mCkDeviceInfoBean.deviceName)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * 删除设备
     *
     * @param strIotID
     */
    private fun removeDeviceByIotID(strIotID: String) {
        AreaAddWindowHint(context, R.style.ASlideDialog, getString(R.string.xitong_tishi), object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(string: String?) {
                // The confirmed text is ignored, and confirming goes straight to the unbind
                // request.
                unBindEwayInfoByALi(strIotID)
            }

            override fun cancelListener() {

            }
        }, getString(R.string.shanchu_shebei_tishi), false).show()
    }

    /**
     * 解绑设备
     */
    private fun unBindEwayInfoByALi(strIotID: String) {
        val requestParams = HashMap<String, Any>()
        requestParams["iotId"] = strIotID

        val request = IoTRequestBuilder()
            .setPath("/uc/unbindAccountAndDev")
            .setScheme(Scheme.HTTPS)
            .setApiVersion("1.0.2")
            .setAuthType("iotAuth")
            .setParams(requestParams)
            .build()

        val callback = object : IoTCallback {
            override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                showToast(e.toString())
            }

            override fun onResponse(ioTRequest: IoTRequest, response: IoTResponse) {
                // Success reloads the list from the server instead of removing the row locally;
                // other codes show the SDK's localized message.
                if (response.code == 200) {
                    initDeviceList()
                } else {
                    showToast(response.localizedMsg)
                }
            }
        }
        IoTAPIClientFactory().getClient().send(request, callback)
    }

    /**
     * 设置Wifi设备排序
     */
    private fun setDrayWIFI() {
        // Sends one entry per device. fromOrder is the 1-based position saved by
        // DeviceListResponseRunnable and toOrder is the current index plus 1. For example, a
        // device numbered 3 that is now at index 0 gives fromOrder 3 and toOrder 1.
        val setDevicesOrderList = ArrayList<HashMap<String, Any>>()
        for (i in wifiDeviceInfoBeanList.indices) {
            val orderDTO = HashMap<String, Any>()
            orderDTO["iotId"] = wifiDeviceInfoBeanList[i].iotId
            orderDTO["fromOrder"] = wifiDeviceInfoBeanList[i].getiNowPosition()
            orderDTO["toOrder"] = i + 1
            setDevicesOrderList.add(orderDTO)
        }
        for (i in setDevicesOrderList.indices) {
            Log.e(TAG, "setDrayWIFI: " + setDevicesOrderList[i]["iotId"] + ",fromOrder:" + setDevicesOrderList[i]["fromOrder"] + ",toOrder:" + setDevicesOrderList[i]["toOrder"])
        }

        val requestParams = HashMap<String, Any>()

        requestParams["sortDeviceDTOList"] = setDevicesOrderList
        val request = IoTRequestBuilder()
            .setPath("/uc/sortDevices")
            .setApiVersion("1.0.6")
            .setScheme(Scheme.HTTPS)
            .setAuthType("iotAuth")
            .setParams(requestParams)
            .build()

        val callback = object : IoTCallback {
            override fun onFailure(ioTRequest: IoTRequest, e: Exception) {
                showToast(e.toString())
            }

            override fun onResponse(ioTRequest: IoTRequest, response: IoTResponse) {
                // Only failures are reported; success changes nothing locally.
                if (response.code != 200) {
                    showToast(response.localizedMsg)
                }
            }
        }
        IoTAPIClientFactory().getClient().send(request, callback)
    }

    override fun onResume() {
        super.onResume()
        // Starts the send loop at once. onPause stops it, so it repeats only while the fragment is
        // resumed.
        timeSend = true
        handler.post(runnableSendTime)
    }

    //定时任务发送
    var timeSend = true
    /**
     * While timeSend is true, sends a getReadDataByLocNumber(128, 112) request to each selected
     * device with status 1, then schedules itself again 30 seconds later.
     */
    private val runnableSendTime = object : Runnable {
        override fun run() {

            var isSend = 0

            for (i in selectWIFIDeviceInfoBeanList.indices) {
                if (selectWIFIDeviceInfoBeanList.get(i).status == 1) {
                    val contentBYTEs = CreateCtrDataHelper.getReadDataByLocNumber(128, 112)
                    DemoApplication.getInstance().StartSendDataByIotIdTimeOut(selectWIFIDeviceInfoBeanList[i].iotId, contentBYTEs)

                    isSend++


                }
            }

            // When no device was asked, the readings are cleared. If the needle view is not found,
            // the run returns without scheduling again, which ends the loop.
            if (isSend == 0) {
                if (requireView().findViewById<ImageView>(R.id.imgZhiZhen) != null) {
                    updateNowValue(0f)
                    requireView().findViewById<TextView>(R.id.tvDYValue).text = ""
                    requireView().findViewById<TextView>(R.id.tvDLValue).text = ""
                    requireView().findViewById<TextView>(R.id.tvGLValue).text = ""
                } else {
                    return
                }
            }


            // A false timeSend ends the chain; onResume posts the task again.
            if (timeSend) {
                handler.postDelayed(this, 30 * 1000)
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Clearing timeSend also makes the 80TOEF broadcast ignore new data while paused;
        // removeCallbacks drops the pending 30-second run.
        timeSend = false
        handler.removeCallbacks(runnableSendTime)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the one-time registrations from the first onViewCreated. unregisterReceiver
        // throws IllegalArgumentException for a receiver that was never registered.
        EventBus.getDefault().unregister(this)
        context!!.unregisterReceiver(mBroadcastReceiver)
        handler.removeCallbacks(runnableSendTime)
    }

    internal fun showToast(strMsg: String) {
        // The toast is built on the UI thread through ThreadTools, so request callbacks can call
        // this directly.
        ThreadTools.runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(getContext(), strMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }


}
