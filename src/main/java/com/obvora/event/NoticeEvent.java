/*
 * A named event that adds nothing to BaseEvent.
 */
package com.obvora.event;

public class NoticeEvent extends BaseEvent {
    public NoticeEvent(String name) {
        super(name);
    }
}
