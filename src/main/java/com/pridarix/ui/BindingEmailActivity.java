/*
 * Shows whether an email address is bound and forwards to the code-fetching binding screen. A null
 * key_email extra selects the unbound text and icon and opens the binding screen without an
 * address. A non-null one shows the address, offers to change it and passes it on. The screen
 * finishes itself after forwarding, so back does not return to it.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;

/**
 * {@link BindingEmailForFetchIdentifyCodeActivity} 绑定邮箱地址、获取验证码等
 */

public class BindingEmailActivity extends BaseActivity {
    /**
     * Set from the intent in onCreate and read by openBindingPage when the button is clicked.
     */
    private String email = null;

    public static void start(Context context) {
        startWithEmail(context, null);
    }

    public static void startWithEmail(Context context, String email) {
        Intent intent = new Intent(context, BindingEmailActivity.class);
        intent.putExtra("key_email", email);
        context.startActivity(intent);
    }

    private void openBindingPage() {
        // Mirrors the check in onCreate, so the next screen gets an address only when this one
        // showed one.
        if (email == null) {
            BindingEmailForFetchIdentifyCodeActivity.start(activity);
        } else {
            BindingEmailForFetchIdentifyCodeActivity.startWithEmail(activity, email);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_email);
        setTitle3(R.string.title_email_binding);

        TextView textView = findViewById(R.id.email_tip_text);
        Button actionButton = findViewById(R.id.ok_button);
        ImageView imageView = findViewById(R.id.email_tip_image);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBindingPage();
            }
        });

        // start passes a null email, so getStringExtra returns null here and the unbound branch
        // runs.
        email = getIntent().getStringExtra("key_email");

        if (email == null) {
            textView.setText("您还没绑定邮箱地址");
            imageView.setImageResource(R.drawable.ic_email_greenish_line);
            actionButton.setText("绑定邮箱地址");
        } else {
            textView.setText("您的邮箱地址\n" + email);
            imageView.setImageResource(R.drawable.ic_email_violet);
            actionButton.setText("更换邮箱地址");
        }
    }
}
