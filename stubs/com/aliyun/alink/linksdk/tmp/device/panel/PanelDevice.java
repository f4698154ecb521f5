// Stand-in for the Aliyun Link SDK device panel (com.aliyun.alink.linksdk.tmp): reads and sets one
// device's thing properties in the cloud stand-in (CloudStandIn) for the signed-in account.
// Answers come one hop later on the main thread, as JSON text: {"code":200,"data":{...}} on
// success, {"code":4xx,"message":"..."} on failure.
package com.aliyun.alink.linksdk.tmp.device.panel;

import android.content.Context;

import com.aliyun.alink.linksdk.tmp.device.panel.listener.IPanelCallback;
import com.aliyun.iot.standin.CloudStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PanelDevice {
    private final String iotId;

    public PanelDevice(String iotId) {
        this.iotId = iotId;
    }

    public String getIotId() {
        return iotId;
    }

    public void init(Context context, final IPanelCallback callback) {
        answer(callback, new Job() {
            @Override
            public JSONObject run(CloudStandIn cloud) throws JSONException {
                return ok(null);
            }
        });
    }

    public void getProperties(final IPanelCallback callback) {
        answer(callback, new Job() {
            @Override
            public JSONObject run(CloudStandIn cloud) throws JSONException {
                return ok(cloud.properties(iotId));
            }
        });
    }

    /** json: {"iotId":..., "items":{"name":value,...}}; the items are set on this panel's device. */
    public void setProperties(final String json, final IPanelCallback callback) {
        answer(callback, new Job() {
            @Override
            public JSONObject run(CloudStandIn cloud) throws JSONException {
                JSONObject items = new JSONObject(json).optJSONObject("items");
                if (items == null) return fail(400, "items missing");
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, items.get(key));
                }
                cloud.setPropertiesFromApp(iotId, map);
                return ok(null);
            }
        });
    }

    private interface Job {
        JSONObject run(CloudStandIn cloud) throws JSONException;
    }

    private void answer(final IPanelCallback callback, final Job job) {
        final CloudStandIn cloud = CloudStandIn.get();
        cloud.deliver(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    if (cloud.signedInUser() == null) {
                        result = fail(401, "not signed in");
                    } else if (!cloud.isBoundToSignedIn(iotId)) {
                        result = fail(403, "device not bound to this account");
                    } else {
                        result = job.run(cloud);
                    }
                } catch (JSONException e) {
                    result = new JSONObject();
                    try {
                        result = fail(400, e.getMessage());
                    } catch (JSONException ignored) {
                    }
                }
                if (callback != null) callback.onComplete(result.optInt("code") == 200, result.toString());
            }
        });
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject result = new JSONObject().put("code", 200);
        if (data != null) result.put("data", data);
        return result;
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
