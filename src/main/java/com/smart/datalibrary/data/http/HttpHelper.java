/*
 * Wraps one shared OkHttpClient in a lazily created singleton and turns app calls into
 * asynchronous requests against the configured base URL. JSON calls go through post, which builds
 * the body, and then enqueue, which sends it on OkHttp's worker threads and sorts the answer into
 * success or error. The download and mail calls build their own requests. Every outcome reaches
 * the caller's HttpCallBack only through postSuccess or postError, which hop onto the main looper
 * through the shared Handler. getFirmwareInfo adds a second layer that parses the success text
 * into a bean before it calls back.
 */
package com.smart.datalibrary.data.http;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.data.DeviceWorkInfo;
import com.smart.datalibrary.data.http.data.FirmwareInfoResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app server's client. The server's address is a setting: the system property
 * {@link #BASE_URL_SETTING}, by default a server on this machine.
 * <p>
 * Calls post JSON (or a multipart form for mail) to the paths below and read a JSON answer
 * {"code":0,"msg":"...","data":...}; code 0 is success. Callbacks run on the main thread.
 */
public class HttpHelper {
    /**
     * The property is read again on every request through getBaseUrl, so changing it redirects
     * later calls without creating a new helper.
     */
    public static final String BASE_URL_SETTING = "bms.app.server";
    private static final String TAG = "HttpHelper";
    /**
     * Singleton instance, created on the first getInstance call and never replaced.
     */
    private static HttpHelper httpHelper;

    public static final String PATH_GET_FIRMWARE_INFO = "firmware/info";
    public static final String PATH_BMS_OTA_RESULT = "firmware/otaResult";
    public static final String PATH_SAVE_THING = "thing/save";
    public static final String PATH_SAVE_THING_INFO = "thing/saveInfo";
    public static final String PATH_SEND_EMAIL_FILE = "mail/send";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built on the main looper explicitly, so callbacks posted from OkHttp's threads always run on
     * the UI thread, whichever thread created the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One client serves every call, so connections and worker threads are shared across requests.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * onSuccess gets 0 for JSON calls or the HTTP status for a download, and data whose type
     * depends on the call. onError gets the JSON code, an HTTP status, or -1 for a transport or
     * parse failure.
     */
    public interface HttpCallBack {
        void onSuccess(int code, Object data);

        void onError(int code, String msg);
    }

    /**
     * synchronized makes the null check and the creation one step, so concurrent first callers
     * still share a single instance.
     */
    public static synchronized HttpHelper getInstance() {
        if (httpHelper == null) {
            httpHelper = new HttpHelper();
        }
        return httpHelper;
    }

    String getBaseUrl() {
        return System.getProperty(BASE_URL_SETTING, "http://127.0.0.1:18080/");
    }

    /** Asks the app server for the app's state link at start; the answer is only logged. */
    public void getAPPStateLink() {
        // Uses the client directly rather than enqueue, so the JSON code is never checked and
        // nothing is posted to the main thread.
        Request request = new Request.Builder().url(getBaseUrl() + "app/stateLink").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getAPPStateLink: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole answer into memory; close then releases the connection.
                Log.d(TAG, "getAPPStateLink: " + response.code() + " " + response.body().string());
                response.close();
            }
        });
    }

    /** Looks up the firmware for a security code; success hands a {@link FirmwareInfoResult}. */
    public void getFirmwareInfo(String lang, String code, String sn, final HttpCallBack callBack) {
        JSONObject json = new JSONObject();
        json.put("lang", lang);
        json.put("code", code);
        json.put("sn", sn);
        // Wraps the caller's callback: enqueue only passes on text whose code is 0, and this layer
        // also demands a data object.
        post(PATH_GET_FIRMWARE_INFO, json, new HttpCallBack() {
            @Override
            public void onSuccess(int iCode, Object data) {
                // On this path data is the raw answer text from enqueue, so the cast to String
                // holds. The bean has no code field, so only msg and data are kept.
                FirmwareInfoResult result = JSON.parseObject((String) data, FirmwareInfoResult.class);
                // A success answer without data becomes an error. For example,
                // {"code":0,"msg":"none"} reaches the caller as onError(0, "none"), and a null msg
                // becomes an empty string.
                if (result.getData() == null) {
                    callBack.onError(iCode, result.getMsg() == null ? "" : result.getMsg());
                } else {
                    callBack.onSuccess(iCode, result);
                }
            }

            @Override
            public void onError(int iCode, String msg) {
                callBack.onError(iCode, msg);
            }
        });
    }

    /** Downloads a firmware file into the activity's cache folder as fileName; success hands its path. */
    public void onDownloadFirmware(Activity activity, String fileName, String url, final HttpCallBack callBack) {
        // The target is resolved against the activity's cache folder, and an existing file with
        // that name is overwritten once the body arrives.
        final File file = new File(activity.getCacheDir(), fileName);
        Request request;
        try {
            // URLs starting with http, which includes https, are used as given; anything else is
            // treated as a path on the app server. A malformed URL makes the builder throw
            // IllegalArgumentException, which is reported as -1 before any request is sent.
            request = new Request.Builder().url(url.startsWith("http") ? url : getBaseUrl() + url).build();
        } catch (IllegalArgumentException e) {
            postError(callBack, -1, e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callBack, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx answer reports the HTTP status and reason phrase, and no file is
                    // written.
                    if (!response.isSuccessful()) {
                        postError(callBack, response.code(), response.message());
                        return;
                    }
                    // Copies the body in 8192-byte chunks, so a large firmware image is never held
                    // in memory at once.
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    // Success carries the HTTP status, for example 200, and the saved file's path
                    // as data.
                    postSuccess(callBack, response.code(), file.getPath());
                } catch (IOException e) {
                    postError(callBack, -1, e.getMessage());
                } finally {
                    // Runs on every path, including the early return for a non-2xx answer, so the
                    // response is always released.
                    response.close();
                }
            }
        });
    }

    /** Reports the end of a BMS firmware upgrade for a pack (SN, MAC or iotId) and security code. */
    public void BMSOTAResult(String lang, String sn, String safetyCode, HttpCallBack callBack, boolean result) {
        // Unlike the other JSON calls, the callback comes before the flag in the parameter list.
        // The outcome is sent as a JSON boolean named result.
        JSONObject json = new JSONObject();
        json.put("lang", lang);
        json.put("sn", sn);
        json.put("code", safetyCode);
        json.put("result", result);
        post(PATH_BMS_OTA_RESULT, json, callBack);
    }

    /** Registers a pack's identity; type 0 Bluetooth, 1 WiFi, 2 4G. */
    public void SaveThing(String lang, String name, String sn, String mac, String appVersion, String mcuVersion,
                          String machineVersion, String productDate, String pid, int type, HttpCallBack callBack) {
        JSONObject json = new JSONObject();
        json.put("lang", lang);
        json.put("name", name);
        json.put("sn", sn);
        json.put("mac", mac);
        json.put("appVersion", appVersion);
        json.put("mcuVersion", mcuVersion);
        json.put("machineVersion", machineVersion);
        json.put("productDate", productDate);
        json.put("pid", pid);
        json.put("type", type);
        post(PATH_SAVE_THING, json, callBack);
    }

    /** Uploads a pack's whole decoded state. */
    public void SaveThingInfo(String lang, String sn, DeviceWorkInfo info, HttpCallBack callBack) {
        JSONObject json = new JSONObject();
        json.put("lang", lang);
        json.put("sn", sn);
        // JSON.toJSON turns the bean into a nested JSON structure, so info is embedded as an
        // object rather than as a quoted string.
        json.put("info", JSON.toJSON(info));
        post(PATH_SAVE_THING_INFO, json, callBack);
    }

    /**
     * Mails a file through the app server. The result goes out as the broadcast
     * BROADCAST_SEND_E_MAIL_REPLY with the boolean extra REPLY.
     */
    public void sendEmailFile(String lang, final Activity activity, String subject, String body, String to, String cc,
                              String fileName, File file) {
        // Null lang, to and cc are sent as empty strings; subject, body and fileName are passed as
        // given. The file itself is attached under the part name file with fileName as its name.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("lang", lang == null ? "" : lang)
                .addFormDataPart("subject", subject)
                .addFormDataPart("body", body)
                .addFormDataPart("to", to == null ? "" : to)
                .addFormDataPart("cc", cc == null ? "" : cc)
                .addFormDataPart("fileName", fileName)
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        // Goes through enqueue, so the mail only counts as sent when the server answers 2xx with
        // code 0.
        Request request = new Request.Builder().url(getBaseUrl() + PATH_SEND_EMAIL_FILE).post(form.build()).build();
        enqueue(request, new HttpCallBack() {
            @Override
            public void onSuccess(int code, Object data) {
                // The activity is kept referenced until the answer arrives, because the reply
                // broadcast is sent through it.
                sendEmailReply(activity, true);
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "sendEmailFile: " + code + " " + msg);
                sendEmailReply(activity, false);
            }
        });
    }

    private void sendEmailReply(Activity activity, boolean ok) {
        // setPackage limits delivery to receivers inside this app.
        activity.sendBroadcast(new Intent("BROADCAST_SEND_E_MAIL_REPLY").putExtra("REPLY", ok)
                .setPackage(activity.getPackageName()));
    }

    /** True when date has length len and is a real date in pattern (e.g. no month 13). */
    public static boolean isLegalDate(int len, String date, String pattern) {
        // len is compared with the pattern's length, not the date's; a date of the wrong length is
        // still rejected by the round-trip check below.
        if (date == null || len != pattern.length()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields, such as a 13th month, instead of rolling
        // them into the next period.
        format.setLenient(false);
        try {
            Date d = format.parse(date);
            // parse may stop before the end of the text and accepts loose digit counts, so
            // formatting the result back and comparing it rejects trailing text or a missing
            // leading zero.
            return date.equals(format.format(d));
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Builds a POST to the base URL plus path, with the object's compact JSON text as the body.
     */
    private void post(String path, JSONObject json, HttpCallBack callBack) {
        Request request = new Request.Builder().url(getBaseUrl() + path)
                .post(RequestBody.create(JSON_TYPE, json.toJSONString())).build();
        enqueue(request, callBack);
    }

    /** Sends a request; a 2xx answer whose JSON code is 0 is a success carrying the answer's text. */
    private void enqueue(Request request, final HttpCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callBack, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that error answers can carry the
                // server's text. The status is still readable from the Response after close.
                String text = response.body().string();
                response.close();
                // A non-2xx answer reports the HTTP status with the raw body as its message.
                if (!response.isSuccessful()) {
                    postError(callBack, response.code(), text);
                    return;
                }
                try {
                    // Text that is not JSON throws a RuntimeException, and an empty body makes the
                    // next line throw; both are caught below. getIntValue reads a missing code as
                    // 0, so an answer without code counts as success.
                    JSONObject json = JSON.parseObject(text);
                    int code = json.getIntValue("code");
                    if (code == 0) {
                        // The whole answer text is handed on, not just its data part, so callers
                        // such as getFirmwareInfo parse it themselves.
                        postSuccess(callBack, code, text);
                    } else {
                        // A failure reported by the server carries its JSON code and msg; for
                        // example, {"code":401,"msg":"x"} becomes onError(401, "x").
                        postError(callBack, code, json.getString("msg"));
                    }
                } catch (RuntimeException e) {
                    postError(callBack, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * A null callback means nobody is waiting, so nothing is posted.
     */
    private void postSuccess(final HttpCallBack callBack, final int code, final Object data) {
        if (callBack == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(code, data);
            }
        });
    }

    private void postError(final HttpCallBack callBack, final int code, final String msg) {
        if (callBack == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null message is delivered as an empty string, so onError implementations never
                // receive null.
                callBack.onError(code, msg == null ? "" : msg);
            }
        });
    }
}
