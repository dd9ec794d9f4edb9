/*
 * Event pairing an action string with a Message2 instance and a silent flag; the two-argument
 * constructor sets the flag to false.
 */
package com.obvora.event.user;

import com.obvora.event.BaseEvent;
import com.obvora.model.z.Message2;

public class SilentModelEvent extends BaseEvent {
    public final boolean silent;
    public final Message2 model;

    public SilentModelEvent(String action, Message2 model) {
        this(action, false, model);
    }

    public SilentModelEvent(String action, boolean silent, Message2 model) {
        super(action);
        this.silent = silent;
        this.model = model;
    }
}
