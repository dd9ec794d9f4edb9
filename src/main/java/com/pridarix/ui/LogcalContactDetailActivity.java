/*
 * Shows one phone-book contact passed as a Serializable extra: name, phone, avatar, a status view
 * and four action buttons. onCreate first sets an initial state from the contact's own isSignedUp
 * flag. It then applies cached detail from loadContactDetail and calls fetchContactDetail for
 * fresh detail. onContactLoaded parses a response into a RegisteredUser and shows the nickname. A
 * blank, unparsable or unrecognised response falls back to onContactLoadFailed, and only responses
 * marked fromServer are written back with saveContactDetail.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.model.contact.RegisteredUser;
import com.pridarix.util.ImageLoader;

import java.io.Serializable;

import app.notify.CrashLogger;
import org.json.JSONObject;

public class LogcalContactDetailActivity extends AbstractContactDetailActivity {
    private CellphoneContact contact;
    private Button inviteButton;
    private Button messageButton;
    private Button callButton;
    private Button addButton;
    private TextView nameView;
    private TextView nicknameView;
    private View statusView;

    public static void start(Context context, CellphoneContact contact) {
        Intent intent = new Intent(context, LogcalContactDetailActivity.class);
        intent.putExtra("extra_contact", contact);
        context.startActivity(intent);
    }

    @Override
    protected void onContactLoaded(String response, boolean fromServer) {
        // Covers both an empty cache on the call from onCreate and an empty response.
        if (TextUtils.isEmpty(response)) {
            onContactLoadFailed();
            return;
        }
        try {
            JSONObject responseJson = new JSONObject(response);
            RegisteredUser user = RegisteredUser.fromJson(responseJson);
            // A null result from fromJson is handled like a parse error.
            if (user != null) {
                // The status view's visibility depends on whether this contact's phone belongs to
                // the current user.
                this.statusView.setVisibility(isCurrentUser(this.contact.getPhone()) ? 8 : 0);
                this.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_registered, 0, 0, 0);
                this.nicknameView.setText("昵称:" + user.nickname);
                showDefaultActions();
                // Only server responses are saved, keyed by phone, which is the same key onCreate
                // reads the cache with.
                if (fromServer) {
                    saveContactDetail(this.contact.getPhone(), response);
                    return;
                }
                return;
            }
            onContactLoadFailed();
        } catch (Exception e) {
            CrashLogger.logException(e);
            onContactLoadFailed();
        }
    }

    @Override
    protected void onContactLoadFailed() {
        // Sets the same button visibilities as showDefaultActions, plus the status view from the
        // current-user check.
        this.statusView.setVisibility(isCurrentUser(this.contact.getPhone()) ? 8 : 0);
        this.inviteButton.setVisibility(8);
        this.messageButton.setVisibility(8);
        this.callButton.setVisibility(8);
        this.addButton.setVisibility(0);
    }

    @Override
    protected void onContactNotFound() {
        this.statusView.setVisibility(isCurrentUser(this.contact.getPhone()) ? 8 : 0);
        // Invite depends on whether the contact has a valid mobile number, which is the one
        // difference from onContactLoadFailed's button settings.
        this.inviteButton.setVisibility(this.contact.hasValidMobile() ? View.VISIBLE : View.GONE);
        this.messageButton.setVisibility(8);
        this.callButton.setVisibility(8);
        this.addButton.setVisibility(0);
    }

    protected void showDefaultActions() {
        this.inviteButton.setVisibility(8);
        this.messageButton.setVisibility(8);
        this.callButton.setVisibility(8);
        this.addButton.setVisibility(0);
    }

    @Override
    public void onClick(View v) {
        // Routing is by view id; any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_add:
                showCallConfirm(this.contact.getName(), this.contact.getPhone());
                return;
            case R.id.btn_invite:
                sendSms(this.contact.getPhone());
                return;
            case R.id.btn_message:
                showInProgressHint(this.contact.getUserId());
                return;
            case R.id.btn_phone:
                showInProgressToast();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logcal_contact_detail);
        setTitle3(R.string.key_contact_username);
        Serializable serializable = null;
        Intent intent = getIntent();
        if (intent != null) {
            serializable = intent.getSerializableExtra("extra_contact");
        }
        // A missing intent, a missing extra or an extra of another type closes the screen. The
        // return keeps the later code from using a null contact.
        if (serializable == null || !(serializable instanceof CellphoneContact)) {
            finish();
            return;
        }
        this.contact = (CellphoneContact) serializable;
        ImageView headView = (ImageView) findViewById(R.id.img_head);
        this.nameView = (TextView) findViewById(R.id.txt_name);
        this.nicknameView = (TextView) findViewById(R.id.txt_nickname);
        TextView phoneNumberView = (TextView) findViewById(R.id.txt_phone_number);
        this.inviteButton = (Button) findViewById(R.id.btn_invite);
        this.inviteButton.setOnClickListener(this);
        this.messageButton = (Button) findViewById(R.id.btn_message);
        this.messageButton.setOnClickListener(this);
        this.callButton = (Button) findViewById(R.id.btn_phone);
        this.callButton.setOnClickListener(this);
        this.addButton = (Button) findViewById(R.id.btn_add);
        this.addButton.setOnClickListener(this);
        this.statusView = findViewById(R.id.txt_status);
        // Initial visibility only; both branches below set it again from the current-user check.
        this.statusView.setVisibility(4);
        this.nameView.setText(this.contact.getName());
        phoneNumberView.setText(this.contact.getPhone());
        // The initial state comes from the contact object alone, so signed-up contacts get the
        // registered icon and nickname before any detail is loaded.
        if (this.contact.isSignedUp()) {
            this.statusView.setVisibility(isCurrentUser(this.contact.getPhone()) ? 8 : 0);
            this.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_registered, 0, 0, 0);
            this.nicknameView.setText("昵称:" + this.contact.getNickname());
            this.inviteButton.setVisibility(8);
            this.messageButton.setVisibility(0);
            this.callButton.setVisibility(0);
            this.addButton.setVisibility(0);
        }
        else {
            onContactNotFound();
        }
        ImageLoader.loadImage(this.contact.getAvatarUrl(), headView);
        // Cached detail is applied with fromServer false, so it is never saved again. With nothing
        // cached, this call goes to onContactLoadFailed, whose button settings replace those from
        // the branch above.
        onContactLoaded(loadContactDetail(this.contact.getPhone()), false);
        fetchContactDetail(this.contact.getPhone());
    }
}
