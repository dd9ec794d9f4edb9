/*
 * Builds and sends a conference's full agenda from this screen: onCreate reads the launch extras,
 * picks add mode or edit mode, and seeds an AgendaDraft that holds the speaker and the attached
 * files. The speaker picker and the netdisk file picker report back through onActivityResult,
 * which writes into the draft and refreshes the header or the file list. Saving or deleting copies
 * the agenda list, replaces, appends or drops one item, turns every item into JSON and sends it
 * through SessionManager.updateConference while a loading dialog is shown. The click handlers rely
 * on agendas, editingAgenda and draft, which onCreate sets.
 */
package com.pridarix.ui.conference.room;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.Guest;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.YunNetdiskActivity;
import com.pridarix.ui.view.room.AgendaEditorHeaderView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ImageLoader;
import com.obvora.model.Agenda;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.conference.request.MeetingBody;
import com.obvora.model.sharing.NetworkFileInfo;

import androidx.appcompat.app.AlertDialog;

import app.net.callback.SessionAwareCallback;
import app.logging.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Screen for adding an agenda item to a conference, or editing or deleting an existing one. Every
 * change is sent as the conference's whole agenda list, built from the list passed in at launch
 * plus any items already added on this screen.
 */
public class ConferenceAgendaEditorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each extra key is the class name plus a suffix; launch writes these keys and onCreate reads
     * them back.
     */
    private static final String EXTRA_CONFERENCE_ID = "com.pridarix.ui.conference.room.ConferenceAgendaEditorActivity.EXTRA_CONFERENCE_ID";
    private static final String EXTRA_OWNER_ID = "com.pridarix.ui.conference.room.ConferenceAgendaEditorActivity.EXTRA_OWNER_ID";
    private static final String EXTRA_SRC_LIST = "com.pridarix.ui.conference.room.ConferenceAgendaEditorActivity.EXTRA_SRC_LIST";
    private static final String EXTRA_MODIFY_AGENDA_POSITION = "com.pridarix.ui.conference.room.ConferenceAgendaEditorActivity.EXTRA_MODIFY_AGENDA_POSITION";
    /**
     * These request codes let onActivityResult tell the speaker picker (256) apart from the file
     * picker (512).
     */
    private static final int REQUEST_PICK_USER = 256;
    private static final int REQUEST_PICK_FILE = 512;

    /**
     * Shows draft.files below the header and is refreshed with replaceItems after each change to
     * the draft's file list.
     */
    private AgendaFileAdapter fileAdapter;
    private AgendaEditorHeaderView headerView;
    private Button saveButton;
    private Button continueButton;
    private String conferenceId;
    private String ownerId;
    /**
     * Full agenda list sent on every save. It starts as the list passed in at launch and is
     * replaced by the saved copy after a successful continue-save.
     */
    private ArrayList<Agenda> agendas;
    /**
     * Item taken from agendas that is being edited; null means add mode. Save and delete find it
     * again in copies of agendas, so it has to be the instance taken from that list.
     */
    private Agenda editingAgenda;

    /**
     * Working speaker, limit and file list. The title is not kept here during editing; saveAgenda
     * reads it from the header.
     */
    private AgendaDraft draft;

    /**
     * Runs after any edit (typing a title, picking a speaker, adding or removing a file) and turns
     * both buttons on without checking the content, so the empty-title check lives in saveAgenda.
     */
    private void updateButtons() {
        saveButton.setEnabled(true);
        continueButton.setEnabled(true);
    }

    private void deleteAgenda() {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        // Works on a copy so agendas is left unchanged if the request fails; remove matches
        // editingAgenda through equals.
        ArrayList<Agenda> list = new ArrayList<>(agendas);
        list.remove(editingAgenda);

        // The request carries the whole remaining list, not a delete command: with three items
        // where the second is being edited, two items are sent.
        JSONArray jsonArray = new JSONArray();
        for (Agenda agenda : list) {
            jsonArray.put(agenda.toJson());
        }

        MeetingBody body = new MeetingBody();
        body.setAgenda(jsonArray);

        SessionManager.getInstance().updateConference(conferenceId, body, new SessionAwareCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                // The success dialog cannot be cancelled, so the screen closes only through its
                // button.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("操作成功");
                builder.setCancelable(false);
                builder.setPositiveButton("好的 ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int otherValue) {
                        finish();
                    }
                });
                builder.create().show();
            }

            @Override
            public void onApiError(int code, int errcode, String message) {
                loadingDialog.dismiss();
                showToast(message);
            }

            @Override
            public void onSessionExpired(int code, int subCode, String message) {
                loadingDialog.dismiss();
                showToast(message);
                // An expired session shows the message and then signs the user out through
                // MainTabActivity.
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * A true isFinish closes the screen after a successful save; false keeps it open and clears
     * the form for the next item. An empty header title stops here with a toast and sends no
     * request.
     */
    private void saveAgenda(final boolean isFinish) {
        final String title = headerView.getTitle();
        if (TextUtils.isEmpty(title)) {
            showToast("议题不可为空");
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        // Copied so that a failed request leaves agendas as it was and the same form can be saved
        // again.
        final ArrayList<Agenda> list = new ArrayList<>(agendas);

        // The file list is copied because draft.files is cleared after a continue-save, and that
        // must not empty the agenda just sent.
        Agenda newAgenda = new Agenda(draft.userId, draft.avatar, title, draft.limit, draft.name, new ArrayList<>(draft.files));

        // Replace the agenda being edited, or append a new one
        if (editingAgenda != null) {
            // indexOf finds the edited item's slot so it keeps its place in the order; for
            // example, editing index 1 of [a, b, c] sends [a, new, c].
            int index = list.indexOf(editingAgenda);
            list.set(index, newAgenda);
        } else {
            list.add(newAgenda);
        }

        JSONArray jsonArray = new JSONArray();
        for (Agenda agenda : list) {
            jsonArray.put(agenda.toJson());
        }

        MeetingBody body = new MeetingBody();
        body.setAgenda(jsonArray);

        SessionManager.getInstance().updateConference(conferenceId, body, new SessionAwareCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                if (isFinish) {
                    finish();
                } else {
                    // Keep the saved list so the next item is added to it
                    agendas = list;
                    // Reset the form so another agenda can be entered
                    headerView.setTitle("");
                    // Only the title and files are reset; the speaker picked for the previous item
                    // stays in the draft for the next one. Example: launched with two items, one
                    // continue-save makes agendas hold three, and the next save sends four.
                    draft.files.clear();
                    fileAdapter.replaceItems(draft.files);
                }
            }

            @Override
            public void onApiError(int code, int errcode, String message) {
                loadingDialog.dismiss();
                showToast(message);
            }

            @Override
            public void onSessionExpired(int code, int subCode, String message) {
                loadingDialog.dismiss();
                showToast(message);
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * index picks the item to edit within agendas; launchNew passes -1, and onCreate also treats
     * any index outside 0..size-1 as add mode.
     */
    public static void launch(Context context, String conferenceId, String ownerId, int index, ArrayList<Agenda> agendas) {
        Intent intent = new Intent(context, ConferenceAgendaEditorActivity.class);
        intent.putExtra(EXTRA_OWNER_ID, ownerId);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        intent.putExtra(EXTRA_SRC_LIST, agendas);
        intent.putExtra(EXTRA_MODIFY_AGENDA_POSITION, index);
        context.startActivity(intent);
    }

    public static void launchNew(Context context, String conferenceId, String ownerId, ArrayList<Agenda> agendas) {
        launch(context, conferenceId, ownerId, -1, agendas);
    }

    /**
     * Asks before deleting. Only the positive button runs deleteAgenda; the negative button just
     * closes the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("您要删除这个议题吗？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int otherValue) {
                deleteAgenda();
            }
        });
        builder.setNegativeButton("不", null);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The chosen guest replaces the draft speaker's avatar, name and user id, and the header
        // shows the new speaker at once.
        if (REQUEST_PICK_USER == requestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Object data = intent.getSerializableExtra(ConferenceAgendaSpeakerChoiceActivity.EXTRA_RESULT_USER);
                if (data != null) {
                    Guest guest = (Guest) data;
                    draft.avatar = guest.avatar;
                    draft.name = guest.nickname;
                    draft.userId = guest.userId;
                    headerView.setSpeaker(draft.avatar, draft.name);
                    updateButtons();
                }
            }
        } else if (REQUEST_PICK_FILE == requestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // The key is the file picker's result extra; a result that is not an ArrayList is
                // ignored.
                Object data = intent.getSerializableExtra("com.pridarix.ui.YunNetdiskActivity.EXTRA_RESULT_VALUES");
                if (data != null && (data instanceof ArrayList)) {
                    ArrayList<NetworkFileInfo> collection = (ArrayList<NetworkFileInfo>) data;
                    // Each returned file is turned into an AgendaFile with its doc id, name,
                    // thumbnail and type, and appended after the files already attached.
                    for (NetworkFileInfo newFile : collection) {
                        Agenda.AgendaFile agendaFile = new Agenda.AgendaFile(newFile.getDocId(), newFile.getName(), newFile.getThumbUrl(), newFile.getFileType());
                        draft.files.add(agendaFile);
                    }
                    fileAdapter.replaceItems(draft.files);
                    updateButtons();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        // Save finishes the screen, the continue button saves and stays open for another item, and
        // delete asks for confirmation first.
        switch (view.getId()) {
            case R.id.save_btn:
                saveAgenda(true);
                break;
            case R.id.action_btn:
                saveAgenda(false);
                break;
            case R.id.delete_btn:
                confirmDelete();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda_editor_layout);

        Intent intent = getIntent();
        // Without a launch intent there is nothing to edit, so the screen closes before any views
        // are wired.
        if (intent == null) {
            finish();
            return;
        }

        headerView = new AgendaEditorHeaderView(activity);
        headerView.addTitleWatcher(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });
        headerView.setOnSelectSpeakerListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConferenceAgendaSpeakerChoiceActivity.start(activity, conferenceId, ownerId, REQUEST_PICK_USER);
            }
        });
        headerView.setOnSelectFileListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pass the already attached files so they show as selected
                ArrayList<String> array = new ArrayList<>();
                for (Agenda.AgendaFile agendaFile : draft.files) {
                    array.add(agendaFile.fid);
                }
                YunNetdiskActivity.startMultiSelect(activity, array.toArray(new String[0]), false, REQUEST_PICK_FILE);
            }
        });

        ListView listView = (ListView) findViewById(R.id.listview);
        // The header is added as a non-selectable list header, so the title and speaker fields
        // scroll together with the file rows.
        listView.addHeaderView(headerView, null, false);
        fileAdapter = new AgendaFileAdapter(activity);
        listView.setAdapter(fileAdapter);

        saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        continueButton = (Button) findViewById(R.id.action_btn);
        continueButton.setOnClickListener(this);

        View deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        // -1 is the default when no index was given, and it means add mode.
        int pos = intent.getIntExtra(EXTRA_MODIFY_AGENDA_POSITION, -1);
        Object data = intent.getSerializableExtra(EXTRA_SRC_LIST);
        conferenceId = intent.getStringExtra(EXTRA_CONFERENCE_ID);
        ownerId = intent.getStringExtra(EXTRA_OWNER_ID);

        // A missing extra, or one of the wrong type, falls back to an empty list, so a save then
        // sends only the new item.
        if (data != null && (data instanceof ArrayList)) {
            agendas = (ArrayList<Agenda>) data;
        } else {
            agendas = new ArrayList<>();
        }

        // Only an index inside the list turns on edit mode; for example, index 2 with two items
        // stays in add mode.
        if (pos > -1 && pos < agendas.size()) {
            editingAgenda = agendas.get(pos);
        }

        // Add mode shows continue and hides delete, and edit mode does the reverse, so
        // saveAgenda(false) can only be reached while adding.
        if (editingAgenda == null) {
            setTitle2("新增议题");
            saveButton.setText("完成");
            continueButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);

            // A new agenda defaults to the current user as speaker
            UserInfo user = SessionManager.getInstance().getUser();

            // Relies on SessionManager having a signed-in user. The limit is set to 300 in both
            // branches, so an edited item is saved with 300 as well.
            draft = new AgendaDraft("", user.getAvatarUrl(), user.getUserId(), user.getNickname(), 300, new ArrayList<>());
        } else {
            setTitle2("编辑议题");
            saveButton.setText("保存");
            continueButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);

            // AgendaDraft copies the edited item's files into its own list, so adding or removing
            // files here leaves editingAgenda untouched.
            draft = new AgendaDraft(editingAgenda.title, editingAgenda.avatar, editingAgenda.userId, editingAgenda.name, 300, editingAgenda.files);
        }

        headerView.setTitle(draft.title);
        headerView.setSpeaker(draft.avatar, draft.name);
        fileAdapter.replaceItems(draft.files);

        // Both buttons start disabled and are enabled by the first edit through updateButtons, so
        // an untouched form cannot be saved.
        saveButton.setEnabled(false);
        continueButton.setEnabled(false);
    }

    /**
     * Rows show each attached file's thumbnail and name, with a delete button that edits
     * draft.files.
     */
    private class AgendaFileAdapter extends ListBaseAdapter<Agenda.AgendaFile> {
        public AgendaFileAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_agenda_file, parent, false);
            }

            ImageView thumbImage = (ImageView) ViewUtils.findViewCached(convertView, R.id.cover_img);
            TextView nameText = (TextView) ViewUtils.findViewCached(convertView, R.id.name_text);
            View deleteButton = ViewUtils.findViewCached(convertView, R.id.delete_btn);

            Agenda.AgendaFile file = (Agenda.AgendaFile) getItem(position);

            ImageLoader.loadThumbnail(getDrawableCompat(R.drawable.icon_file), file.thumbnail, thumbImage);

            nameText.setText(file.name);
            // The listener captures this row's position. It drops that index from draft.files,
            // which is what saveAgenda sends, and from the shown rows, then enables the buttons.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    draft.files.remove(position);

                    removeAt(position);

                    updateButtons();
                }
            });

            return convertView;
        }
    }

    /**
     * Mutable form state. files is final and owned by the draft; the constructor copies the given
     * list's elements into it, so later edits do not reach the source list.
     */
    private class AgendaDraft {
        public String title;
        public String avatar;
        public String userId;
        public String name;
        public int limit;
        public final ArrayList<Agenda.AgendaFile> files = new ArrayList<>();

        public AgendaDraft(String title, String avatar, String userId, String name, int limit, ArrayList<Agenda.AgendaFile> files) {
            this.title = title;
            this.avatar = avatar;
            this.userId = userId;
            this.name = name;
            this.limit = limit;
            this.files.addAll(files);
        }
    }
}
