/*
 * Event carrying only an action string, handed to BaseEvent unchanged.
 */
package com.obvora.event.user;

import com.obvora.event.BaseEvent;

public class TextEvent extends BaseEvent {
    public TextEvent(String action) {
        super(action);
    }
}
