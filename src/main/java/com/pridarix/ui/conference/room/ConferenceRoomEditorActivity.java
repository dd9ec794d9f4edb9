/*
 * Edits the name and topic of a conference room whose id, name and description come from start.
 * onCreate closes the screen when the id or name is missing; otherwise it fills both inputs and
 * keeps the save button enabled only while the name is non-empty. saveRoom checks both fields,
 * builds a ConferenceBuilder and disables the button while SessionManager.updateConfroom runs. On
 * success the screen closes, an API error re-enables the button, and an expired session logs out.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.ui.MainTabActivity;
import com.obvora.model.ConferenceBuilder;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionEndCallback;

public class ConferenceRoomEditorActivity extends BaseActivity {

    private String roomId;
    private String roomName;
    private String roomDescription;
    private EditText nameInput;
    private EditText topicInput;
    private View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_editor);
        setTitle2("会议室编辑");

        Intent intent = getIntent();
        // Each extra is read only when an intent exists.
        roomId = intent != null ? intent.getStringExtra("com.pridarix.ui.conference.room.EXTRA_ROOM_ID") : null;
        roomName = intent != null ? intent.getStringExtra("com.pridarix.ui.conference.room.EXTRA_ROOM_NAME") : null;
        roomDescription = intent != null ? intent.getStringExtra("com.pridarix.ui.conference.room.EXTRA_ROOM_DESCRIPTION") : null;
        // Only the id and the name are required; the description may be missing.
        if (intent == null || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(roomName)) {
            finish();
            return;
        }

        nameInput = findViewById(R.id.name_input);
        nameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // This refers to saveButton, which is assigned further down. It is safe only
                // because the first text change comes from setText at the end of onCreate.
                saveButton.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });

        topicInput = findViewById(R.id.topic_input);

        saveButton = findViewById(R.id.action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRoom(v);
            }
        });

        // Must run after saveButton is assigned, since it fires the watcher above. A non-empty
        // roomName leaves the button enabled.
        nameInput.setText(roomName);
        topicInput.setText(roomDescription);
    }

    private void saveRoom(final View view) {
        String name = nameInput.getText().toString();
        String description = topicInput.getText().toString();

        if (TextUtils.isEmpty(name)) {
            showToastMessage("会议室名称不可为空");
            return;
        }

        // The button follows only the name field, so an empty topic is caught here instead.
        if (TextUtils.isEmpty(description)) {
            showToastMessage("主题不可为空");
            return;
        }

        ConferenceBuilder builder = new ConferenceBuilder();
        builder.setConferenceName(name);
        builder.setSubject(description);

        // Blocks repeat submits while the request runs. Only the API error path re-enables it, so
        // after a session expiry it stays off.
        view.setEnabled(false);

        SessionManager.getInstance().updateConfroom(roomId, builder, new SessionEndCallback() {
            @Override
            public void onComplete() {
                finish();
            }

            @Override
            public void onApiError(int code, int reasonCode, String reason) {
                // For example, reason "denied" with codes 400 and 12 shows "denied(400/12)".
                showToastMessage(reason + "(" + code + "/" + reasonCode + ")");
                view.setEnabled(true);
            }

            @Override
            public void onSessionExpired(int code, int reasonCode, String reason) {
                showToastMessage(reason);
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * Sole writer of the three extras that onCreate reads.
     */
    public static void start(Context context, String roomId, String roomName, String roomDescription) {
        Intent intent = new Intent(context, ConferenceRoomEditorActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.EXTRA_ROOM_ID", roomId);
        intent.putExtra("com.pridarix.ui.conference.room.EXTRA_ROOM_NAME", roomName);
        intent.putExtra("com.pridarix.ui.conference.room.EXTRA_ROOM_DESCRIPTION", roomDescription);
        context.startActivity(intent);
    }
}
