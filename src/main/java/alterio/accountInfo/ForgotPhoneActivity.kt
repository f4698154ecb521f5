/*
 * Drives a password-reset screen where the user enters a phone number, an on-screen image captcha,
 * an SMS code and a new password. onCreate wires the views: text watchers hide each field's error
 * label once that field is edited, RxCaptcha draws the captcha image and redraws it on tap, and
 * two click handlers run the checks. The tvGetCode handler checks the phone and captcha, then
 * calls sendcode, whose success starts the countdown in runnableGetCode on mHandler. The
 * btnSendCode handler checks the phone and captcha again, then the SMS code and password, before
 * forgotpass sends strPhone, strPwd and strPhonecode through HttpHelperByUser.
 */
package alterio.accountInfo

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication

import alterio.BaseActivity
import alterio.http.HttpHelperByUser
import alterio.util.RxCaptcha

class ForgotPhoneActivity : BaseActivity() {

    private val TAG = "ForgotPhoneActivity"
    /**
     * These fields are copied from their EditTexts inside the click handlers just before sendcode
     * or forgotpass runs. Both methods read the fields rather than the views, so a value is only
     * current if a handler refreshed it first.
     */
    private var strPhone: String? = null

    private var strPwd: String? = null
    private var strPhonecode: String? = null

    /**
     * Seconds left before tvGetCode can be tapped again. sendcode sets it to 60 and
     * runnableGetCode counts it down.
     */
    var iTimeOut: Int = 0
    /**
     * Runs once per second on mHandler. For example, starting at 60 it shows "(60s)", decrements
     * and reposts, down to "(1s)". The next run sees 0, stops reposting and makes the label
     * clickable and blue again, so the lockout lasts about 60 seconds.
     */
    val runnableGetCode: Runnable = object : Runnable {
        override fun run() {
            if (iTimeOut > 0) {
                findViewById<TextView>(R.id.tvGetCode).let {
                    it.isClickable = false
                    it.text = getString(R.string.chongxing_huoqu) + "(" + iTimeOut + "s)"
                    it.setTextColor(resources.getColor(R.color.color_black_hui))
                }
                iTimeOut--

                mHandler.postDelayed(this, (1000).toLong());
            } else {
                findViewById<TextView>(R.id.tvGetCode).let {
                    it.text = getString(R.string.yanzheng_ma_cuowu)
                    it.isClickable = true
                    it.setTextColor(resources.getColor(R.color.color_normal_blue))
                }
            }
        }
    }

    /**
     * Each of the four watchers hides one error label after its field changes: edPhone hides
     * tvPhoneErrorforgot, edPwdforgot hides tvPwdErrorforgot, edCodeforget hides
     * tvPhonecodeError2, and edPhonecode hides tvPhonecodeError.
     */
    private val edPhoneChange = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            findViewById<TextView>(R.id.tvPhoneErrorforgot).let {
                it.visibility = View.INVISIBLE
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }


    private val edPwdChange = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            findViewById<TextView>(R.id.tvPwdErrorforgot).let {
                it.visibility = View.INVISIBLE
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
    private val edCodeChange = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            findViewById<TextView>(R.id.tvPhonecodeError2).let {
                it.visibility = View.INVISIBLE
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
    private val edCaptchaChange = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            findViewById<TextView>(R.id.tvPhonecodeError).let {
                it.visibility = View.INVISIBLE
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_phone)
        // The let block assigns the field's text to strPhone and returns it, and the outer
        // assignment stores the same string again.
        strPhone = findViewById<EditText>(R.id.edPhone).let {
            strPhone = it.text.toString()
            strPhone
        }

        findViewById<ImageView>(R.id.imgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()

            }
        })
        findViewById<TextView>(R.id.gobackloginforgot).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })


        /*设置输入框限制提示*/
        findViewById<EditText>(R.id.edPhone).addTextChangedListener(edPhoneChange)
        findViewById<EditText>(R.id.edPwdforgot).addTextChangedListener(edPwdChange)
        findViewById<EditText>(R.id.edCodeforget).addTextChangedListener(edCodeChange)
        findViewById<EditText>(R.id.edPhonecode).addTextChangedListener(edCaptchaChange)


        // Draws a 4-digit numeric captcha, 150 by 60, with font size 30 and 2 lines on a 0xffffff
        // background into the sumcode image.
        RxCaptcha.build()
                .backColor(0xffffff)
                .codeLength(4)
                .fontSize(30)
                .lineNumber(2)
                .size(150, 60)
                .type(RxCaptcha.TYPE.NUMBER).into(findViewById<ImageView>(R.id.sumcode))

        // Tapping the captcha image draws it again with the same settings.
        findViewById<ImageView>(R.id.sumcode).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                RxCaptcha.build()
                        .backColor(0xffffff)
                        .codeLength(4)
                        .fontSize(30)
                        .lineNumber(2)
                        .size(150, 60)
                        .type(RxCaptcha.TYPE.NUMBER).into(findViewById<ImageView>(R.id.sumcode))
            }

        })

        // The SMS request needs a non-empty phone and a captcha entry equal to
        // RxCaptcha.build().code. Otherwise it stops with a toast or the tvPhonecodeError label.
        findViewById<TextView>(R.id.tvGetCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                strPhone = findViewById<EditText>(R.id.edPhone).let {
                    strPhone = it.text.toString()
                    strPhone
                }
                // The !! holds here because strPhone was just set from toString(), which never
                // returns null.
                if (strPhone!!.length==0){
                    showToast(getString(R.string.shuru_zhengque_youxiang_hao))
                    return
                }
                 // An empty captcha and a wrong captcha show the same error label. Only an exact
                 // string match reaches sendcode.
                 if (findViewById<EditText>(R.id.edPhonecode).text.toString().length==0){
                     findViewById<TextView>(R.id.tvPhonecodeError).visibility = View.VISIBLE
                    return
                 }else if(findViewById<EditText>(R.id.edPhonecode).text.toString()==RxCaptcha.build().code) {

                     //获取验证码
                     sendcode()
                 }else {
                    findViewById<TextView>(R.id.tvPhonecodeError).visibility = View.VISIBLE
                    return
                }

            }
        })

        // The checks run in a fixed order (phone, captcha, SMS code, password), and each failure
        // returns at once. So forgotpass runs only when every check passes.
        findViewById<Button>(R.id.btnSendCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                //忘记密码
                strPhone = findViewById<EditText>(R.id.edPhone).let {
                    strPhone = it.text.toString()
                    strPhone
                }
                strPwd = findViewById<EditText>(R.id.edPwdforgot).let {
                    strPwd = it.text.toString()
                    strPwd
                }
                strPhonecode = findViewById<EditText>(R.id.edCodeforget).let {
                    strPhonecode = it.text.toString()
                    strPhonecode
                }
                if (strPhone!!.length==0){
                    showToast(getString(R.string.shuru_zhengque_youxiang_hao))
                    return

                }

                if (findViewById<EditText>(R.id.edPhonecode).text.toString().length==0){
                     findViewById<TextView>(R.id.tvPhonecodeError).visibility = View.VISIBLE

                    return
                }else if(findViewById<EditText>(R.id.edPhonecode).text.toString()==RxCaptcha.build().code) {
                    if (findViewById<EditText>(R.id.edCodeforget).text.toString().length == 0) {
                        findViewById<TextView>(R.id.tvPhonecodeError2).visibility = View.VISIBLE
                        return
                    }
                    // Rejects any password under 8 characters. For example, a 7-character entry
                    // shows tvPwdErrorforgot with the shuru_8_32_mima text.
                    if (findViewById<EditText>(R.id.edPwdforgot).text.toString().length==0 || findViewById<EditText>(R.id.edPwdforgot).text.toString().length<8){
                        findViewById<TextView>(R.id.tvPwdErrorforgot).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvPwdErrorforgot).text = getString(R.string.shuru_8_32_mima)
                        return
                    }
                }else {
                     findViewById<TextView>(R.id.tvPhonecodeError).visibility = View.VISIBLE
                    return
                }

                forgotpass()
            }
        })
    }

    /**
     * Requests an SMS code for strPhone in the app's current language, so strPhone must already be
     * refreshed by the caller. The countdown starts only on success; on an error, tvGetCode stays
     * clickable.
     */
    private fun sendcode () {

        HttpHelperByUser.getInstance().getSmsCode(DemoApplication.getInstance().getLanguage(), this@ForgotPhoneActivity, strPhone, false, object : HttpHelperByUser.HttpHelperCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                showToast(strResultInfo.toString())
                // Setting the counter before posting makes the first run show 60 seconds.
                iTimeOut = 60
                mHandler.post(runnableGetCode)/*在UI线程中执行計時器*/
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast("$iCode:$strErrorInfo")
            }
        })
    }
    /**
     * Submits the phone, the new password (passed in two argument positions) and the SMS code. On
     * error, it shows the code and message and keeps the screen open.
     */
    private fun forgotpass() {
        HttpHelperByUser.getInstance().findUserPwd(DemoApplication.getInstance().getLanguage(), this@ForgotPhoneActivity, strPhone, strPwd, strPhonecode, strPwd, object : HttpHelperByUser.HttpHelperCallBack {
            override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                showToast(strResultInfo.toString())
               // Closing the screen on success returns the user to the previous activity.
               finish()
            }

            override fun onError(iCode: Int, strErrorInfo: String?) {
                showToast("$iCode:$strErrorInfo")
            }
        })
    }

}
