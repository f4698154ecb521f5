package bluetooth.NEWBLE

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import bluetooth.adapter.SelectTypeAdapter
import bluetooth.circleprogress.utils.MiscUtil
import bluetooth.otaHelp.GetOTAAddrThread
import bluetooth.otaHelp.WriterOperation
import bluetooth.view.AreaAddWindowHint
import bluetooth.view.CheckPwdDialog
import bluetooth.view.CustomSpinner
import com.aliyun.iot.demo.R
import com.inuker.bluetooth.data.CreateCtrDataHelper
import com.inuker.bluetooth.data.DataAnalysisHelper
import alterio.BaseActivity
import java.util.Locale

class SetValueActivity : BaseActivity() {

    private val protocolTypeData = ArrayList<String>()
    private val communicationModeData = ArrayList<String>()
    /**
     * The index of an entry here, not its index in protocolTypeData, is what setxieyi writes.
     */
    lateinit var protocolTypeArray: Array<String>
    lateinit var communicationModeArray: Array<String>
    private var getOTAAddrThread: GetOTAAddrThread? = null
    private lateinit var selectProtocolTypeAdapter: SelectTypeAdapter
    private lateinit var selectCommunicationModeAdapter: SelectTypeAdapter
    private lateinit var woperation: WriterOperation
    private lateinit var view5:View

    private fun communicationModeProtocolTypeInit() {
        protocolTypeData.add("NONE")
        protocolTypeData.add("PYLON")
        protocolTypeData.add("GROWAT")
        protocolTypeData.add("SOFAR")
        protocolTypeData.add("VOLTRONICPOWER")
        protocolTypeData.add("GOODWE")
        protocolTypeData.add("SRNE")
        protocolTypeData.add("MUST")
        protocolTypeData.add("VICTRONENERGY")
        protocolTypeData.add("SMA")
        protocolTypeData.add("DEYE")
        protocolTypeData.add("AISWEI")
        protocolTypeData.add("SACOLAR")
        protocolTypeData.add("SOLARK")
        protocolTypeData.add("XMT")
        protocolTypeData.add("SOLIS")
        protocolTypeData.add("LUXPOWERTEK")
        protocolTypeData.add("STUDER")
        protocolTypeData.add("SOROTEC")

        selectProtocolTypeAdapter = SelectTypeAdapter(this@SetValueActivity, protocolTypeData)
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).adapter = selectProtocolTypeAdapter
        // The border drawable is shown only while the dropdown is open and is swapped back when it
        // closes.
        view5.findViewById<CustomSpinner>(R.id.spiProtocolType).setSpinnerEventsListener(object :
            CustomSpinner.OnSpinnerEventsListener {
            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onSpinnerOpened() {
                view5.findViewById<CustomSpinner>(R.id.spiProtocolType)
                    .setBackgroundResource(R.drawable.spinner_bg_have_border)
            }

            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onSpinnerClosed() {
                view5.findViewById<CustomSpinner>(R.id.spiProtocolType)
                    .setBackgroundResource(R.drawable.spinner_bg_no_border)
            }
        })

        communicationModeData.add("RS485")
        communicationModeData.add("CAN")

        selectCommunicationModeAdapter =
            SelectTypeAdapter(this@SetValueActivity, communicationModeData)
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).adapter =
            selectCommunicationModeAdapter
        view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode).setSpinnerEventsListener(
            object : CustomSpinner.OnSpinnerEventsListener {
                @SuppressLint("UseCompatLoadingForDrawables")
                override fun onSpinnerOpened() {
                    view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode)
                        .setBackgroundResource(R.drawable.spinner_bg_have_border)
                }

                @SuppressLint("UseCompatLoadingForDrawables")
                override fun onSpinnerClosed() {
                    view5.findViewById<CustomSpinner>(R.id.spiCommunicationMode)
                        .setBackgroundResource(R.drawable.spinner_bg_no_border)
                }
            })

        view5.findViewById<TextView>(R.id.tvRedType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This reads two registers from 0xd1, the same pair that setxieyi writes. When no
                // connection exists for the selected address, nothing is sent, but the loading
                // dialog and the 8-second timeout still start.
                val dataCmdReadProtocolType = CreateCtrDataHelper.getReadDataByLocNumber(0xd1, 2)
                (ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address])?.startSendData(dataCmdReadProtocolType)
                getLoadingDialog().showAndMsg(getString(R.string.qing_shaohou))
                handler.postDelayed(setOutTimeRunnable, 8000)
            }
        })
        view5.findViewById<TextView>(R.id.tvSetType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setxieyi()
            }
        })

        // When MainControlActivity resumes, both dropdowns are closed so that a popup does not
        // stay open over the restored screen.
        MainControlActivity.getInstance().OnResumeListener(object : MainControlActivity.OnLifeCycleListener {
            override fun OnResumeListener() {
                hideSpinnerDropDown(view5.findViewById(R.id.spiProtocolType))
                hideSpinnerDropDown(view5.findViewById(R.id.spiCommunicationMode))
            }
        })
    }

    // Writes the selected communication mode and protocol type indices to register 0xd1
    private fun setxieyi() {
        val protocolType_text = view5.findViewById<TextView>(R.id.protocolType_text).text.toString()
        var protocolIndex = 0
        // A name missing from protocolTypeArray leaves the index at 0, and a repeated name
        // resolves to its last position, so the array order is the code sent to the device.
        for (i in protocolTypeArray.indices) {
            if (protocolTypeArray[i] == protocolType_text) {
                protocolIndex = i
            }
        }
        val communicationMode_text = view5.findViewById<TextView>(R.id.communicationMode_text).text.toString()
        var communicationModeIndex = 0
        for (i in communicationModeArray.indices) {
            if (communicationModeArray[i] == communicationMode_text) {
                communicationModeIndex = i
            }
        }
        // Each index becomes four hex digits, communication mode first. For example, CAN (1) with
        // protocol index 5 gives "0001" + "0005" = "00010005", which fills the two registers
        // starting at 0xd1.
        val communicationModeHex = String.format(Locale.ENGLISH, "%04X", communicationModeIndex)
        val protocolTypeHex = String.format(Locale.ENGLISH, "%04X", protocolIndex)
        val writeProtocolAndCommunicationModeData =
            CreateCtrDataHelper.getWriteDataByLocNumber(0xd1, communicationModeHex + protocolTypeHex, 2)
        // Once the password has been verified in MainControlActivity, the confirmation dialog
        // opens directly. Otherwise the same write data is held until CheckPwdDialog accepts the
        // stored control password. Both `!!` throw if the instance or the flag is null.
        if (MainControlActivity.getInstance()?.isCheckedPwd!!) {
            setDataWindow(
                writeProtocolAndCommunicationModeData,
                getString(R.string.shifou_shezhi_xieyi) + getString(R.string.tishi) + getString(R.string.xuanpei_gongneng),
                true
            )
        } else {
            val checkPwdDialog = CheckPwdDialog(mContext, R.style.dialog_style)
            val deviceStateMap = DataAnalysisHelper.getDeviceStateMap()
            // This throws if no device state has been parsed yet for the selected address.
            val mDeviceState = deviceStateMap[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!
            checkPwdDialog.setOldPwd(mDeviceState.strControlPwd)
            checkPwdDialog.setOnClickListener(SetxieyiClickListener(this, writeProtocolAndCommunicationModeData))
            checkPwdDialog.show()
        }
    }

    private fun noSuchFunction() {
         AreaAddWindowHint(mContext,R.style.dialog_style,
            getString(R.string.xitong_tishi),
             NoSuchFunctionPeriodListener(),
            getString(R.string.ci_gongneng_zhanwei_kaifang),true).show()
    }

    /**
     * The dialog has no title. The data and is_time are passed to SetDataWindowPeriodListener,
     * which runs when the dialog is confirmed.
     */
    internal fun setDataWindow(data: String, mag: String, is_time : Boolean) {
        AreaAddWindowHint(mContext,R.style.dialog_style,
            "",
            SetDataWindowPeriodListener(this, data, is_time),
            mag).show()
    }

    internal fun startOTA(){
        AreaAddWindowHint(mContext,R.style.dialog_style,
            getString(R.string.ota_shengji),
            object :AreaAddWindowHint.PeriodListener{
                override fun refreshListener(str: String?) {
                    woperation = WriterOperation()
                    // The firmware image and its length are both read from the asset "2322.bin",
                    // so the thread is sized to that file.
                    MiscUtil.getFileArrayFromAssetsByFileName("2322.bin", mContext)
                    getOTAAddrThread = GetOTAAddrThread(
                        handler,
                        woperation, ConnectTypeActivity.getInstance().nowSelectDevice.address,
                        MiscUtil.getFileLength("2322.bin", mContext)
                    )
                    if (getOTAAddrThread != null) {
                        getOTAAddrThread!!.start()
                    }
                }
            },
            getString(R.string.queding_shengji_gujian)).show()
    }

    /**
     * The valid range 0..65535 is what fits in one 16-bit register, that is, four hex digits.
     */
    private fun checkSetContent(content : Int): Boolean {
        if (content > 65535 || content < 0) {
            showToast(getString(R.string.shezhi_wuxiao))
            return false
        }
        return true
    }
}
