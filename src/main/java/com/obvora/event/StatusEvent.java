/*
 * A named event that adds nothing to BaseEvent.
 */
package com.obvora.event;

public class StatusEvent extends BaseEvent {
    public StatusEvent(String name) {
        super(name);
    }
}
