/*
 * Displays an enterprise meeting room: a header with room info and its live or scheduled
 * conference, above an expandable list of record, upcoming and recent conference groups. onCreate
 * builds a ConferenceDetail from either a serialized MeetingRoom or a bare room id, wires the
 * toolbar, header and list, and shows list data at once if RoomRecordLoader has a cache. onResume
 * calls refreshRoom, which starts the detail load (updating conferenceId and the header) and the
 * list load. Each successful header bind schedules another refresh 30 seconds later, and that
 * refresh is skipped while paused or already refreshing. Joining goes through a password popup, a
 * knock popup or directly to requestMicPermission, and onMicPermitted launches the conference with
 * conferenceId. A cover change runs from the image picker to the cover change activity, then an
 * upload, a room update and a refresh.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.MeetingListAdapter;
import com.pridarix.callback.ScrollPositionListener;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.ConferenceDetail;
import com.pridarix.model.ConferenceSummary;
import com.pridarix.model.ItemList2;
import com.pridarix.model.MeetingRoom;
import com.pridarix.ui.ConferenceRoomCoverChangeActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.AbstractPermissionActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.view.room.EnterpriseRoomHeaderView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.ui.widget.popup.InputPopup;
import com.pridarix.ui.widget.popup.KnockPopup;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.multi.imageselector.util.ImageFileCreator;
import com.obvora.model.ConferenceBuilder;
import com.obvora.model.conference.SessionManager;

import app.logging.DensityUtils;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.notify.CrashLogger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MeetingRoomForEnterpriseActivity extends AbstractPermissionActivity {
    /**
     * onCreate checks EXTRA_ROOM first and falls back to EXTRA_ROOM_ID, finishing when neither
     * yields a room id.
     */
    private static final String EXTRA_ROOM_ID = "com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity.EXTRA_ROOM_ID";
    private static final String EXTRA_ROOM = "com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity.EXTRA_ROOM";

    private ExpandableListView listView;
    private MeetingListAdapter listAdapter;
    private EnterpriseRoomHeaderView headerView;
    private ImageButton backButton;
    private ImageButton moreButton;
    private TextView titleView;

    /**
     * Set while a detail load is in flight, so overlapping calls from onResume and the delayed
     * timer are dropped; only the detail callback clears it.
     */
    private boolean refreshing = false;
    /**
     * Image file path chosen before the picker opens; it is handed to the cover change activity,
     * later uploaded and deleted, so it must hold between the two activity results.
     */
    private String coverPath;

    /**
     * Room detail shared by the header, menus and join flow; seeded in onCreate from the intent
     * and filled in by loadDetail.
     */
    private ConferenceDetail roomModel;
    /**
     * Conference to join; copied from the detail on each successful load, or overwritten by the id
     * a password or knock popup returns. onMicPermitted does nothing while it is empty.
     */
    private String conferenceId;
    private RoomRecordLoader conferenceLoader;

    /**
     * The serialized room lets onCreate seed name, logo and owner nickname, and show the cover
     * before the detail loads when a logo is present.
     */
    public static void startWithRoom(Context context, MeetingRoom room){
        Intent intent = new Intent(context, MeetingRoomForEnterpriseActivity.class);
        intent.putExtra(EXTRA_ROOM, room);
        context.startActivity(intent);
    }

    /**
     * Only the id travels, so the header stays a placeholder until the first detail load succeeds.
     */
    public static void startWithRoomId(Context context, String roomId) {
        Intent intent = new Intent(context, MeetingRoomForEnterpriseActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        context.startActivity(intent);
    }

    /**
     * Item 273 starts the cover change with request 256 and item 512 opens the room editor with
     * the current id, name and subject; returning false leaves the click unconsumed.
     */
    private void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenu().add(0, 273, 0, "更换会议室封面");
        popupMenu.getMenu().add(0, 512, 0, "编辑");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 273) {
                    // The path must be stored before the picker opens, because handling request
                    // 768 uploads the file at coverPath.
                    File coverFile = ImageFileCreator.createImageFile(activity);
                    coverPath = coverFile.getAbsolutePath();
                    MultiImageSelectorActivity.startForResult(activity, 256);
                } else if (item.getItemId() == 512) {
                    ConferenceRoomEditorActivity.start(activity,
                            roomModel.getRoomId(), roomModel.getName(), roomModel.getSubject());
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Returns at once while a refresh runs or the inherited paused flag is set. Only bindHeader
     * schedules the next run, so a failed or expired detail load ends the 30 second cycle until
     * onResume calls this again; expiry also logs out.
     */
    private void refreshRoom() {
        if (refreshing || paused) {
            return;
        }
        refreshing = true;
        roomModel.loadDetail(new ConferenceDetail.DetailCallback() {
            @Override
            public void onResult(boolean expire, boolean success) {
                refreshing = false;
                if (expire) {
                    MainTabActivity.logout(activity);
                } else if (success) {
                    conferenceId = roomModel.getConfId();
                    bindHeader();
                }
            }
        });
        // List errors are ignored; the list changes only when onDone rebuilds it from the loader's
        // fields.
        conferenceLoader.loadAll(new RoomRecordLoader.LoadCallback() {
            @Override
            public void onDone() {
                populateList();
            }

            @Override
            public void onFinished(boolean expire, int code, int errorCode, String message) {
            }
        });
    }

    /**
     * Builds up to three groups in fixed order, records, upcoming and recent, skipping empty ones,
     * so group positions shift: with no records, group 0 is the upcoming list.
     */
    private void populateList() {
        ArrayList<ItemList2> items = new ArrayList<>();

        if (conferenceLoader.records.size() > 0) {
            ItemList2 recordGroup = new ItemList2<>("精彩回放");
            recordGroup.add(conferenceLoader.records);
            items.add(recordGroup);
        }
        if (conferenceLoader.playbackItems.size() > 0) {
            ItemList2 playbackGroup = new ItemList2<>("即将开始的会议");
            playbackGroup.replaceAll(conferenceLoader.playbackItems);
            items.add(playbackGroup);
        }
        if (conferenceLoader.historyItems.size() > 0) {
            ItemList2 historyGroup = new ItemList2<>("最近参与过的会议");
            historyGroup.replaceAll(conferenceLoader.historyItems);
            items.add(historyGroup);
        }

        listAdapter.setData(items);
        listAdapter.notifyDataSetChanged();

        // The group count is read after setData, so every new group is expanded; with records and
        // history only, groups 0 and 1 are expanded.
        for (int index = 0, count = listAdapter.getGroupCount(); index < count; ++index) {
            listView.expandGroup(index);
        }
    }

    /**
     * Three header states: a scheduled conference shows its subject and start text with the join
     * area reset, a running one shows the subject with a fixed status text and the knock and
     * password options, and no conference shows the placeholder.
     */
    private void bindHeader() {
        headerView.setCover(roomModel.getLogo());
        headerView.setRoomInfo(roomModel.getName(), roomModel.getRoomId(), roomModel.getFollowers());
        titleView.setText(roomModel.getName());

        if (roomModel.isConference()) {
            if (roomModel.isScheduled()) {
                headerView.setMyRoomTitle(roomModel.getConferenceSubject(), roomModel.getStartText());
                headerView.resetMyRoom();
            } else {
                headerView.setMyRoomTitle(roomModel.getConferenceSubject(), "正在进行");
                headerView.showMyRoom(roomModel.isKnockRequired(), roomModel.isPasswordRequired());
            }
        } else {
            headerView.showPlaceholder();
        }

        // refresh the room again after 30 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshRoom();
            }
        }, 30 * 1000);
    }

    /**
     * Inherited permission hook: when conferenceId is set it builds a ConferenceArgument from it
     * plus the session user's id and nickname and launches the conference screen; with no id it
     * does nothing.
     */
    @Override
    protected void onMicPermitted() {
        if (!TextUtils.isEmpty(conferenceId)) {
            String userId = SessionManager.getInstance().getUser().getUserId();
            String nickName = SessionManager.getInstance().getUser().getNickname();
            ConferenceArgument argument = new ConferenceArgument(conferenceId, userId, nickName);

            ConferenceMainTabActivity.launchConference(activity, argument);
        }
    }

    /**
     * Handles both steps of the cover change: request 256 is the picker result, passed with
     * coverPath to the cover change activity under request 768, and request 768 uploads the file
     * at coverPath. Any result other than RESULT_OK, such as a cancelled picker, ends here with no
     * message.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK) {
            return;
        }
        if (request == 256) {
            if (data == null) {
                return;
            }
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            // Only the first selected image is used; a missing or empty list shows a failure
            // toast.
            if (images != null && images.size() > 0) {
                ConferenceRoomCoverChangeActivity.startForActivity(activity,
                        images.get(0), coverPath, 768);
            } else {
                showToastMessage("获取照片失败");
            }
        } else if (request == 768) {
            showToastMessage("正在上传...");
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            // On success the file is deleted and the returned url is saved as the room logo; the
            // room refreshes only once that update completes.
            SessionManager.getInstance().uploadConfroomLogo(roomModel.getRoomId(), new File(coverPath), new SessionAwareCallback() {
                @Override
                public void onSuccess(String content) {
                    dialog.dismiss();
                    // Deletion runs on a separate thread and any exception is only logged.
                    new Thread(){
                        @Override
                        public void run() {
                            try {
                                File coverFile = new File(coverPath);
                                if (coverFile.exists() && coverFile.isFile()){
                                    coverFile.delete();
                                }
                            } catch (Exception e) {
                                CrashLogger.logException(e);
                            }
                        }
                    }.start();
                    // A parse error is logged and skips the logo update and refresh; the dialog is
                    // already dismissed by then.
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        String url = jsonObject.optString("url");
                        ConferenceBuilder builder = new ConferenceBuilder();
                        builder.setLogo(url);
                        SessionManager.getInstance().updateConfroom(roomModel.getRoomId(),
                                builder, new SessionEndCallback() {
                                    @Override
                                    public void onApiError(int errorCode, int subCode, String message) {
                                        showToastMessage(message + "(" + errorCode + "/"+ subCode + ")");
                                    }

                                    @Override
                                    public void onSessionExpired(int errorCode, int subcode, String message) {
                                        showToastMessage(message);
                                        MainTabActivity.logout(activity);
                                    }

                                    @Override
                                    public void onComplete() {
                                        // Reloads the detail so bindHeader shows the new logo;
                                        // skipped if a refresh is already running.
                                        refreshRoom();
                                    }
                                });
                    } catch (Exception e) {
                        CrashLogger.logException(e);
                    }
                }

                @Override
                public void onApiError(int errorCode, int subCode, String message) {
                    dialog.dismiss();
                    showToastMessage(message + "(" + errorCode + "/"+ subCode + ")");
                }

                @Override
                public void onSessionExpired(int errorCode, int subcode, String message) {
                    showToastMessage(message);
                    dialog.dismiss();
                    MainTabActivity.logout(activity);
                }
            });
        }
    }

    /**
     * Finishes when the intent is null or carries neither a room nor a non empty room id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_room_for_enterprise);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        MeetingRoom enterpriseRoomModel = (MeetingRoom) intent.getSerializableExtra(EXTRA_ROOM);
        if (enterpriseRoomModel == null) {
            String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
            if (TextUtils.isEmpty(roomId)) {
                finish();
                return;
            }
            roomModel = new ConferenceDetail(roomId);
        } else {
            roomModel = new ConferenceDetail(enterpriseRoomModel.getRoomId());
            roomModel.setName(enterpriseRoomModel.getName());
            roomModel.setLogo(enterpriseRoomModel.getLogo());
            roomModel.setNickname(enterpriseRoomModel.getOwnerName());
        }

        // The title starts invisible and fades in as the list scrolls, driven by the scroll
        // listener below.
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setAlpha(0.f);

        backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes straight to the inherited back handling.
                MeetingRoomForEnterpriseActivity.super.onBackPressed();
            }
        });

        moreButton = findViewById(R.id.toolbar_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });

        listView = (ExpandableListView) findViewById(R.id.expand_list_view);
        // groups always stay expanded
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                listView.expandGroup(groupPosition);
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Whatever group is clicked, the child is cast to ConferenceSummary; the
                // conference owner gets the owner result screen, everyone else the visitor screen.
                ConferenceSummary recordSummary = (ConferenceSummary) listAdapter.getChild(groupPosition, childPosition);
                if (TextUtils.equals(recordSummary.owner, SessionManager.getInstance().getUser().getUserId())) {
                    ConferenceResultForOwnerActivity.start4(activity, recordSummary.confId);
                } else {
                    ConferenceResultForVisitorActivity.start(activity, recordSummary.confId);
                }
                return false;
            }
        });
        listView.setOnScrollListener(new ScrollPositionListener(listView) {
            // 80% of 240dp in pixels; the title is fully opaque once the list scrolls this far.
            final float toolbarHeight = DensityUtils.dpToPx(activity, 240.0F) * 0.8F;

            @Override
            protected void onOffsetChanged(int scrollOffset) {
                // Alpha grows linearly: at density 3.0 the threshold is 720 * 0.8 = 576 px, so an
                // offset of 288 gives 0.5 and keeps the grey icons, while any larger offset
                // switches to black.
                float alpha = (scrollOffset >= toolbarHeight) ? 1.f : (scrollOffset / toolbarHeight);
                titleView.setAlpha(alpha);
                if (alpha > 0.5) {
                    backButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
                    moreButton.setImageResource(R.drawable.ic_more_horiz_black_24dp);
                } else {
                    backButton.setImageResource(R.drawable.ic_arrow_back_grey600_24dp);
                    moreButton.setImageResource(R.drawable.ic_more_horiz_grey600_24dp);
                }
            }
        });

        // Four listeners are passed, in order: a details toast, the join flow, creating a
        // conference in this room, and the follower list.
        headerView = new EnterpriseRoomHeaderView(activity);
        headerView.showPlaceholder();
        headerView.setClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToastMessage("详情");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password wins over knock: the password popup or an accepted knock supplies the
                // conference id, overwriting conferenceId, before mic permission is requested; an
                // open room requests directly and joins the id from the last detail load.
                if (roomModel.isPasswordRequired()) {
                    InputPopup popup = new InputPopup(activity, roomModel.getRoomId());
                    popup.setListener(new InputPopup.ConfirmListener() {
                        @Override
                        public void onConfirmed(String confId) {
                            conferenceId = confId;
                            requestMicPermission();
                        }
                    });
                    popup.showAtLocation(listView, Gravity.TOP, 0, 0);
                } else if (roomModel.isKnockRequired()) {
                    String userId = SessionManager.getInstance().getUser().getUserId();
                    KnockPopup popup = new KnockPopup(activity, roomModel.getRoomId(), userId);
                    popup.setReasonText(String.format("我是%s", SessionManager.getInstance().getUser().getNickname()));
                    popup.setListener(new KnockPopup.KnockListener() {
                        @Override
                        public void onKnockAccepted(String confId) {
                            conferenceId = confId;
                            requestMicPermission();
                        }
                    });
                    popup.showAtLocation(listView, Gravity.TOP, 0, 0);
                } else {
                    requestMicPermission();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Falls back to the room name when the room has no subject.
                String subject = TextUtils.isEmpty(roomModel.getSubject()) ? roomModel.getName() : roomModel.getSubject();
                ConfRoomCreateActivity.start(activity, subject, roomModel.getRoomId());
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowerActivity.start(activity, roomModel.getRoomId());
            }
        });
        listView.addHeaderView(headerView);

        listAdapter = new MeetingListAdapter(activity, roomModel.getRoomId());
        // A group click opens this room's conference history list.
        listAdapter.setListener(new MeetingListAdapter.GroupClickListener() {
            @Override
            public void onGroupClick(int groupPosition) {
                ConferenceHistoryListActivity.start(activity, roomModel.getRoomId());
            }
        });
        listView.setAdapter(listAdapter);

        // Without a logo the header keeps the placeholder until bindHeader runs.
        if (!TextUtils.isEmpty(roomModel.getLogo())){
            headerView.setCover(roomModel.getLogo());
            headerView.setRoomInfo(roomModel.getName(), roomModel.getRoomId(), roomModel.getFollowers());
        }

        // Taken from whatever the seeded detail holds; replaced after the first successful load.
        conferenceId = roomModel.getConfId();
        conferenceLoader = new RoomRecordLoader(roomModel.getRoomId());
        // Cached list data, when loadCache reports any, is shown before onResume starts the
        // network refresh.
        if (conferenceLoader.loadCache()) {
            populateList();
        }
    }

    /**
     * Each resume starts a refresh, restarting the 30 second cycle that stops when the delayed
     * call finds the activity paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshRoom();
    }
}
