/*
 * One vendor push channel. PushCenter keys it by getName and calls start, setAlias, unsetAlias and
 * stop on it.
 */
package com.fenlanix.push_library.core;

public interface PushService {

    String getName();

    boolean isAvailable();

    void setCallback(PushCallback callback);

    void start();

    void setAlias(String alias);

    void unsetAlias(String alias);

    void stop();
}
