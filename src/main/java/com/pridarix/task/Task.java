/*
 * Unit of work with a required run and optional cancel hook.
 */
package com.pridarix.task;

public abstract class Task {
    public abstract void run();

    public void onCancel() {
    }
}
