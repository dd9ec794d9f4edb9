package com.pridarix.model;

import com.obvora.event.EventBase;

/**
 * Posted after sign-up or a password reset: the account to fill in on the login screen, the
 * password (empty when it is not to be filled in) and whether to log in at once.
 */
public class PasswordResetEvent extends EventBase {
    private final String account;
    private final String password;
    private final boolean autoLogin;

    public PasswordResetEvent(String account, String password, boolean autoLogin) {
        this.account = account;
        this.password = password;
        this.autoLogin = autoLogin;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }
}
