/*
 * Form for booking a conference: a subject header carrying the schedule time and duration, with
 * attachment rows below. The button calls checkPermissionsAndRun, which leads to
 * onPermissionsGranted and then createReservation, and createReservation checks hasPermissions
 * again itself. It rejects an empty subject or a start less than ten minutes away. It then adds
 * the current user to the members, decides the record flag with HostChecker and calls
 * reserveConference behind a loading dialog. onActivityResult puts returned phone numbers and
 * sharing files into MembersView.
 */
package com.pridarix.ui.conference;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.pridarix.R;
import com.pridarix.adapter.AttachmentAdapter;
import com.pridarix.helper.HostChecker;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.MembersView;
import com.pridarix.ui.view.SubjectView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.client.callback.RequestCallback;
import com.obvora.model.Member;
import com.obvora.model.MemberList;
import com.obvora.model.core.session.SessionManager;
import com.obvora.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceReservationActivity extends AbstractPermissionActivity implements View.OnClickListener {

    private SubjectView subjectView;
    private MembersView membersView;
    private AttachmentAdapter attachmentAdapter;
    /**
     * Ten minutes in milliseconds (600000).
     */
    private final long minLeadTime = 10 * 60 * 1000;

    public static void start(Context ctx, String subject) {
        Intent intent = new Intent(ctx, ConferenceReservationActivity.class);
        intent.putExtra("extra_subject", subject);
        ctx.startActivity(intent);
    }

    protected void createReservation() {
        if(!hasPermissions()){
            return;
        }
        final String subject = subjectView.getSubject();
        JSONArray shareFiles = attachmentAdapter.getFilesJson();
        if (TextUtils.isEmpty(subject)) {
            showToast("主题不可为空");
        } else {

            final long scheduleMillTime = subjectView.getScheduleTime();
            // Example: a start nine minutes ahead gives 540000 ms, below 600000, so the dialog
            // appears and nothing is sent.
            if (scheduleMillTime - System.currentTimeMillis() < minLeadTime) {
                new AlertDialog.Builder(context).setMessage("会议开始时间至少预约在十分钟后").setPositiveButton("确认", null).show();
            } else {

                final long duration = subjectView.getDuration();
                // The request takes the start time in seconds; the duration is passed on as
                // SubjectView returns it.
                final long scheduleTime = scheduleMillTime / 1000;
                String userId = SessionManager.getInstance().getCurrentUser().getUserId();
                MemberList members = membersView.getMembers();
                // The current user joins the chosen members as Member(userId, false).
                members.put(new Member(userId, false));
                final boolean conferenceRecord = new HostChecker(context, userId).check();
                final Dialog loadingDialog = new LoadingDialog(context);
                loadingDialog.show();
                // The dialog is dismissed on every outcome. Success opens the new conference's
                // detail screen, failure goes to the main tab, and both close this form; an error
                // only shows a toast and leaves the form open.
                SessionManager.getInstance().reserveConference(subject, scheduleTime, duration, shareFiles, conferenceRecord, members, membersView.getSharingfiles(), new RequestCallback() {
                    @Override
                    public void onSuccess(String data) {
                        loadingDialog.dismiss();
                        try {
                            // Expects the id at confdoc.data.id. If either object is missing,
                            // optJSONObject returns null, the next call throws, and the catch logs
                            // it; finish still runs, but no detail screen opens.
                            JSONObject dataJson = new JSONObject(data);
                            JSONObject confDoc = dataJson.optJSONObject("confdoc");
                            JSONObject confJson = confDoc.optJSONObject("data");
                            String id = confJson.optString("id");
                            ConferenceDetailActivity2.start(context, id);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        finish();
                    }

                    @Override
                    public void onFailure(int errorCode, int errorSubCode, String desc) {
                        loadingDialog.dismiss();
                        MainTabActivity.start(context);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, int errorSubCode, String desc) {
                        loadingDialog.dismiss();
                        showToast(desc);
                    }
                });
            }
        }
    }

    @Override
    protected void onPermissionsGranted() {
        createReservation();

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0x100 returns a Serializable ArrayList of phone strings; request 0x200 returns a
        // string under KEY_RESULT_DATA, passed on even when it is null. Both are read only with
        // RESULT_OK.
        if (requestCode == 0x100) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    Serializable serializable = data.getSerializableExtra("extra_result_phone_data");
                    if (null != serializable) {
                        ArrayList<String> phoneList = (ArrayList<String>) serializable;
                        membersView.addPhones(phoneList);
                    }
                }
            }
        } else if (requestCode == 0x200) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    String files = data.getStringExtra("KEY_RESULT_DATA");
                    membersView.setSharingFiles(files);
                }

            }
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.create_reservation_btn) {
            checkPermissionsAndRun();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_reservation);
        setTitleResource(R.string.title_activity_conference_reservation);

        Intent intent = getIntent();
        // subjectVal becomes null when the extra is absent, and it is passed to SubjectView as is.
        String subjectVal = "";
        if (null != intent) {
            subjectVal = intent.getStringExtra("extra_subject");
        }

        findViewById(R.id.create_reservation_btn).setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.reservation_listview);
        subjectView = new SubjectView(context);
        subjectView.setSubject(subjectVal);
        // The subject view is a non-selectable header; the attachment adapter supplies the rows
        // beneath it.
        listView.addHeaderView(subjectView, null, false);
        membersView = new MembersView(context);
        membersView.setVisibility(View.GONE);

        attachmentAdapter = new AttachmentAdapter(context);
        listView.setAdapter(attachmentAdapter);

    }
}
