/*
 * Shows a meeting room screen, opened with either a serialized MeetingRoom or just a room id, with
 * a header for room info and any live or scheduled conference, above an always-expanded list of
 * conference record groups. onCreate builds the views, seeds a ConferenceDetail and shows cached
 * records at once. onResume starts refreshRoom, which reloads the detail and the records side by
 * side; each successful detail load updates the header and schedules another refresh 30 seconds
 * later, so polling continues until the activity is paused. Joining a conference always ends in
 * requestMicPermission, and onMicPermitted launches the conference with currentConferenceId.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.MeetingListAdapter;
import com.pridarix.callback.ScrollPositionListener;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.ConferenceDetail;
import com.pridarix.model.ConferenceSummary;
import com.pridarix.model.ItemList2;
import com.pridarix.model.MeetingRoom;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.AbstractPermissionActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.view.room.CommonRoomHeaderView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.ui.widget.popup.InputPopup;
import com.pridarix.ui.widget.popup.KnockPopup;

import com.obvora.model.conference.SessionManager;

import app.logging.DensityUtils;
import app.net.callback.SessionAwareCallback;

import java.util.ArrayList;

public class MeetingRoomForCommonActivity extends AbstractPermissionActivity {
    private static final String EXTRA_ROOM = "com.pridarix.ui.conference.room.MeetingRoomForCommonActivity.EXTRA_ROOM";
    private static final String EXTRA_ROOM_ID = "com.pridarix.ui.conference.room.MeetingRoomForCommonActivity.EXTRA_ROOM_ID";

    private ExpandableListView listView;
    private CommonRoomHeaderView headerView;
    private MeetingListAdapter listAdapter;

    /**
     * Room detail built in onCreate and reloaded on each refresh; its flags decide what the
     * header's join button does.
     */
    private ConferenceDetail roomData;
    private RoomRecordLoader conferenceLoader;
    /**
     * Conference to open from the header or join; set from the room detail, or from the password
     * or knock popup just before the mic permission request.
     */
    private String currentConferenceId;

    private TextView titleView;
    private ImageButton backButton;

    /**
     * Guards against overlapping refreshes; it is cleared only by the detail callback, so the
     * record load in the same refresh is not waited for.
     */
    private boolean refreshing = false;

    public static void launchWithRoom(Context context, MeetingRoom room) {
        Intent intent = new Intent(context, MeetingRoomForCommonActivity.class);
        intent.putExtra(EXTRA_ROOM, room);
        context.startActivity(intent);
    }

    public static void launchWithRoomId(Context context, String roomId) {
        Intent intent = new Intent(context, MeetingRoomForCommonActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        context.startActivity(intent);
    }

    /**
     * Follows the room behind a loading dialog. Every callback path dismisses the dialog; success
     * marks the header as followed and refreshes, while an expired session logs the user out
     * instead of showing an error.
     */
    private void signIn(){
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().addConfroomFollower(roomData.getRoomId(), new SessionAwareCallback() {
            @Override
            public void onSuccess(String s) {
                dialog.dismiss();
                headerView.setFollowed(true);
                refreshRoom();
            }

            @Override
            public void onApiError(int i, int i1, String s) {
                dialog.dismiss();
                showToast(s);
            }

            @Override
            public void onSessionExpired(int i, int i1, String s) {
                dialog.dismiss();
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * Starts two loads at once: the room detail, which refreshes the header, and the room's
     * records, which rebuild the list. It does nothing while a detail load is pending or while the
     * activity is paused, so the 30-second polling loop stops when the screen leaves and restarts
     * from onResume.
     */
    private void refreshRoom() {
        if (refreshing) {
            return;
        }

        if (paused) {
            return;
        }

        refreshing = true;
        roomData.loadDetail(new ConferenceDetail.DetailCallback() {
            @Override
            public void onResult(boolean forceLogout, boolean isSuccess) {
                refreshing = false;

                if (forceLogout) {
                    MainTabActivity.logout(activity);
                } else if (isSuccess) {
                    // The conference id is taken only after a successful load, so a failed load
                    // keeps the previous id.
                    currentConferenceId = roomData.getConfId();
                    updateHeader();
                }
            }
        });

        conferenceLoader.loadAll(new RoomRecordLoader.LoadCallback() {
            @Override
            public void onDone() {
                populateGroups();
            }

            @Override
            public void onFinished(boolean success, int historyCount, int playbackCount, String status) {

            }
        });
    }

    /**
     * Builds up to three groups in a fixed order, records, then playback items, then history
     * items, leaving out any empty source, so group positions shift when a source is empty.
     */
    private void populateGroups() {
        ArrayList<ItemList2> groupList = new ArrayList<>();

        if (conferenceLoader.records.size() > 0) {
            ItemList2 group = new ItemList2("精彩回放");
            group.add(conferenceLoader.records);
            groupList.add(group);
        }

        if (conferenceLoader.playbackItems.size() > 0) {
            ItemList2 group = new ItemList2("即将开始的会议");
            group.replaceAll(conferenceLoader.playbackItems);
            groupList.add(group);
        }

        if (conferenceLoader.historyItems.size() > 0) {
            ItemList2 group = new ItemList2("最近参与过的会议");
            group.replaceAll(conferenceLoader.historyItems);
            groupList.add(group);
        }

        listAdapter.setData(groupList);
        listAdapter.notifyDataSetChanged();

        // Every group is expanded after each rebuild, since a fresh data set shows collapsed
        // groups.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Fills the header from the loaded detail. The placeholder is shown first; the conference
     * section is then filled only when the room holds a conference: a scheduled one shows its
     * start text and a reset section, and a running one shows the join controls for its knock and
     * password flags.
     */
    private void updateHeader() {
        headerView.setCover(roomData.getLogo());
        headerView.setRoomInfo(roomData.getName(), roomData.getRoomId(), roomData.getAvatar(),
                roomData.getNickname(), roomData.getDesc());
        headerView.setFollowed(!TextUtils.isEmpty(roomData.getFollowerId()));
        titleView.setText(roomData.getName());

        headerView.showPlaceholder();
        if (roomData.isConference()) {
            if (roomData.isScheduled()) {
                headerView.setMyRoomTitle(roomData.getConferenceSubject(), roomData.getStartText());
                headerView.resetMyRoom();
            } else {
                headerView.setMyRoomTitle(roomData.getConferenceSubject(), "正在进行");
                headerView.showMyRoom(roomData.isKnockRequired(), roomData.isPasswordRequired());
            }
        }

        // refresh the room again after 30 seconds
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshRoom();
            }
        }, 30000l);
    }

    /**
     * Called once the mic permission is granted; without a conference id there is nothing to join,
     * so it does nothing.
     */
    @Override
    protected void onMicPermitted() {
        if (!TextUtils.isEmpty(currentConferenceId)) {

            String userId = SessionManager.getInstance().getUser().getUserId();
            String nickname = SessionManager.getInstance().getUser().getNickname();

            ConferenceArgument conferenceArgument = new ConferenceArgument(currentConferenceId, userId, nickname);
            ConferenceMainTabActivity.launchConference(activity, conferenceArgument);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_room_ver1);

        Intent intent = getIntent();
        // A room or a room id is required; without either there is nothing to load, so the screen
        // closes.
        if (intent == null) {
            finish();
            return;
        }

        MeetingRoom room = (MeetingRoom) intent.getSerializableExtra(EXTRA_ROOM);
        if (null == room) {
            String uuid = intent.getStringExtra(EXTRA_ROOM_ID);
            if (TextUtils.isEmpty(uuid)) {
                finish();
                return;
            } else {
                roomData = new ConferenceDetail(uuid);
            }
        } else {
            // A passed room pre-fills name, logo and owner name so the header can show them before
            // the network detail arrives.
            roomData = new ConferenceDetail(room.getRoomId());
            roomData.setName(room.getName());
            roomData.setLogo(room.getLogo());
            roomData.setNickname(room.getOwnerName());
        }

        titleView = (TextView) findViewById(R.id.title_text_view);
        // The title starts fully transparent and fades in as the header scrolls away.
        titleView.setAlpha(0);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly, so any onBackPressed override in
                // this class is skipped.
                MeetingRoomForCommonActivity.super.onBackPressed();
            }
        });

        listView = (ExpandableListView) findViewById(R.id.expandable_list_view);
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
                ConferenceSummary record = (ConferenceSummary) listAdapter.getChild(groupPosition, childPosition);
                if (TextUtils.equals(record.owner, SessionManager.getInstance().getUser().getUserId())) {
                    ConferenceResultForOwnerActivity.start4(activity, record.confId);
                } else {
                    ConferenceResultForVisitorActivity.start(activity, record.confId);
                }

                // Returning false leaves the click unconsumed after the result screen is started.
                return false;
            }
        });
        listView.setOnScrollListener(new ScrollPositionListener(listView) {
            // The fade completes after 80% of 240dp; at density 3 that is 576px, so an offset of
            // 288px gives alpha 0.5.
            final float threshold = DensityUtils.dpToPx(MeetingRoomForCommonActivity.this.activity, 240.0F) * 0.8f;

            @Override
            protected void onOffsetChanged(int offset) {
                float transparent = offset >= threshold ? 1f : offset / threshold;
                titleView.setAlpha(transparent);

                // At exactly 0.5 the icon stays white; it turns black only once the title is more
                // than half opaque.
                if (transparent > 0.5) {
                    backButton.setImageResource(R.drawable.ic_back_black);
                } else {
                    backButton.setImageResource(R.drawable.ic_back_white);
                }
            }
        });

        headerView = new CommonRoomHeaderView(activity);
        headerView.showPlaceholder();
        // Listeners in order: open the current conference's result, join the conference, and
        // follow the room.
        headerView.setClickListeners(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             if (!TextUtils.isEmpty(currentConferenceId)) {
                                                 ConferenceResultForVisitorActivity.start(activity, currentConferenceId);
                                             }
                                         }
                                     },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Password is checked before knock, so a room that needs both shows only
                        // the password popup. Each popup stores the conference id it returns
                        // before asking for the mic.
                        if (roomData.isPasswordRequired()) {
                            InputPopup popup = new InputPopup(activity, roomData.getRoomId());
                            popup.setListener(new InputPopup.ConfirmListener() {
                                @Override
                                public void onConfirmed(String conferenceId) {
                                    currentConferenceId = conferenceId;
                                    requestMicPermission();
                                }
                            });
                            popup.showAtLocation(listView, Gravity.TOP, 0, 0);
                        } else if (roomData.isKnockRequired()) {
                            String userId = SessionManager.getInstance().getUser().getUserId();
                            KnockPopup popup = new KnockPopup(activity, roomData.getRoomId(), userId);
                            popup.setReasonText(String.format("我是%s",SessionManager.getInstance().getUser().getNickname()));
                            popup.setListener(new KnockPopup.KnockListener() {
                                @Override
                                public void onKnockAccepted(String conferenceId) {
                                    currentConferenceId = conferenceId;
                                    requestMicPermission();
                                }
                            });
                            popup.showAtLocation(listView, Gravity.TOP, 0, 0);
                        } else {
                            requestMicPermission();
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signIn();
                    }
                }
        );
        listView.addHeaderView(headerView);

        // Tapping any group header opens the full history list; the group type is ignored.
        listAdapter = new MeetingListAdapter(activity, roomData.getRoomId());
        listAdapter.setListener(new MeetingListAdapter.GroupClickListener() {
            @Override
            public void onGroupClick(int type) {
                ConferenceHistoryListActivity.start(activity, roomData.getRoomId());
            }
        });
        listView.setAdapter(listAdapter);

        // Header info is filled early only when a logo is known, which is the case when a full
        // room was passed in; a bare id waits for the first refresh.
        if (!TextUtils.isEmpty(roomData.getLogo())) {
            headerView.setCover(roomData.getLogo());
            headerView.setRoomInfo(roomData.getName(), roomData.getRoomId(), roomData.getAvatar(),
                    roomData.getNickname(), roomData.getDesc());
        }

        currentConferenceId = roomData.getConfId();

        conferenceLoader = new RoomRecordLoader(roomData.getRoomId());
        // Cached records, if any, are shown right away; the refresh from onResume then replaces
        // them.
        if (conferenceLoader.loadCache()) {
            populateGroups();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs on every resume, so the detail and records are reloaded each time the screen comes
        // back and the polling loop starts again.
        refreshRoom();
    }
}
