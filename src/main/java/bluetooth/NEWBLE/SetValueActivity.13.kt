package bluetooth.NEWBLE

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Spinner
import bluetooth.otaHelp.GetOTAAddrThread
import bluetooth.otaHelp.SendOTAFileThread
import bluetooth.view.AreaCountDownWindow
import bluetooth.view.SendEmailWindowHint
import com.aliyun.iot.demo.R
import com.smart.datalibrary.data.DianchileixingEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import alterio.BaseActivity

class SetValueActivity : BaseActivity() {

    var D7SendSum = 0
    private val handler = Handler()
    var D8Runnable: Runnable = Runnable { }
    var D7Runnable: Runnable = Runnable { }
    var XiyiRunnable: Runnable = Runnable { }
    var D1D2Runnable: Runnable = Runnable { }
    var shijiRunnable: Runnable = Runnable { }
    var historyTimeOut: Runnable = Runnable { }
    var setOutTimeRunnable: Runnable = Runnable { }
    var timeRunnable: Runnable = Runnable { }

    var getOTAAddrThread: GetOTAAddrThread? = null
    var sendOTAAddrThread: SendOTAFileThread? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var OTASucceedHandler: Handler = Handler()
    private var OTASucceedRunnable: Runnable = Runnable { }
    lateinit var areaCountDownWindow: AreaCountDownWindow
    private var sendEmailWindowHint: SendEmailWindowHint? = null


    fun sendEmailWindow(){
        sendEmailWindowHint = SendEmailWindowHint(this, R.style.dialog_style, getString(R.string.fason_youxiang), SendEmailWindowHint.PeriodListener { })
        if (sendEmailWindowHint!!.isShowing) {
            return
        } else {
            sendEmailWindowHint!!.show()
        }
    }

    fun hideInputMethodManager(view: View){
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Switches the view pager to its second page when a battery type event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gettypeEventMessage(messageWrap: DianchileixingEvent){
        findViewById<ViewPager>(R.id.viewPager).currentItem = 1
    }
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        OTASucceedHandler.removeCallbacks(OTASucceedRunnable)
        // historyTimeOut and D1D2Runnable are removed from mHandler, not handler, because
        // removeCallbacks only clears the queue of the Handler it is called on.
        mHandler.removeCallbacks(historyTimeOut)

        handler.removeCallbacks(D7Runnable)
        handler.removeCallbacks(D8Runnable)
        mHandler.removeCallbacks(D1D2Runnable)
        handler.removeCallbacks(XiyiRunnable)
        if (getOTAAddrThread != null) {
            // Clearing isRun lets the thread's loop end; interrupt wakes it if it is blocked in
            // sleep or wait, so it sees the flag without waiting out the delay.
            getOTAAddrThread?.isRun = false
            getOTAAddrThread?.interrupt()
        }
        if (sendOTAAddrThread != null) {
            sendOTAAddrThread?.isRun = false
            sendOTAAddrThread?.interrupt()
        }
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        // areaCountDownWindow is lateinit, so it must be assigned before the activity is destroyed
        // or this line throws.
        areaCountDownWindow.dismiss()
        handler.removeCallbacks(setOutTimeRunnable)
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        handler.removeCallbacks(timeRunnable)
        // Unregistering stops main-thread event deliveries that would call findViewById on a
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * This function closes the dropdown of the spinner.
     */
    fun hideSpinnerDropDown(spinner: Spinner?) {
        try {
            //onDetachedFromWindow is not public, so it is called through reflection
            val method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
            // Without this the protected method cannot be invoked and an IllegalAccessException is
            // thrown.
            method.isAccessible = true
            // A null spinner makes invoke throw, which the catch below absorbs.
            method.invoke(spinner)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal fun updateJunHengState() {}
}
