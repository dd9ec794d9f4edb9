/*
 * Handles the result of the phone search started by
 * ConferenceCreateSpecialGuestActivity.verifyGuests. On success it matches each returned record to
 * a pending guest by phone, copies the account details into that Guest, and then appends every
 * pending guest to the activity's list. On an API error it offers a retry through
 * RetryVerifyListener; on an expired session it signs the user out. Each path dismisses the
 * loading dialog first.
 */
package com.pridarix.ui.conference.room;

import android.text.TextUtils;

import com.pridarix.model.Guest;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;

import androidx.appcompat.app.AlertDialog;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PhoneVerifyCallback extends SessionAwareCallback {
    final LoadingDialog dialog;
    /**
     * The guests waiting for the check, typed loosely and cast in onSuccess; RetryVerifyListener
     * reads it to run the search again.
     */
    final ArrayList guests;
    final ConferenceCreateSpecialGuestActivity owner;

    PhoneVerifyCallback(ConferenceCreateSpecialGuestActivity conferenceCreateSpecialGuestActivity, LoadingDialog loadingDialog, ArrayList<Guest> addList) {
        super();
        owner = conferenceCreateSpecialGuestActivity;
        dialog = loadingDialog;
        guests = addList;
    }

    @Override
    public void onSuccess(String body) {
        dialog.dismiss();

        try {
            // Fill in account details for each guest whose phone was found
            JSONArray jsonArray = new JSONArray(body);
            // Example: pending phones A and B with a response that holds only A. A gets userId,
            // avatar and signup from the record, B keeps its own values, and both are appended.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                for (Guest guest : (ArrayList<Guest>)guests) {
                    if (TextUtils.equals(jsonObject.optString("phone"), guest.phone)) {
                        guest.userId = jsonObject.optString("userId");
                        guest.avatar = jsonObject.optString("avatar");
                        guest.signup = jsonObject.optBoolean("signup");
                        // Stops at the first guest with that phone, so a second pending guest with
                        // the same phone is not filled in.
                        break;
                    }
                }
            }

            owner.guests.addAll(guests);
            owner.guestAdapter.replaceItems(owner.guests);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }

    }

    @Override
    public void onApiError(int code, int errcode, String message) {
        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setTitle("温馨提示");
        builder.setMessage("网络故障，校验失败，请问是否继续校验？");
        builder.setCancelable(false);
        builder.setPositiveButton("继续", new RetryVerifyListener(this));
        builder.setNegativeButton("放弃", null);
        // This local dialog is the retry prompt, separate from the loading dialog field dismissed
        // above; choosing to give up adds nothing.
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onSessionExpired(int code, int subCode, String message) {
        dialog.dismiss();
        MainTabActivity.logout(owner);
    }
}
