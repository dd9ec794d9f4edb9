/*
 * Starts a new conference modelled on an earlier one. start reads the earlier conference's stored
 * JSON from ConferenceInfoDao and passes it in the intent. onCreate wires the subject field, a
 * four-column member grid and a shared-file list, then loadConferenceContent fills them and
 * ConferenceDetail from that JSON. The contacts picker and the net-disk picker can extend the
 * member grid and file list; their results come back through onActivityResult under request codes
 * 256 and 512. Confirming asks for the microphone permission, and reconvene then creates a typed
 * conference and opens it.
 */
package com.pridarix.ui.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.R;
import com.pridarix.adapter.ImageGridAdapter;
import com.pridarix.adapter.SharingFileWantedAdapter;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.db.conference.ConferenceInfoDao;
import com.pridarix.model.ContactProfile;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.SharingFileWanted;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.preference.ConferencePreferences;
import com.pridarix.ui.ContactsEntryActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.YunNetDiskForConvenceActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.DialinRequest;
import com.obvora.model.ItemArray;
import com.obvora.model.call.ConferenceDetail;
import com.obvora.model.conference.SessionManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReconveneActivity extends AbstractPermissionActivity {
    private View diskButton;
    private TextView titleView;
    private EditText subjectInput;
    private RecyclerView memberRecycler;
    /**
     * Holds the members picked for the new call; toModel turns them into the participant list sent
     * by reconvene.
     */
    private ImageGridAdapter memberAdapter;
    private RecyclerView sharingRecycler;
    /**
     * Holds the files to share; its ids go to the disk picker, and buildFileList goes into the
     * create request.
     */
    private SharingFileWantedAdapter sharingAdapter;
    private Button confirmButton;

    /**
     * Taken from the launch intent; it keys ConferencePreferences and is added to the call as the
     * caller's DialinRequest.
     */
    private String userId;
    /**
     * Starts empty and is filled by parseFromJson; its capacity bounds the member picker, and
     * isScheduled and getType choose the type of the new conference.
     */
    private ConferenceDetail conferenceInfo = new ConferenceDetail();
    private String ownerNickname;

    /**
     * Expects a reply object with confdoc, members, sharings and ownerInfo, and fills the form
     * from it in that order.
     */
    private void loadConferenceContent(String content) {
        try {
            JSONObject jContent = new JSONObject(content);
            JSONObject jConfDoc = jContent.optJSONObject("confdoc");

            // 设置基础信息
            conferenceInfo.parseFromJson(jConfDoc);
            String subject = conferenceInfo.getSubject();
            // setText fires the subject watcher, which touches confirmButton; this method
            // therefore runs only at the end of onCreate, after that button is found.
            subjectInput.setText(subject);
            subjectInput.setSelection(subject.length());

            // 设置与会人员
            ArrayList<ContactProfile> contacts = new ArrayList<ContactProfile>();
            JSONArray jMembers = jContent.optJSONArray("members");
            // The null check in the loop condition makes a missing members array give an empty
            // grid instead of an exception.
            for(int i = 0; jMembers != null && i < jMembers.length(); i++) {
                JSONObject jMember = jMembers.getJSONObject(i);
                ContactProfile member = ContactProfile.fromJson(i, jMember);
                if(TextUtils.equals(member.getAvatarUrl(), userId)) {
                    continue;
                }
                contacts.add(member);
            }
            memberAdapter.setItems(contacts);

            ArrayList<SharingFileWanted> wantedFiles = new ArrayList<SharingFileWanted>();
            JSONArray jSharings = jContent.optJSONArray("sharings");
            for(int i = 0; jSharings != null && i < jSharings.length(); i++) {
                JSONObject jObject = jSharings.getJSONObject(i);
                SharingFileWanted wanted = SharingFileWanted.fromJsonType2(jObject);
                // Sharings that SharingFileWanted reports as unsupported are dropped before the
                // list reaches the adapter.
                if(!wanted.isSupported()) {
                    continue;
                }
                wantedFiles.add(wanted);
            }
            sharingAdapter.setWanted(wantedFiles);

            JSONObject jOwner = jContent.optJSONObject("ownerInfo");
            // getString throws JSONException when nickname is missing; the catch logs it, and the
            // subject, members and files set above stay in place.
            ownerNickname = jOwner.getString("nickname");
            titleView.setText(ownerNickname);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * The earlier conference's detail is taken from the user's conference cache, where the detail
     * screen keeps the last reply for it.
     */
    public static void start(Context context, String userId, String confId) {
        Intent intent = new Intent(context, ReconveneActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("confId", confId);
        // The stored JSON is read here, keyed by user and conference id; if it is empty, onCreate
        // shows a toast and finishes.
        intent.putExtra("conf_content", new ConferenceInfoDao(context, userId).getContent(confId));
        context.startActivity(intent);
    }

    @Override
    protected void onMicPermitted() {
        reconvene();
    }

    /**
     * Needs no empty-subject check of its own, because the confirm button is disabled while the
     * subject is empty. The participant list is the grid's members plus the caller.
     */
    protected void reconvene() {
        String topic = subjectInput.getText().toString();
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        ItemArray items = memberAdapter.toModel();
        items.put(new DialinRequest(userId));
        boolean autoRecord = new ConferencePreferences(activity, userId).isAutoRecordEnabled();
        // A scheduled conference is recreated as type "conference"; otherwise the earlier
        // conference's own type is reused.
        String capacity = conferenceInfo.isScheduled() ? "conference" : conferenceInfo
                .getType();
        SessionManager.getInstance().createTypedConference(topic, capacity, autoRecord, items,
                sharingAdapter.buildFileList(), new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String content) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject jContent = new JSONObject(content);
                            JSONObject jConfDoc = jContent.optJSONObject("confdoc");
                            JSONObject jData = jConfDoc.optJSONObject("data");
                            String conferenceId = jData.optString("id");
                            ConferenceArgument argument = new ConferenceArgument(conferenceId, userId, SessionManager
                                    .getInstance().getUser().getNickname());
                            ConferenceMainTabActivity.launchConference(activity, argument);
                            finish();
                        } catch (Exception e) {
                            CrashLogger.logException(e);
                            // A reply that cannot be parsed is logged, and status 200 with reason
                            // -1 goes to the callback's inherited onFailure.
                            super.onFailure(200, -1, "数据解析错误");
                        }
                    }

                    @Override
                    public void onApiError(int statusCode, int reason, String content) {
                        loadingDialog.dismiss();
                        // API errors only dismiss the dialog and show a toast, so the form stays
                        // as filled.
                        showToastMessage(content);
                    }

                    @Override
                    public void onSessionExpired(int statusCode, int reason, String content) {
                        loadingDialog.dismiss();
                        MainTabActivity.logout(activity);
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 256 is the request code used by the member grid's add button for the contacts picker.
        if (requestCode == 256) {
            if (resultCode != RESULT_OK || data == null) {
                return;
            }

            Serializable extra = data.getSerializableExtra("extra_result_phone_data");
            // Each picked contact becomes a name-and-phone ContactProfile appended to the grid,
            // and the grid height is updated once after the loop.
            if (extra != null && extra instanceof ArrayList) {
                for (ContactSelectable item : (ArrayList<ContactSelectable>) extra) {
                    ContactProfile contact = ContactProfile.fromNameAndPhone(item.getName(), item.getPhone());
                    memberAdapter.addItem(contact);
                }
                memberAdapter.updateHeight();
            }
        } else if (requestCode == 512) {
            if (resultCode != RESULT_OK || data == null) {
                return;
            }

            String content = data.getStringExtra("KEY_RESULT_DATA");
            try {
                // The result is JSON array text. If parsing fails part way, the exception is
                // logged, files already added stay, and updateHeight is skipped.
                JSONArray jAdded = new JSONArray(content);
                for (int i = 0; i < jAdded.length(); i++) {
                    JSONObject jObject = jAdded.getJSONObject(i);
                    SharingFileWanted wanted = SharingFileWanted.fromJsonType1(jObject);
                    sharingAdapter.addWanted(wanted);
                }
                sharingAdapter.updateHeight();
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconvene);
        setTitle3(R.string.title_new_conference);
        titleView = (TextView) findViewById(R.id.tv_title);
        diskButton = findViewById(R.id.btn_upload_disk);
        diskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the ids already in the shared-file list together with request code 512.
                YunNetDiskForConvenceActivity.start(activity, sharingAdapter.getIds(), 512);
            }
        });
        subjectInput = (EditText) findViewById(R.id.et_meeting_subject);
        subjectInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                confirmButton.setEnabled(s.length() > 0);
            }
        });
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMicPermission();
            }
        });

        memberRecycler = (RecyclerView) findViewById(R.id.rv_add_person);
        memberRecycler.setHasFixedSize(true);
        // Four columns for the member grid.
        memberRecycler.setLayoutManager(new GridLayoutManager(activity, 4));
        memberAdapter = new ImageGridAdapter(activity, memberRecycler);
        memberRecycler.setAdapter(memberAdapter);
        memberAdapter.setListener(new ImageGridAdapter.AddListener() {
            @Override
            public void onAddClick() {
                ArrayList<String> names = memberAdapter.getNames();
                // The picker limit is the capacity minus the members shown minus one for the
                // caller, whom reconvene adds separately. With a capacity of 10 and 3 members, up
                // to 6 more can be picked; current names are passed so they can be told apart.
                ContactsEntryActivity.launch(activity, conferenceInfo.getCapacity() - names.size() - 1, names.toArray
                        (new String[0]), 256);
            }
        });

        sharingRecycler = (RecyclerView) findViewById(R.id.rv_disk_file);
        sharingRecycler.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        sharingRecycler.setLayoutManager(manager);
        sharingAdapter = new SharingFileWantedAdapter(activity, sharingRecycler);
        sharingRecycler.setAdapter(sharingAdapter);

        Intent intent = getIntent();
        // Without both extras, onCreate returns and leaves the form empty.
        if (intent == null || !intent.hasExtra("confId") || !intent.hasExtra("userId")) {
            return;
        }

        userId = intent.getStringExtra("userId");
        intent.getStringExtra("confId");
        String content = intent.getStringExtra("conf_content");
        // The form is filled only when stored content came with the intent; otherwise a toast is
        // shown and the screen closes.
        if (!TextUtils.isEmpty(content)) {
            loadConferenceContent(content);
        } else {
            showToast("数据不完整，请稍后重试");
            finish();
        }
    }
}
