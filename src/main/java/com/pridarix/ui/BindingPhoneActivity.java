/*
 * Shows whether a phone number is bound and, through one button, moves on to the screen that
 * requests a verification code. The optional current number arrives in the "key_phone" extra. The
 * icon, text and button label switch between the bind and change wording depending on whether that
 * number is null.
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

public class BindingPhoneActivity extends BaseActivity {

    /**
     * Null means no number is bound; onCreate replaces it with the extra.
     */
    private String phone = null;

    public static void start(Context context) {
        startWithPhone(context, null);
    }

    public static void startWithPhone(Context context, String phone) {
        Intent intent = new Intent(context, BindingPhoneActivity.class);
        // This screen reads the lowercase "key_phone" key, while the next screen reads
        // "KEY_PHONE"; proceed passes the value across through that screen's own starter.
        intent.putExtra("key_phone", phone);
        context.startActivity(intent);
    }

    /**
     * Forwards the current number so the next screen can show it and reject it as a duplicate.
     */
    private void proceed() {
        if (phone == null) {
            BindingPhoneForFetchIdentifyCodeActivity.start(activity);
        } else {
            BindingPhoneForFetchIdentifyCodeActivity.startWithPhone(activity, phone);
        }
        // Closing here means backing out of the next step does not return to this summary.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);
        setTitle3(R.string.binding_phone_activity_title);

        this.phone = getIntent().getStringExtra("key_phone");

        final Button button = (Button) findViewById(R.id.btn_bind);
        TextView textView = (TextView) findViewById(R.id.tv_phone);
        ImageView imageView = (ImageView) findViewById(R.id.iv_icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });

        // Only null selects the unbound state; an empty string would still show the change
        // wording.
        if (phone == null) {
            textView.setText("您还没绑定手机号");
            imageView.setImageResource(R.drawable.icon_phone_default);
            button.setText("绑定手机号");
        } else {
            textView.setText("您的手机号 " + phone);
            imageView.setImageResource(R.drawable.icon_phone);
            button.setText("更换手机号");
        }
    }
}
