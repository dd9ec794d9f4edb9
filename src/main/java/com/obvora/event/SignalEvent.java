/*
 * A named event that adds nothing to BaseEvent.
 */
package com.obvora.event;

public class SignalEvent extends BaseEvent {
    public SignalEvent(String name) {
        super(name);
    }
}
