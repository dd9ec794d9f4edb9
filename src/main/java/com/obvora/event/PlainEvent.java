/*
 * A named event that adds nothing to BaseEvent.
 */
package com.obvora.event;

public class PlainEvent extends BaseEvent {
    public PlainEvent(String name) {
        super(name);
    }
}
