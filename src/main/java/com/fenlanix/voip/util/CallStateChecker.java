/*
 * Reports whether the telephony call state is anything other than idle, and returns false when no
 * TelephonyManager is available.
 */
package com.fenlanix.voip.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CallStateChecker {
    public static boolean isInCall(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
