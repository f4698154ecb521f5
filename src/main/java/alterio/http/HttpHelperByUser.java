/*
 * Talks to the account server for sign-in, logout, account removal, SMS codes, password reset, and
 * app and firmware version checks. Every public call builds a JSON body with params and hands it
 * to post with a Parser. post signs the request, optionally shows an activity's loading dialog and
 * sends the request on OkHttp's thread. It then sends the outcome through one main-thread handler
 * that closes the dialog before the callback. The singleton also holds the phone from the last
 * successful sign-in, which logout and removal send.
 */
package alterio.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import alterio.BaseActivity;
import alterio.data.ResultFirmwareInfo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the account server (sign-in, SMS codes, password reset, account removal, app and
 * firmware versions). The server's address is the setting {@link #BASE_URL_SETTING}, by default a
 * server on this machine.
 * <p>
 * Every call is a POST of a JSON object to base URL + path, with the headers Accept-Language and
 * nonce/signature/timestamp ({@link HttpVolume}). The answer is {"code": 200, "msg": "...", "data": ...};
 * code 200 is success. Callbacks run on the main thread: onSuccess(200, result) or
 * onError(code, msg), where code is the server's code, the HTTP status when that is not 2xx,
 * -1 when the server can't be reached and -2 when the answer is not readable.
 */
public class HttpHelperByUser {
    /**
     * Read through System.getProperty on every request, so a change applies from the next call on.
     */
    public static final String BASE_URL_SETTING = "bms.account.server";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created lazily by the synchronized getInstance; every caller shares its client and
     * strUserPhone.
     */
    private static HttpHelperByUser httpHelperByUser;

    /**
     * One client for all calls; a connect or read timeout reaches onFailure and so ends as
     * onError(-1, ...).
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Phone of the signed-in user, sent with logout and account removal. */
    private String strUserPhone = "";

    /**
     * iReqTAG carries the result code: always 200 in onSuccess, otherwise as listed for onError.
     */
    public interface HttpHelperCallBack {
        void onSuccess(int iReqTAG, Object object);

        void onError(int iReqTAG, String strInfo);
    }

    /** Turns the answer into the object handed to onSuccess. */
    private interface Parser {
        Object parse(JSONObject json) throws Exception;
    }

    /**
     * For calls whose only result is the server's message text; a missing msg gives "".
     */
    private static final Parser MSG = new Parser() {
        @Override
        public Object parse(JSONObject json) {
            return json.optString("msg");
        }
    };

    public static synchronized HttpHelperByUser getInstance() {
        if (httpHelperByUser == null) {
            httpHelperByUser = new HttpHelperByUser();
        }
        return httpHelperByUser;
    }

    /**
     * A slash is added when missing, so a setting ending in "account" plus "user/login" still
     * gives "account/user/login".
     */
    String getBaseUrl() {
        String url = System.getProperty(BASE_URL_SETTING, "http://127.0.0.1:18080/account/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** Signs in; success gives the cloud auth code (for LoginBusiness.authCodeLogin). */
    public void loginUser(String lang, boolean isShowLoading, BaseActivity activity, final String user, String pwd,
                          HttpHelperCallBack cb) {
        JSONObject params = params("phone", user, "password", pwd);
        // With isShowLoading false, null is passed and no dialog is shown or dismissed.
        post("user/login", lang, params, isShowLoading ? activity : null, new Parser() {
            @Override
            public Object parse(JSONObject json) {
                // Runs only after post has seen code 200, so a failed sign-in never changes the
                // stored phone; it runs on OkHttp's thread.
                strUserPhone = user;
                return json.optString("data");
            }
        }, cb);
    }

    public void logoutUser(String lang, BaseActivity activity, HttpHelperCallBack cb) {
        // Sends whatever the last successful loginUser stored, "" if none succeeded in this
        // process.
        post("user/logout", lang, params("phone", strUserPhone), activity, MSG, cb);
    }

    public void DeleteUser(String lang, BaseActivity activity, HttpHelperCallBack cb) {
        post("user/delete", lang, params("phone", strUserPhone), activity, MSG, cb);
    }

    /** Sends an SMS code to phone; isRegister picks a sign-up code over a password-reset code. */
    public void getSmsCode(String lang, BaseActivity activity, String phone, boolean isRegister, HttpHelperCallBack cb) {
        // The server receives "register" or "reset" as the code type.
        post("user/smsCode", lang, params("phone", phone, "type", isRegister ? "register" : "reset"), activity, MSG, cb);
    }

    /** Sets a new password with an SMS code; pwd2 is the repeated password. */
    public void findUserPwd(String lang, BaseActivity activity, String phone, String pwd, String smsCode, String pwd2,
                            HttpHelperCallBack cb) {
        post("user/resetPassword", lang, params("phone", phone, "password", pwd, "code", smsCode, "password2", pwd2),
                activity, MSG, cb);
    }

    /** Newest app version; success gives a NewAppInfoCache. */
    public void getAPPVersionByService(Context context, HttpHelperCallBack cb) {
        // Sends an empty Accept-Language and no loading dialog; an answer without a data object
        // succeeds with a null result.
        post("app/version", "", params("platform", "android", "packageName", context.getPackageName()), null,
                new Parser() {
                    @Override
                    public Object parse(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        return data == null ? null : JSON.parseObject(data.toString(), NewAppInfoCache.class);
                    }
                }, cb);
    }

    /** Firmware offered for a security code; success gives a ResultFirmwareInfo. */
    public void getFirmwareInfoByValue(String lang, Context context, String code, String deviceId, String version,
                                       HttpHelperCallBack cb) {
        // The whole answer, not only data, goes to fastjson, so the result's getData holds the
        // firmware fields.
        post("firmware/info", lang, params("code", code, "deviceId", deviceId, "version", version), null,
                new Parser() {
                    @Override
                    public Object parse(JSONObject json) {
                        return JSON.parseObject(json.toString(), ResultFirmwareInfo.class);
                    }
                }, cb);
    }

    /**
     * Reads arguments in key/value pairs; a trailing key without a value is dropped and a null
     * value becomes "", e.g. ("a", null, "b") gives {"a":""}.
     */
    private static JSONObject params(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSON error here is rethrown unchecked, so a caller gets an exception instead of a
            // callback.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * loadingOf may be null; when it is given, its dialog is shown before the call and closed on
     * the main thread before either callback.
     */
    private void post(String path, String lang, JSONObject params, final BaseActivity loadingOf, final Parser parser,
                      final HttpHelperCallBack cb) {
        // A new nonce, timestamp and signature for every request, in the order getHttpParameter
        // returns them.
        String[] sign = HttpVolume.getHttpParameter();
        Request request = new Request.Builder()
                .url(getBaseUrl() + path)
                .header("Accept-Language", lang == null ? "" : lang)
                .header("nonce", sign[0])
                .header("signature", sign[1])
                .header("timestamp", sign[2])
                .post(RequestBody.create(JSON_TYPE, params.toString()))
                .build();
        // Shown from the calling thread; LoadingDialog.show moves the work to the main thread when
        // needed.
        if (loadingOf != null && loadingOf.loadingDialog != null) {
            loadingOf.loadingDialog.show();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unreachable server, timeout or cancellation all end as code -1 with the
                // exception's message.
                error(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Read inside the try, so a failing body read ends as onError(-2, ...) through
                    // the catch.
                    String body = response.body() == null ? "" : response.body().string();
                    // Non-2xx answers report the HTTP status and reason phrase, never the body's
                    // code.
                    if (!response.isSuccessful()) {
                        error(response.code(), response.message());
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // An answer without code gets -2, fails the 200 test and ends as onError(-2,
                    // msg).
                    final int code = json.optInt("code", -2);
                    if (code != 200) {
                        error(code, json.optString("msg"));
                        return;
                    }
                    // A parser that throws also ends in the catch below as code -2.
                    final Object result = parser.parse(json);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onSuccess(code, result);
                        }
                    });
                } catch (Exception e) {
                    error(-2, e.getMessage());
                } finally {
                    // Runs on every path, including the early returns, so each response is closed
                    // exactly once.
                    response.close();
                }
            }

            // Both failure kinds go through deliver, so onError also runs on the main thread after
            // the dialog closes.
            private void error(final int code, final String msg) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) cb.onError(code, msg);
                    }
                });
            }

            // Closing the dialog before the callback lets a callback open it again, as
            // MyLoginActivity does for its second sign-in step.
            private void deliver(final Runnable runnable) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingOf != null && loadingOf.loadingDialog != null) {
                            loadingOf.loadingDialog.dismiss();
                        }
                        runnable.run();
                    }
                });
            }
        });
    }
}
