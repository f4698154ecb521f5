/*
 * Hosts a three-tab control screen for the selected Bluetooth device, embedding the decor view of
 * one child activity at a time into a container through a LocalActivityManager. While resumed, it
 * polls the device on a Timer every 5000 ms with a read command from CreateCtrDataHelper, sending
 * it through the BluetoothRegulate that the ConnectTypeActivity singleton keys by the device
 * address. Tabs 2 and 3 sit behind a control-password gate that developer mode bypasses, and
 * EventBus disconnect events for the selected device raise a dialog. onCreate must run first,
 * because it publishes the static instance and creates the LocalActivityManager before any tab is
 * switched.
 */
package bluetooth.NEWBLE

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
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.aliyun.iot.ilop.demo.page.ilopmain.PermissionsActivity
import bluetooth.SharedPreferencesUtil
import bluetooth.data.BluetoothRegulate
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.CheckPwdDialog

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.data.MessageWrap
import com.smart.datalibrary.data.DianchileixingEvent

import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import util.GetPermissions
import util.Utils

class MainControlActivity : BaseActivity() {
    lateinit var PERMISSIONS: Array<String>
    private var REQUEST_CODE = 0
    private lateinit var getPermissions: GetPermissions
    /**
     * Read from the launching intent; only the value 1 makes the first tab open with a true "tag"
     * extra.
     */
    var tag = 0
    var mactivityManager: LocalActivityManager? = null
    /**
     * Set once any CheckPwdDialog reports success; afterwards tabs 2 and 3 open without asking
     * again for as long as this instance lives.
     */
    var isCheckedPwd = false
    /**
     * Read once in onCreate from the "XlinkOfficiaDemo" preferences; when true, both password
     * gates are skipped entirely.
     */
    var isDeveloperMode = false
    /**
     * While true, disconnect events for the selected device return before any dialog is built.
     */
    var isOTAing = false
    var wakeLock: PowerManager.WakeLock? = null
    var powerManager: PowerManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.e("TAG", "setOnItemStateClick: 测试连接速度，到达下个页面，开始准备初始化页面")
        setContentView(R.layout.activity_main_control)
        EventBus.getDefault().register(this)
        tag = intent.getIntExtra("tag", 0)
        isDeveloperMode = SharedPreferencesUtil.queryBooleanValue(getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE), "IS_DEVELOPER_CHECKED")
        // Published before anything else can call getInstance; because the companion field is
        // lateinit, calling getInstance before the first onCreate throws
        // UninitializedPropertyAccessException.
        mainControlActivity = this
        mactivityManager = LocalActivityManager(this, true)
        // dispatchCreate has to come before switchActivityByNumber below, which starts the first
        // child activity through this manager.
        mactivityManager!!.dispatchCreate(savedInstanceState)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager!!.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock")
        // With reference counting off, a single release undoes any number of acquire calls.
        wakeLock!!.setReferenceCounted(false)
        initUI()
        // Both branches open tab 1; the only difference is the boolean passed on as the child's
        // "tag" extra.
        if (tag == 1) switchActivityByNumber(1, true) else switchActivityByNumber(1, false)
        bindReceiver()
        PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK
        )
        // Built here so that onResume, which runs after onCreate, always finds getPermissions
        // initialised when it calls checkPermissions.
        getPermissions = GetPermissions(this, PERMISSIONS)
    }

    private fun bindReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_RUNINFO")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("BROADCAST_SEND_TIMEOUT")
        intentFilter.addAction("BROADCAST_SEND_RESULT")
        intentFilter.addAction("AutoDisconnectDevice")
        intentFilter.addAction("CMD_HEAD_WRITE_8110_ACTION")
        intentFilter.addAction("CMD_HEAD_READ_8103_ACTION")
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; of the registered actions,
        // only SETINFO triggers any work in the receiver.
        mContext.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEventMessage(messageWrap: MessageWrap) {
        Log.e("TAG", "getEventMessage:连接 " + messageWrap.blState)
        val msgCode = messageWrap.msgCode
        val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
        // The case-insensitive match against the selected address drops events about any other
        // device.
        if (msgCode.equals(nowSelectDevice.address, ignoreCase = true)) {
            if (!messageWrap.blState) {
                if (isOTAing) return
                val hint =
                    BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi), object : BlueWindowHint.PeriodListener {
                        // Both buttons do the same thing: they leave this screen and flag
                        // ConnectTypeActivity to reconnect.
                        override fun confirmListener() {
                            onBackPressed()
                            ConnectTypeActivity.getInstance().isReconnect = true
                        }

                        override fun cancelListener() {
                            onBackPressed()
                            ConnectTypeActivity.getInstance().isReconnect = true
                        }
                    }, getString(R.string.lianjie_duankai), true)
                // The dialog is built on every disconnect but shown only when this activity is on
                // top, and not while the one shown for an earlier disconnect is still visible.
                if (Utils.isActivityTop(MainControlActivity::class.java, mContext)) {
                    if (disconnectHint?.isShowing != true) { disconnectHint = hint; hint.show() }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gettypeEventMessage(messageWrap: DianchileixingEvent) {
        checkCtrPwdToSetValue(true)
    }

    fun initUI() {
        findViewById<LinearLayout>(R.id.rlItem1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Tab 1 is never gated; the stop-then-start pair recreates the poll timer, so the
                // first read goes out immediately because the delay is 0.
                if (NowShowViewNumber != 1) {
                    switchActivityByNumber(1, false)
                    startSendTimer(false)
                    startSendTimer(true)
                }
            }
        })
        findViewById<LinearLayout>(R.id.rlItem2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (NowShowViewNumber != 2) checkCtrPwdToSetValue(false)
            }
        })
        findViewById<LinearLayout>(R.id.rlItem3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (NowShowViewNumber != 3) checkCtrPwdToJunHeng()
            }
        })
    }

    /**
     * Checks run in this order: a stored password equal to "******" does nothing; developer mode,
     * an already-checked password or a stored password equal to "123456" switches at once;
     * otherwise a dialog asks. For example, with developer mode off, isCheckedPwd false and a
     * stored password of "654321", only the dialog appears, and tab 2 opens from its onClick.
     */
    private fun checkCtrPwdToSetValue(tagBool: Boolean) {
        if (DataAnalysisHelper.getDeviceState().strControlPwd == "******") return
        if (isDeveloperMode) {
            switchActivityByNumber(2, tagBool)
            startSendTimer(false)
            startSendTimer(true)
        } else {
            if (!isCheckedPwd) {
                if (DataAnalysisHelper.getDeviceState().strControlPwd == "123456") {
                    switchActivityByNumber(2, tagBool)
                    startSendTimer(false)
                    startSendTimer(true)
                    return
                }
                val dialog = CheckPwdDialog(mContext, R.style.dialog_style)
                dialog.oldPwd = DataAnalysisHelper.getDeviceState().strControlPwd
                // onClick ignores its pwd argument; any call marks the password as checked and
                // opens tab 2, but it does not restart the poll timer.
                dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        isCheckedPwd = true
                        switchActivityByNumber(2, tagBool)
                        LiveDataActivity.getInstance().showDataViewByCheck(true)
                    }

                    override fun onCancel() {}
                })
                dialog.show()
            } else {
                switchActivityByNumber(2, tagBool)
                startSendTimer(false)
                startSendTimer(true)
            }
        }
    }

    /**
     * Unlike the settings gate, only developer mode switches directly; every other path shows the
     * AreaAddWindowHint, and tab 3 opens only from that dialog's callback.
     */
    private fun checkCtrPwdToJunHeng() {
        if (DataAnalysisHelper.getDeviceState().strControlPwd == "******") return
        if (isDeveloperMode) {
            switchActivityByNumber(3, false)
            startSendTimer(false)
            startSendTimer(true)
        } else {
            if (!isCheckedPwd) {
                if (DataAnalysisHelper.getDeviceState().strControlPwd == "123456") {
                    toZhuDongJunHenWindow(getString(R.string.xuanpei_gongneng))
                    startSendTimer(false)
                    startSendTimer(true)
                    return
                }
                val dialog = CheckPwdDialog(mContext, R.style.dialog_style)
                dialog.oldPwd = DataAnalysisHelper.getDeviceState().strControlPwd
                dialog.setOnClickListener(object : CheckPwdDialog.onClickListener {
                    override fun onClick(pwd: String) {
                        // After a successful check the flag is set and tab 3 is offered as in the
                        // isCheckedPwd branch.
                        isCheckedPwd = true
                        LiveDataActivity.getInstance().showDataViewByCheck(true)
                        toZhuDongJunHenWindow(getString(R.string.xuanpei_gongneng))
                    }

                    override fun onCancel() {}
                })
                dialog.show()
            } else {
                toZhuDongJunHenWindow(getString(R.string.xuanpei_gongneng))
                startSendTimer(false)
                startSendTimer(true)
            }
        }
    }

    /**
     * Holds 1, 2 or 3 and is updated before the view is swapped; tab clicks use it to ignore taps
     * on the current tab, and the receiver uses it to query only while tab 1 is shown.
     */
    var NowShowViewNumber = 1
    /**
     * Resets all three icons and labels to their inactive look, highlights the chosen tab, and
     * then shows the child activity's view, cached under its key. The first switch to 2 starts
     * SetValueActivity and caches its decor view; later switches to 2 reuse that view, so the
     * "tag" in those later intents never reaches the child.
     */
    private fun switchActivityByNumber(number: Int, tag: Boolean) {
        findViewById<ImageView>(R.id.imgIcon1).setImageResource(R.drawable.img_run_false)
        findViewById<ImageView>(R.id.imgIcon2).setImageResource(R.drawable.img_set_false)
        findViewById<ImageView>(R.id.imgIcon3).setImageResource(R.drawable.img_zhudong_junheng_false)
        (findViewById<View>(R.id.tvItem1) as TextView).setTextColor(mContext.resources.getColor(R.color.color_hui))
        (findViewById<View>(R.id.tvItem2) as TextView).setTextColor(mContext.resources.getColor(R.color.color_hui))
        (findViewById<View>(R.id.tvItem3) as TextView).setTextColor(mContext.resources.getColor(R.color.color_hui))
        var threadKey = ""
        NowShowViewNumber = number
        val intent = Intent()
        when (number) {
            1 -> {
                intent.setClass(this, LiveDataActivity::class.java)
                intent.putExtra("tag", tag)
                findViewById<ImageView>(R.id.imgIcon1).setImageResource(R.drawable.img_run_true)
                (findViewById<View>(R.id.tvItem1) as TextView).setTextColor(mContext.resources.getColor(R.color.colorPrimary))
                threadKey = "LiveDataActivity"
            }
            2 -> {
                intent.setClass(this, SetValueActivity::class.java)
                intent.putExtra("tag", tag)
                findViewById<ImageView>(R.id.imgIcon2).setImageResource(R.drawable.img_set_true)
                (findViewById<View>(R.id.tvItem2) as TextView).setTextColor(mContext.resources.getColor(R.color.colorPrimary))
                threadKey = "SetValueActivity"
            }
            3 -> {
                intent.setClass(this, (ZhuDongJunHengActivity::class.java))
                findViewById<ImageView>(R.id.imgIcon3).setImageResource(R.drawable.img_zhudong_junheng_true)
                (findViewById<View>(R.id.tvItem3) as TextView).setTextColor(mContext.resources.getColor(R.color.colorPrimary))
                threadKey = "ZhuDongJunHengActivity"
            }
        }
        oldKeyList.clear()
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // This local name shadows the Activity's own window property and holds the child's decor
        // view.
        var window = hashMapViews[threadKey]
        if (window == null) {
            // If startActivity returns null, nothing is cached and the container is left empty
            // after removeAllViews.
            if (mactivityManager != null) window = mactivityManager!!.startActivity(threadKey, intent)?.decorView
        }
        if (window != null) hashMapViews.put(threadKey, window)
        //移除显示的Activity
        findViewById<RelativeLayout>(R.id.container).removeAllViews()
        //重新添加Activity
        findViewById<RelativeLayout>(R.id.container).addView(hashMapViews[threadKey], -1, -1)
    }

    private fun toZhuDongJunHenWindow(tip: String) {
        // The string handed to refreshListener is not used; any refresh opens tab 3.
        val zhudongjunhenWindow = AreaAddWindowHint(mContext, R.style.dialog_style, "", object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(string: String) {
                switchActivityByNumber(3, false)
            }
        }, tip)
        zhudongjunhenWindow.show()
    }

    /**
     * Maps each key ("LiveDataActivity", "SetValueActivity", "ZhuDongJunHengActivity") to its
     * cached decor view; onDestroy walks these keys to destroy the child activities.
     */
    var hashMapViews = HashMap<String, View>()
    var oldKeyList: MutableList<String> = ArrayList()
    /**
     * Keeps a single listener, replaced by each later call; it is invoked from onResume.
     */
    fun OnResumeListener(onLifeCycleListener: OnLifeCycleListener?) {
        this.onLifeCycleListener = onLifeCycleListener
    }

    private var onLifeCycleListener //声明业务层生命周期回调接口
            : OnLifeCycleListener? = null

    private var permissionsDialog: BlueWindowHint? = null
    private var disconnectHint: BlueWindowHint? = null
    /**
     * Called from onResume only below API 33; confirming opens PermissionsActivity for the storage
     * and wake-lock permissions, and cancelling does nothing.
     */
    fun checkPermissions() {
        if (!getPermissions.checkPermissions()) {
            permissionsDialog = BlueWindowHint(mContext, R.style.dialog_style, getString(R.string.xitong_tishi), object : BlueWindowHint.PeriodListener {
                override fun confirmListener() {
                    startPermissionsActivity()
                }

                override fun cancelListener() {}
            }, getString(R.string.wenjian_duxie_quanxian), false)
            if (!permissionsDialog!!.isShowing) permissionsDialog!!.show()
        }
    }

    private fun startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(
            this, REQUEST_CODE,
            *PERMISSIONS
        )
    }

    /**
     * A null value means polling is stopped; the receiver tests it to send only while polling is
     * active.
     */
    var timerReadData: Timer? = Timer()
    /**
     * Always cancels and drops the old Timer first, because a cancelled java.util.Timer cannot be
     * scheduled again. With isRun true, a new one fires at 0 ms and then every 5000 ms, about 12
     * sends a minute, on the timer's own thread.
     */
    fun startSendTimer(isRun: Boolean) {
        if (timerReadData != null) {
            timerReadData!!.cancel()
            timerReadData = null
        }
        if (isRun) {
            // Rebuilt on every start from the fixed arguments 128 and 41; the task reads this
            // field on every tick.
            nowReadDataInfo = CreateCtrDataHelper.getReadDataByLocNumber(128, 41)
            timerReadData = Timer()
            timerReadData?.schedule(object : TimerTask() {
                override fun run() {
                    val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                    Log.e("MainControlActivity", "开始参数设置数据！！！" + nowSelectDevice.address)
                    // The selected device is looked up again on each tick, so polling follows a
                    // change of selection; if no BluetoothRegulate is stored for the address, the
                    // tick sends nothing.
                    ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(nowReadDataInfo)
                }
            }, 0, 5000)
        }
    }

    var nowReadDataInfo = ""
    /**
     * Resumes the embedded children, restarts polling, notifies the listener and tells
     * ConnectTypeActivity to stop searching (false); onDestroy passes true again.
     */
    override fun onResume() {
        super.onResume()
        if (mactivityManager != null) mactivityManager!!.dispatchResume()
        startSendTimer(true)
        if (onLifeCycleListener != null) {
            if (onLifeCycleListener != null) {
                onLifeCycleListener!!.OnResumeListener()
            }
        }
        ConnectTypeActivity.getInstance().searchState(false)
        isShowActivity = true
        if (Build.VERSION.SDK_INT < 33) checkPermissions()
    }

    override fun onPause() {
        super.onPause()
        // The embedded activities pause with this screen; onResume resumes them.
        mactivityManager?.dispatchPause(isFinishing)
        // Polling stops whenever this screen is not in the foreground.
        startSendTimer(false)
    }

    //界面销毁时运行的方法
    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from EventBus and the receiver so that no more events reach the destroyed
        // instance; each cached child is then destroyed with finish set to true.
        EventBus.getDefault().unregister(this)
        if (timerReadData != null) {
            timerReadData!!.cancel()
            timerReadData = null
        }
        unregisterReceiver(broadcastReceiver)
        for ((key) in hashMapViews) {
            mactivityManager?.destroyActivity(key, true)
        }
        ConnectTypeActivity.getInstance().searchState(true)
        // By this point timerReadData is already null, so this call only re-runs the null check.
        startSendTimer(false)
    }

    var isShowActivity = true
    /**
     * Only SETINFO does any work: while tab 1 is shown and polling is on, it sends one immediate
     * read built from 0 and 62 to the selected device, in addition to the timed reads.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals("BROADCAST_RECVPIPE_TYPE_RUNINFO", ignoreCase = true)) {
            } else if (action.equals(
                    "BROADCAST_RECVPIPE_TYPE_SETINFO",
                    ignoreCase = true
                )
            ) {
                if (NowShowViewNumber == 1) {
                    Log.e("MainControlActivity", "开始查询实时运行数据！！！")
                    val data = CreateCtrDataHelper.getReadDataByLocNumber(0, 62)
                    if (timerReadData != null) {
                        val bleCombination: HashMap<String, BluetoothRegulate> = ConnectTypeActivity.getInstance().bleCombination
                        val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
                        bleCombination[nowSelectDevice.address]?.startSendData(data)
                    }
                }
            } else if (action.equals("BROADCAST_RECVPIPE_TYPE_PWD", ignoreCase = true)) {
            } else if (action.equals("BROADCAST_SEND_TIMEOUT", ignoreCase = true)) {
            } else if (action.equals("BROADCAST_SEND_RESULT", ignoreCase = true)) {
            }
        }
    }

    /**
     * Implemented by business-layer code that wants a callback each time this screen resumes.
     */
    interface OnLifeCycleListener {
        fun OnResumeListener()
    }

    companion object {
        /**
         * Holds the most recently created instance; a newer onCreate replaces it.
         */
        private lateinit var mainControlActivity: MainControlActivity
        fun getInstance(): MainControlActivity = mainControlActivity
    }
}
