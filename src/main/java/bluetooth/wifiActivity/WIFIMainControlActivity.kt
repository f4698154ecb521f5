/*
 * Hosts three embedded screens (live data, value settings, and the one at tab 3) inside one
 * container, switching between them with a LocalActivityManager and caching each screen's view
 * after its first start. Device data is requested through DemoApplication using the IotId of
 * HomeFragment's current device, both from a 30-second send timer and from a broadcast receiver.
 * Tabs 2 and 3 sit behind a control-password gate that developer mode, a stored password of
 * "123456", or an earlier accepted password check lets through. EventBus events can raise an
 * offline hint or rerun the tab-2 gate, and the lifecycle callbacks pause, resume and tear down
 * the timer, receiver and embedded activities.
 */
package bluetooth.wifiActivity

import android.Manifest
import android.app.LocalActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import bluetooth.NEWBLE.BaseActivity
import bluetooth.NEWBLE.BlueWindowHint
import com.aliyun.iot.ilop.demo.page.ilopmain.PermissionsActivity
import bluetooth.SharedPreferencesUtil
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.bean.CKDeviceInfoBean
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.smart.datalibrary.data.DianchileixingEvent
import com.smartIPandeInfo.data.WIFIMessageInfo

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import alterio.HomeFragment

import util.GetPermissions
import util.Utils

class WIFIMainControlActivity : BaseActivity() {
    lateinit var PERMISSIONS: Array<String>
    private var REQUEST_CODE = 0
    private var getPermissions: GetPermissions? = null

    /**
     * Set to true only by an accepted CheckPwdDialog and never reset here, so after one check both
     * tab gates pass for the rest of this activity's life.
     */
    var isOTAing = false
    var isDeveloperMode = false
    var isCheckedPwd = false
    private var permissionsDialog: BlueWindowHint? = null
    private var offlineHint: BlueWindowHint? = null
    /**
     * Owns the embedded tab activities; onCreate, onResume, onPause and onDestroy forward their
     * lifecycle calls to it.
     */
    private var mactivityManager: LocalActivityManager? = null
    var powerManager: PowerManager? = null
    var wakeLock: PowerManager.WakeLock? = null

    private var onLifeCycleListener: OnLifeCycleListener? = null
    /**
     * Tab currently shown, 1 to 3; the tab click handlers compare against it so clicking the
     * active tab does nothing.
     */
    var NowShowViewNumber = 1
    /**
     * Decor views of embedded activities, keyed by the names set in switchActivityByNumber, so
     * each activity is started once and its view is reused later.
     */
    var hashMapViews: HashMap<String, View> = HashMap<String, View>()
    var oldKeyList: MutableList<String> = java.util.ArrayList()
    /**
     * Non-null only while the periodic send is running; the broadcast receiver checks it to decide
     * whether to request more data.
     */
    var timerReadData: Timer? = Timer()
    var nowReadDataInfo = ""
    var devicetype = ""

    /**
     * getInstance returns the most recently created instance and throws
     * UninitializedPropertyAccessException if called before any onCreate.
     */
    companion object {
        private lateinit var mainControlActivity: WIFIMainControlActivity
        fun getInstance(): WIFIMainControlActivity {
            return mainControlActivity
        }
    }

    fun getMactivityManager(): LocalActivityManager? {
        return mactivityManager
    }

    fun setMactivityManager(mgr: LocalActivityManager?) {
        this.mactivityManager = mgr
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        Log.e("TAG", "setOnItemStateClick: 测试连接速度，到达下个页面，开始准备初始化页面")

        setContentView(R.layout.activity_main_control)

        EventBus.getDefault().register(this)
        isDeveloperMode = SharedPreferencesUtil.queryBooleanValue(
            getSharedPreferences("XlinkOfficiaDemo", MODE_PRIVATE), "IS_DEVELOPER_CHECKED"
        )
        mainControlActivity = this
        mactivityManager = LocalActivityManager(this, true)
        mactivityManager!!.dispatchCreate(savedInstanceState)
        // The launching Intent must carry a "devicetype" extra or this throws; it is passed on to
        // every embedded tab.
        devicetype = intent.getStringExtra("devicetype")!!
        // 初始化电源锁
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager!!.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock")
        // With reference counting off, one release frees the lock however many times it was
        // acquired.
        wakeLock!!.setReferenceCounted(false)
        initUI()
        // Opens the live-data tab first, so NowShowViewNumber starts at 1 and its view is cached
        // before any click.
        switchActivityByNumber(1)
        bindReceiver()
        PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK
            // 可以根据需求添加其他权限
        )

        getPermissions = GetPermissions(this, PERMISSIONS)
        val calendar = Calendar.getInstance()
        // A local value, not the field nowReadDataInfo, holds this time-write frame.
        // Calendar.MONTH is zero-based, so March reads 2 and is sent as 3.
        val nowReadDataInfo = CreateCtrDataHelper.getWriteTime(
            212,
            3,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND]
        )
        val demoApplication = DemoApplication.getInstance()
        val nowCkDeviceInfoBean: CKDeviceInfoBean =
            HomeFragment.getInstance().nowCkDeviceInfoBean!!
        // The current device must already be selected in HomeFragment, or the !! throws before the
        // time frame is sent.
        demoApplication.StartSendDataByIotIdTimeOut(
            nowCkDeviceInfoBean.getIotId(), nowReadDataInfo
        )
    }

    private fun bindReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_BMS_ALI_DATA_00TO7E")
        intentFilter.addAction("BROADCAST_BMS_ALI_DATA_80TOEF")
        intentFilter.addAction("BROADCAST_SEND_TIMEOUT")
        intentFilter.addAction("BROADCAST_SEND_RESULT")
        intentFilter.addAction("AutoDisconnectDevice")
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; onDestroy unregisters this
        // receiver.
        mContext.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageInfo(eventBusInfo: WIFIMessageInfo) {
        // Acts only on events with code 61440 whose IotId matches the current device, ignoring
        // case, and whose iParam is not 1.
        if (eventBusInfo.iCode == 61440) {
            if (HomeFragment.getInstance().nowCkDeviceInfoBean!!.getIotId()
                    .equals(eventBusInfo.strIotID, ignoreCase = true) && eventBusInfo.iParam != 1
            ) {
                val windowHint = BlueWindowHint(
                    mContext,
                    R.style.dialog_style,
                    getString(R.string.xitong_tishi),
                    object : BlueWindowHint.PeriodListener {
                        override fun confirmListener() {
                            onBackPressed()
                        }

                        override fun cancelListener() {
                            onBackPressed()
                        }
                    },
                    getString(R.string.shebei_yi_lixian),
                    true
                )
                // Skipped when another activity is in front, so the hint never pops over a
                // different screen, and while the hint of an earlier event is still visible.
                if (Utils.isActivityTop(WIFIMainControlActivity::class.java, mContext)) {
                    if (offlineHint?.isShowing != true) {
                        offlineHint = windowHint
                        windowHint.show()
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gettypeEventMessage(messageWrap: DianchileixingEvent) {
        checkCtrPwdToSetValue()
    }

    fun initUI() {
        // Every tab switch restarts the send timer, so a data request goes out at once and then
        // every 30 seconds.
        findViewById<LinearLayout>(R.id.rlItem1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (NowShowViewNumber != 1) {
                    switchActivityByNumber(1)
                    startSendTimer(false)
                    startSendTimer(true)
                }
            }
        })
        findViewById<LinearLayout>(R.id.rlItem2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (NowShowViewNumber != 2) {
                    checkCtrPwdToSetValue()
                }
            }
        })
        findViewById<LinearLayout>(R.id.rlItem3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (NowShowViewNumber != 3) {
                    checkCtrPwdToJunHeng()
                }
            }
        })

    }

    private fun checkCtrPwdToSetValue() {
        // When the stored control password is the literal "******", the request is dropped
        // silently and the tab stays as it is.
        if (DataAnalysisHelper.getDeviceState().strControlPwd.equals("******")) {
            return
        }
        if (isDeveloperMode) {
            switchActivityByNumber(2)
            startSendTimer(false)
            startSendTimer(true)
            return
        } else {
            // Without an earlier check, the tab opens directly only when the stored password is
            // "123456"; any other value needs the dialog.
            if (!isCheckedPwd) {
                if (DataAnalysisHelper.getDeviceState().strControlPwd.equals("123456")) {
                    switchActivityByNumber(2)
                    startSendTimer(false)
                    startSendTimer(true)
                } else {
                    val checkPwdDialog: CheckPwdDialog =
                        CheckPwdDialog(mContext, R.style.dialog_style)
                    checkPwdDialog.setOldPwd(DataAnalysisHelper.getDeviceState().strControlPwd)
                    checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                        override fun onClick(pwd: String?) {
                            // An accepted password does not switch the tab; the user must click
                            // again, and this time the isCheckedPwd branch opens tab 2.
                            isCheckedPwd = true
                            WIFILiveDataActivity.getInstance().showDataViewByCheck(true)
                        }

                        override fun onCancel() {
                        }
                    })
                    checkPwdDialog.show()
                }
            } else {
                switchActivityByNumber(2)
                startSendTimer(false)
                startSendTimer(true)
            }
        }
    }

    /**
     * Follows the same gate as checkCtrPwdToSetValue, but outside developer mode tab 3 opens only
     * through the hint from toZhuDongJunHenWindow.
     */
    private fun checkCtrPwdToJunHeng() {
        if (DataAnalysisHelper.getDeviceState().strControlPwd.equals("******")) {
            return
        }
        if (isDeveloperMode) {
            switchActivityByNumber(3)
            startSendTimer(false)
            startSendTimer(true)
            return
        } else {
            if (!isCheckedPwd) {
                if (DataAnalysisHelper.getDeviceState().strControlPwd.equals("123456")) {
                    // The timer restarts here even though the tab has not switched yet, since the
                    // switch waits for the hint's refresh callback.
                    toZhuDongJunHenWindow(getString(R.string.xuanpei_gongneng))
                    startSendTimer(false)
                    startSendTimer(true)
                } else {
                    val checkPwdDialog: CheckPwdDialog =
                        CheckPwdDialog(mContext, R.style.dialog_style)
                    checkPwdDialog.setOldPwd(DataAnalysisHelper.getDeviceState().strControlPwd)
                    checkPwdDialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                        override fun onClick(pwd: String?) {
                            isCheckedPwd = true
                            WIFILiveDataActivity.getInstance().showDataViewByCheck(true)
                        }

                        override fun onCancel() {
                        }
                    })
                    checkPwdDialog.show()
                }
            } else {
                toZhuDongJunHenWindow(getString(R.string.xuanpei_gongneng))
                startSendTimer(false)
                startSendTimer(true)
            }
        }
    }

    /**
     * 根据position，来设置tab内容
     */
    private fun switchActivityByNumber(number: Int) {
        // All three icons and labels are reset to their inactive look first, so exactly one tab
        // ends up highlighted after the when block.
        findViewById<ImageView>(R.id.imgIcon1).setImageResource(R.drawable.img_run_false)
        findViewById<ImageView>(R.id.imgIcon2).setImageResource(R.drawable.img_set_false)
        findViewById<ImageView>(R.id.imgIcon3).setImageResource(R.drawable.img_zhudong_junheng_false)

        val tvItem1 = findViewById<TextView>(R.id.tvItem1)
        tvItem1.setTextColor(mContext.resources.getColor(R.color.color_hui))
        val tvItem2 = findViewById<TextView>(R.id.tvItem2)
        tvItem2.setTextColor(mContext.resources.getColor(R.color.color_hui))
        val tvItem3 = findViewById<TextView>(R.id.tvItem3)
        tvItem3.setTextColor(mContext.resources.getColor(R.color.color_hui))

        NowShowViewNumber = number
        var onActivity = ""
        var intentAc: Intent? = Intent()
        intentAc!!.putExtra("devicetype", devicetype)
        // Only 1, 2 and 3 are handled; each sets the target class, the active look and the cache
        // key used below.
        when (number) {
            1 -> {
                intentAc!!.setClass(this, WIFILiveDataActivity::class.java)
                findViewById<ImageView>(R.id.imgIcon1).setImageResource(R.drawable.img_run_true)
                val tvItem1 = findViewById<TextView>(R.id.tvItem1)
                tvItem1.setTextColor(mContext.resources.getColor(R.color.color_blue_light2))
                onActivity = "LiveDataActivity"
            }

            2 -> {
                intentAc!!.setClass(this, WIFISetValueActivity::class.java)
                findViewById<ImageView>(R.id.imgIcon2).setImageResource(R.drawable.img_set_true)
                val tvItem2 = findViewById<TextView>(R.id.tvItem2)
                tvItem2.setTextColor(mContext.resources.getColor(R.color.color_blue_light2))
                onActivity = "SetValueActivity"
            }

            3 -> {
                intentAc!!.setClass(this, WIFIZhuDongJunHengActivity::class.java)
                findViewById<ImageView>(R.id.imgIcon3).setImageResource(R.drawable.img_zhudong_junheng_true)
                val tvItem3 = findViewById<TextView>(R.id.tvItem3)
                tvItem3.setTextColor(mContext.resources.getColor(R.color.color_green))
                onActivity = "ZhuDongJunHengActivity"
            }
        }


        // Each switch empties oldKeyList; nothing else in this class reads it.
        oldKeyList.clear()
        intentAc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A cached view is shown again without restarting its activity. For example, going 1 → 2 →
        // 1 starts WIFISetValueActivity once and reuses the live-data view from the first switch.
        var curView: View? = hashMapViews[onActivity]
        if (curView == null) {
            // Only start the embedded activity when its view is not cached yet
            val window: Window? = mactivityManager?.startActivity(onActivity, intentAc)
            curView = window?.decorView
        }

        if (curView != null) {
            hashMapViews.put(onActivity, curView)
        }
        // Only one tab view sits in the container at a time; the others stay alive in the manager
        // and the cache.
        findViewById<RelativeLayout>(R.id.container).removeAllViews()
        findViewById<RelativeLayout>(R.id.container)
            .addView(hashMapViews.get(onActivity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    }

    private fun toZhuDongJunHenWindow(tipInfo: String) {
        // The hint opens tab 3 only through refreshListener; dismissing it any other way leaves
        // the current tab in place.
        AreaAddWindowHint(mContext, R.style.dialog_style, "",
            object : AreaAddWindowHint.PeriodListener {
                override fun refreshListener(str: String) {
                    switchActivityByNumber(3)
                }
            }, tipInfo
        ).show()
    }

    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            // Only BROADCAST_BMS_ALI_DATA_80TOEF triggers work; the other actions fall into empty
            // branches.
            if (action.equals("BROADCAST_BMS_ALI_DATA_00TO7E", ignoreCase = true)) {
            } else if (action.equals("BROADCAST_BMS_ALI_DATA_80TOEF", ignoreCase = true)
            ) {

                Log.e("MainControlActivity", "开始查询实时运行数据！！！")
                // Requests the 0/126 read only while the send timer is running, so nothing is sent
                // while paused or after onDestroy.
                if (timerReadData != null) {
                    val nowReadDataInfo = CreateCtrDataHelper.getReadDataByLocNumber(0, 126)
                    DemoApplication.getInstance().StartSendDataByIotIdTimeOut(
                        HomeFragment.getInstance().nowCkDeviceInfoBean!!.getIotId(),
                        nowReadDataInfo
                    )
                }
            } else if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_PWD",
                    ignoreCase = true
                ) || action.equals("BROADCAST_SEND_TIMEOUT", ignoreCase = true)
            ) {

            } else if (action.equals("BROADCAST_SEND_RESULT", ignoreCase = true)) {

            }
        }
    }


    fun checkPermissions() {
        // Runs only when GetPermissions reports a missing permission; confirming opens
        // PermissionsActivity with request code 0 and the three permissions from onCreate.
        if (!getPermissions!!.checkPermissions()) {
            permissionsDialog = BlueWindowHint(
                mContext, R.style.dialog_style, getString(R.string.xitong_tishi),
                object : BlueWindowHint.PeriodListener {
                    override fun confirmListener() {
                        startPermissionsActivity()
                    }

                    override fun cancelListener() {
                    }
                }, getString(R.string.wenjian_duxie_quanxian), false
            )
            if (!permissionsDialog!!.isShowing()) {
                permissionsDialog!!.show()
            }
        }
    }

    private fun startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, *PERMISSIONS)
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so every call cancels the old one and, when
     * isRun is true, builds a new Timer.
     */
    fun startSendTimer(isRun: Boolean) {
        if (timerReadData != null) {
            timerReadData!!.cancel()
        }
        timerReadData = null
        if (isRun) {
            // The field is rebuilt with the 128/112 read before each start, and the timer task
            // reads that field on every run.
            nowReadDataInfo = CreateCtrDataHelper.getReadDataByLocNumber(128, 112)
            timerReadData = Timer()
            // A delay of 0 sends the first request at once; a period of 30000 ms repeats it every
            // 30 seconds on the timer's own thread.
            timerReadData?.schedule(object : TimerTask() {
                override fun run() {
                    Log.e(
                        "MainControlActivity",
                        "开始参数设置数据！！！" + HomeFragment.getInstance().nowCkDeviceInfoBean!!.getIotId()
                    )
                    DemoApplication.getInstance().StartSendDataByIotIdTimeOut(
                        HomeFragment.getInstance().nowCkDeviceInfoBean!!.getIotId(),
                        nowReadDataInfo
                    )
                }
            }, 0, 30000)
        }
    }

    override fun onResume() {
        super.onResume()
        if (mactivityManager != null) {
            mactivityManager?.dispatchResume()
        }
        // Resuming always restarts the periodic send, which onPause stops again.
        startSendTimer(true)

        if (onLifeCycleListener != null) {
            if (onLifeCycleListener != null) {
                onLifeCycleListener!!.OnResumeListener()
            }
        }
        isShowActivity = true
        // The permission prompt appears only on SDK levels below 33, once on every resume while a
        // permission is missing.
        if (Build.VERSION.SDK_INT < 33) {
            checkPermissions()
        }
    }


    override fun onPause() {
        super.onPause()
        // The embedded activities pause with this screen; onResume resumes them.
        mactivityManager?.dispatchPause(isFinishing)
        // Stops the periodic send so no data is requested while the screen is in the background.
        startSendTimer(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (timerReadData != null) {
            timerReadData!!.cancel()
        }
        timerReadData = null
        // Unregisters the receiver and EventBus here, matching the registrations in onCreate.
        unregisterReceiver(broadcastReceiver)
        EventBus.getDefault().unregister(this)
        // Every activity started in switchActivityByNumber has its view cached under its key, so
        // walking the cache destroys each embedded activity that was started.
        for (entry: Map.Entry<String, View> in hashMapViews) {
            val key = entry.key
            if (mactivityManager != null) {
                mactivityManager?.destroyActivity(key, true)
            }
        }
        startSendTimer(false)
    }

    /**
     * Set to true on every resume; nothing in this class sets it to false.
     */
    var isShowActivity = true


    /**
     * Holds only one listener, so a new registration replaces the previous one; it is called on
     * every onResume.
     */
    fun OnResumeListener(onLifeCycleListener: OnLifeCycleListener?) {
        this.onLifeCycleListener = onLifeCycleListener
    }

    interface OnLifeCycleListener {
        fun OnResumeListener()
    }


}
