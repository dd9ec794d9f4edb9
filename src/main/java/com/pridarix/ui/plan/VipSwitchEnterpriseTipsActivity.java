/*
 * Shows an enterprise-edition tips screen whose next button switches the current account through
 * SessionManager, using the signed-in user's ID. A loading dialog covers the request, and every
 * callback path dismisses it. An API error shows an alert with the message and messageId. An
 * expired session logs out. Completion logs out and also finishes this screen.
 */
package com.pridarix.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;

import androidx.appcompat.app.AlertDialog;

import app.net.callback.SessionEndCallback;
import com.obvora.model.conference.SessionManager;

public class VipSwitchEnterpriseTipsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, VipSwitchEnterpriseTipsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip_switch_enterprise);
        setTitle2("企业版");

        findViewById(R.id.next_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final so the anonymous callback can dismiss it from each of its three
                // handlers.
                final LoadingDialog dialog = new LoadingDialog(activity);
                dialog.show();

                SessionEndCallback callback = new SessionEndCallback() {
                    @Override
                    public void onApiError(int code, int messageId, String message) {
                        dialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("提示");
                        // Only messageId is shown with the message, for example "denied(7)"; the
                        // status code is left out.
                        builder.setMessage(String.format("%s(%d)", message, messageId));
                        builder.setPositiveButton("确认", null);
                        builder.show();
                    }

                    @Override
                    public void onSessionExpired(int code, int messageId, String message) {
                        dialog.dismiss();
                        MainTabActivity.logout(activity);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();

                        // Logout comes before finish, so the user lands on the logged-out flow and
                        // not back on this screen.
                        MainTabActivity.logout(activity);
                        finish();
                    }
                };
                SessionManager.getInstance().switchAccount(SessionManager.getInstance().getUser().getUserId(), callback);
            }
        });
    }
}
