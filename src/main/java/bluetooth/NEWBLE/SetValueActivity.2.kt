package bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import bluetooth.adapter.MyPagerAdapter
import bluetooth.view.AreaCountDownWindow
import bluetooth.otaHelp.WriterOperation

import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import org.greenrobot.eventbus.EventBus
import alterio.BaseActivity

/**
 * Tabbed settings screen with five pages, whose tabs are the five title views. It reads the
 * communication mode and protocol type from the selected BLE device and refreshes when the device
 * replies.
 */
class SetValueActivity : BaseActivity() {
    private var iNowSelectPager = 0

    private lateinit var woperation: WriterOperation

    private var needOTA = false

    lateinit var protocolTypeArray: Array<String>
    lateinit var communicationModeArray: Array<String>

    var isProtocolTypeSecondClick = false
    var isCommunicationModeSecondClick = false

    private var pagerList = ArrayList<View>()

    private var titleList = ArrayList<TextView>()
    private var titleRelativeList = ArrayList<RelativeLayout>()
    private var lineList = ArrayList<TextView>()

    private lateinit var areaCountDownWindow: AreaCountDownWindow

    private lateinit var ss: SpannableString

    /**
     * Both read-reply actions re-run the same initialisation. Every other registered action
     * reaches this receiver but does nothing here.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE" ->//读取模式应答
                    communicationModeProtocolTypeInit()

                "BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE" ->
                    communicationModeProtocolTypeInit()
            }
        }
    }

    private var typetag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_value)
        EventBus.getDefault().register(this)
        // When the "tag" extra is true, the screen opens on the second page (index 1); otherwise
        // it opens on the first.
        typetag = intent.getBooleanExtra("tag", false)

        if(typetag){
            iNowSelectPager = 1
        } else {
            iNowSelectPager = 0
        }
        //给需要调整的TextView设置SpannableString

        val span = AbsoluteSizeSpan(12, true)
        // The hint shows at 12dp, because the second argument to AbsoluteSizeSpan means dip units.
        // The span covers the whole string.
        ss = SpannableString(getString(R.string.qing_shuru))
        ss.setSpan(span, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        areaCountDownWindow = AreaCountDownWindow(this, R.style.dialog_style, 0)

        // initUI must run first, because it inflates view1 to view5, which the later init steps
        // read. Those are lateinit and would throw if read earlier.
        initUI()
        initUI1()
        initUI2()
        initUI3()
        initUI4()
        initUI5()
        // This fills in the values once before the device answers; the receiver calls it again
        // when a reply arrives.
        communicationModeProtocolTypeInit()

        bindReceiver()

        val readDataByLocNumber = CreateCtrDataHelper.getReadDataByLocNumber(0xd1, 2)
        val instance = ConnectTypeActivity.getInstance()
        val bleCombination = instance.bleCombination
        val nowSelectDevice = ConnectTypeActivity.getInstance().nowSelectDevice
        // Devices are looked up by address. If no entry exists, the read request is silently not
        // sent.
        val regulate = bleCombination[nowSelectDevice.address]
        regulate?.startSendData(readDataByLocNumber)


    }

    private fun bindReceiver(){
        val intentFilter = IntentFilter()
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("BROADCAST_OTA")
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE_PROTOCOL_TYPE")//读取模式
        intentFilter.addAction("BROADCAST_READ_COMMUNICATION_MODE_AND_PROTOCOL_TYPE")
        intentFilter.addAction("BROADCAST_SEND_CHANGE_NAME")//修改名称
        intentFilter.addAction("BROADCAST_READ_HISTORY_REPLY")

        intentFilter.addAction("BROADCAST_READ_FORCESTART_AND_CALEFACTION")
        intentFilter.addAction("BROADCAST_READ_FORCESTART")//强启读取应答
        intentFilter.addAction("BROADCAST_READ_CALEFACTION")//加热读取应答
        intentFilter.addAction("BROADCAST_WRITE_FORCESTART")
        intentFilter.addAction("BROADCAST_WRITE_CALEFACTION")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_PWD")
        intentFilter.addAction("BROADCAST_BMS_WRITE_DATA")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_STATE")
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_QUERY_JUNHENG_SET")

        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_SETINFO")
        intentFilter.addAction("CMD_HEAD_WRITE_8110_ACTION")

        intentFilter.addAction("CMD_HEAD_READ_8103_ACTION")
        mContext.registerReceiver(broadcastReceiver,intentFilter)
    }

    private lateinit var view1: View
    private lateinit var view2: View
    private lateinit var view3: View
    private lateinit var view4: View
    private lateinit var view5: View

    private val pageChange: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener{
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // Titles and lines are matched by index, so lineList needs at least as many entries as
        // titleList. Any exception is swallowed, which can leave the colours only partly updated.
        override fun onPageSelected(position: Int) {
            try {
                for (i in 0 until titleList.size) {
                    if (i == position) {
                        titleList[i].setTextColor(getColor(R.color.blue_2))
                        lineList[i].setBackgroundColor(getColor(R.color.blue_2))
                    } else {
                        titleList[i].setTextColor(getColor(R.color.white))
                        lineList[i].setBackgroundColor(getColor(R.color.xed))
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

    }

    private fun initUI() {
        titleList.add(findViewById(R.id.tvTitle1))
        titleList.add(findViewById(R.id.tvTitle2))
        titleList.add(findViewById(R.id.tvTitle3))
        titleList.add(findViewById(R.id.tvTitle4))
        titleList.add(findViewById(R.id.tvTitle5))

        lineList.add(findViewById(R.id.line1))
        lineList.add(findViewById(R.id.line2))
        lineList.add(findViewById(R.id.line3))
        lineList.add(findViewById(R.id.line4))
        lineList.add(findViewById(R.id.line5))


        titleRelativeList.add(findViewById(R.id.title_relative1))
        titleRelativeList.add(findViewById(R.id.title_relative2))
        titleRelativeList.add(findViewById(R.id.title_relative3))
        titleRelativeList.add(findViewById(R.id.title_relative4))
        titleRelativeList.add(findViewById(R.id.title_relative5))

        view1 = layoutInflater.inflate(R.layout.pager_1, null)
        view2 = layoutInflater.inflate(R.layout.pager_2, null)
        view3 = layoutInflater.inflate(R.layout.pager_3, null)
        view4 = layoutInflater.inflate(R.layout.pager_4, null)
        view5 = layoutInflater.inflate(R.layout.pager_5, null)

        pagerList.add(view1)
        pagerList.add(view2)
        pagerList.add(view3)
        pagerList.add(view4)
        pagerList.add(view5)

        findViewById<ViewPager>(R.id.viewPager).adapter = MyPagerAdapter(pagerList)

        // The listener is attached before currentItem is set, so moving to page 1 at start reaches
        // onPageSelected. Setting the page the pager is already on may not fire it.
        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(pageChange)
        findViewById<ViewPager>(R.id.viewPager).currentItem = iNowSelectPager

        // 标题的tag即对应页码
        for (view in titleList) {
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // Each title's tag must be a string holding the page index (0 to 4). A missing
                    // tag throws a NullPointerException, and a non-numeric tag throws a
                    // NumberFormatException.
                    val pager: Int = v.tag.toString().toInt()
                    findViewById<ViewPager>(R.id.viewPager).currentItem = pager
                }
            })
        }

    }

    private fun initUI1() {//单过压等设置按钮

        view1.findViewById<TextView>(R.id.tvDanGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvDanQianS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvZongQianS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvYaChaS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvChongGuoS1).setOnClickListener(onSetClickListener1)
        view1.findViewById<TextView>(R.id.tvFangGuoS1).setOnClickListener(onSetClickListener1)
    }

    /**
     * 单过压点击事件1
     */
    private val onSetClickListener1 = object : View.OnClickListener {
        override fun onClick(v: View?) {
          // Click callbacks already run on the UI thread, so runOnUiThread runs this block at
          // once.
          runOnUiThread {  when(v?.id){
                //单过压、单欠压
                R.id.tvDanGuoS1,
                R.id.tvDanQianS1,
                //总过压、总欠压
                R.id.tvZongGuoS1,
                R.id.tvZongQianS1,
                //压差
                R.id.tvYaChaS1,
                //充电过压、放电过压
                R.id.tvChongGuoS1,
                R.id.tvFangGuoS1->{
                    areaCountDownWindow.show()
                    // Five characters admit at most "500.0" with the single allowed decimal.
                    areaCountDownWindow.setMaxlength(5)
                    areaCountDownWindow.setLoop().setOneBit(true)

                    areaCountDownWindow.seiEtTitleRightText("V")
                    areaCountDownWindow.tvSecondTile.visibility = View.VISIBLE
                    areaCountDownWindow.tvSecondTile.text = "0.1"
                    areaCountDownWindow.seiEtTitleHint(ss)

                    // All seven fields share the same bounds and step, because the handler does
                    // not tell apart which one was tapped.
                    areaCountDownWindow.setMMinNumber(0).setMMaxNumber(5000)
                    areaCountDownWindow.setMMaxDecimal(1)
                    areaCountDownWindow.showKeyboard()

                }
            }
         }
        }
    }


}
