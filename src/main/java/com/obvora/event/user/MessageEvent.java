/*
 * Event carrying only an action string, passed unchanged to BaseEvent.
 */
package com.obvora.event.user;

import com.obvora.event.BaseEvent;

public class MessageEvent extends BaseEvent {
    public MessageEvent(String action) {
        super(action);
    }
}
