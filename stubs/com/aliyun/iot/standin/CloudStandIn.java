// Stand-in for the Aliyun IoT cloud (API gateway, thing model, account sessions and push channel).
// Not an SDK class: the in-process server that the SDK stand-ins (IoTAPIClient, PanelDevice,
// LoginBusiness, MobileChannel) talk to. All answers come from the state kept here. A device's
// WiFi/4G module is played by attachPack: frames set as WIFI_AP_BSSID go to that battery stand-in
// and its reply is pushed back as the WIFI_Band property; an OTA request (Dev_Mcu_Ota_Request) makes
// the module fetch the firmware file and report Dev_Mcu_Ota_Report as it goes.
package com.aliyun.iot.standin;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.login.UserInfo;
import com.inuker.bluetooth.data.BaseVolume;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import battery.Battery;
import bluetooth.data.BluetoothRegulate;

public final class CloudStandIn {

    /** A device known to the cloud. */
    public static final class Device {
        public final String iotId, productKey, deviceName;
        /**
         * Only 1 and 3 are used here; the real thing status also has 0 for a device not yet
         * activated and 8 for a disabled one.
         */
        public int status = 3; // thing status: 1 online, 3 offline
        public String owner; // userId of the account that bound it first, null if unbound
        final Map<String, Object[]> properties = new LinkedHashMap<>(); // name -> {value, time}

        Device(String iotId, String productKey, String deviceName) {
            this.iotId = iotId;
            this.productKey = productKey;
            this.deviceName = deviceName;
        }
    }

    /** One device in one account's list. */
    public static final class Binding {
        public final String iotId;
        public String nickName;
        public final boolean owned;

        Binding(String iotId, String nickName, boolean owned) {
            this.iotId = iotId;
            this.nickName = nickName;
            this.owned = owned;
        }
    }

    private static final CloudStandIn INSTANCE = new CloudStandIn();

    public static CloudStandIn get() {
        return INSTANCE;
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, List<Binding>> bindings = new HashMap<>(); // userId -> ordered list
    private final Map<String, UserInfo> acceptedCodes = new HashMap<>();
    private final Map<String, List<String>> shareCodes = new HashMap<>(); // qrKey -> iotIds
    private final Map<String, Battery> packs = new HashMap<>(); // iotId -> the pack behind its WiFi/4G module
    private UserInfo signedIn;

    private CloudStandIn() {
    }

    /**
     * Clears all cloud state and the session. The push channel's listeners are the app's and stay
     * (MobileChannel.getInstance().clearListeners() drops them, e.g. after a test).
     */
    public synchronized void reset() {
        devices.clear();
        bindings.clear();
        acceptedCodes.clear();
        shareCodes.clear();
        packs.clear();
        signedIn = null;
    }

    /** Answers and cloud pushes reach the app one hop later on the main thread, as from a network. */
    public void deliver(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- accounts -------------------------------------------------------------------------

    /** The account server accepts a one-time auth code for a user. */
    public synchronized void acceptAuthCode(String code, UserInfo user) {
        acceptedCodes.put(code, user);
    }

    /** Signs in with an accepted auth code (consumed); false when the code is not accepted. */
    public synchronized boolean signIn(String code) {
        UserInfo user = code == null ? null : acceptedCodes.remove(code);
        if (user == null) return false;
        signedIn = user;
        return true;
    }

    public synchronized UserInfo signedInUser() {
        return signedIn;
    }

    // ---- devices --------------------------------------------------------------------------

    /** Registers a device (a machine coming on line the first time); returns its iotId. */
    public synchronized String registerDevice(String productKey, String deviceName) {
        Device d = findDevice(productKey, deviceName);
        if (d != null) return d.iotId;
        String iotId = UUID.randomUUID().toString().replace("-", "");
        devices.put(iotId, new Device(iotId, productKey, deviceName));
        return iotId;
    }

    public synchronized Device device(String iotId) {
        return iotId == null ? null : devices.get(iotId);
    }

    synchronized Device findDevice(String productKey, String deviceName) {
        for (Device d : devices.values()) {
            if (d.productKey.equals(productKey) && d.deviceName.equals(deviceName)) return d;
        }
        return null;
    }

    /** Binds a device to an account (as owner or through a share); false if it is unknown. */
    public synchronized boolean bind(String userId, String iotId, boolean owner) {
        Device d = devices.get(iotId);
        if (d == null) return false;
        if (binding(userId, iotId) != null) return true;
        if (owner) d.owner = userId;
        bindingsOf(userId).add(new Binding(iotId, d.deviceName, owner));
        return true;
    }

    synchronized List<Binding> bindingsOf(String userId) {
        List<Binding> list = bindings.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            bindings.put(userId, list);
        }
        return list;
    }

    synchronized Binding binding(String userId, String iotId) {
        for (Binding b : bindingsOf(userId)) {
            if (b.iotId.equals(iotId)) return b;
        }
        return null;
    }

    /** Removes a device from an account; the owner's unbind removes it from every account. */
    synchronized void unbind(String userId, String iotId) {
        Binding b = binding(userId, iotId);
        if (b == null) return;
        bindingsOf(userId).remove(b);
        Device d = devices.get(iotId);
        if (b.owned && d != null) {
            d.owner = null;
            for (List<Binding> list : bindings.values()) {
                for (Iterator<Binding> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().iotId.equals(iotId)) it.remove();
                }
            }
        }
    }

    synchronized void removeAccountBindings(String userId) {
        for (Binding b : new ArrayList<>(bindingsOf(userId))) unbind(userId, b.iotId);
        bindings.remove(userId);
    }

    synchronized String newShareCode(List<String> iotIds) {
        String qrKey = UUID.randomUUID().toString().replace("-", "");
        shareCodes.put(qrKey, new ArrayList<>(iotIds));
        return qrKey;
    }

    synchronized List<String> shareCode(String qrKey) {
        return qrKey == null ? null : shareCodes.get(qrKey);
    }

    /** True when the signed-in account has this device bound. */
    public synchronized boolean isBoundToSignedIn(String iotId) {
        return signedIn != null && binding(signedIn.userId, iotId) != null;
    }

    // ---- API gateway ----------------------------------------------------------------------

    /**
     * Answers one gateway call from the state above; null for a path this cloud does not serve.
     * Codes: 200 done, 401 nobody signed in, 403 not allowed, 404 unknown device/code, 400 bad
     * parameters.
     */
    public synchronized IoTResponse call(String path, Map<String, Object> params) {
        if (path == null) return null;
        switch (path) {
            case "/uc/listBindingByAccount":
            case "/uc/scanBindByShareQrCode":
            case "/uc/setDeviceNickName":
            case "/uc/generateShareQrCode":
            case "/uc/unbindAccountAndDev":
            case "/uc/sortDevices":
            case "/awss/time/window/user/bind":
            case "/account/unregister":
                break;
            // Only the eight paths above are served here, where the real API gateway serves many
            // more.
            default:
                return null;
        }
        if (signedIn == null) return new IoTResponse(401, null, "not signed in");
        String user = signedIn.userId;
        try {
            switch (path) {
                case "/uc/listBindingByAccount": {
                    JSONArray list = new JSONArray();
                    for (Binding b : bindingsOf(user)) {
                        Device d = devices.get(b.iotId);
                        list.put(head(d).put("nickName", b.nickName).put("status", d.status).put("owned", b.owned ? 1 : 0));
                    }
                    return ok(new JSONObject().put("total", list.length()).put("pageNo", 1).put("pageSize", list.length()).put("data", list));
                }
                case "/uc/scanBindByShareQrCode": {
                    List<String> ids = shareCode(string(params.get("qrKey")));
                    if (ids == null) return new IoTResponse(404, null, "share code not found");
                    for (String id : ids) bind(user, id, false);
                    return ok(null);
                }
                case "/uc/setDeviceNickName": {
                    Binding b = binding(user, string(params.get("iotId")));
                    if (b == null) return new IoTResponse(403, null, "device not bound to this account");
                    b.nickName = string(params.get("nickName"));
                    return ok(null);
                }
                case "/uc/generateShareQrCode": {
                    Object list = params.get("iotIdList");
                    if (!(list instanceof List) || ((List<?>) list).isEmpty()) return new IoTResponse(400, null, "iotIdList empty");
                    List<String> ids = new ArrayList<>();
                    for (Object id : (List<?>) list) {
                        Binding b = binding(user, string(id));
                        if (b == null || !b.owned) return new IoTResponse(403, null, "only the owner can share " + id);
                        ids.add(b.iotId);
                    }
                    return ok(new JSONObject().put("qrKey", newShareCode(ids)));
                }
                case "/uc/unbindAccountAndDev": {
                    String iotId = string(params.get("iotId"));
                    if (binding(user, iotId) == null) return new IoTResponse(403, null, "device not bound to this account");
                    Device d = devices.get(iotId);
                    unbind(user, iotId);
                    JSONObject value = head(d).put("operation", "Unbind");
                    push("/_thing/event/notify", new JSONObject().put("identityId", user).put("value", value).toString());
                    return ok(null);
                }
                case "/uc/sortDevices": {
                    Object list = params.get("sortDeviceDTOList");
                    if (!(list instanceof List)) return new IoTResponse(400, null, "sortDeviceDTOList missing");
                    final Map<String, Integer> order = new HashMap<>();
                    for (Object o : (List<?>) list) {
                        if (o instanceof Map) {
                            Object to = ((Map<?, ?>) o).get("toOrder");
                            if (to instanceof Number) order.put(string(((Map<?, ?>) o).get("iotId")), ((Number) to).intValue());
                        }
                    }
                    List<Binding> mine = bindingsOf(user);
                    final List<Binding> before = new ArrayList<>(mine);
                    mine.sort((a, b) -> Integer.compare(rank(order, before, a), rank(order, before, b)));
                    return ok(null);
                }
                case "/awss/time/window/user/bind": {
                    Device d = findDevice(string(params.get("productKey")), string(params.get("deviceName")));
                    if (d == null) return new IoTResponse(404, null, "device not found");
                    if (d.owner != null && !d.owner.equals(user)) return new IoTResponse(403, null, "device is bound to another account");
                    bind(user, d.iotId, true);
                    return ok(head(d));
                }
                default: { // "/account/unregister"
                    removeAccountBindings(user);
                    signedIn = null;
                    return ok(null);
                }
            }
        } catch (JSONException e) {
            return new IoTResponse(500, null, e.getMessage());
        }
    }

    private static int rank(Map<String, Integer> order, List<Binding> before, Binding b) {
        Integer to = order.get(b.iotId);
        return to != null ? to : before.indexOf(b) + 1;
    }

    private static IoTResponse ok(Object data) {
        return new IoTResponse(200, data, "success");
    }

    private static String string(Object o) {
        return o == null ? null : o.toString();
    }

    // ---- thing model ----------------------------------------------------------------------

    /** The stored properties of a device as {"name":{"value":v,"time":t},...}. */
    public synchronized JSONObject properties(String iotId) {
        JSONObject items = new JSONObject();
        Device d = devices.get(iotId);
        if (d == null) return items;
        try {
            for (Map.Entry<String, Object[]> e : d.properties.entrySet()) {
                items.put(e.getKey(), new JSONObject().put("value", e.getValue()[0]).put("time", e.getValue()[1]));
            }
        } catch (JSONException ignored) {
        }
        return items;
    }

    /** The stored value of one property, or null. */
    public synchronized Object property(String iotId, String name) {
        Device d = devices.get(iotId);
        Object[] p = d == null ? null : d.properties.get(name);
        return p == null ? null : p[0];
    }

    /** The app sets properties: stored, then forwarded to its pack. */
    public void setPropertiesFromApp(String iotId, Map<String, Object> items) {
        store(iotId, items);
        Object frame = items.get("WIFI_AP_BSSID");
        Battery pack;
        Device d;
        synchronized (this) {
            pack = packs.get(iotId);
            d = devices.get(iotId);
        }
        Object ota = items.get("Dev_Mcu_Ota_Request");
        if (ota != null && d != null && d.status == 1) upgrade(iotId, ota.toString());
        // An online device's module writes the frame to its pack and reports the reply as WIFI_Band;
        // an "AT+" command goes as text.
        if (frame == null || pack == null || d == null || d.status != 1 || !pack.on) return;
        String f = frame.toString();
        byte[] reply = pack.receive(BluetoothRegulate.CHARACTER_DATA, f.startsWith("AT+") ? f.getBytes(StandardCharsets.UTF_8) : BaseVolume.hexStringToBytes(f));
        if (reply != null) {
            Map<String, Object> band = new LinkedHashMap<>();
            band.put("WIFI_Band", BaseVolume.bytesToHexString(reply).toUpperCase());
            postPropertiesFromDevice(iotId, band);
        }
    }

    /**
     * The module's MCU upgrade for an OTA request (JSON text with FileUrl and FileSize): stores
     * Dev_Mcu_Ota_State 1, reports Dev_Mcu_Ota_Report {"upgrade_state","step","desc"} 0 (preparing),
     * fetches the file off the main thread, reports 1 with the percent fetched at half way, then 2
     * when all FileSize bytes came, 3 when another size came, 4 when the fetch failed; the final
     * state is stored as Dev_Mcu_Ota_State.
     */
    private void upgrade(String iotId, String request) {
        store(iotId, Collections.<String, Object>singletonMap("Dev_Mcu_Ota_State", 1));
        otaReport(iotId, 0, 0, "");
        new Thread(() -> {
            int state;
            long got = 0, size = 0;
            String desc;
            try {
                JSONObject req = new JSONObject(request);
                size = req.getLong("FileSize");
                HttpURLConnection c = (HttpURLConnection) new URL(req.getString("FileUrl")).openConnection();
                if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    long mid = (size + 1) / 2;
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf, 0, (int) (got < mid ? Math.min(buf.length, mid - got) : buf.length))) > 0; ) {
                        if (got < mid && got + n >= mid) otaReport(iotId, 1, (int) ((got + n) * 100 / size), "");
                        got += n;
                    }
                }
                state = got == size ? 2 : 3;
                desc = got == size ? "ok" : "size " + got + " of " + size;
            } catch (JSONException e) {
                state = 4;
                desc = "bad request";
            } catch (IOException e) {
                state = 4;
                desc = e.getMessage() != null && e.getMessage().startsWith("HTTP ") ? e.getMessage() : e.getClass().getSimpleName();
            }
            store(iotId, Collections.<String, Object>singletonMap("Dev_Mcu_Ota_State", state));
            otaReport(iotId, state, state == 2 ? 100 : (int) (size > 0 ? got * 100 / size : 0), desc);
        }).start();
    }

    private void otaReport(String iotId, int state, int step, String desc) {
        try {
            String report = new JSONObject().put("upgrade_state", state).put("step", step).put("desc", desc).toString();
            postPropertiesFromDevice(iotId, Collections.<String, Object>singletonMap("Dev_Mcu_Ota_Report", report));
        } catch (JSONException ignored) {
        }
    }

    /** Puts a pack behind a device's WiFi/4G module: frames set as WIFI_AP_BSSID reach it. */
    public synchronized void attachPack(String iotId, Battery pack) {
        packs.put(iotId, pack);
    }

    private synchronized long store(String iotId, Map<String, Object> items) {
        Device d = devices.get(iotId);
        long now = System.currentTimeMillis();
        if (d != null) {
            for (Map.Entry<String, Object> e : items.entrySet()) d.properties.put(e.getKey(), new Object[]{e.getValue(), now});
        }
        return now;
    }

    /**
     * The device reports properties: stored, and pushed to the app on topic /thing/properties as
     * {"iotId","productKey","deviceName","items":{"name":{"value","time"}}}.
     */
    public void postPropertiesFromDevice(String iotId, Map<String, Object> items) {
        Device d = device(iotId);
        if (d == null) return;
        long now = store(iotId, items);
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : items.entrySet()) {
                json.put(e.getKey(), new JSONObject().put("value", e.getValue()).put("time", now));
            }
            push("/thing/properties", head(d).put("items", json).toString());
        } catch (JSONException ignored) {
        }
    }

    /** Sets a device online (1) or offline (3) and pushes {"iotId",...,"status":{"value","time"}}. */
    public void setDeviceStatus(String iotId, int status) {
        Device d = device(iotId);
        if (d == null) return;
        synchronized (this) {
            d.status = status;
        }
        try {
            JSONObject value = new JSONObject().put("value", status).put("time", System.currentTimeMillis());
            push("/thing/status", head(d).put("status", value).toString());
        } catch (JSONException ignored) {
        }
    }

    JSONObject head(Device d) throws JSONException {
        return new JSONObject().put("iotId", d.iotId).put("productKey", d.productKey).put("deviceName", d.deviceName);
    }

    /** Pushes a downstream message to the app through MobileChannel (on the main thread). */
    public void push(String topic, String payload) {
        deliver(() -> MobileChannel.getInstance().deliverDownstream(topic, payload));
    }
}
