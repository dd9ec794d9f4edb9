/*
 * Receives any EventBase through one callback.
 */
package com.obvora.event;

public interface IEventBus {
    void onEvent(EventBase event);
}
