/*
 * Keeps the signed-in user's state for the conference API in a process-wide instance. init
 * rebuilds that instance from the account and domain stores, and the ConferenceApi overrides read
 * and save the name, credential and user info through it. saveLoginInfo writes both memory and the
 * store, while restoring writes only memory, except saveUserInfo, which persists again. Logout
 * clears the stores and calls init again, which replaces the instance. The read, write and clear
 * helpers use a secure store keyed by the current user id, and they do nothing when there is no
 * id.
 */
package com.obvora.model.conference;

import android.content.Context;
import android.text.TextUtils;

import com.obvora.model.Credential;
import com.obvora.model.UserInfo;
import com.obvora.model.api.ConferenceApi;

import app.config.ServerConfig;
import app.lib.logging.SecureStore;
import app.net.callback.StrictResultCallback;
import app.notify.CrashLogger;
import app.prefs.AccountStore;
import app.prefs.DomainStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager extends ConferenceApi {
    private static SessionManager instance;
    private final UserInfo api;
    private String token;
    private Credential account;
    /**
     * True only when the last saveUserInfo call parsed the user info successfully.
     */
    private boolean valid;

    public SessionManager(Context context) {
        super(context);
        api = new UserInfo();
        token = null;
        account = null;
        valid = false;
    }

    /**
     * Must run before getInstance, which returns null until then; each call replaces the previous
     * instance.
     */
    public static void init(Context context) {
        instance = new SessionManager(context);
        String userInfoJson = AccountStore.getKui(context);
        String accountJson = AccountStore.getKai(context);
        if (!TextUtils.isEmpty(userInfoJson) && !TextUtils.isEmpty(accountJson)) {
            try {
                // User info and account info are restored only when both stored strings are
                // non-empty; if either string is malformed, both are skipped.
                instance.saveUserInfo(
                        new JSONObject(userInfoJson),
                        new JSONObject(accountJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String restoredToken = AccountStore.getKun(context);
        if (!TextUtils.isEmpty(restoredToken)) {
            Credential restoredCredential = AccountStore.getAccount(context);
            // Uses setSession rather than saveLoginInfo, so restoring does not write the same
            // values back to the store.
            instance.setSession(restoredToken, restoredCredential);
        }
        String domainsJson = DomainStore.getDomains(context);
        if (!TextUtils.isEmpty(domainsJson)) {
            try {
                ServerConfig.updateFromJson(context, new JSONObject(domainsJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private void setSession(String name, Credential credential) {
        this.token = name;
        this.account = credential;
    }

    @Override
    protected void saveLoginInfo(String name, Credential credential) {
        setSession(name, credential);
        AccountStore.saveAccount(context, name, credential);
    }

    @Override
    protected void saveUserInfo(JSONObject userInfo, JSONObject accountInfo) {
        valid = api.updateFromJson(userInfo);
        if (valid) {
            AccountStore.saveKui(context, userInfo.toString());
        }
        if (api.parseAccount(accountInfo)) {
            AccountStore.saveKai(context, accountInfo.toString());
        }
    }

    @Override
    protected Credential getAccount() {
        return account;
    }

    @Override
    public UserInfo getUser() {
        return api;
    }

    @Override
    public String getAccountName() {
        return token;
    }

    @Override
    public void logoutPhone(StrictResultCallback callback) {
        AccountStore.clearSession(context);
        AccountStore.clearKui(context);
        DomainStore.clearDomains(context);
        // After this, getInstance returns the rebuilt object, while super.logoutPhone still runs
        // on this one, whose fields keep their old values.
        init(context);
        super.logoutPhone(callback);
    }

    public void clearStorage() {
        if (TextUtils.isEmpty(api.getUserId())) {
            return;
        }
        try {
            // The store is opened on each call under the current user id, so each user's values
            // stay apart and a change of user takes effect at once.
            SecureStore
                    .open(context, api.getUserId())
                    .clear();
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Returns an empty string when there is no user id or the store call throws; the exception
     * goes to CrashLogger.
     */
    public String readValue(String key) {
        if (TextUtils.isEmpty(api.getUserId())) {
            return "";
        }
        try {
            return SecureStore
                    .open(context, api.getUserId())
                    .read(key);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return "";
    }

    public boolean isValid() {
        return valid;
    }

    public void writeValue(String key, String value) {
        if (TextUtils.isEmpty(api.getUserId())) {
            return;
        }
        try {
            SecureStore
                    .open(context, api.getUserId())
                    .write(key, value);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }
}
