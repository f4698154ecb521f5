/*
 * Signs a user in through two steps: the account server checks phone and password and answers with
 * an auth code, then the cloud SDK's LoginBusiness.authCodeLogin signs in with that code. Only
 * when both succeed are phone, password and the auto-login flag saved and MainActivity opened. The
 * phone field is prefilled from the last successful sign-in. Failures of either step end in a
 * toast with the error code.
 */
package alterio.accountInfo

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.aliyun.iot.aep.sdk.login.ILoginCallback
import com.aliyun.iot.aep.sdk.login.LoginBusiness
import com.aliyun.iot.demo.R
import com.aliyun.iot.ilop.demo.DemoApplication

import alterio.BaseActivity
import alterio.MainActivity
import alterio.http.HttpHelperByUser

/**
 * Sign-in with phone and password: the account server gives an auth code, the cloud account is
 * signed in with it, the credentials are kept for auto-login and the home screen opens.
 */
class MyLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alterio_activity_my_login)
        val edPhone = findViewById<EditText>(R.id.edLoginPhone)
        val edPwd = findViewById<EditText>(R.id.edLoginPwd)
        // Reads the same key that a successful sign-in writes below, so the field shows the last
        // signed-in phone.
        edPhone.setText(DemoApplication.getInstance().getValueBySharedPreferences("SHARED_USER_PHONE"))

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Spaces around the phone are trimmed; the password is taken exactly as typed.
            val phone = edPhone.text.toString().trim()
            val pwd = edPwd.text.toString()
            // Either field empty stops here with a toast and no request.
            if (phone.isEmpty() || pwd.isEmpty()) {
                showToast(getString(R.string.alt_login_empty))
                return@setOnClickListener
            }
            login(phone, pwd)
        }
        findViewById<TextView>(R.id.tvForgotPwd).setOnClickListener {
            startActivity(Intent(this, ForgotPhoneActivity::class.java))
        }
    }

    private fun login(phone: String, pwd: String) {
        // isShowLoading is true, so HttpHelperByUser shows this activity's loading dialog and
        // dismisses it before onSuccess or onError runs.
        HttpHelperByUser.getInstance().loginUser(DemoApplication.getInstance().language, true, this, phone, pwd,
            object : HttpHelperByUser.HttpHelperCallBack {
                override fun onSuccess(iCode: Int, strResultInfo: Any?) {
                    // The dialog was just closed by the HTTP helper, so it is opened again with
                    // the verifying text for the second step.
                    loadingDialog.showAndMsg(getString(R.string.zhengzai_yanzheng))
                    // strResultInfo is the auth code that loginUser's parser took from the
                    // answer's data field.
                    LoginBusiness.authCodeLogin(strResultInfo.toString(), object : ILoginCallback {
                        override fun onLoginSuccess() {
                            // UI work and starting the next screen are wrapped in runOnUiThread.
                            runOnUiThread {
                                loadingDialog.dismiss()
                                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PHONE", phone)
                                DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", pwd)
                                // Written only after the cloud sign-in succeeded, together with
                                // the credentials above.
                                DemoApplication.getInstance().saveBooleanBySharedPreferences("SHARED_AUTO_LOGIN", true)
                                startActivity(Intent(mContext, MainActivity::class.java))
                                // Finishing removes the sign-in screen, so back from the home
                                // screen does not return here.
                                finish()
                            }
                        }

                        override fun onLoginFailed(code: Int, msg: String?) {
                            loadingDialog.dismiss()
                            // Shows the SDK's raw code and message, not a translated text.
                            showToast("authCodeLogin,code: $code, str: $msg")
                        }
                    })
                }

                override fun onError(iCode: Int, strErrorInfo: String?) {
                    // A null message falls back to the network-error text, e.g. "-1:" plus that
                    // text when the server is unreachable.
                    showToast("$iCode:" + (strErrorInfo ?: getString(R.string.wangluo_yichang)))
                }
            })
    }
}
