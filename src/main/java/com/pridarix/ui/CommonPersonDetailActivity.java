/*
 * Shows one Person's profile, passed in the launch intent, and then picks which action buttons to
 * offer from a contact-detail lookup. onCreate binds the Person's own fields and shows a cached
 * detail string through onContactLoaded with remote false. It then calls fetchContactDetail, and
 * the callbacks onContactLoaded, onContactLoadFailed and onContactNotFound each reveal the info
 * layout and set the buttons' visibility. Every callback reads person's mobile, so person is
 * assigned before the first onContactLoaded call, and the screen finishes when the extra is
 * missing or not a Person.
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

import app.logging.Validator;
import app.notify.CrashLogger;

import com.pridarix.R;
import com.pridarix.model.contact.RegisteredUser;
import com.pridarix.util.ImageLoader;
import com.obvora.model.Person;

import org.json.JSONObject;

public class CommonPersonDetailActivity extends AbstractContactDetailActivity {

    private Person person;
    private ImageView avatarView;
    private TextView nameText, nicknameText, titleText, companyText, phoneText;
    private Button chatButton, removeButton, callButton, addFriendButton;
    private View infoLayout;

    /**
     * Stores the Person under the extra key that onCreate reads back with getSerializableExtra;
     * any other key or type makes the screen close itself.
     */
    public static void start(Context context, Person person) {
        Intent intent = new Intent(context, CommonPersonDetailActivity.class);
        intent.putExtra("key_person", person);
        context.startActivity(intent);
    }

    /**
     * Fills the views from the Person alone and puts placeholder text in place of an empty
     * company, department or mobile; the title view gets the company and the company view gets the
     * department.
     */
    private void bindPerson(Person th) {
        ImageLoader.loadAvatar(th.getAvatar(), avatarView);
        nameText.setText(th.getNickName());

        String text = th.getCompany();
        titleText.setText(TextUtils.isEmpty(text) ? "未填写" : text);

        text = th.getDepartment();
        companyText.setText(TextUtils.isEmpty(text) ? "未填写" : text);

        String mobile = th.getMobile();
        // mask the middle digits of the phone number
        if (!TextUtils.isEmpty(mobile) && mobile.length() > 7) {
            try {
                // Keeps everything before the last eight digits, then four stars, then the last
                // four: 13812345678 (11 digits) gives 138 + **** + 5678, and the 8-digit 12345678
                // keeps no prefix and becomes ****5678.
                mobile = mobile.substring(0, mobile.length() - 8) + "****" + mobile.substring(mobile.length() - 4, mobile.length());
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        }

        phoneText.setText(!TextUtils.isEmpty(mobile) ? mobile : "未填写");
    }

    @Override
    protected void onContactLoaded(String response, boolean remote) {
        if (TextUtils.isEmpty(response)) {
            onContactLoadFailed();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            RegisteredUser ru = RegisteredUser.fromJson(jsonObject);
            if (ru != null) {
                // The info layout starts INVISIBLE in onCreate and each load outcome reveals it,
                // except when the mobile belongs to the current user, where it is removed
                // entirely.
                infoLayout.setVisibility(isCurrentUser(person.getMobile()) ? View.GONE : View.VISIBLE);
                // A drawable left of the name marks a person that resolved to a RegisteredUser.
                nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_social_available, 0, 0, 0);
                nicknameText.setText("昵称:" + ru.nickname);
                hideActionButtons();
                if (remote) saveContactDetail(person.getMobile(), response);
            } else {
                onContactLoadFailed();
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
            onContactLoadFailed();
        }
    }

    @Override
    protected void onContactLoadFailed() {
        infoLayout.setVisibility(isCurrentUser(person.getMobile()) ? View.GONE : View.VISIBLE);
        chatButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
        addFriendButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onContactNotFound() {
        infoLayout.setVisibility(isCurrentUser(person.getMobile()) ? View.GONE : View.VISIBLE);
        chatButton.setVisibility(Validator.isMobileNumber(person.getMobile()) ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
        addFriendButton.setVisibility(View.VISIBLE);
    }

    protected void hideActionButtons() {
        chatButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
        addFriendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Each button maps to one base-class helper: the add button opens a call confirmation with
        // the person's nickname and mobile, and the chat button sends an SMS to the mobile.
        switch (v.getId()) {
            case R.id.contact_remove_button:
                showInProgressHint("");
                break;
            case R.id.contact_add_button:
                showCallConfirm(person.getNickName(), person.getMobile());
                break;
            case R.id.contact_call_button:
                showInProgressToast();
                break;
            case R.id.contact_chat_button:
                sendSms(person.getMobile());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_common_person_detail);

        setTitle3(R.string.title_information);

        Intent intent = getIntent();
        // A missing intent, a missing extra or an extra of another type ends in finish(), and
        // every view field stays null.
        Object object = intent == null ? null : intent.getSerializableExtra("key_person");
        if (object != null && object instanceof Person) {
            person = (Person) object;
            avatarView = (ImageView) findViewById(R.id.avatar_view);
            nameText = (TextView) findViewById(R.id.common_name_view);
            nicknameText = (TextView) findViewById(R.id.common_nickname_view);
            titleText = (TextView) findViewById(R.id.common_title_view);
            companyText = (TextView) findViewById(R.id.common_company_view);
            phoneText = (TextView) findViewById(R.id.common_phone_view);
            chatButton = (Button) findViewById(R.id.contact_chat_button);
            chatButton.setOnClickListener(this);
            removeButton = (Button) findViewById(R.id.contact_remove_button);
            removeButton.setOnClickListener(this);
            callButton = (Button) findViewById(R.id.contact_call_button);
            callButton.setOnClickListener(this);
            addFriendButton = (Button) findViewById(R.id.contact_add_button);
            addFriendButton.setOnClickListener(this);

            infoLayout = findViewById(R.id.contact_info_layout);
            // Stays hidden until a load outcome decides whether it should show.
            infoLayout.setVisibility(View.INVISIBLE);

            bindPerson(person);

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarActivity.startAvatar(activity, person.getAvatarUrl());
                }
            });

            // Shows cached detail first so the screen has a state before the network answers; an
            // empty cache goes to onContactLoadFailed and shows only the add button until the
            // fetch produces a result.
            String json = loadContactDetail(person.getMobile());
            onContactLoaded(json, false);
            fetchContactDetail(person.getMobile());
        } else {
            finish();
        }
    }
}
