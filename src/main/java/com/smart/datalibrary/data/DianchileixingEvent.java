/*
 * Carries no data: the constructor discards its message argument, so subscribers can act only on
 * the event's type.
 */
package com.smart.datalibrary.data;

/**
 * EventBus event about the battery type ("dianchi leixing"): posted when a pack's type must be
 * chosen, so the control screen opens its settings tab. Receivers read nothing from it.
 */
public class DianchileixingEvent {

    public DianchileixingEvent(String message) {
    }
}
