/*
 * Builds a new activity for a conference room and submits it. start passes an optional preset
 * subject and the room id. onCreate creates a ConferenceDraft that holds the form state, and the
 * time picker, the guest selection screen and the notify check box each update it.
 * createConference copies the draft into a ScheduleBody, calls
 * SessionManager.createConfroomConference and, on success, opens the owner result screen with the
 * returned conference id. refreshTimeDisplay shows the chosen start time both as a date and
 * relative to now.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.Guest;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.DatePickerDialog;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.request.ScheduleBody;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import app.logging.DateUtils;
import app.logging.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description: 会议室活动创建
 */
public class ConfRoomCreateActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_SUBJECT = "com.pridarix.ui.conference.room.ConfRoomCreateActivity.EXTRA_SUBJECT";
    private static final String EXTRA_ROOM_ID = "com.pridarix.ui.conference.room.ConfRoomCreateActivity.EXTRA_ROOM_ID";
    private static final String EXTRA_GUEST_LIST = "com.pridarix.ui.conference.room.ConferenceCreateSpecialGuestActivity.EXTRA_LIST";
    private static final int REQ_CODE_GUEST_SELECT = 256;

    private EditText subjectInput;
    private View submitButton;
    private TextView timeView;
    private TextView relativeTimeView;
    private CheckBox notifyCheck;
    private TextView guestCountView;

    private ConferenceDraft draft;

    /**
     * Form state shared by the picker, the guest result handler and submit. startTime is in
     * milliseconds, and the guest list is replaced as a whole by onActivityResult.
     */
    private class ConferenceDraft {
        String roomId;

        String subject;
        boolean notifyEnabled;
        long startTime;

        final ArrayList<Guest> guests = new ArrayList<>();

        /**
         * Each guest is serialized in list order through Guest.toJson; an empty guest list yields
         * an empty array.
         */
        public JSONArray toJsonArray() {
            JSONArray array = new JSONArray();
            Iterator<Guest> iterator = guests.iterator();
            while (iterator.hasNext()) {
                Guest guest = iterator.next();
                array.put(guest.toJson());
            }

            return array;
        }

        public ConferenceDraft(String roomId) {
            this.roomId = roomId;
            this.notifyEnabled = false;
            // The start time defaults to the moment the draft is created. The first
            // refreshTimeDisplay therefore sees a difference of zero or less and shows "现在".
            this.startTime = System.currentTimeMillis();
        }
    }

    private void createConference() {
        String title = subjectInput.getText().toString();
        // This guard is needed because the submit button is enabled until the subject text first
        // changes, so it can be tapped with an empty subject.
        if (TextUtils.isEmpty(title)) {
            showToastMessage("主题不可为空");
            return;
        }

        draft.subject = title;

        ScheduleBody body = new ScheduleBody();
        body.setSubject(draft.subject);
        body.setAppVersion(SystemUtils.getVersionName(activity));
        // The state of the notify check box is sent as the privacy flag.
        body.setPrivacy(draft.notifyEnabled);
        // The schedule time is sent in whole seconds; for example, 90,500 ms becomes 90.
        body.setScheduleTime(draft.startTime / 1000);
        body.setMembers(draft.toJsonArray());
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().createConfroomConference(draft.roomId, body, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                dialog.dismiss();
                // If the response is not a JSON object, the exception is only logged and the
                // screen still finishes without opening the result screen. optString returns an
                // empty string when there is no confid key.
                try {
                    JSONObject objJson = new JSONObject(responseText);
                    ConferenceResultForOwnerActivity.start4(activity, objJson.optString("confid"));
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
                finish();
            }

            @Override
            public void onApiError(int errCode, int errNative, String errMsg) {
                dialog.dismiss();
                showToast(errMsg);
            }

            @Override
            public void onSessionExpired(int errCode, int errNative, String errMsg) {
                dialog.dismiss();
                MainTabActivity.logout(activity);
            }
        });
    }

    public static void start(Context context, String title, String roomId) {
        Intent intent = new Intent(context, ConfRoomCreateActivity.class);
        intent.putExtra(EXTRA_SUBJECT, title);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        context.startActivity(intent);
    }

    private void showDateTimePicker() {
        // now is captured once, when the picker opens, and both the lower bound and the past-time
        // check use it. The upper bound is two years later: 2*365*24*3600 is 63,072,000, which
        // still fits in an int, and the trailing 1000L makes the final product a long,
        // 63,072,000,000 ms, which would overflow an int.
        final long now = System.currentTimeMillis();
        DatePickerDialog dateTimeDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(long date) {
                if (date < now) {
                    showToast("选择的时间不能小于当前时间");
                    return;
                }

                draft.startTime = date;
                refreshTimeDisplay();
            }
        }, now, now + 2 * 365 * 24 * 3600 * 1000L, draft.startTime);
        dateTimeDialog.show();
    }

    /**
     * Worked cases: a start time later today and 9,000,000 ms (2.5 h) away shows "2小时后"; one
     * 90,000 ms away shows "1分钟后"; one 45,000 ms away shows "45秒后"; and zero or less shows "现在".
     * Tomorrow always shows "明天", whatever the hour. Any other date shows whole days, truncated,
     * so 3.5 days ahead shows "3天后".
     */
    private void refreshTimeDisplay() {
        String timeForDisplay = DateUtils.formatDate(new Date(draft.startTime), "yyyy-MM-dd HH:mm");
        timeView.setText(timeForDisplay);
        long t = draft.startTime - System.currentTimeMillis();
        String displayForRelativeTime;
        if (DateUtils.isToday(draft.startTime)) {
            if (t > 1 * 3600 * 1000) {
                displayForRelativeTime = String.format("%d小时后", t / (1 * 3600 * 1000));
            } else if (t > 60 * 1000) {
                displayForRelativeTime = String.format("%d分钟后", t / (60 * 1000));
            } else if (t > 0) {
                // Here t is at most 60,000 ms, so the modulo leaves it unchanged; 45,500 ms gives
                // 45 seconds.
                displayForRelativeTime = String.format("%d秒后", (t % (60 * 1000)) / 1000);
            } else {
                displayForRelativeTime = "现在";
            }
        } else if (DateUtils.isTomorrow(draft.startTime)) {
            displayForRelativeTime = "明天";
        } else {
            displayForRelativeTime = String.format("%d天后", t / (24 * 60 * 60 * 1000));
        }
        relativeTimeView.setText(displayForRelativeTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_GUEST_SELECT && resultCode == RESULT_OK && data != null) {
            Serializable serializable = data.getSerializableExtra(EXTRA_GUEST_LIST);
            // The guest list is replaced only when the result is an ArrayList; a missing or
            // different extra keeps the previous guests. The count is shown in parentheses, for
            // example "(3)".
            if (serializable instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<Guest> selectedGuests = (ArrayList<Guest>) serializable;
                draft.guests.clear();
                draft.guests.addAll(selectedGuests);
                guestCountView.setText(String.format("(%d)", draft.guests.size()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cb_notify:
                // The check box toggles itself before this listener runs, so its new state is
                // simply copied into the draft; setChecked re-applies that same value.
                draft.notifyEnabled = notifyCheck.isChecked();
                notifyCheck.setChecked(draft.notifyEnabled);
                break;

            case R.id.bt_create:
                createConference();
                break;

            case R.id.rl_time:
                showDateTimePicker();
                break;

            case R.id.rl_guest:
                // The current guests are passed so the selection screen starts from them, and its
                // result returns through onActivityResult under REQ_CODE_GUEST_SELECT.
                ConferenceCreateSpecialGuestActivity.start(activity, draft.guests, REQ_CODE_GUEST_SELECT);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_create);
        setTitle2("创建活动");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        subjectInput = (EditText) findViewById(R.id.et_subject);
        // The watcher refers to submitButton, which is assigned just below. That works because the
        // watcher first fires at the setText of a preset subject, which runs later.
        subjectInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setEnabled(s.length() > 0);
            }
        });
        submitButton = findViewById(R.id.bt_create);
        submitButton.setOnClickListener(this);

        findViewById(R.id.rl_time).setOnClickListener(this);
        findViewById(R.id.rl_guest).setOnClickListener(this);

        timeView = (TextView) findViewById(R.id.tv_time);
        relativeTimeView = (TextView) findViewById(R.id.tv_time_relative);
        notifyCheck = (CheckBox) findViewById(R.id.cb_notify);
        notifyCheck.setOnClickListener(this);

        guestCountView = (TextView) findViewById(R.id.tv_guest_count);

        String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        String subject = intent.getStringExtra(EXTRA_SUBJECT);
        draft = new ConferenceDraft(roomId);
        // The input is prefilled only when a non-empty subject was passed, and the cursor is
        // placed after it.
        if (!TextUtils.isEmpty(subject)) {
            subjectInput.setText(subject);
            subjectInput.setSelection(subject.length());
        }
        notifyCheck.setChecked(draft.notifyEnabled);
        refreshTimeDisplay();
    }
}
