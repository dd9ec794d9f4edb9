/*
 * Event pairing an action string with a Message2 instance, exposed as a final field.
 */
package com.obvora.event.user;

import com.obvora.event.BaseEvent;
import com.obvora.model.z.Message2;

public class ModelEvent extends BaseEvent {
    public final Message2 model;

    public ModelEvent(String action, Message2 model) {
        super(action);
        this.model = model;
    }
}
