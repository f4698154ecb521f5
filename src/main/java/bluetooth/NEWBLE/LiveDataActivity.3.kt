package bluetooth.NEWBLE

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import bluetooth.adapter.DianChiNumberAdapter
import bluetooth.adapter.MyGridView
import bluetooth.adapter.TemperListAdapter
import bluetooth.view.AreaAddWindowHint
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import alterio.BaseActivity

class LiveDataActivity : BaseActivity() {

    companion object {
        lateinit var liveDataActivity: LiveDataActivity

        fun getInstance(): LiveDataActivity = liveDataActivity
    }

    lateinit var graidAdapter: DianChiNumberAdapter
    lateinit var graidTemperAdapter: TemperListAdapter
    private var dcList = ArrayList<String>()
    private var temperList = ArrayList<String>()

    lateinit var checkBMSOTAWindowHint: AreaAddWindowHint
    lateinit var BMSUpFail: AreaAddWindowHint

    /**
     * 初始化控件
     */
    private fun initUI() {
        findViewById<TextView>(R.id.tvBLEName).text = ConnectTypeActivity.getInstance().nowSelectDevice.nameLong
        findViewById<TextView>(R.id.tvBLEName).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing list screen in the task instead of
                // stacking a new one.
                startActivity(Intent(mContext, MainBLEListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                finish()
            }
        })
        findViewById<TextView>(R.id.tvBackList).text = getString(R.string.lanya_lianjie)
        findViewById<TextView>(R.id.tvBackList).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(mContext, MainBLEListActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                finish()
            }
        })
        findViewById<TextView>(R.id.tvBackType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Unlike the other two back actions there is no finish(). If ConnectTypeActivity
                // is already below this one in the task, CLEAR_TOP removes this page anyway.
                startActivity(Intent(mContext, ConnectTypeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)))
            }
        })
        findViewById<TextView>(R.id.tvHistory).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadingDialog.showAndMsg(getString(R.string.zhengzai_chaxun_lishi_jilu))
                // historyTimeOut is posted before the request goes out, so it fires after 5000 ms
                // unless removed from mHandler first, even if the send never happens.
                mHandler.postDelayed(historyTimeOut, 5000)
                val str = CreateCtrDataHelper.getReadDataByLocNumber(0x100, 0x7f)
                // The link is looked up by the selected device's address. When none is found,
                // nothing is sent and only the dialog and the timeout remain.
                var regulate = ConnectTypeActivity.getInstance().bleCombination.get(ConnectTypeActivity.getInstance().nowSelectDevice.address)
                regulate?.startSendData(str)
            }
        })
        // Placeholder cells shown before data arrives: 8 entries "0", "10", … "70".
        for (i in 0 until 8) {
            temperList.add("" + 10 * i)
        }
        graidTemperAdapter = TemperListAdapter(mContext, temperList)
        findViewById<MyGridView>(R.id.gridViewTemper).adapter = graidTemperAdapter

        // 32 cell placeholders: "0", "10", … "310".
        for (i in 0 until 32) {
            dcList.add("" + 10 * i)
        }
        graidAdapter = DianChiNumberAdapter(mContext, dcList)
        findViewById<MyGridView>(R.id.gridView).adapter = graidAdapter

        findViewById<TextView>(R.id.tvZuiGao).setOnClickListener { }

        findViewById<TextView>(R.id.tvZuiDi).setOnClickListener { }

        findViewById<TextView>(R.id.tvPingJun).setOnClickListener { }

        findViewById<TextView>(R.id.tvYaCha).setOnClickListener { }

        findViewById<TextView>(R.id.tvXunHuan).setOnClickListener { }

        findViewById<TextView>(R.id.tvGongLv).setOnClickListener { }

        findViewById<LinearLayout>(R.id.llOTA).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                getSecurityCode(false)
            }
        })
        // Confirming this hint reruns the same check as tapping llOTA.
        checkBMSOTAWindowHint = AreaAddWindowHint(mContext, R.style.dialog_style, mContext.getString(R.string.xitong_tishi), object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(str: String) {
                getSecurityCode(false)
            }

        }, getString(R.string.dangqian_shebei_shengji_wei_wancheng))
        // Confirming the failure hint closes this page.
        BMSUpFail = AreaAddWindowHint(mContext, R.style.dialog_style, mContext.getString(R.string.xitong_tishi), object : AreaAddWindowHint.PeriodListener {
            override fun refreshListener(str: String) {
                finish()
            }

        }, getString(R.string.shengji_shibai_tuichu_yemian), true)

        // "--" stands until real values are read.
        findViewById<TextView>(R.id.tvDianChiNumber).text = getString(R.string.dianchi_bianma) + "--"
        findViewById<TextView>(R.id.tvAppVersion).text = getString(R.string.ruanjian_banben) + "--"
    }
}
