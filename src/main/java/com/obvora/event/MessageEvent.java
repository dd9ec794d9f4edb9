/*
 * A named event that adds nothing to BaseEvent.
 */
package com.obvora.event;

public class MessageEvent extends BaseEvent {
    public MessageEvent(String name) {
        super(name);
    }
}
