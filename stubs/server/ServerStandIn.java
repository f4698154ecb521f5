/*
 * Stand-in for the app's servers, which can't be had here: the app data server
 * (com.smart.datalibrary.data.http.HttpHelper: firmware by security code, upgrade results, device
 * identity and state, mailed files) and the account server (alterio.http.HttpHelperByUser: users,
 * login with a cloud auth code, SMS codes, password reset, app version). One HTTP server on loopback;
 * it keeps what it is sent so that a run or test can read it back.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.login.UserInfo;
import com.aliyun.iot.standin.CloudStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ServerStandIn {
    public final Map<String, String> users = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, JSONObject> things = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    public final Map<String, JSONObject> thingInfos = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    public final List<JSONObject> otaResults = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> mails = Collections.synchronizedList(new ArrayList<JSONObject>());
    public volatile String appVersion = "1.0.0";
    private final Map<String, File> firmwareFiles = Collections.synchronizedMap(new HashMap<String, File>());
    private final Map<String, String> firmwareVersions = Collections.synchronizedMap(new HashMap<String, String>());
    private final File folder;
    private final HttpServer http;
    private final Random random = new Random();

    private ServerStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on a free loopback port and points the app's settings at it. */
    public static ServerStandIn start(File folder) throws IOException {
        ServerStandIn server = new ServerStandIn(folder, 0);
        System.setProperty("bms.app.server", server.url());
        System.setProperty("bms.account.server", server.url() + "account/");
        return server;
    }

    /** Runs the server alone: java server.ServerStandIn FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        ServerStandIn server = new ServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void addUser(String phone, String password) {
        users.put(phone, password);
    }

    /** Offers file as the firmware for a security code. */
    public void addFirmware(String code, String versions, File file) {
        firmwareFiles.put(code, file);
        firmwareVersions.put(code, versions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("firmware/file/")) {
                File file = firmwareFiles.get(path.substring("firmware/file/".length()));
                if (file == null) {
                    send(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            JSONObject answer = path.startsWith("account/") ? account(path.substring(8), json(body))
                    : app(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject app(String path, String contentType, byte[] body) throws IOException {
        switch (path) {
            case "app/stateLink":
                return answer(0, "ok", url());
            case "firmware/info": {
                JSONObject data = firmwareInfo(json(body).getString("code"));
                return data == null ? answer(1, "No firmware for this security code", null) : answer(0, "ok", data);
            }
            case "firmware/otaResult":
                otaResults.add(json(body));
                return answer(0, "ok", null);
            case "thing/save": {
                JSONObject thing = json(body);
                things.put(thing.getString("sn"), thing);
                return answer(0, "ok", null);
            }
            case "thing/saveInfo": {
                JSONObject info = json(body);
                thingInfos.put(info.getString("sn"), info.getJSONObject("info"));
                return answer(0, "ok", null);
            }
            case "mail/send":
                return mail(contentType, body);
            default:
                return answer(404, "unknown path " + path, null);
        }
    }

    private JSONObject account(String path, JSONObject request) {
        String phone = request.getString("phone");
        switch (path) {
            case "user/login": {
                String password = users.get(phone);
                if (password == null || !password.equals(request.getString("password"))) {
                    return answer(401, "Wrong phone number or password", null);
                }
                String code = UUID.randomUUID().toString();
                CloudStandIn.get().acceptAuthCode(code, new UserInfo(phone, phone, phone, ""));
                return answer(200, "ok", code);
            }
            case "user/logout":
                return users.containsKey(phone) ? answer(200, "Signed out", null) : answer(404, "No such user", null);
            case "user/delete":
                return users.remove(phone) != null ? answer(200, "Account deleted", null) : answer(404, "No such user", null);
            case "user/smsCode": {
                if ("reset".equals(request.getString("type")) && !users.containsKey(phone)) {
                    return answer(404, "No such user", null);
                }
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return answer(200, "Code sent", null);
            }
            case "user/resetPassword": {
                String password = request.getString("password");
                if (!request.getString("code").equals(smsCodes.get(phone))) {
                    return answer(400, "Wrong SMS code", null);
                }
                if (password.isEmpty() || !password.equals(request.getString("password2"))) {
                    return answer(400, "The passwords differ", null);
                }
                users.put(phone, password);
                smsCodes.remove(phone);
                return answer(200, "Password changed", null);
            }
            case "app/version": {
                JSONObject data = new JSONObject();
                data.put("versionInfo", appVersion);
                return answer(200, "ok", data);
            }
            case "firmware/info": {
                JSONObject data = firmwareInfo(request.getString("code"));
                return data == null ? answer(404, "No firmware for this security code", null) : answer(200, "ok", data);
            }
            default:
                return answer(404, "unknown path " + path, null);
        }
    }

    private JSONObject firmwareInfo(String code) {
        File file = code == null ? null : firmwareFiles.get(code);
        if (file == null) {
            return null;
        }
        JSONObject data = new JSONObject();
        data.put("fileSize", file.length());
        data.put("versions", firmwareVersions.get(code));
        data.put("originFileName", file.getName());
        data.put("fileUrl", url() + "firmware/file/" + code);
        return data;
    }

    /** Keeps a mailed file in folder/mail and what it was sent with. */
    private JSONObject mail(String contentType, byte[] body) throws IOException {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        JSONObject mail = new JSONObject();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, boundary, at + boundary.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (head.contains("filename=\"")) {
                File dir = new File(folder, "mail");
                dir.mkdirs();
                File file = new File(dir, new File(mail.getString("fileName")).getName());
                Files.write(file.toPath(), value);
                mail.put("file", file.getPath());
            } else {
                mail.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
        mails.add(mail);
        return answer(0, "Mail sent", null);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JSONObject json(byte[] body) {
        JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        return json == null ? new JSONObject() : json;
    }

    private static JSONObject answer(int code, String msg, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
