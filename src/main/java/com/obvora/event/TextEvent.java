/*
 * A named event that adds nothing to BaseEvent.
 */
package com.obvora.event;

public class TextEvent extends BaseEvent {
    public TextEvent(String name) {
        super(name);
    }
}
