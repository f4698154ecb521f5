// Stands in for BluetoothKit's com.inuker.bluetooth.library.BluetoothClient. Adapter state comes
// from android.bluetooth.BluetoothAdapter and its ACTION_STATE_CHANGED broadcast; as no radio
// exists, a link reaches the battery.Battery registered under the device address: writes go to
// it and its answers come back, in pieces of at most MTU-3 bytes, as notifications. Every result
// is delivered on the main thread.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import battery.Battery;

public class BluetoothClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();

    private static class Link {
        Battery battery;
        int state = Constants.STATUS_DEVICE_DISCONNECTED;
        int mtu = Constants.DEFAULT_MTU;
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
    }

    public BluetoothClient(Context context) {
        // A null context is accepted here and leaves adapter changes unheard, whereas
        // BluetoothKit's client throws NullPointerException on it.
        if (context == null) return;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;
                if (state == BluetoothAdapter.STATE_OFF)
                    for (String mac : new ArrayList<>(links.keySet())) disconnect(mac);
                for (BluetoothStateListener listener : new ArrayList<>(stateListeners))
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac.toUpperCase());
        if (list == null) statusListeners.put(mac.toUpperCase(), list = new ArrayList<>());
        list.add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac.toUpperCase());
        if (list != null) list.remove(listener);
    }

    public int getConnectStatus(String mac) {
        Link link = links.get(mac.toUpperCase());
        return link == null ? Constants.STATUS_DEVICE_DISCONNECTED : link.state;
    }

    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        final String key = mac.toUpperCase();
        Link old = links.get(key);
        if (old != null && old.state == Constants.STATUS_DEVICE_CONNECTED) {
            handler.post(() -> response.onResponse(Constants.REQUEST_SUCCESS, profile(old.battery)));
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final Battery battery = Battery.find(mac);
        if (adapter == null || !adapter.isEnabled()) {
            handler.post(() -> response.onResponse(Constants.REQUEST_FAILED, null));
            return;
        }
        final Link link = new Link();
        link.state = Constants.STATUS_DEVICE_CONNECTING;
        links.put(key, link);
        if (battery == null || !battery.on) {
            // Nothing answers at this address: the attempt runs out after the timeout.
            handler.postDelayed(() -> {
                if (links.get(key) == link) links.remove(key);
                response.onResponse(Constants.REQUEST_FAILED, null);
            }, options.getConnectTimeout());
            return;
        }
        handler.post(() -> {
            if (links.get(key) != link) return;
            link.battery = battery;
            link.state = Constants.STATUS_DEVICE_CONNECTED;
            battery.linkLost = () -> handler.post(() -> disconnect(mac));
            response.onResponse(Constants.REQUEST_SUCCESS, profile(battery));
            statusChanged(key, Constants.STATUS_CONNECTED);
        });
    }

    private static BleGattProfile profile(Battery battery) {
        return new BleGattProfile(battery.service, battery.characters);
    }

    public void disconnect(String mac) {
        final String key = mac.toUpperCase();
        Link link = links.remove(key);
        if (link == null) return;
        if (link.battery != null) link.battery.linkLost = null;
        if (link.state == Constants.STATUS_DEVICE_CONNECTED)
            handler.post(() -> statusChanged(key, Constants.STATUS_DISCONNECTED));
    }

    private void statusChanged(String key, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(key);
        if (list == null) return;
        for (BleConnectStatusListener listener : new ArrayList<>(list))
            listener.onConnectStatusChanged(key, status);
    }

    private Link connected(String mac) {
        Link link = links.get(mac.toUpperCase());
        return link != null && link.state == Constants.STATUS_DEVICE_CONNECTED ? link : null;
    }

    public void requestMtu(String mac, final int mtu, final BleMtuResponse response) {
        final Link link = connected(mac);
        handler.post(() -> {
            if (link == null) {
                response.onResponse(Constants.REQUEST_FAILED, 0);
            } else {
                // No device is asked here: the requested MTU, held to 23..517, is granted as is,
                // so 600 gives 517 and 10 gives 23, whereas on Android the device's answer fixes
                // the MTU.
                link.mtu = Math.max(Constants.DEFAULT_MTU, Math.min(mtu, 517));
                response.onResponse(Constants.REQUEST_SUCCESS, link.mtu);
            }
        });
    }

    public void notify(String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        final Link link = connected(mac);
        final boolean ok = link != null && profile(link.battery).containsCharacter(service, character);
        // Only the callback is stored here, whereas BluetoothKit enables notifications by writing
        // the characteristic's descriptor on the device.
        if (ok) link.notifies.put(character, response);
        handler.post(() -> response.onResponse(ok ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED));
    }

    public void write(String mac, final UUID service, final UUID character, final byte[] value, final BleWriteResponse response) {
        final String key = mac.toUpperCase();
        final Link link = connected(mac);
        if (link != null && Battery.find(mac) != link.battery) {
            return; // the pack is gone from the world (a run ended): nothing answers
        }
        if (link == null || !profile(link.battery).containsCharacter(service, character)) {
            handler.post(() -> response.onResponse(Constants.REQUEST_FAILED));
            return;
        }
        final byte[] sent = value.clone(); // the caller may reuse its array for the next write
        handler.post(() -> {
            response.onResponse(Constants.REQUEST_SUCCESS);
            byte[] reply = link.battery.receive(character, sent);
            BleNotifyResponse notify = link.notifies.get(character);
            if (reply == null || notify == null) return;
            int size = link.mtu - 3;
            for (int i = 0; i < reply.length; i += size) {
                final byte[] piece = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + size));
                handler.post(() -> {
                    if (links.get(key) == link) notify.onNotify(service, character, piece);
                });
            }
        });
    }
}
