package com.smart.datalibrary.data;

/**
 * EventBus event: the battery chemistry ("dianchi leixing") chosen for a pack, posted when the
 * user picks one so the control screens can refresh.
 */
public class DianchileixingEvent {
    private String message;

    public DianchileixingEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
