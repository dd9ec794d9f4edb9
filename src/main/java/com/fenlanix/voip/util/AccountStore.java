/*
 * Keeps one SipAccount as JSON under a single key in a private SharedPreferences file: save
 * overwrites it, load returns null when it is missing or unparsable, and clear wipes the file.
 */
package com.fenlanix.voip.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenlanix.voip.model.SipAccount;

import app.logging.LogUtils;

import org.json.JSONObject;

public class AccountStore {

    private static final String logTag = "g";

    private static final String SPF_NAME = "sip.io";

    private static final String KEY_ACCOUNT = "KA";

    /**
     * Removes every key in the file, not only the account.
     */
    public static void clearAccount(Context context) {
        context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static SipAccount loadAccount(Context context) {
        SipAccount account = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);
        final String json = sharedPreferences.getString(AccountStore.KEY_ACCOUNT, null);
        // A missing or empty value gives null with a debug log; a parse failure is logged through
        // CrashLogger and also gives null.
        if (!TextUtils.isEmpty(json)) {
            try {
                account = SipAccount.fromJson(new JSONObject(json));
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        } else {
            LogUtils.logDebug(logTag, "can not read account");
        }
        return account;
    }

    public static void saveAccount(Context context, SipAccount account) {
        if (account == null)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so a following loadAccount sees the new
        // value even before the disk write ends.
        sharedPreferences.edit().putString(AccountStore.KEY_ACCOUNT, account.toJson()).apply();
    }
}
