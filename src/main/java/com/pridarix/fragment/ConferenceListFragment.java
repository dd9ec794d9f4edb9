/*
 * Shows an always-expanded, three-group list: an assistant message summary, the conferences held
 * in the room cache's candidates (the "已读" group), and the followed meeting rooms. A tap opens a
 * screen chosen by the runtime type of the tapped child. onCreateView builds the views and
 * repositories once and shows cached rooms; onResume, loadData and pull-to-refresh all go through
 * loadData2, which refreshes rooms and assistant messages in parallel. After a successful room
 * refresh, pollConferenceStatus checks each candidate conference every 60 seconds on the
 * main-thread handler, and onPause cancels those posts. Long-pressing a non-admin room offers
 * unfollow, which calls the server and then removes the room locally.
 */
package com.pridarix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.logging.LogUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.LoadableFragment;
import com.pridarix.R;
import com.pridarix.adapter.RoomListAdapter;
import com.pridarix.db.conference.ConferenceInfoDao;
import com.pridarix.model.HelperMessage;
import com.pridarix.model.HelperMessageRepo;
import com.pridarix.model.ListHolder;
import com.pridarix.model.MeetingRoom;
import com.pridarix.model.MeetingRoomCache;
import com.pridarix.model.cache.ConferenceInfo;
import com.pridarix.model.ChatMessage;
import com.pridarix.ui.HXTeamHelperActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.JoinConferenceActivity;
import com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity;
import com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity;
import com.pridarix.ui.conference.room.MeetingRoomForCommonActivity;
import com.pridarix.ui.conference.room.MeetingRoomForEnterpriseActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;

import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConferenceListFragment extends LoadableFragment {

    /**
     * loadData2 sets this and only the room refresh callbacks clear it, so further calls from
     * onResume, loadData or pull-to-refresh are dropped until that request finishes; the assistant
     * message load ignores it.
     */
    private boolean loading = false;
    /**
     * Bound to the main looper so repeated pollConferenceStatus runs touch the adapter on the UI
     * thread; onPause clears every post with a null token.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    // 会享助手
    private final ListHolder<ChatMessage> assistantGroup = new ListHolder<>("会享助手");
    /**
     * Filled from conferenceRepo.candidates on each successful refresh; the adapter gets the
     * groups in the order assistant, read, room, so roomGroup is group index 2.
     */
    private final ListHolder<ConferenceInfo> readGroup = new ListHolder<>("已读");
    private final ListHolder<MeetingRoom> roomGroup = new ListHolder<>("会议室");

    private ExpandableListView listView;
    private RoomListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Created in onCreateView with the current user id; loadData2 uses it only to fill
     * assistantGroup.
     */
    private HelperMessageRepo roomLoader;
    private MeetingRoomCache conferenceRepo;

    private TextView statusText;

    // 已读记录DAO
    private ConferenceInfoDao readRecordStore;

    @Override
    public void onResume() {
        super.onResume();
        // loadData2 reads statusText and conferenceRepo, which onCreateView sets up; the fragment
        // lifecycle runs onCreateView before onResume.
        loadData2();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 60-second polling chain while the fragment is not visible; the reload in
        // onResume starts a new chain after its next successful refresh.
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void loadData() {
        loadData2();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Record store is scoped to the logged-in user's id, so a user must be present in
        // SessionManager when the fragment attaches.
        readRecordStore = new ConferenceInfoDao(activity, SessionManager.getInstance()
            .getUser().getUserId());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView survives view recreation, so listeners, adapter and repositories are built
        // once; later calls only detach and return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_conference_list, container, false);
            rootView.findViewById(R.id.btn_join).setOnClickListener(view -> JoinConferenceActivity.start(getActivity()));
            statusText = rootView.findViewById(R.id.status);
            listView = rootView.findViewById(R.id.conference_list);

            // Re-expanding inside the collapse callback keeps every group permanently open.
            listView.setOnGroupCollapseListener(groupPosition -> listView.expandGroup(groupPosition));
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    // The child's class, not its group index, decides which screen opens.
                    Object obj = adapter.getChild(groupPosition, childPosition);
                    if (obj == null) {
                        return false;
                    }
                    if (obj instanceof MeetingRoom) {
                        MeetingRoom room = (MeetingRoom)obj;
                        // Admin rooms open the enterprise room screen; all other rooms open the
                        // common one.
                        if (room.isAdmin()) {
                            MeetingRoomForEnterpriseActivity.startWithRoom(getActivity(), room);
                        } else {
                            MeetingRoomForCommonActivity.launchWithRoom(getActivity(), room);
                        }
                        return true;
                    }
                    if (obj instanceof ChatMessage) {
                        HXTeamHelperActivity.start(getActivity());
                        return true;
                    }

                    if (obj instanceof ConferenceInfo) {
                        ConferenceInfo conference = (ConferenceInfo)obj;
                        String userId = SessionManager.getInstance().getUser().getUserId();
                        // TextUtils.equals tolerates null on either side; only a conference whose
                        // owner equals the current user id gets the owner result screen.
                        if (TextUtils.equals(conference.info.getOwner(), userId)) {
                            // 会议主持人
                            ConferenceResultForOwnerActivity.start4(getActivity(), conference.info.getConferenceNumber());
                        } else {
                            // 参加者
                            ConferenceResultForVisitorActivity.start(getActivity(), conference.info.getConferenceNumber());
                        }
                        return true;
                    }
                    // Unknown child types are logged and false is returned so the list falls back
                    // to its default click handling.
                    LogUtils.logWarning(tag, "unknown obj:" + obj);
                    return false;
                }
            });

            listView.setOnItemLongClickListener((parent, view, position, id) -> {
                // Group and child positions come from tags stored on the row view, not from the
                // flat position argument.
                int groupPosition = (int) view.getTag(R.id.tag_group),
                    childPosition = (int) view.getTag(R.id.tag_child);
                // Index 2 is roomGroup per the adapter array order; long-presses elsewhere still
                // return true, consuming the event with no action.
                if (2 == groupPosition) {
                    Object obj = adapter.getChild(groupPosition, childPosition);
                    if (obj instanceof MeetingRoom) {
                        MeetingRoom room = (MeetingRoom)obj;
                        // 如果是管理员会议室 则不能删除
                        if (room.isAdmin()) return false;
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(room.getName());
                            // The dialog has a single "取消关注" item; choosing it unfollows the room
                            // for the current user.
                            builder.setItems(new String[] {"取消关注"}, (dialog, which) -> {
                                String userId = SessionManager.getInstance().getUser().getUserId();
                                unfollowRoom(room, userId);
                            });
                            builder.show();
                        }
                    }
                }
                return true;
            });

            // Array order fixes the group indexes used by the long-click handler: 0 assistant, 1
            // read, 2 rooms.
            adapter = new RoomListAdapter(getActivity(), new ListHolder[]{assistantGroup, readGroup, roomGroup});
            listView.setAdapter(adapter);
            for (int i=0;i<adapter.getGroupCount();i++) {
                listView.expandGroup(i);
            }

            refreshLayout = rootView.findViewById(R.id.refresh);
            refreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light, android.R.color.holo_red_light,
                    android.R.color.holo_red_light, android.R.color.holo_red_light);
            // A pull while a load is pending returns early in loadData2; the pending callback then
            // stops the spinner.
            refreshLayout.setOnRefreshListener(() -> loadData2());

            roomLoader = new HelperMessageRepo(getActivity(), SessionManager.getInstance().getUser().getUserId());
            conferenceRepo = new MeetingRoomCache(getActivity());
            // Cached rooms are shown immediately so the list is populated before any network
            // refresh completes.
            conferenceRepo.loadCache();
            roomGroup.replaceAll(conferenceRepo.getRooms());
            adapter.notifyDataSetChanged();
        }
        // 复用 rootView 前先从原父布局中移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void loadData2() {
        // Drops the call while a room refresh is outstanding.
        if (loading) return;
        loading = true;
        statusText.setText(R.string.loading);
        // 加载会议室列表
        conferenceRepo.refresh(new MeetingRoomCache.RoomCallback() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onError(boolean session, int code, int subCode, String errText) {
                statusText.setText(R.string.load_error);
                // Joins text and sub-code, e.g. errText "Bad request" with subCode 12 shows "Bad
                // request(12)".
                showToast(String.format("%s(%d)", errText, subCode));
                refreshLayout.setRefreshing(false);
                loading = false;

                // 发生了会话过期的异常
                if (session) {
                    // A session-expiry error also ends the login and leaves this screen.
                    MainTabActivity.logout(getActivity());
                }
            }
            @Override
            public void onSuccess() {
                statusText.setText(R.string.app_name);
                refreshLayout.setRefreshing(false);
                loading = false;
                // Both groups are refilled from the repository, then status polling starts on the
                // fresh candidates.
                roomGroup.replaceAll(conferenceRepo.getRooms());
                readGroup.replaceAll(conferenceRepo.candidates);
                pollConferenceStatus();
                adapter.notifyDataSetChanged();
            }
        });

        // 会享助手消息
        roomLoader.loadMessages(new HelperMessageRepo.HelperMessageCallback() {
            // Kept across both callbacks of this load: when latest is null the previous contents
            // (empty on the first call) are published again, so the group either stays empty or
            // keeps its last summary.
            final ArrayList<ChatMessage> messages = new ArrayList<>();
            @Override
            public void onLatestLoaded(HelperMessage latest, int count) {
                if (latest != null) {
                    messages.clear();
                    messages.add(new ChatMessage("会享助手", latest.summary, latest.timestamp, count));
                }
                assistantGroup.replaceAll(messages);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onUnreadCounted(HelperMessage message, int count) {
                // Unread-count updates reuse the same path, rebuilding the single summary row with
                // the new count.
                this.onLatestLoaded(message, count);
            }
        });
    }

    private void pollConferenceStatus() {
        // Iterates over a copy because the callbacks below remove entries from
        // conferenceRepo.candidates, so those removals never change the list being walked.
        ArrayList<ConferenceInfo> list = new ArrayList<>(conferenceRepo.candidates);
        for (int i=0;i<list.size();i++) {
            final ConferenceInfo info = list.get(i);
            SessionManager.getInstance().getConferenceV2(info.info.getConferenceNumber(), new SessionAwareCallback() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        ConferenceInfo conferenceInfo = new ConferenceInfo(jsonObject);
                        // Each fetched conference is saved to the per-user record store; once
                        // started or ended it leaves candidates and is no longer polled.
                        readRecordStore.saveConference(conferenceInfo.info, conferenceInfo.json);
                        if (conferenceInfo.isStarted() || conferenceInfo.isEnded()) {
                            conferenceRepo.candidates.remove(info);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        CrashLogger.logException(ex);
                    }
                }
                @Override
                public void onApiError(int category, int code, String errText) {
                    // Treats the response as not-found when the category is 404 or the code's
                    // decimal text starts with "404"; appending "000" keeps substring(0, 3) in
                    // range, e.g. 404001 gives "404001000" and matches, while 4 gives "4000" and
                    // yields "400".
                    if (category == 404 || (code + "000").substring(0, 3).equals("404")) {
                        // A conference the server no longer has is deleted from the local record
                        // store and dropped from candidates.
                        readRecordStore.removeConference(info.info.getConferenceNumber());
                        conferenceRepo.candidates.remove(info);
                        adapter.notifyDataSetChanged();
                    }
                }
                @Override
                public void onSessionExpired(int httpCode, int subCode, String msg) {
                }
            });
        }
        // Reschedules only when the snapshot was non-empty, so one more run happens after the last
        // candidate is removed, finds an empty list and ends the chain.
        if (list.size() > 0) {
            pollHandler.postDelayed(this::pollConferenceStatus, 60000);
        }
    }

    private void unfollowRoom(final MeetingRoom room, String userId) {
        // The loading dialog stays up until the server answers; each of the three callbacks
        // dismisses it.
        final LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.show();

        // On success only the local roomGroup entry is removed; the room list is not reloaded from
        // the server.
        SessionManager.getInstance().getConfroomFollower(room.getRoomId(), userId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String s) {
                dialog.dismiss();
                roomGroup.remove(room);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onApiError(int category, int code, String errText) {
                dialog.dismiss();
                showToast(errText);
            }
            @Override
            public void onSessionExpired(int httpCode, int subCode, String msg) {
                dialog.dismiss();
                // Session expiry during unfollow logs the user out like the refresh path does.
                MainTabActivity.logout(getActivity());
            }
        });
    }
}
