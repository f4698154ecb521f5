package com.smart.datalibrary.data;

/**
 * EventBus event about the battery type ("dianchi leixing"): posted when a pack's type must be
 * chosen, so the control screen opens its settings tab.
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
