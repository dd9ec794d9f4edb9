package com.obvora.event;

/**
 * A knock on the conference door; the name goes to BaseEvent.
 */
public class KnockEvent extends BaseEvent {
    public KnockEvent(String name) {
        super(name);
    }
}
