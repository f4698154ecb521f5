package bluetooth.wifiActivity

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import bluetooth.adapter.AlarmListAdapter
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.MyGridView
import bluetooth.adapter.TemperListAdapter
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.LoadingDialog

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication
import com.inuker.bluetooth.data.CreateCtrDataHelper
import java.util.Timer

import org.greenrobot.eventbus.EventBus

import alterio.BaseActivity
import alterio.HomeFragment
import alterio.MainActivity

class WIFILiveDataActivity : BaseActivity() {

    companion object {
        /**
         * Holds the most recently created screen; getInstance() throws
         * UninitializedPropertyAccessException if called before any onCreate has run.
         */
        lateinit var liveDataActivity: WIFILiveDataActivity

        fun getInstance(): WIFILiveDataActivity {
            return liveDataActivity
        }
    }

    private lateinit var loading: LoadingDialog
    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    lateinit var BMSUpFail:AreaAddWindowHint

    private lateinit var areaCountDownWindow: AreaCountDownWindow

    lateinit var alarmListAdapter: AlarmListAdapter

    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter

    //数据列表
    var dcList = ArrayList<String>()
    var temperList = ArrayList<String>()
    var alarmInfoList = ArrayList<String>()

    private var SEND_TYPE_DEFAULT: Int = 0
    private val SEND_TYPE_BOOT_REQUEST: Int = 1
    private val SEND_TYPE_BOOT_CHECK: Int = 2
    private val SEND_TYPE_FLASH_CLEAR: Int = 3
    private val SEND_TYPE_BOOT_DATA: Int = 4
    private val SEND_TYPE_BOOT_FINISH: Int = 5

    /**
     * Starts at SEND_TYPE_DEFAULT (0); the other send stages are numbered 1 to 5.
     */
    private var sendDataType: Int = SEND_TYPE_DEFAULT

    private var OTARetryRunnable: Runnable = object : Runnable {
        override fun run() {
        }
    }

    private var needShowHint: Boolean = true

    private var checkOTAStateRunnable: Runnable = object : Runnable {
        override fun run() {
        }
    }

    /**
     * Timeout of 6 * 30 * 1000 = 180000 ms, three minutes. The product fits in Int before
     * widening.
     */
    private val lTimeOut: Long = (6 * 30 * 1000).toLong()

    private var otaTimer: Timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_data)
        // Set before the dialogs and UI are built, so callers of getInstance() already see this
        // screen.
        liveDataActivity = this
        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)
        loading = LoadingDialog(mContext, R.style.dialog_style)
        initUI()
        showDataViewByCheck(false)
        //查询产品信息
        DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId, "AT+PRODUCTINFO=?")
        bindReceiver()
        // Each registration must be matched by an unregister, or EventBus keeps a reference to
        // this activity.
        EventBus.getDefault().register(this)
        DemoApplication.getInstance().getProperties(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId)
    }

    private fun bindReceiver() {
        val filter = IntentFilter()
        filter.addAction("BROADCAST_READ_HISTORY_REPLY")
        filter.addAction("BROADCAST_SEND_CHANGE_NAME")
        filter.addAction("BROADCAST_BMS_OTA_DATA")
        filter.addAction("BROADCAST_BMS_OTA_DATA_FAILURE")
        filter.addAction("BROADCAST_SEND_E_MAIL_REPLY")
        filter.addAction("BROADCAST_SEND_PID")
        filter.addAction("BROADCAST_BMS_ALI_DATA_00TO7E")
        // Registered on mContext, so it must be unregistered on the same context.
        mContext.registerReceiver(broadcastReceiver, filter)
    }

    private fun initUI() {
        //电池名称
        findViewById<TextView>(R.id.tvBLEName).text = HomeFragment.getInstance().nowCkDeviceInfoBean!!.nickName

        //返回到主页面
        findViewById<TextView>(R.id.tvBLEName).setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity and clears the
            // screens above it, instead of stacking a new copy.
            startActivity(Intent(this@WIFILiveDataActivity.mContext, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
            finish()
        }

        //返回到主页面
        findViewById<TextView>(R.id.tvBackList).text = getString(R.string.yuancheng_lianjie)

        findViewById<TextView>(R.id.tvBackList).setOnClickListener {
            startActivity(Intent(this@WIFILiveDataActivity.mContext, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
            this.finish()
        }

        // This listener has no finish(); the screen closes only when CLEAR_TOP removes it from
        // above MainActivity.
        findViewById<TextView>(R.id.tvBackType).setOnClickListener {
            startActivity(Intent(this@WIFILiveDataActivity.mContext, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
        }

        //历史记录
        findViewById<TextView>(R.id.tvHistory).setOnClickListener {
            loadingDialog.showAndMsg(getString(R.string.zhengzai_chaxun_lishi_jilu))
            // If no reply arrives within 5000 ms, historyTimeOut runs.
            mHandler.postDelayed(historyTimeOut, 5000)

            val sendData = CreateCtrDataHelper.getReadDataByLocNumber(256, 127)
            DemoApplication.getInstance().StartSendDataByIotIdTimeOut(HomeFragment.getInstance().nowCkDeviceInfoBean!!.iotId,sendData)
        }

        //版本
        findViewById<TextView>(R.id.tvAppVersion).text = getString(R.string.ruanjian_banben) + "--"

        //温度列表
        for (i in 0..7) {
            // Placeholder values 0, 10, ... 70 fill eight temperature cells until real data
            // arrives.
            temperList.add((i * 10).toString())
        }

        graidTemperAdapter = TemperListAdapter(mContext, temperList)
        findViewById<MyGridView>(R.id.gridViewTemper).adapter = graidTemperAdapter

        //数组
        for (i in 0..31) {
            // Placeholder values 0, 10, ... 310 fill 32 cell slots.
            dcList.add((i * 10).toString())
        }

        graidAdapter = DianChiNumberAdapter(mContext, dcList)
        findViewById<MyGridView>(R.id.gridView).adapter = graidAdapter

        //最高电压
        findViewById<TextView>(R.id.tvZuiGao).setOnClickListener { }
        //最低电压
        findViewById<TextView>(R.id.tvZuiDi).setOnClickListener { }
        //平均电压
        findViewById<TextView>(R.id.tvPingJun).setOnClickListener { }
        //压差
        findViewById<TextView>(R.id.tvYaCha).setOnClickListener { }
        //循环
        findViewById<TextView>(R.id.tvXunHuan).setOnClickListener { }
        //soc功率
        findViewById<TextView>(R.id.tvGongLv).setOnClickListener { }
        findViewById<LinearLayout>(R.id.llOTA).setOnClickListener {
            getSecurityCode2()
        }

        // Confirming this hint starts the upgrade again through getSecurityCode2().
        checkBMSOTAWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style,mContext.getString(R.string.xitong_tishi), object: AreaAddWindowHint.PeriodListener {
            override fun refreshListener(string: String) {
                getSecurityCode2()
            }
        },getString(R.string.dangqian_shebei_shengji_wei_wancheng))

        // Confirming this hint closes the screen.
        BMSUpFail = AreaAddWindowHint(mContext, R.style.dialog_style,mContext.getString(R.string.xitong_tishi), object: AreaAddWindowHint.PeriodListener {
            override fun refreshListener(string: String) {
                finish()
            }
        },getString(R.string.shengji_shibai_tuichu_yemian),true)

        //电池编码
        findViewById<TextView>(R.id.tvDianChiNumber).text = getString(R.string.dianchi_bianma) + "--"

        findViewById<TextView>(R.id.tvTest).setOnClickListener {
            getSecurityCode2()
        }
    }


}
