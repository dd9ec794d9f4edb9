/*
 * Receives BaseEvent instances through one callback.
 */
package com.obvora.event;

public interface IConferenceEventBus {
    void onEvent(BaseEvent event);
}
