/*
 * Runs a partner sign-in handoff. On creation it registers itself with an AuthManager and requests
 * authorization, and the manager reports back through onReqSuccess or onReqFailed. A success
 * passes the returned customer fields to PartnerLoginClient.login. A successful login opens
 * DCXGAuthActivity with the partner user, the login result, the company and the phone, while any
 * failure along the way only shows and logs a toast.
 */
package com.pridarix.dcxg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.auth.sdk.core.client.AuthApi;
import com.auth.sdk.core.client.AuthListener;
import com.auth.sdk.core.client.AuthManager;
import com.auth.sdk.core.client.AuthManagerFactory;
import com.pridarix.ui.DCXGAuthActivity;
import com.obvora.api.callback.LoginCallback;
import com.obvora.log.Logger;
import com.obvora.model.HxUser;
import com.obvora.model.PartnerUser;

import org.json.JSONObject;

public class DCXGEntryActivity extends Activity implements AuthListener {
    private AuthManager loginManager;
    private PartnerLoginClient loginClient;

    private String logTag = this.getClass().getSimpleName();

    public static void launch(Context context) {
        Intent intent = new Intent(context, DCXGEntryActivity.class);
        context.startActivity(intent);
    }

    private void executeLogin(String partnerUserId, String partnerToken,
                              final String phone, String name, String head, final String company) {
        Logger.debug(logTag, "--> executeLogin:" + partnerUserId);

        // Built before the request so the success callback can hand the partner id and token on to
        // DCXGAuthActivity; the id and token are not sent in the login call itself.
        final PartnerUser partnerUser = new PartnerUser(partnerUserId, partnerToken);
        loginClient.login(phone, name, head, company, new LoginCallback() {
            @Override
            public void onFailure(int requestCode, int code, String message) {
                showToast(message);
            }

            @Override
            public void onSuccess(HxUser loginResult) {
                DCXGAuthActivity.start(DCXGEntryActivity.this, partnerUser, loginResult, company, phone);
            }
        });
    }


    @Override
    public void onReqFailed(AuthApi.Request customerRequest, String errorMessage) {
        showToast(errorMessage);
    }

    @Override
    public void onReqSuccess(AuthApi.Request customerRequest, JSONObject customer) {
        Logger.debug(logTag, "onReqSucces: --> " + customer.optString("userId"));
        // optString returns an empty string for a missing key, so absent fields reach executeLogin
        // as empty strings rather than null.
        executeLogin(customer.optString("userId"), customer.optString("token"), customer.optString("phone"), customer.optString("nickName"), customer.optString("avatarUrl"), customer.optString("company"));
    }

    protected void showToast(String text) {
        Toast.makeText(DCXGEntryActivity.this, text, Toast.LENGTH_SHORT).show();
        Logger.warn(logTag, "showToast:" + text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client must exist before requestAuth is called, since a success callback goes
        // straight to loginClient.login.
        loginClient = new PartnerLoginClient(this);

        loginManager = AuthManagerFactory.create(this, true);
        loginManager.register(this, this);
        loginManager.requestAuth();
    }
}
