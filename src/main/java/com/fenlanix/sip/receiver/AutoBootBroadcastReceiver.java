/*
 * Starts the SIP service after device boot or on a custom alarm action, using the account saved in
 * AccountStore; any other action is ignored.
 */
package com.fenlanix.sip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenlanix.sip.a.AccountStore;
import com.fenlanix.sip.c.SipAccount;
import com.fenlanix.sip.c.SipServiceLauncher;
import com.fenlanix.sip.d.SipLog;

/**
 * 
 * 自动启动广播接收
 * 
 * 
 */
public class AutoBootBroadcastReceiver extends BroadcastReceiver {

    private final String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TextUtils.equals(action, Intent.ACTION_BOOT_COMPLETED)
                || TextUtils.equals(action, "com.fenlanix.sip.receiver.ACTION_ALARM_BOOT_SIP_SERVICE")) {

            SipAccount account = AccountStore.loadAccount(context);
            // With no saved account nothing is launched; only a debug line is logged.
            if (account == null) {
                SipLog.debug(logTag, "account is null");

            } else {
                new SipServiceLauncher(context).launch(account);
            }
        }
    }
}
