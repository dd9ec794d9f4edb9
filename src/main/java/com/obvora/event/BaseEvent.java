/*
 * Abstract parent of the named event types, and itself an EventBase.
 */
package com.obvora.event;

public abstract class BaseEvent extends EventBase{
    public BaseEvent(String name) {
    }
}
