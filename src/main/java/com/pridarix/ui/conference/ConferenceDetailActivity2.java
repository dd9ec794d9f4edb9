/*
 * Shows one conference's details, looked up by the id passed in the "key_conf_id" extra. It first
 * renders from a locally cached JSON response, then refreshes from the server on every onStart and
 * on pull-to-refresh. loadDetail fetches the data and parseDetail fills conferenceInfo,
 * memberList, sharingList and the owner fields, then calls renderDetail. renderDetail picks the
 * visible sections and buttons from the conference state, whether the current user is the owner,
 * and the user's own invitation state. Each user action calls SessionManager and reloads through
 * loadDetail on success. A handler ticks once a second to count down to a scheduled start.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridarix.R;
import com.pridarix.adapter.ConferenceDetailMemberRecycleViewAdapter;
import com.pridarix.adapter.ConferenceDetailSharingFileRecycleViewAdapter;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.db.conference.ConferenceInfoDao;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.CommonPersonDetailActivity;
import com.pridarix.ui.ContactsEntryActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.YunNetDiskForConferenceRoomActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.ui.widget.dialog.RejectInvitationDialog;
import com.pridarix.ui.widget.dialog.RejectReasonDialog;
import com.pridarix.util.ImageLoader;
import com.pridarix.wxapi.WXEntryActivity;
import app.logging.DateUtils;
import app.logging.LogUtils;
import app.net.callback.ActionResultCallback;
import app.net.callback.PlainResultCallback;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import com.obvora.model.Agenda;
import com.obvora.model.Attendee;
import com.obvora.model.DialinRequest;
import com.obvora.model.InviteList;
import com.obvora.model.Person;
import com.obvora.model.call.ConferenceDetail;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.SharingFile;
import f.g.share.WeChatShare;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceDetailActivity2 extends AbstractPermissionActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * The message code for countdown ticks; renderDetail removes pending ones before restarting
     * the chain, and onDestroy removes them.
     */
    private final int COUNTDOWN_MESSAGE = 0x111;
    private final int statusTwo = 2;
    private final int statusThree = 3;
    /**
     * Read from the "key_conf_id" extra in onCreate and used as the id for every SessionManager
     * request and for the local cache lookup.
     */
    private String confId;
    /**
     * Set from the session user in onCreate; compared with the conference owner and member ids to
     * decide which controls show, and also used to key the local cache.
     */
    private String currentUserId;
    private String currentUserName;
    /**
     * Despite the name, parseDetail stores the owner member's avatar URL here, and renderDetail
     * passes it to ImageLoader for the owner image.
     */
    private String ownerUserId;
    /**
     * Taken from ownerInfo.nickname in the response; shown as the owner label and used in the
     * shared invitation text.
     */
    private String ownerNickname = null;

    /**
     * The attendee whose id equals the conference owner; it is kept out of memberList, and the
     * owner image click does nothing while it is still null.
     */
    private Attendee ownerMember;

    /**
     * One instance reused for the life of the activity; each parse overwrites it through
     * parseFromJson instead of replacing it.
     */
    private ConferenceDetail conferenceInfo = new ConferenceDetail();
    /**
     * Non-owner attendees only, cleared and refilled on every parse; renderDetail shows its size
     * as the member count.
     */
    private ArrayList<Attendee> memberList = new ArrayList<>();
    private ArrayList<SharingFile> sharingList = new ArrayList<>();

    private ConferenceDetailMemberRecycleViewAdapter memberAdapter;
    private ConferenceDetailSharingFileRecycleViewAdapter sharingFileAdapter;

    /**
     * Keeps at most one detail request in flight; every callback branch of loadDetail resets it,
     * or later refreshes would be ignored.
     */
    private boolean isLoading = false;
    /**
     * While true and no cached content is visible, loadDetail shows a loading message in the empty
     * view; it is cleared after the first successful network load.
     */
    private boolean isFirstLoad = true;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View mainContentLayout;
    private TextView emptyView;
    private View dividerView;
    private View memberAddButton;
    private View sharingAddButton;
    private Button deleteConferenceButton;
    private View schedMainContentLayout;

    private ImageButton moreButton;

    private View opusEntryView;
    private TextView opusFilesCountTextView;



    private Button weixinShareButton;


    private View chatLayout;


    private View sharingFileLayout;
    private RecyclerView sharingFileRecyclerView;
    private TextView sharingFileCountView;
    private View takePartLayout;
    private View bottomBarLayout;
    private Button joinConferenceButton;
    private Button reconveneButton;
    private Button rejectButton;
    private Button agreeButton;


    private TextView confStateTextView;

    private TextView subjectTextView;
    private TextView confNoTextView;
    private TextView contentTextView;
    private TextView ownerTextView;
    private ImageView ownerImageView;
    private TextView conferenceDateTextView;
    private TextView conferenceTimeTextView;
    private View runningDateLayout;
    private View schedTimeLayout;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private TextView remainingTimeTextView;
    private RecyclerView membersRecyclerView;
    private TextView memberCountTextView;

    /**
     * Drives the countdown for a scheduled conference: each tick recomputes the seconds left from
     * the schedule time, shows them, and posts the next tick one second later. Once the start time
     * has passed it shows a started message and reloads instead of posting again, so the chain
     * stops unless a new render restarts it. Example: scheduled 90 seconds from now gives remain
     * 90, which is formatted by formatCountdown.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Ticks can still arrive after the activity starts finishing; skipping them avoids
            // touching views and reloading for a closing screen.
            if ( isFinishing() ) {
                return;
            }
            if (msg.what == COUNTDOWN_MESSAGE) {

                // Both values are cut down to whole seconds, so remain is a whole number of
                // seconds, as formatCountdown expects.
                long startTime = conferenceInfo.getScheduleTimeMillis() / 1000;
                long now = System.currentTimeMillis() / 1000;
                long remain = startTime - now;
                if ( remain < 0 ) {
                    remainingTimeTextView.setText("已开始，请刷新");
                    loadDetail();
                } else {
                    remainingTimeTextView.setText(formatCountdown(remain));
                    sendEmptyMessageDelayed(COUNTDOWN_MESSAGE, 1000);
                }
            }
        }
    };

    /**
     * Turns seconds left into countdown text. At or above one day (86400 seconds) it shows whole
     * days only, so 200000 seconds gives 2 days. Below that it uses DateUtils.formatDuration, and
     * a negative value gives an empty string.
     */
    private static String formatCountdown(long remain) {
        if (remain >= 0x15180) {    // 计算天数
            long days = remain / 0x15180;
            return "距离会议开始还有 $days 天".replace("$days", String.valueOf(days));
        } else if (remain >= 0) {
            return "距离会议开始还有 $time".replace("$time", DateUtils.formatDuration(remain, true));
        }
        return "";
    }

    /**
     * Starts the detail screen for a result; deleteConference later returns result code 3 with the
     * deleted id in "extra_conference_id".
     */
    public static void start(Activity activity, String confId, int requestCode) {
        Intent intent = new Intent(activity, ConferenceDetailActivity2.class);
        intent.putExtra("key_conf_id", confId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the activity variant, but the result is delivered to the given fragment.
     */
    public static void start(Context context, Fragment fragment, String confId, int requestCode) {
        Intent intent = new Intent(context, ConferenceDetailActivity2.class);
        intent.putExtra("key_conf_id", confId);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the screen without expecting a result.
     */
    public static void start(Context content, String confId) {
        Intent intent = new Intent(content, ConferenceDetailActivity2.class);
        intent.putExtra("key_conf_id", confId);
        content.startActivity(intent);
    }

    /**
     * The popup has a single item with id 3, which cancels the reservation after a confirmation
     * dialog.
     */
    private void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenu().add(0, 3, 0, "取消预约");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if ( item.getItemId() == 3 ) {
                    new AlertDialog.Builder(activity)
                            .setMessage("是否取消当前预约会议?")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelConference();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Builds the member action list from the member's schedule state. The which index is the
     * position in the string array, so reordering an array means changing the matching branches.
     * State 0 offers re-invite, state 3 offers the rejection reason, and both offer the profile
     * and removal.
     */
    private void showMemberMenu(final Attendee member) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(member.getNickName());
        if ( member.getScheduleState() == 0 ) {
            builder.setItems(new String[] {"重新邀请","查看成员资料","移除"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( which == 0 ) {
                        // Re-invitation goes through kickMember, which sends the member id back to
                        // the server with addMembers.
                        kickMember(conferenceInfo.getConferenceNumber(), member.getUserId());
                    } else if ( which == 1 ) {
                        Person speaker = new Person(member.getUserId(), member.getNickName(), member.getAvatarUrl(),
                                member.getDepartment(), member.getTag(), member.getMobile());
                        CommonPersonDetailActivity.start(activity, speaker);
                    } else if ( which == 2 ) {
                        removeMember(conferenceInfo.getConferenceNumber(), member.getUserId(), member.getNickName());
                    }
                }
            });
        } else if ( member.getScheduleState() == 3 ) {
            builder.setItems(new String[] {"拒绝原因","查看成员资料","移除"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( which == 0 ) {
                        new RejectReasonDialog(activity, member)
                                .setOnRejectReasonListener(new RejectReasonDialog.OnRejectReasonListener() {
                                    @Override
                                    public void onConfirm(String reason) {
                                        // Confirming the rejection-reason dialog re-invites the
                                        // member the same way as the re-invite item.
                                        kickMember(conferenceInfo.getConferenceNumber(), member.getUserId());
                                    }
                                })
                                .show();
                    } else if ( which == 1 ) {
                        Person speaker = new Person(member.getUserId(), member.getNickName(), member.getAvatarUrl(),
                                member.getDepartment(), member.getTag(), member.getMobile());
                        CommonPersonDetailActivity.start(activity, speaker);
                    } else if ( which == 2 ) {
                        removeMember(conferenceInfo.getConferenceNumber(), member.getUserId(), member.getNickName());
                    }
                }
            });
        } else {
            builder.setItems(new String[] {"查看成员资料","移除"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( which == 0 ) {
                        Person speaker = new Person(member.getUserId(), member.getNickName(), member.getAvatarUrl(),
                                member.getDepartment(), member.getTag(), member.getMobile());
                        CommonPersonDetailActivity.start(activity, speaker);
                    } else if ( which == 1 ) {
                        removeMember(conferenceInfo.getConferenceNumber(), member.getUserId(), member.getNickName());
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Sends one DialinRequest for the member through addMembers and reloads the details on
     * success. Both failure callbacks only close the loading dialog and show no message.
     */
    private void kickMember(String conferenceId, String memberId) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().addMembers(conferenceId, new JSONArray().put(new DialinRequest(memberId, false)), new SessionAwareCallback() {
            @Override
            public void onApiError(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
            }
            @Override
            public void onSessionExpired(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
            }
            @Override
            public void onSuccess(String result) {
                dialog.dismiss();
                loadDetail();
            }
        });
    }

    /**
     * Sends the conference and member ids through SessionManager.getConferenceUser; on completion
     * it reloads so the member list reflects the server. A failure only closes the dialog.
     */
    private void removeMember(String conferenceId, String memberId, String name) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().getConferenceUser(conferenceId, memberId, new ActionResultCallback() {
            @Override
            public void onComplete() {
                dialog.dismiss();
                loadDetail();
            }
            @Override
            public void onFailure(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the conference from the server with getConferenceV2 and hands the raw JSON to
     * parseDetail, which also renders. While a request is pending, further calls (onStart,
     * pull-to-refresh, retry taps, countdown expiry) are dropped by the isLoading guard.
     */
    private void loadDetail() {
        if ( !isLoading ) {
            isLoading = true;

            // The loading text and removal of the retry listener apply only before any content has
            // been shown, so a screen rendered from cache is not replaced by a loading message.
            if (isFirstLoad && mainContentLayout.getVisibility() != View.VISIBLE) {
                emptyView.setText("正在加载数据......");
                emptyView.setOnClickListener(null);
            }

            SessionManager.getInstance().getConferenceV2(confId, new SessionAwareCallback() {
                @Override
                public void onSuccess(String result) {
                    // Parse first, then cache the raw response only if it parsed, so the next
                    // onCreate can render without waiting for the network.
                    if (!parseDetail(result)) {
                        isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        emptyView.setText("数据加载失败，请点击重试");
                        emptyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadDetail();
                            }
                        });
                        return;
                    }
                    // The raw response is cached under the current user so the next onCreate can
                    // parse and render it straight away.
                    new ConferenceInfoDao(activity, currentUserId).saveConference(conferenceInfo, result);
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    isFirstLoad = false;
                    mainContentLayout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                @Override
                public void onSessionExpired(int statusCode, int errno, String errmsg) {
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    showToast(errmsg);
                    // On session expiry the main tab screen is started; this activity is not
                    // finished here.
                    MainTabActivity.start(activity);
                }
                @Override
                public void onApiError(int statusCode, int errno, String errmsg) {
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    // Error number 404 means the server has no such conference: the empty view is
                    // cleared and a dialog finishes the activity on confirm.
                    if (errno == 404) {
                        emptyView.setText("");
                        new AlertDialog.Builder(activity)
                                .setMessage("会议数据已不存在")
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ConferenceDetailActivity2.this.finish();
                                    }
                                })
                                .show();
                    } else {
                        // Any other API error turns the empty view into a tap-to-retry prompt that
                        // calls loadDetail again.
                        emptyView.setText("数据加载失败，请点击重试");
                        emptyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadDetail();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the screen can be opened from a context that is not an
     * activity.
     */
    public static void startWithNewTask(Context context, String confId) {
        Intent intent = new Intent(context, ConferenceDetailActivity2.class);
        intent.putExtra("key_conf_id", confId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Chooses the date pattern by how close the millisecond time is: today or tomorrow give a day
     * word plus HH:mm, the current year drops the year, and any other time shows the full date.
     * Example: a time tomorrow at 09:30 comes out as the tomorrow word followed by 09:30.
     */
    private String formatStartTime(long time) {
        String dateFormat = "yyyy年MM月dd日 HH:mm";
        if (DateUtils.isToday(time)) {
            dateFormat = "今天 HH:mm";
        } else if (DateUtils.isTomorrow(time)) {
            dateFormat = "明天 HH:mm";
        } else if (DateUtils.isThisYear(time)) {
            dateFormat = "MM月dd日 HH:mm";
        }
        return DateUtils.normalizeDateString(time, dateFormat);
    }

    /**
     * Parses a full detail response into the activity's fields, then renders it. It returns false
     * on any exception; a missing members or sharings array, a missing ownerInfo or a missing
     * nickname all fail through a null or a JSONException. Fields assigned before the failure keep
     * their new values, but renderDetail runs only after every part has parsed.
     */
    private boolean parseDetail(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject confObject = jsonObject.optJSONObject("confdoc");
            conferenceInfo.parseFromJson(confObject);

            JSONArray membersArray = jsonObject.optJSONArray("members");
            memberList.clear();
            for (int i = 0; i < membersArray.length(); ++i) {
                Attendee member = Attendee.fromJson(i, membersArray.getJSONObject(i));
                // The owner is split off into ownerMember and ownerUserId, so the member list and
                // its count never include the owner.
                if (TextUtils.equals(member.getUserId(), conferenceInfo.getOwner())) {
                    ownerUserId = member.getAvatarUrl();
                    ownerMember = member;
                } else {
                    memberList.add(member);
                }
                // When the current user's own schedule state is -1, getInvitation is sent with a
                // null callback, so its result is never handled here.
                if (TextUtils.equals(member.getUserId(), currentUserId) && member.getScheduleState() == -1) {
                    SessionManager.getInstance().getInvitation(confId, currentUserId, null);
                }
            }

            JSONArray sharingsArray = jsonObject.optJSONArray("sharings");
            sharingList.clear();
            for (int i = 0; i < sharingsArray.length(); i++) {
                sharingList.add(SharingFile.fromJson(i, sharingsArray.getJSONObject(i)));
            }
            JSONObject ownerInfoJsonObject = jsonObject.optJSONObject("ownerInfo");
            ownerNickname = ownerInfoJsonObject.getString("nickname");

            // Rendering happens inside the try, so an exception while updating views also makes
            // the parse report failure.
            renderDetail();


        } catch (Exception ex) {
            LogUtils.logException(ex);
            return false;
        }
        return true;
    }

    /**
     * Sends the user's rejection reason through stopScheduling; on completion it reloads, and an
     * expired session sends the user to the main tab.
     */
    private void rejectInvitation(String reason) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().stopScheduling(confId, reason, new SessionEndCallback() {
            @Override
            public void onApiError(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
                showToast(errmsg);
            }
            @Override
            public void onSessionExpired(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
                showToast(errmsg);
                MainTabActivity.start(activity);
            }
            @Override
            public void onComplete() {
                loadDetail();
                dialog.dismiss();
            }
        });
    }

    /**
     * Binds every view and listener; it must run before the first parse, because loadDetail and
     * renderDetail use these fields. Controls that depend on the conference state start hidden
     * until renderDetail decides on them.
     */
    private void initViews() {

        mainContentLayout = findViewById(R.id.main_content_layout);
        emptyView = (TextView) findViewById(R.id.empty_view);
        dividerView= findViewById(R.id.divider_view);
        memberAddButton = findViewById(R.id.member_add_btn);
        memberAddButton.setOnClickListener(this);
        sharingAddButton = findViewById(R.id.sharing_add_btn);
        sharingAddButton.setOnClickListener(this);

        confStateTextView = (TextView) findViewById(R.id.conf_state_txtview);
        schedMainContentLayout = findViewById(R.id.sched_main_content_layout);
        schedMainContentLayout.setVisibility(View.GONE);

        moreButton = (ImageButton) findViewById(R.id.topbar_more_btn);
        moreButton.setOnClickListener(this);
        moreButton.setVisibility(View.INVISIBLE);
        deleteConferenceButton = (Button) findViewById(R.id.delete_conference_btn);
        deleteConferenceButton.setOnClickListener(this);
        deleteConferenceButton.setVisibility(View.INVISIBLE);


        subjectTextView = (TextView) findViewById(R.id.subject_txtview);
        confNoTextView = (TextView) findViewById(R.id.confno_txtview);
        contentTextView = (TextView) findViewById(R.id.content_txtview);

        runningDateLayout = findViewById(R.id.conference_running_date_layout);
        conferenceDateTextView = (TextView) findViewById(R.id.conference_date_txtview);
        conferenceTimeTextView = (TextView) findViewById(R.id.conference_time_txtview);

        schedTimeLayout = findViewById(R.id.schedtime_layout);
        startTimeTextView = (TextView) findViewById(R.id.start_time_txtview);
        endTimeTextView = (TextView) findViewById(R.id.end_time_txtview);
        remainingTimeTextView = (TextView) findViewById(R.id.remaining_time_txtview);

        ownerImageView = (ImageView) findViewById(R.id.owner_imageview);
        ownerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ownerMember != null) {
                    CommonPersonDetailActivity.start(activity, new Person(ownerMember.getUserId(), ownerMember.getNickName(),
                            ownerMember.getAvatarUrl(), ownerMember.getDepartment(), ownerMember.getTag(), ownerMember.getMobile()));
                }
            }
        });
        ownerTextView = (TextView) findViewById(R.id.owner_txtview);

        memberCountTextView = (TextView) findViewById(R.id.memeber_count_txtview);
        membersRecyclerView = (RecyclerView) findViewById(R.id.members_recyclerview);
        membersRecyclerView.setHasFixedSize(true);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        memberAdapter = new ConferenceDetailMemberRecycleViewAdapter(activity);
        memberAdapter.setOnMemberClickListener(new ConferenceDetailMemberRecycleViewAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(Attendee member) {
                // Only the owner gets the member menu, and only for members in schedule state 0 or
                // 3; any other click is only logged.
                if (TextUtils.equals(conferenceInfo.getOwner(), currentUserId) && (member.getScheduleState() == 0 || member.getScheduleState() == 3)) {
                    showMemberMenu(member);
                } else {
                    LogUtils.logDebug(tag, "已屏蔽查看个人信息功能");
                }
            }
        });
        membersRecyclerView.setAdapter(memberAdapter);

        opusEntryView = findViewById(R.id.opus_entry_view);
        opusEntryView.setVisibility(View.GONE);
        opusEntryView.setOnClickListener(this);
        opusFilesCountTextView = (TextView) findViewById(R.id.opus_files_count_txtview);
        chatLayout = findViewById(R.id.chat_layout);
        chatLayout.setOnClickListener(this);

        sharingFileCountView = (TextView) findViewById(R.id.sharingfile_count_txtview);
        sharingFileRecyclerView = (RecyclerView) findViewById(R.id.sharingfile_rcylview);
        sharingFileLayout = findViewById(R.id.sharingfile_layout);
        sharingFileRecyclerView.setHasFixedSize(true);
        sharingFileRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        sharingFileAdapter = new ConferenceDetailSharingFileRecycleViewAdapter(activity);
        sharingFileRecyclerView.setAdapter(sharingFileAdapter);


        joinConferenceButton = (Button) findViewById(R.id.join_conference_btn);
        joinConferenceButton.setOnClickListener(this);
        reconveneButton = (Button) findViewById(R.id.reconvence_btn);
        reconveneButton.setOnClickListener(this);
        weixinShareButton = (Button) findViewById(R.id.weixin_share_btn);
        weixinShareButton.setOnClickListener(this);

        takePartLayout = findViewById(R.id.take_part_layout);
        takePartLayout.setVisibility(View.INVISIBLE);
        rejectButton = (Button) findViewById(R.id.reject_btn);
        rejectButton.setOnClickListener(this);
        agreeButton = (Button) findViewById(R.id.agree_btn);
        agreeButton.setOnClickListener(this);
        bottomBarLayout = findViewById(R.id.bottom_bar_layout);
        bottomBarLayout.setVisibility(View.INVISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshContainer);
        // The same red is given for every step of the refresh spinner animation.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Updates all views from conferenceInfo, memberList and sharingList. The time area has three
     * forms: a scheduled conference in state 1 shows the planned start, the end and a live
     * countdown; a scheduled conference in state 4 shows the planned times only; anything else
     * shows the actual open time, the end time and the chat entry. The bottom controls are reset
     * first and then turned on for the conference state and the user's role.
     */
    private void renderDetail() {

        subjectTextView.setText(conferenceInfo.getSubject());
        confNoTextView.setText(String.format("编号:%s", conferenceInfo.getConferenceNumber()));
        ownerTextView.setText(ownerNickname);
        ImageLoader.displayImage(ownerUserId, ownerImageView);


        dividerView.setVisibility(View.GONE);

        // isScheduled marks a conference booked ahead of time; confStatusScheduled further
        // requires state 1, and only that case starts the countdown.
        boolean confRunning = conferenceInfo.isScheduled();
        boolean confStatusScheduled = confRunning && conferenceInfo.getState() == 1;
        boolean confStatusFinished = conferenceInfo.getState() == 4;

        // Recordings are hidden while the conference is still waiting in state 1, even if the list
        // has entries.
        if (conferenceInfo.getOpusRecords().size() != 0 && !confStatusScheduled) {
            opusEntryView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            opusFilesCountTextView.setText(String.valueOf(conferenceInfo.getOpusRecords().size()));
        } else {
            opusEntryView.setVisibility(View.GONE);
        }



        /* 预约中的会议显示预约开始时间、结束时间，以及距开始时间 */
        if ( confStatusScheduled ) {
            remainingTimeTextView.setVisibility(View.VISIBLE);
            schedTimeLayout.setVisibility(View.VISIBLE);
            runningDateLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);

            long beginTime = conferenceInfo.getScheduleTimeMillis();
            String startTime = formatStartTime(beginTime);
            startTimeTextView.setText(startTime);

            // The duration is in seconds and the schedule time in milliseconds, so the duration is
            // scaled before adding. Example: a 10:00 start with a duration of 3600 gives an end of
            // 11:00.
            long endTime = conferenceInfo.getDuration() * 1000 + conferenceInfo.getScheduleTimeMillis();
            endTimeTextView.setText(DateUtils.normalizeDateString(endTime, "-- HH:mm"));

            // Pending ticks are removed before the first tick is sent, so repeated renders do not
            // stack several one-second chains.
            timerHandler.removeMessages(COUNTDOWN_MESSAGE);
            timerHandler.sendEmptyMessage(COUNTDOWN_MESSAGE);

        } else {
            remainingTimeTextView.setVisibility(View.GONE);
            // A scheduled conference in state 4 keeps the planned start and end display but has no
            // countdown and no chat entry.
            if ( confRunning && confStatusFinished ) {
                schedTimeLayout.setVisibility(View.VISIBLE);
                runningDateLayout.setVisibility(View.GONE);
                chatLayout.setVisibility(View.GONE);
                long beginTime = conferenceInfo.getScheduleTimeMillis();
                String startTime = formatStartTime(beginTime);
                startTimeTextView.setText(startTime);
                long endTime = conferenceInfo.getDuration() * 1000 + conferenceInfo.getScheduleTimeMillis();
                endTimeTextView.setText(DateUtils.normalizeDateString(endTime, "-- HH:mm"));
            } else {
                schedTimeLayout.setVisibility(View.GONE);
                runningDateLayout.setVisibility(View.VISIBLE);
                chatLayout.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                // Open and end times are in seconds and are multiplied by 1000 for formatting; an
                // end time of 0 shows the until-now text instead of a clock time.
                conferenceDateTextView.setText(DateUtils.normalizeDateString(conferenceInfo.getOpenTime() * 1000, "yyyy-MM-dd (E) "));
                long beginTime = conferenceInfo.getOpenTime();
                long endTime = conferenceInfo.getEndTime();
                String timeRangeText = DateUtils.normalizeDateString(beginTime * 1000, "HH:mm") +
                        "-- " + (endTime == 0 ? "至今" : DateUtils.normalizeDateString(endTime * 1000, "HH:mm"));
                conferenceTimeTextView.setText(timeRangeText);
            }
        }

        ArrayList<Agenda> contentArray = conferenceInfo.getAgendas();
        if ( contentArray == null || contentArray.size() == 0 ) {
            schedMainContentLayout.setVisibility(View.GONE);
        } else {
            schedMainContentLayout.setVisibility(View.VISIBLE);
            String content = "";
            for ( int i = 0; i < contentArray.size(); ++i ) {
                // Agenda titles are numbered from 1, one per line, e.g. "1.Intro\n2.Review\n".
                content += ((i + 1) + "." + contentArray.get(i).title + "\n");
            }
            contentTextView.setText(content);
        }

        memberCountTextView.setText("(" + memberList.size() + ")");
        memberAdapter.replaceItems(memberList);

        sharingFileCountView.setText("(" + sharingList.size() + ")");
        sharingFileAdapter.replaceItems(sharingList);
        sharingFileLayout.setVisibility(sharingList.size() > 0 ? View.VISIBLE : View.GONE);

        // 底部

        /* 会议状态 1:预约 3:结束 4:取消 */
        int conferenceStatus = conferenceInfo.getState();
        // Every state-dependent control is hidden first, so a re-render after a state change never
        // leaves a button from the previous state visible.
        bottomBarLayout.setVisibility(View.VISIBLE);
        takePartLayout.setVisibility(View.GONE);
        joinConferenceButton.setVisibility(View.GONE);
        reconveneButton.setVisibility(View.GONE);
        deleteConferenceButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        weixinShareButton.setVisibility(View.GONE);
        memberAddButton.setVisibility(View.GONE);
        sharingAddButton.setVisibility(View.GONE);
        confStateTextView.setVisibility(View.VISIBLE);

        // Ended (3) and canceled (4) conferences offer record deletion to everyone and reconvening
        // to the owner only.
        if (4 == conferenceStatus || 3 == conferenceStatus) {
            /* 结束：已结束 */ // 取消：已取消
            deleteConferenceButton.setVisibility(View.VISIBLE);
            if (TextUtils.equals(conferenceInfo.getOwner(), currentUserId)) {
                reconveneButton.setVisibility(View.VISIBLE);
            }
            // A scheduled conference canceled before it ran gets the gray canceled label, and its
            // bottom bar is hidden.
            if (confRunning && 4 == conferenceStatus) {
                confStateTextView.setText("已被取消");
                confStateTextView.setBackgroundResource(R.drawable.label_corner_gray);
                bottomBarLayout.setVisibility(View.GONE);
            } else {
                confStateTextView.setText("已结束");
                confStateTextView.setBackgroundResource(R.drawable.label_corner_red);
            }

        } else if (confStatusScheduled) {
            /* 预约中：主持人可管理会议，受邀成员可应答邀请 */
            if (TextUtils.equals(conferenceInfo.getOwner(), currentUserId)) {
                moreButton.setVisibility(View.VISIBLE);
                weixinShareButton.setVisibility(View.VISIBLE);
                memberAddButton.setVisibility(View.VISIBLE);
                sharingAddButton.setVisibility(View.VISIBLE);
            } else {
                // An invitee sees the accept and reject controls unless their own state is 2 or 3,
                // and may add shared files only in state 2.
                for (Attendee member : memberList) {
                    if (member != null && TextUtils.equals(member.getUserId(), currentUserId)) {
                        if (member.getScheduleState() != 2 && member.getScheduleState() != 3) {
                            takePartLayout.setVisibility(View.VISIBLE);
                        }
                        if (member.getScheduleState() == 2) {
                            sharingAddButton.setVisibility(View.VISIBLE);

                        }
                    }
                }
            }
            // INVISIBLE rather than GONE keeps the label's space in the layout while the
            // conference is waiting.
            confStateTextView.setVisibility(View.INVISIBLE);
        } else {
            /* 开始：进行中 */
            joinConferenceButton.setVisibility(View.VISIBLE);
            confStateTextView.setText("进行中");
            confStateTextView.setBackgroundResource(R.drawable.label_corner_green);
        }

    }

    /**
     * Sends the conference number to cancelSchedule and reloads on success, so the canceled state
     * is rendered from the server response.
     */
    private void cancelConference() {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().cancelSchedule(conferenceInfo.getConferenceNumber(), new PlainResultCallback() {
            @Override
            public void onFailure(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
                showToast(errmsg);
            }
            @Override
            public void onSuccess(String result) {
                dialog.dismiss();
                loadDetail();
            }
        });
    }

    /**
     * Accepts the invitation through getScheduleState for this conference, then reloads so the
     * accept and reject controls update.
     */
    private void agreeInvitation() {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        SessionManager.getInstance().getScheduleState(confId, new SessionEndCallback() {
            @Override
            public void onApiError(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
                showToast(errmsg);
            }

            @Override
            public void onSessionExpired(int statusCode, int errno, String errmsg) {
                dialog.dismiss();
                showToast(errmsg);
                MainTabActivity.start(activity);
            }

            @Override
            public void onComplete() {
                loadDetail();
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs only when checkNetwork passes. On completion, or on error number 404, it returns result
     * code 3 with the conference id in "extra_conference_id" and finishes, so the caller can drop
     * the entry. Other errors only show a toast.
     */
    private void deleteConference() {
        if (checkNetwork()) {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            SessionManager.getInstance().getConferenceInfo(confId, new SessionEndCallback() {
                @Override
                public void onComplete() {
                    dialog.dismiss();

                    Intent data = new Intent();
                    data.putExtra("extra_conference_id", confId);
                    setResult(3, data);

                    finish();
                }

                @Override
                public void onSessionExpired(int statusCode, int errno, String errmsg) {
                    dialog.dismiss();
                    showToast(errmsg);
                    MainTabActivity.start(activity);
                }

                @Override
                public void onApiError(int statusCode, int errno, String errmsg) {
                    dialog.dismiss();
                    if (errno == 404) {
                        Intent data = new Intent();
                        data.putExtra("extra_conference_id", confId);
                        setResult(3, data);
                        finish();
                    } else {
                        showToast(errmsg);
                    }
                }
            });
        }
    }

    /**
     * Joining first asks for the microphone permission; the work continues in onMicPermitted once
     * it is granted.
     */
    private void joinConference() {
        requestMicPermission();
    }

    @Override
    protected void onMicPermitted() {
        // After the network check passes the activity always finishes, but the conference screen
        // opens only when both the conference id and the user id are non-empty.
        if (checkNetwork()) {
            if (!TextUtils.isEmpty(confId) && !TextUtils.isEmpty(currentUserId)) {
                ConferenceMainTabActivity.launchConference(activity, new ConferenceArgument(confId, currentUserId, currentUserName));
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 256 is the contact picker started by the member add button. Each picked
        // contact becomes a phone invite, and the list is sent only when it has at least one
        // entry. Success reloads; failures show a toast.
        if (requestCode == 256 && resultCode == RESULT_OK) {
            if (data != null) {
                Serializable serializable = data.getSerializableExtra("extra_result_phone_data");
                if (serializable != null) {
                    ArrayList<ContactSelectable> contactList = (ArrayList<ContactSelectable>) serializable;
                    InviteList memberList = InviteList.create();
                    for (ContactSelectable contact : contactList) {
                        memberList.addPhoneInvite(contact.getPhone(), contact.getName());
                    }
                    if (memberList.length() != 0) {
                        SessionManager.getInstance().addMembers(conferenceInfo.getConferenceNumber(), memberList, new SessionAwareCallback() {
                            @Override
                            public void onSuccess(String result) {
                                loadDetail();
                            }
                            @Override
                            public void onSessionExpired(int statusCode, int errno, String errmsg) {
                                showToast(errmsg);
                            }
                            @Override
                            public void onApiError(int statusCode, int errno, String errmsg) {
                                showToast(errmsg);
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Routes every click registered with this listener in initViews by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.delete_conference_btn) {
            new AlertDialog.Builder(activity)
                    .setMessage("删除该记录？")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteConference();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } else if (id == R.id.opus_entry_view) {
            OpusPlayerActivity.start(activity, conferenceInfo.getOpusRecords());

        } else if (id == R.id.chat_layout) {
            ConferenceChatHistoryActivity.start(activity, conferenceInfo.getConferenceNumber());


        } else if (id == R.id.join_conference_btn) {
            joinConference();

        } else if (id == R.id.reconvence_btn) {
            ReconveneActivity.start(activity, currentUserId, confId);

        } else if (id == R.id.reject_btn) {
            new RejectInvitationDialog(activity)
                    .setOnRejectInvitationListener(new RejectInvitationDialog.OnRejectInvitationListener() {
                        @Override
                        public void onConfirm(String reason) {
                            rejectInvitation(reason);
                        }
                    })
                    .show();

        } else if (id == R.id.agree_btn) {
            agreeInvitation();

        } else if (id == R.id.topbar_more_btn) {
            showMoreMenu(v);

        } else if (id == R.id.member_add_btn) {
            ArrayList<String> usernames = memberAdapter.getMemberIds();
            // The ids already in the member list and their count go to the contact picker, and its
            // result comes back with request code 256.
            ContactsEntryActivity.launch(activity, usernames.size(), usernames.toArray(new String[0]), 256);

        } else if (id == R.id.sharing_add_btn) {
            ArrayList<String> sharingFileNames = sharingFileAdapter.getSharingFileNames();
            // Opens the cloud-disk picker for this conference with the names of the files already
            // shared, under request code 512.
            YunNetDiskForConferenceRoomActivity.start(activity, conferenceInfo.getConferenceNumber(), sharingFileNames, 512);

        } else if (id == R.id.weixin_share_btn) {
            StringBuilder sb = new StringBuilder();
            // The invitation text holds the scheduled time, owner, conference number and password,
            // one per line.
            sb.append("【时间】").append(DateUtils.normalizeDateString(conferenceInfo.getScheduleTimeMillis(), "yyyy年MM月dd日 HH:mm")).append("\n");
            sb.append("【发起人】").append(ownerNickname).append("\n");
            sb.append("【会议编号】").append(conferenceInfo.getConferenceNumber()).append("\n");
            sb.append("【会议密码】").append(conferenceInfo.getPassword()).append("\n");
            sb.append("请注意接听“示例会议”来电");
            // Shares a web page link built by SessionManager for the conference number, titled
            // with the subject and carrying the text above, then launches WXEntryActivity.
            new WeChatShare("YOUR_WECHAT_APP_ID", activity).shareWebpageWithResource(getResources(), R.drawable.ic_launcher, SessionManager.getInstance().getMobileConferenceUrl(conferenceInfo.getConferenceNumber()), "【会议通知】" + conferenceInfo.getSubject(), sb.toString(), 0);
            WXEntryActivity.launch(activity);

        }
    }



    /**
     * Renders from the cached response if it exists and parses; otherwise it shows the empty view
     * until onStart's network load completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_detail2);
        setTitle3(R.string.title_activity_conference_detail);

        initViews();

        Intent intent = getIntent();
        // A missing intent gives an empty id, which the check below reports with a toast.
        confId = intent != null ? intent.getStringExtra("key_conf_id") : "";

        if ( TextUtils.isEmpty(confId) ) {
            showToast("参数有误");
        } else {
            currentUserId = SessionManager.getInstance().getUser().getUserId();
            currentUserName = SessionManager.getInstance().getUser().getNickname();
            String result = new ConferenceInfoDao(activity, currentUserId).getContent(confId);
            // A missing or unparsable cache entry leaves the content hidden and the empty view
            // shown, so loadDetail shows its loading text.
            if ( TextUtils.isEmpty(result) || !parseDetail(result) ) {
                mainContentLayout.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                mainContentLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // Reset so the first network load still controls the empty view's loading text.
            isFirstLoad = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending ticks stops the countdown chain from posting again after the screen is
        // gone.
        timerHandler.removeMessages(COUNTDOWN_MESSAGE);
    }

    @Override
    public void onRefresh() {
        loadDetail();
    }

    /**
     * Reloads every time the screen becomes visible, for example after returning from the contact
     * picker or the reconvene screen, so the detail never stays on stale cached data.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadDetail();
    }
}
