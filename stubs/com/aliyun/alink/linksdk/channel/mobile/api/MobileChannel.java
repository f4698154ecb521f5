// Stand-in for the Aliyun Link SDK push channel (com.aliyun.alink.linksdk.channel.mobile): keeps
// the app's registered listeners; the cloud stand-in (or a test) delivers pushes through
// deliverDownstream and connection changes through setConnectState.
package com.aliyun.alink.linksdk.channel.mobile.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileChannel {
    private static final MobileChannel INSTANCE = new MobileChannel();
    private final List<IMobileDownstreamListener> downstreamListeners = new CopyOnWriteArrayList<>();
    private final List<IMobileConnectListener> connectListeners = new CopyOnWriteArrayList<>();
    /**
     * The state starts disconnected and changes only through setConnectState, because this stub
     * opens no connection, unlike the Link SDK channel, which connects to the Aliyun IoT cloud.
     */
    private volatile MobileConnectState state = MobileConnectState.DISCONNECTED;

    public static MobileChannel getInstance() {
        return INSTANCE;
    }

    /** The flag of the real SDK is kept for the call form only. */
    public void registerDownstreamListener(boolean sticky, IMobileDownstreamListener listener) {
        if (listener != null && !downstreamListeners.contains(listener)) downstreamListeners.add(listener);
    }

    public void registerConnectListener(boolean sticky, IMobileConnectListener listener) {
        if (listener != null && !connectListeners.contains(listener)) connectListeners.add(listener);
    }

    /** Hands one push to every registered listener that wants its topic; false if none did. */
    public boolean deliverDownstream(String topic, String payload) {
        boolean handled = false;
        for (IMobileDownstreamListener l : downstreamListeners) {
            if (l.shouldHandle(topic)) {
                l.onCommand(topic, payload);
                handled = true;
            }
        }
        return handled;
    }

    public void setConnectState(MobileConnectState newState) {
        if (state == newState) return;
        state = newState;
        for (IMobileConnectListener l : connectListeners) l.onConnectStateChange(newState);
    }

    /** Drops all listeners (e.g. between tests, when the app that registered them is gone). */
    public void clearListeners() {
        downstreamListeners.clear();
        connectListeners.clear();
    }
}
