/*
 * Builds the form for booking a scheduled conference, as a ListView with three parts: a header
 * that edits the subject, times, remark and members, rows that hold the agenda items, and a footer
 * that adds a new agenda item. Start and end default to 30 and 60 minutes after the activity is
 * created, and two date pickers change them. Each agenda editor is given the seconds still free in
 * that window. Child screens report back through onActivityResult, keyed by request codes 256,
 * 512, 768 and 1280. Confirm checks the input and asks for confirmation, then submitReservation
 * sends everything through SessionManager and finishes on success.
 */
package com.pridarix.ui.conference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.AgendaAdapter;
import com.pridarix.model.AdendaEntity;
import com.pridarix.model.BaseReservationPerson;
import com.pridarix.model.CalendarClock;
import com.pridarix.model.SharingFileWanted;
import com.pridarix.preference.ConferencePreferences;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.AddAgendaView;
import com.pridarix.ui.view.ReservationEditView;
import com.pridarix.ui.widget.dialog.DatePickerDialog;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.DialinRequest;
import com.obvora.model.ItemArray;
import com.obvora.model.JsonArrayExt;
import com.obvora.model.SourcedJsonObject;
import com.obvora.model.TagArray;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;
import app.net.callback.SessionAwareCallback;
import app.logging.DateUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConferenceReservationCreateActivity extends BaseActivity implements OnClickListener {

    /**
     * Puts the room name and subject into extras under the same keys that onCreate reads back.
     */
    public static void start(Context context, String roomName, String subject) {
        Intent intent = new Intent(context, ConferenceReservationCreateActivity.class);
        intent.putExtra("com.pridarix.ui.conference.ConferenceReservationCreateActivity.EXTRA_ROOM_NAME", roomName);
        intent.putExtra("com.pridarix.ui.conference.ConferenceReservationCreateActivity.EXTRA_ROOM_SUBJECT", subject);
        context.startActivity(intent);
    }

    private String roomName;

    private String remarkContent;

    /**
     * Starts 30 minutes after the activity object is built; 30 * 60 * 1000 = 1,800,000 ms, which
     * fits in int arithmetic.
     */
    private CalendarClock startTime = new CalendarClock(System.currentTimeMillis() + 30 * 60 * 1000);
    /**
     * Relies on startTime already being set, which holds because field initializers run in
     * declaration order, giving a default 30-minute window.
     */
    private CalendarClock endTime = new CalendarClock(startTime.getTimeInMillis() + 30 * 60 * 1000);

    private final ArrayList<SharingFileWanted> sharingFiles = new ArrayList<>();
    /**
     * Attendees returned by the member picker; the whole list is replaced on each result and later
     * dialed in after the current user.
     */
    private final ArrayList<BaseReservationPerson> members = new ArrayList<>();

    private ReservationEditView headerView;
    private AddAgendaView footerView;
    private AgendaAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_reservation_create);
        setTitle3(R.string.title_conference_reservation_create);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        roomName = intent.getStringExtra("com.pridarix.ui.conference.ConferenceReservationCreateActivity.EXTRA_ROOM_NAME");

        findViewById(R.id.tv_confirm).setOnClickListener(this);

        // Item clicks reach the listener with header-inclusive positions, so the index is shifted
        // before the adapter is used.
        ListView listView = (ListView) findViewById(R.id.lv_reservation_agenda);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // the list header takes the first position
                position -= 1;

                // calculate remaining seconds, do subtraction first
                long totalSecondsSpan = (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000;
                // Despite its name, this holds the seconds not yet assigned to any agenda item;
                // for example a 3600 s window with 2400 s of agenda leaves 1200 s.
                long usedSecondsSpan = totalSecondsSpan - adapter.getTotalDuration();

                AdendaEntity adenda = (AdendaEntity) adapter.getItem(position);
                // The edited item's own duration is added back because it is already counted in
                // the adapter total; a 900 s item with 1200 s free may grow to 2100 s.
                long remainingSeconds = adenda.duration + usedSecondsSpan;

                // Request 512 carries the position so onActivityResult can put the edited item
                // back in the same slot.
                ConferenceAdendaEditorActivity.startEdit(activity, remainingSeconds, 512, position, (AdendaEntity) adapter.getItem(position));
            }
        });

        headerView = new ReservationEditView(activity);
        // The header's sort toggle switches the agenda adapter in and out of edit mode.
        headerView.setOnSortChangeListener(new ReservationEditView.SortChangeListener() {
            @Override
            public void onSortChanged(Boolean sort) {
                adapter.setEditMode(sort);
            }
        });
        headerView.setStartTimeListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartTimePicker();
            }
        });
        headerView.setEndTimeListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTimePicker();
            }
        });
        headerView.setOnRemarkEditListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current remark so the editor starts from it; request 1280 stores the
                // result.
                ConferenceRemarkEditorActivity.start(activity, remarkContent, 1280);
            }
        });
        headerView.setPersonListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current members so the picker starts from them; request 768 replaces
                // the list.
                ConferenceReservationAddMemberActivity.start(activity, members, 768);
            }
        });
        // Not selectable, and it takes list position 0, which is why item clicks subtract one.
        listView.addHeaderView(headerView, null, false);

        footerView = new AddAgendaView(activity);
        footerView.setAddAgendaListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // calculate remaining seconds, do subtraction first
                long totalSecondsSpan = (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000;
                // Free seconds for a new item are the window minus all agenda durations, e.g. 3600
                // - 2400 = 1200.
                long remainingSeconds = totalSecondsSpan - adapter.getTotalDuration();
                ConferenceAdendaEditorActivity.startCreate(activity, remainingSeconds, 256);
            }
        });
        listView.addFooterView(footerView, null, false);

        // The listeners above read the adapter field only when clicked, which happens after this
        // assignment has run.
        adapter = new AgendaAdapter(activity);
        listView.setAdapter(adapter);

        headerView.setSubject(intent.getStringExtra("com.pridarix.ui.conference.ConferenceReservationCreateActivity.EXTRA_ROOM_SUBJECT"));
        // Colors the time fields for the default window before the user changes anything.
        headerView.updateTimeColors(startTime.getTimeInMillis(), endTime.getTimeInMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled child screen leaves the form unchanged.
        if (resultCode == RESULT_OK) {
            // REQUEST_ADENDA_CREATE
            if (requestCode == 256) {
                // A newly created agenda item is appended after the existing ones.
                adapter.addItem((AdendaEntity) data.getParcelableExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_ENTITY"));
            }
            // REQUEST_ADENDA_EDIT
            else if (requestCode == 512) {
                int position = data.getIntExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_POSITION", -1);
                // The -1 default means no position came back, and the result is ignored.
                if (position >= 0) {
                    // The size is taken before removal. If the last item was edited, its old
                    // position equals the new count and the item is appended; otherwise it is
                    // inserted back in place. With 3 items, editing position 2 appends and editing
                    // position 0 inserts at 0.
                    int size = adapter.getCount();
                    adapter.removeAt(position);
                    if (position == (size - 1)) {
                        adapter.addItem((AdendaEntity) data.getParcelableExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_ENTITY"));
                    } else {
                        adapter.insertItem((AdendaEntity) data.getParcelableExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_ENTITY"), position);
                    }
                }
            } else if (requestCode == 1280) {
                if (data == null) {
                    return;
                }
                remarkContent = data.getStringExtra("com.pridarix.ui.conference.ConferenceRemarkEditorActivity.EXTRA_REMARK_CONTENT");
                headerView.setRemarkContent(remarkContent);
            } else if (requestCode == 768) {
                if (data == null) {
                    return;
                }
                // Cleared and refilled so the list mirrors exactly what the picker returned.
                members.clear();

                ArrayList<BaseReservationPerson> items = data.getParcelableArrayListExtra("com.pridarix.ui.conference.ConferenceReservationAddMemberActivity.EXTRA_MEMBERS_ARRAY");
                members.addAll(items);

                // Shows the count in parentheses, e.g. "(3)".
                headerView.setMemberCountText(String.format("(%d)", members.size()));
            }
        }
    }

    private void showEndTimePicker() {
        long startTimeInMillis = startTime.getTimeInMillis();

        // The end can be chosen from the start up to start + 24 h (86,400,000 ms, within int
        // range), with start + 30 min preselected.
        DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(long milis) {
                // Only the end changes; the start and the agenda base time keep their values.
                endTime.setTimeInMillis(milis);
                headerView.updateTimeColors( startTime.getTimeInMillis() , endTime.getTimeInMillis());
            }
        }, startTimeInMillis, startTimeInMillis + 24 * 60 * 60 * 1000, startTimeInMillis + 30 * 60 * 1000);
        pickerDialog.show();
    }

    private void showStartTimePicker() {
        long currentTimeInMillis = System.currentTimeMillis();

        // The start can be chosen from now up to now + 7 days (604,800,000 ms, still below the int
        // limit of 2,147,483,647), with now + 10 min preselected.
        DatePickerDialog pickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(long milis) {
                startTime.setTimeInMillis(milis);
                // A new start always resets the end to start + 30 min, discarding any end chosen
                // earlier.
                endTime.setTimeInMillis(milis + 30 * 60 * 1000);
                headerView.updateTimeColors(startTime.getTimeInMillis() , endTime.getTimeInMillis());
                // Moves the agenda's base time so item times follow the new start.
                adapter.setBaseTime(startTime.getTimeInMillis());
            }
        }, currentTimeInMillis, currentTimeInMillis + 7 * 24 * 60 * 60 * 1000, currentTimeInMillis + 10 * 60 * 1000);

        pickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_confirm) {
            confirmReservation(v);
        }
    }

    private void confirmReservation(final View view) {
        // A missing subject stops the flow with a toast before any time checks.
        final String subject = headerView.getSubejct();
        if (TextUtils.isEmpty(subject)) {
            showToastMessage("请输入会议主题");
            return;
        }

        // Checked against the clock at confirm time, because the picker range was fixed when it
        // opened and the chosen start may have passed since.
        if (startTime.getTimeInMillis() <= System.currentTimeMillis()) {
            showToastMessage("会议开始时间不可小于当前时间");
            return;
        }

        // The end must be strictly after the start; equal times are rejected.
        if (endTime.getTimeInMillis() <= startTime.getTimeInMillis()) {
            showToastMessage("会议结束时间不可小于开始时间");
            return;
        }

        // The notice shows the subject, the start as "yyyy-MM-dd E HH:mm" and the time left until
        // the start, rendered by formatDuration.
        String notice = String.format("您预约的会议【%s】, 将于【%s】开始, 距离现在还有【%s】",
                subject,
                DateUtils.normalizeDateString(startTime.getTimeInMillis(), "yyyy-MM-dd E HH:mm"),
                formatDuration(startTime.getTimeInMillis() - System.currentTimeMillis()));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("提示");
        dialogBuilder.setMessage(notice);
        // Only the positive button submits; the negative button just closes the dialog and keeps
        // the form as it is.
        dialogBuilder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitReservation(view, subject);
            }
        });
        dialogBuilder.setNegativeButton("修改", null);
        dialogBuilder.show();
    }

    /**
     * Picks the largest unit the duration strictly exceeds and truncates with integer division.
     * For example, 5,400,000 ms (90 min) gives 1 hour, and exactly 24 h goes to the hours branch
     * as 24.
     */
    private String formatDuration(long duration) {
        // display days
        if (duration > 24 * 60 * 60 * 1000) {
            return String.format("%d天", duration / (24 * 60 * 60 * 1000));
        }
        // display hours
        else if (duration > 60 * 60 * 1000) {
            return String.format("大约%d小时", duration / (60 * 60 * 1000));
        }
        // display minutes
        else if (duration > 60 * 1000) {
            return String.format("大约%d分钟", duration / (60 * 1000));
        } else {
            return "不足1分钟";
        }
    }

    private void submitReservation(final View view, String subject) {
        // The user id keys the conference preferences and is also the first dial-in entry.
        String uid = SessionManager.getInstance().getUser().getUserId();
        ConferencePreferences pref = new ConferencePreferences(activity, uid);
        // The auto-record setting is read per user from ConferencePreferences and sent with the
        // booking.
        boolean autoVoiceRecord = pref.isAutoRecordEnabled();

        final Dialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // Disabling the confirm view blocks repeat submissions; only the API-error path re-enables
        // it.
        view.setEnabled(false);

        // dial in
        ItemArray diaInArray = new ItemArray();
        // The current user is dialed in first, then each member by name and phone, in list order.
        diaInArray.put(new DialinRequest(uid));
        for (int i = 0; i < members.size(); i++) {
            diaInArray.put(new DialinRequest(members.get(i).name, members.get(i).phone));
        }

        // share items
        JsonArrayExt shareArray = new JsonArrayExt();
        for (SharingFileWanted item : sharingFiles) {
            shareArray.put(new SourcedJsonObject(item.getDisplayName(), item.getType()));
        }

        TagArray tagArray = new TagArray();

        // Agenda items are serialized in their displayed order.
        int adendaCount = adapter.getCount();
        for (int i = 0; i < adendaCount; i++) {
            tagArray.put(adapter.getItem(i).toJson());
        }

        // The start is sent in seconds since the epoch and the length as a duration in seconds,
        // computed as (end - start) / 1000.
        SessionManager.getInstance().createScheduledConference(
                roomName,
                subject,
                startTime.getTimeInMillis() / 1000,
                (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000,
                remarkContent,
                autoVoiceRecord,
                diaInArray,
                shareArray,
                tagArray,
                new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String json) {
                        loadingDialog.dismiss();
                        // A response that fails to parse is only logged, and the screen still
                        // finishes as a success.
                        try {
                            JSONObject root = new JSONObject(json);
                            root.optJSONObject("confdoc").optJSONObject("data").optString("id");
                        } catch (Exception e) {
                            CrashLogger.logException(e);
                        }

                        finish();
                    }

                    @Override
                    public void onApiError(int code, int subcode, String message) {
                        loadingDialog.dismiss();
                        // Shows the server message and re-enables the confirm view so the user can
                        // retry.
                        showToastMessage(message);
                        view.setEnabled(true);
                    }

                    @Override
                    public void onSessionExpired(int code, int subcode, String message) {
                        loadingDialog.dismiss();
                        // An expired session logs the user out and closes this screen.
                        MainTabActivity.logout(activity);
                        finish();
                    }
                });
    }
}
