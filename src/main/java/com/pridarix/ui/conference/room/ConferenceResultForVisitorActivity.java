/*
 * Shows one conference to a visitor as a scrolling list of rows; which rows appear and what they
 * say depend on the loaded conference state. onCreate builds the list, the header cover and the
 * empty indicator, then fills them from the per-user cache. onResume fetches fresh data through
 * SessionManager. applyData parses either source into the shared result field and saves only
 * network data back to the cache. ResultAdapter reads result on every layout pass to decide which
 * fixed groups get a child row. It binds each row and wires buttons that call session APIs and
 * then refresh, or that open related screens.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseExpandableAdapter;
import com.pridarix.callback.ScrollPositionListener;
import com.pridarix.db.conference.ConferenceInfoDao;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.cache.ConferenceInfo;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.AbstractPermissionActivity;
import com.pridarix.ui.conference.ConferenceChatHistoryActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.view.RoomCoverView;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.ui.widget.popup.InputPopupWindow;
import com.pridarix.ui.widget.popup.KnockPopup;
import com.obvora.model.Agenda;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.logging.DensityUtils;
import app.logging.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View.OnClickListener is implemented here only for the back button; list rows register their own
 * anonymous listeners inside the adapter's bind methods.
 */
public class ConferenceResultForVisitorActivity extends AbstractPermissionActivity implements View.OnClickListener {

    /**
     * Intent extra keys are qualified with the full class name to keep them apart from other
     * extras; startWithControl writes both and onCreate reads them.
     */
    private static final String EXTRA_CONFERENCE_ID =
            "com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity.EXTRA_CONFERENCE_ID";
    private static final String EXTRA_CONTROL =
            "com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity.EXTRA_CONTROL";

    private ImageButton backButton;
    private TextView titleView;
    private ExpandableListView listView;
    /**
     * Cover image added as a non-selectable list header; applyData sets its cover URL each time
     * data arrives.
     */
    private RoomCoverView headerView;
    private EmptyIndicatorView emptyView;

    private ResultAdapter adapter;
    /**
     * Passed to every SessionManager call and cache lookup; it comes only from the launching
     * Intent, so it is null if that extra was not set.
     */
    private String conferenceId;
    /**
     * When false, getChildrenCount hides the register, quit, invite and join rows; start passes
     * true, and a missing extra also yields true.
     */
    private boolean controlEnabled;
    /**
     * Parsed conference, null until the cache or the network supplies valid JSON. While it is null
     * every group reports zero children, so the bind methods and the child click handler can
     * dereference it without checks.
     */
    private ConferenceInfo result;

    /**
     * Per-user store of raw conference JSON keyed by conference id; it is built with the signed-in
     * user's id, so a logged-in session is required.
     */
    private ConferenceInfoDao cache;

    /**
     * Drops refreshData calls while a request is in flight; it is set before the request and
     * cleared in the success and API-error callbacks.
     */
    private boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_detail_for_visitor);

        Intent intent = getIntent();
        // Without an Intent there is no conference id to load, so the screen closes before any
        // view or the cache is touched.
        if (intent == null) {
            finish();
            return;
        }
        // The cache must exist before the cached-data load at the end of onCreate.
        cache = new ConferenceInfoDao(activity, SessionManager.getInstance().getUser().getUserId());

        conferenceId = intent.getStringExtra(EXTRA_CONFERENCE_ID);
        controlEnabled = intent.getBooleanExtra(EXTRA_CONTROL, true);

        titleView = (TextView) findViewById(R.id.tv_title);
        // The toolbar title starts fully transparent and fades in as the cover scrolls away.
        titleView.setAlpha(0f);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        listView = (ExpandableListView) findViewById(R.id.lv_content);
        listView.setOnScrollListener(new ScrollPositionListener(listView) {

            // Fade distance is 80% of 240dp, that is 192dp; on a density-2 screen this is 384px.
            final float threshold = DensityUtils.dpToPx(activity, 240.0F) * 0.8f;

            @Override
            protected void onOffsetChanged(int offset) {
                // Alpha grows linearly with the scroll offset and stays at 1 past the threshold;
                // with a 384px threshold, an offset of 192px gives 0.5.
                float value = (offset >= threshold) ? 1f : (offset / threshold);
                titleView.setAlpha(value);
            }
        });

        emptyView = (EmptyIndicatorView) findViewById(R.id.lv_empty);
        // Registered as the list's empty view; refreshData and its callbacks also set its
        // visibility directly to switch between loading, error and content.
        listView.setEmptyView(emptyView);

        // header view
        headerView = new RoomCoverView(activity);
        headerView.setMaskVisible(true);
        // isSelectable false keeps the cover from acting as a tappable list item.
        listView.addHeaderView(headerView, null, false);

        adapter = new ResultAdapter();
        listView.setAdapter(adapter);
        // Any collapse is undone at once, so every group stays expanded and its children stay
        // visible.
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                listView.expandGroup(groupPosition);
            }
        });
        // getGroupCount is a fixed 19, so all groups can be expanded before any data exists; child
        // counts are asked for again on each notifyDataSetChanged.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        // Child rows exist only once result is set, so the handlers below can read result.info
        // safely.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Specials opens the guest list with the conference number and owner. History
                // opens chat history, attendees opens the present list, and password opens the
                // meeting room by id or name. Other groups do nothing on tap.
                if (groupPosition == ResultAdapter.GROUP_SPECIALS) {
                    ConferenceResultSpecialGuestActivity.start(activity, result.info.getConferenceNumber(),
                            result.info.getOwner());
                } else if (groupPosition == ResultAdapter.GROUP_HISTORY) {
                    ConferenceChatHistoryActivity.start(activity, result.info.getConferenceNumber());
                } else if (groupPosition == ResultAdapter.GROUP_ATTENDEES) {
                    ConferenceResultPresentActivity.start(activity, result.info.getConferenceNumber());
                } else if (groupPosition == ResultAdapter.GROUP_PASSWORD) {
                    String text = result.info.getRoomIdOrName();
                    MeetingRoomForCommonActivity.launchWithRoomId(activity, text);
                }
                // The click is reported as not handled even when a screen was started.
                return false;
            }
        });

        // 用缓存数据初始化界面
        String json = cache.getContent(conferenceId);
        // A cached copy lets the screen draw at once; save is false because this data came from
        // the cache. A parse failure is logged, and the list stays without rows until refreshData
        // succeeds.
        if (!TextUtils.isEmpty(json)) {
            try {
                applyData(new JSONObject(json), false);
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }
        }
    }

    @Override
    protected void onMicPermitted() {
        // Enters the conference with the signed-in user's id as pass code and the nickname as
        // display name, the same pair the knock flow in bindInviteButton uses.
        String passCode = SessionManager.getInstance().getUser().getUserId();
        String userName = SessionManager.getInstance().getUser().getNickname();
        ConferenceMainTabActivity.launchConference(activity, new ConferenceArgument(conferenceId, passCode, userName));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back) {
            // Back closes the screen through the inherited back handling.
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so changes made in sub-screens or by the row actions
        // are reloaded; the refreshing flag drops calls while a request is pending.
        refreshData();
    }

    public static void start(Context context, String conferenceId) {
        // Plain start keeps the action rows enabled.
        startWithControl(context, conferenceId, true);
    }

    public static void startWithControl(Context context, String conferenceId, boolean controlEnabled) {
        // With controlEnabled false the screen only displays information; the register, quit,
        // invite and join rows stay hidden.
        Intent intent = new Intent(context, ConferenceResultForVisitorActivity.class);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        intent.putExtra(EXTRA_CONTROL, controlEnabled);
        context.startActivity(intent);
    }

    private void refreshData() {
        if (refreshing)
            return;

        refreshing = true;
        // The loading indicator shows only when nothing has been loaded yet; with data on screen
        // the request runs silently and errors become toasts.
        if (result == null) {
            emptyView.showLoading();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        SessionManager.getInstance().getConferenceV2(conferenceId, new SessionAwareCallback() {

            @Override
            public void onSuccess(String content) {
                // Clearing refreshing in finally means a parse failure still allows the next
                // refresh.
                try {
                    emptyView.setVisibility(View.GONE);
                    applyData(new JSONObject(content), true);
                } catch (Exception ex) {
                    CrashLogger.logException(ex);
                } finally {
                    refreshing = false;
                }
            }

            @Override
            public void onApiError(int statusCode, int errorCode, String errorMsg) {
                refreshing = false;
                // The empty view is still visible only while no data has been shown. In that case
                // the error replaces the loading indicator with a tap-to-retry message. Otherwise
                // a toast reports it and the current content stays.
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.showMessage(errorMsg + "\n轻触屏幕重试", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshData();
                        }
                    });
                } else {
                    showToast(errorMsg);
                }
            }

            @Override
            public void onSessionExpired(int statusCode, int errorCode, String errorMsg) {
                // An expired session sends the user through the logout flow.
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * 刷新数据
     */
    private void applyData(JSONObject result, boolean save) {
        // Parses the JSON into a ConferenceInfo. On JSONException it logs and returns, keeping the
        // previous result and leaving every view as it was.
        ConferenceInfo info;
        try {
            info = new ConferenceInfo(result);
            this.result = info;
        } catch (JSONException ex) {
            CrashLogger.logException(ex);
            return;
        }

        // Only network responses are written back, stored from info.info and info.json so the next
        // onCreate can draw them.
        if (save) {
            cache.saveConference(info.info, info.json);
        }
        headerView.setCover(this.result.info.getCoverUrl());
        // notifyDataSetChanged makes the list ask for child counts again, so the visible rows
        // switch with the new state.
        adapter.notifyDataSetChanged();
        titleView.setText(this.result.info.getSubject());
    }

    /**
     * Each of the 19 fixed groups stands for one kind of row. Group order fixes the row order on
     * screen, and a group is hidden by giving it zero children.
     */
    private class ResultAdapter extends BaseExpandableAdapter {

        /**
         * Group positions run from 1 to 18; position 0 has no constant, no branch of
         * getChildrenCount matches it, and so it never has a child.
         */
        public static final int GROUP_TITLE = 1;
        public static final int GROUP_HEADER = 2;
        public static final int GROUP_PASSWORD = 3;
        public static final int GROUP_COUNTDOWN = 4;
        public static final int GROUP_INVITE = 5;
        public static final int GROUP_JOIN = 6;
        public static final int GROUP_REPLAY = 7;
        public static final int GROUP_EVALUATE = 8;
        public static final int GROUP_REGISTER = 9;
        public static final int GROUP_QUIT = 10;
        public static final int GROUP_APPRAISE = 11;
        public static final int GROUP_SPECIALS = 12;
        public static final int GROUP_ATTENDEES = 13;
        public static final int GROUP_HISTORY = 14;
        public static final int GROUP_RESTRICTED = 15;
        public static final int GROUP_DIVIDER = 16;
        public static final int GROUP_AGENDA = 17;
        public static final int GROUP_INTRODUCTION = 18;

        @Override
        public int getGroupCount() {
            // Must match getChildTypeCount and cover the largest constant, 18.
            return 19;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (result == null)
                return 0;

            // Title, header, password and countdown rows show for every loaded conference,
            // whatever controlEnabled is.
            if ((groupPosition == GROUP_TITLE) || (groupPosition == GROUP_HEADER)
                    || (groupPosition == GROUP_PASSWORD)) {
                return 1;
            } else if (groupPosition == GROUP_COUNTDOWN) {
                return 1;
            } else if (groupPosition == GROUP_REPLAY) {
                // Replay needs isStarted and at least one record.
                return (result.isStarted() && result.info.getRecords() > 0) ? 1 : 0;
            } else if (groupPosition == GROUP_EVALUATE) {
                // The rating summary shows when isStarted is true or whenever appraise is
                // non-zero.
                return (result.isStarted() || result.appraise != 0) ? 1 : 0;
            } else if (groupPosition == GROUP_APPRAISE) {
                // The rating prompt shows only to a user who joined and whose appraise is still 0.
                return (result.joined && result.appraise == 0) ? 1 : 0;
            }

            // In the isWaiting state an invited user gets the attend choice. Others see quit while
            // not enrolled and join once enrolled.
            if (result.isWaiting() && controlEnabled) {
                if (result.invited) {
                    if (groupPosition == GROUP_REGISTER) {
                        return 1;
                    }
                } else {
                    if (!result.enrolled && (groupPosition == GROUP_QUIT)) {
                        return 1;
                    }

                    if (result.enrolled && (groupPosition == GROUP_JOIN)) {
                        return 1;
                    }
                }
            }

            // For isScheduled, a locked conference offers the knock row to users with no link to
            // it and join to those enrolled, invited or joined. An unlocked one offers join to
            // everyone. Example: locked, enrolled false, invited true gives GROUP_INVITE 0 and
            // GROUP_JOIN 1.
            if (result.isScheduled() && controlEnabled) {
                if (result.info.isLocked()) {
                    if ((groupPosition == GROUP_INVITE) && (!result.enrolled)
                            && (!result.invited) && (!result.joined)) {
                        return 1;
                    }

                    if ((groupPosition == GROUP_JOIN) && (result.enrolled || result.invited || result.joined)) {
                        return 1;
                    }
                } else if (groupPosition == GROUP_JOIN) {
                    return 1;
                }
            }

            // Divider and agenda rows appear together; the agenda group has one child per agenda
            // item.
            if ((groupPosition == GROUP_DIVIDER) && (result.info.hasAgendas())) {
                return 1;
            }

            if ((groupPosition == GROUP_AGENDA) && (result.info.hasAgendas())) {
                return result.info.getAgendas().size();
            }

            // The introduction needs isStarted and a non-empty summary.
            if ((groupPosition == GROUP_INTRODUCTION) && result.isStarted()
                    && !TextUtils.isEmpty(result.info.getSummary())) {
                return 1;
            }

            // Invited guests show only when neither isStarted nor isScheduled holds.
            if ((groupPosition == GROUP_SPECIALS) && (!result.isStarted()) && (!result.isScheduled())) {
                return 1;
            }

            // The attendee row shows under isScheduled or isStarted, and history under isStarted
            // or isEnded.
            if ((groupPosition == GROUP_ATTENDEES) && (result.isScheduled() || result.isStarted())) {
                return 1;
            }

            if ((groupPosition == GROUP_HISTORY) && (result.isStarted() || result.isEnded())) {
                return 1;
            }

            // The notice row shows whenever the notice text is non-empty.
            if ((groupPosition == GROUP_RESTRICTED) && (!TextUtils.isEmpty(result.info.getNotice()))) {
                return 1;
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Bind methods read result directly, so group and child objects are never consulted.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Group rows are bare Views with no content; all visible content comes from child
            // rows.
            if (convertView == null)
                return new View(activity);

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // convertView comes only from rows of the same type, and getChildType ties the type to
            // the group, so a reused view already holds this group's layout. A group with no
            // matching branch would return the incoming view unchanged.
            if (groupPosition == GROUP_TITLE) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_room_title, parent, false);
                bindHeaderInfo(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_HEADER) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_title, parent, false);
                bindConferenceTitle(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_PASSWORD) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_room_password, parent, false);
                }
                bindVisitorInfo(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_COUNTDOWN) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_countdown, parent, false);
                    // The listener is added once per inflated view. On detach it cancels the timer
                    // stored by bindCountdown, so ticks stop updating a view that is off screen.
                    convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            Object obj = v.getTag(R.id.id_tag_timer);
                            if (obj != null) {
                                ((CountDownTimer) obj).cancel();
                                v.setTag(R.id.id_tag_timer, null);
                            }
                        }
                    });
                }
                bindCountdown(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_INVITE) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_invite_enter, parent, false);
                bindInviteButton(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_JOIN) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_enter, parent, false);
                bindJoinButton(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_REGISTER) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_register, parent, false);
                bindAttendChoice(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_QUIT) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_quit, parent, false);
                bindQuitButton(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_REPLAY) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_view_playback, parent, false);
                bindPlaybackButton(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_EVALUATE) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_evaluate, parent, false);
                bindRatingSummary(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_APPRAISE) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_result_item_evaluate, parent, false);
                }
                bindRating(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_SPECIALS) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_result_item_invited, parent, false);
                }
                bindInvitedGuests(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_ATTENDEES) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_evaluate_empty, parent, false);
                bindAttendeeCount(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_HISTORY) {
                if (convertView == null)
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_empty, parent, false);
                bindEmpty(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_RESTRICTED) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_restricted, parent, false);
                }
                bindDescription(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_DIVIDER) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_divider, parent, false);
                }
                bindDivider(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_AGENDA) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_agenda, parent, false);
                }
                bindAgenda(convertView, groupPosition, childPosition);
            } else if (groupPosition == GROUP_INTRODUCTION) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.conf_room_item_introduction, parent, false);
                }
                bindIntroduction(convertView, groupPosition, childPosition);
            }

            return convertView;
        }

        /**
         * Using the group as the type keeps recycled views within their own group's layout; types
         * run from 0 to 18, matching getChildTypeCount.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition;
        }

        @Override
        public int getChildTypeCount() {
            return 19;
        }

        private void bindHeaderInfo(View convertView, int groupPosition, int childPosition) {
            TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_title);
            TextView timeView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_subtitle);

            // Private conferences get the tag appended, shrunk to 80% and greyed; the spans run
            // from the tag's first occurrence to the end of the text.
            if (result.info.isPrivacy()) {
                String basic = result.info.getSubject();
                String sign = "[私密]";
                String text = basic + sign;
                SpannableStringBuilder sb = new SpannableStringBuilder(text);
                int start = text.indexOf(sign);
                int end = text.length();
                sb.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(Color.rgb(180, 180, 180)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(sb);
            } else {
                titleView.setText(result.info.getSubject());
            }
            // Counts are appended only when positive; for example, 5 enrollments and 3 members
            // give startTimeText followed by 5 人报名 and 3 人参与, each set off by three spaces.
            String time = result.startTimeText;
            if (result.info.getEnrollments() > 0) {
                time = String.format("%s   %d 人报名", time, result.info.getEnrollments());
            }
            if (result.info.getMembers() > 0) {
                time = String.format("%s   %d 人参与", time, result.info.getMembers());
            }
            timeView.setText(time);
        }

        private void bindVisitorInfo(View convertView, int groupPosition, int childPosition) {
            ViewUtils.findViewCached(convertView, R.id.iv_icon);
            TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_title);
            TextView subtitleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_subtitle);
            View moreView = ViewUtils.findViewCached(
                    convertView, R.id.iv_more);

            // The arrow is always shown because tapping this row opens the room through the child
            // click handler.
            moreView.setVisibility(View.VISIBLE);
            titleView.setText(result.info.getRoomName());
            subtitleView.setText(String.format("ID:%s", result.info.getRoomIdOrName()));
        }

        private void bindConferenceTitle(View convertView, int groupPosition, int childPosition) {
            TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_title);

            // isWaiting shows the start time. Any other state shows the end time when getEndTime
            // is positive and falls back to the start time otherwise.
            String time = "";
            if (result.isWaiting()) {
                time = result.startTimeText;
            } else {
                if (result.info.getEndTime() > 0) {
                    time = result.endTimeText;
                } else {
                    time = result.startTimeText;
                }
            }

            titleView.setText(time);
        }

        private void bindJoinButton(View convertView, int groupPosition, int childPosition) {
            // 将虚拟分割线隐藏
            View buttonDivider = ViewUtils.findViewCached(
                    convertView, R.id.view_button_divider);
            Button replayBtn = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_view);
            Button enterBtn = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_enter);

            // Entering requires checkNetwork to pass before requestMicPermission is called.
            enterBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkNetwork()) {
                        requestMicPermission();
                    }
                }
            });

            // 根据会议状态显示对应的单个按钮
            long millis = result.info.getScheduleTimeMillis() - System.currentTimeMillis();
            // available is true from 10 minutes (600000 ms) before the scheduled time onward,
            // including after it; 9 minutes ahead gives 540000, which is under the limit.
            boolean available = (millis < 10 * 60 * 1000);

            // State 1 enables early entry only inside that window and state 2 always allows entry;
            // every other value disables the button and shows 停止进场.
            int state = result.info.getState();
            // 未开始
            if (state == 1) {
                if (available) {
                    enterBtn.setEnabled(true);
                    enterBtn.setText("提前进场");
                    replayBtn.setBackgroundResource(R.drawable.shape_corner_blue_empty);
                    replayBtn.setTextColor(Color.WHITE);

                } else {
                    enterBtn.setEnabled(false);
                    enterBtn.setText("提前进场");
                }
            }
            // 进行中
            else if (state == 2) {
                enterBtn.setEnabled(true);
                replayBtn.setBackgroundResource(R.drawable.shape_corner_blue_fill);
                replayBtn.setTextColor(getColorState(R.color.conf_qr_panel_blue));
                enterBtn.setText("进场互动");
            } else if (state == 3) {
                enterBtn.setEnabled(false);
                enterBtn.setText("停止进场");
            } else if (state == 4) {
                enterBtn.setEnabled(false);
                enterBtn.setText("停止进场");
            } else {
                enterBtn.setEnabled(false);
                enterBtn.setText("停止进场");
            }

            // Whatever styling the state branches gave replayBtn, the button and its divider end
            // up hidden, so only the enter button is visible.
            replayBtn.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }

        @SuppressWarnings("deprecation")
        private ColorStateList getColorState(int colorId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return activity.getResources().getColorStateList(colorId, activity.getTheme());
            }
            return activity.getResources().getColorStateList(colorId);
        }

        private void bindAttendChoice(View convertView, int groupPosition, int childPosition) {
            // “不参加”按钮
            Button unRegisterBtn = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_unregister);
            // 不参加 asks for text input and passes it to joinWithPassword, which sends it with
            // stopScheduling.
            unRegisterBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputPopupWindow input = new InputPopupWindow(activity);
                    input.setListener(new InputPopupWindow.InputListener() {

                        @Override
                        public void onInput(String password) {
                            joinWithPassword(password);
                        }
                    });
                    input.showAtLocation(listView, Gravity.TOP, 0, 0);
                }
            });
            // “参加”按钮
            final Button registerBtn = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_register);
            // 参加 calls getScheduleState and reloads the screen on success; the loading dialog is
            // dismissed on every outcome.
            registerBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final LoadingDialog dialog = new LoadingDialog(activity);
                    dialog.show();
                    SessionManager.getInstance().getScheduleState(conferenceId, new SessionEndCallback() {

                        @Override
                        public void onComplete() {
                            dialog.dismiss();
                            refreshData();
                        }

                        @Override
                        public void onApiError(int statusCode, int errorCode, String errorMsg) {
                            dialog.dismiss();
                            showToast(errorMsg);
                        }

                        @Override
                        public void onSessionExpired(int statusCode, int errorCode, String errorMsg) {
                            dialog.dismiss();
                            MainTabActivity.logout(activity);
                        }
                    });

                }
            });

            // 默认显示文字
            registerBtn.setText("参加");
            // Defaults are reset on every bind because the row view is reused and may still hold a
            // disabled state from earlier data.
            registerBtn.setEnabled(true);

            unRegisterBtn.setText("不参加");
            unRegisterBtn.setEnabled(true);

            // 状态定制
            if (result.schedState == 2) {
                registerBtn.setText("已确定参加");
                registerBtn.setEnabled(false);
            } else if (result.schedState == 3) {
                unRegisterBtn.setText("已拒绝参加");
                unRegisterBtn.setEnabled(false);
            }
        }

        /**
         * Sends the entered text with the conference id to stopScheduling, then refreshes so the
         * row reflects the new schedState; the dialog closes on every outcome.
         */
        private void joinWithPassword(String password) {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            SessionManager.getInstance().stopScheduling(conferenceId, password, new SessionEndCallback() {

                @Override
                public void onComplete() {
                    dialog.dismiss();
                    refreshData();
                }

                @Override
                public void onApiError(int statusCode, int errorCode, String errorMsg) {
                    dialog.dismiss();
                    showToast(errorMsg);
                }

                @Override
                public void onSessionExpired(int statusCode, int errorCode, String errorMsg) {
                    dialog.dismiss();
                    MainTabActivity.logout(activity);
                }
            });
        }

        private void bindInviteButton(final View convertView, int groupPosition, int childPosition) {
            Button inviteBtn = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_knock);
            inviteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String passCode = SessionManager.getInstance().getUser().getUserId();
                    // The knock request targets the room id or name, uses the user id as pass code
                    // and prefills 我是 plus the nickname as reason. On acceptance the conference
                    // opens with the room id the popup reports.
                    KnockPopup knock = new KnockPopup(activity, result.info.getRoomIdOrName(), passCode);
                    knock.setReasonText(String.format("我是%s", SessionManager.getInstance().getUser().getNickname()));
                    knock.setListener(new KnockPopup.KnockListener() {

                        @Override
                        public void onKnockAccepted(String roomId) {
                            String passCode = SessionManager.getInstance().getUser().getUserId();
                            String userName = SessionManager.getInstance().getUser().getNickname();
                            ConferenceMainTabActivity.launchConference(activity, new ConferenceArgument(roomId, passCode, userName));
                        }
                    });
                    knock.showAtLocation(listView, Gravity.TOP, 0, 0);
                }
            });
        }

        private void bindQuitButton(View convertView, int groupPosition, int childPosition) {
            Button restrictedView = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_restricted);

            restrictedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final LoadingDialog dialog = new LoadingDialog(activity);
                    dialog.show();
                    // The response body is ignored; the screen only refreshes so getChildrenCount
                    // can pick up the new enrolled state.
                    SessionManager.getInstance().getEnrollment(conferenceId, new SessionAwareCallback() {

                        @Override
                        public void onSuccess(String content) {
                            dialog.dismiss();
                            refreshData();
                        }

                        @Override
                        public void onApiError(int statusCode, int errorCode, String errorMsg) {
                            dialog.dismiss();
                            showToast(errorMsg);
                        }

                        @Override
                        public void onSessionExpired(int statusCode, int errorCode, String errorMsg) {
                            dialog.dismiss();
                            MainTabActivity.logout(activity);
                        }
                    });
                }
            });
        }

        private void bindPlaybackButton(View convertView, int groupPosition, int childPosition) {
            Button playbackView = (Button) ViewUtils.findViewCached(
                    convertView, R.id.bt_playback);
            playbackView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Playback is keyed by the conference id from the Intent, not the number
                    // inside result.
                    ConfRoomPlaybackActivity.start(activity, conferenceId);
                }
            });
        }

        private void bindRating(final View convertView, int groupPosition, int childPosition) {
            RatingBar ratingBar = (RatingBar) ViewUtils.findViewCached(
                    convertView, R.id.rb_rating);
            // Any rating change opens AppraiseActivity with the conference number and the chosen
            // rating.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    AppraiseActivity.launch(activity, result.info.getConferenceNumber(), rating);
                }
            });
        }

        private void bindRatingSummary(View convertView, int groupPosition, int childPosition) {
            TextView labelView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_rating);
            TextView moreView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_more);
            RatingBar ratingBar = (RatingBar) ViewUtils.findViewCached(
                    convertView, R.id.rb_rating);

            // An appraise of 0 shows 评分不足; otherwise the score is printed with %d, so getAppraise
            // yields an integer value.
            ratingBar.setRating(result.info.getAppraise());
            if (result.info.getAppraise() == 0) {
                labelView.setText("评分不足");
            } else {
                labelView.setText(String.format("综合评分 %d", result.info.getAppraise()));
            }
            moreView.setText(String.format("查看全部评价(%d)", result.info.getAppraiseCount()));
            // The link text carries the total appraisal count and opens the full appraisal list.
            moreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppraiseResultActivity.launch(activity, result.info.getConferenceNumber());
                }
            });
        }

        private void bindEmpty(View convertView, int groupPosition, int childPosition) {

        }

        private void bindInvitedGuests(View convertView, int groupPosition, int childPosition) {
            TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_title);
            TextView countView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_count);

            titleView.setText("特邀参与");
            // Shows the invitee count followed by 人 and a trailing space.
            countView.setText(result.info.getInvitees() + "人 ");
        }

        private void bindDescription(View convertView, int groupPosition, int childPosition) {
            TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_content);
            View moreView = ViewUtils.findViewCached(
                    convertView, R.id.iv_arrow);

            titleView.setText(result.info.getNotice());
            // Notice rows lead nowhere, so their arrow is hidden while keeping its space.
            moreView.setVisibility(View.INVISIBLE);
        }

        private void bindAttendeeCount(View convertView, int groupPosition, int childPosition) {
            View decView = ViewUtils.findViewCached(convertView, R.id.deco_view);
            TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_title);
            TextView countView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_count);

            // The decoration height is forced to 16dp on every bind.
            decView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(activity, 16.0F)));
            // The present count is members minus absence, floored at 0; 10 members and 12 absent
            // show 0 rather than -2.
            int nowOnline = result.info.getMembers() - result.info.getAbsence();
            if (nowOnline < 0) {
                nowOnline = 0;
            }
            titleView.setText("出席名单");
            countView.setText(nowOnline + "人 ");
        }

        private void bindDivider(View convertView, int groupPosition, int childPosition) {
            View lineView = (View) ViewUtils.findViewCached(convertView, R.id.view_divider);
            // The divider line is hidden but keeps its space, leaving a gap before the agenda.
            lineView.setVisibility(View.INVISIBLE);
        }

        private void bindAgenda(View convertView, int groupPosition, int childPosition) {
            TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_title);
            TextView subtitleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_subtitle);

            // childPosition indexes the agenda list directly, which holds because this group's
            // child count is that list's size; numbering starts at 1, so child 0 titled Intro
            // shows 1.Intro.
            Agenda agenda = (Agenda) result.info.getAgendas().get(childPosition);
            titleView.setText(String.format("%d.%s", childPosition + 1, agenda.title));
            subtitleView.setText(String.format("主讲人：%s", agenda.name));
        }

        private void bindIntroduction(View convertView, int groupPosition, int childPosition) {
            TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_content);
            View moreView = ViewUtils.findViewCached(
                    convertView, R.id.iv_arrow);

            titleView.setText(result.info.getSummary());
            // The introduction row also hides its arrow, since tapping it does nothing.
            moreView.setVisibility(View.INVISIBLE);
        }

        private void bindCountdown(View convertView, final int groupPosition, final int childPosition) {
            final TextView titleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_title);
            final TextView subtitleView = (TextView) ViewUtils.findViewCached(
                    convertView, R.id.tv_subtitle);

            // 停止以前的计时器
            Object tag = convertView.getTag(R.id.id_tag_timer);
            if (tag != null) {
                ((CountDownTimer) tag).cancel();
                convertView.setTag(R.id.id_tag_timer, null);
            }

            // The subtitle is hidden by default and shown only in the waiting branch.
            subtitleView.setVisibility(View.GONE);

            if (result.isWaiting()) {
                titleView.setText(formatCountdown());
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText("可以提前10分钟进场");

                long millis = result.info.getScheduleTimeMillis() - System.currentTimeMillis();
                // The timer runs for the remaining time and ticks every second. Each tick
                // recomputes the text from the clock rather than from millisUntilFinished.
                tag = new CountDownTimer(millis, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        titleView.setText(formatCountdown());
                    }

                    @Override
                    public void onFinish() {
                        titleView.setText("即将开始");
                    }
                }.start();

                // Stored on the view so the next bind or the detach listener can cancel it.
                convertView.setTag(R.id.id_tag_timer, tag);
            } else if (result.isScheduled()) {
                titleView.setText("活动正在进行");
            } else if (result.isStarted()) {
                titleView.setText("本场活动已结束");
            } else if (result.isEnded()) {
                titleView.setText("本场活动已取消");
            }
        }

        private String formatCountdown() {
            // Seconds left, truncated toward zero. 90061 s gives 1 day with a remainder of 3661 s,
            // shown as 01 天 01 小时 01 分. 3725 s shows 01 小时 02 分 05 秒. Seconds are dropped once a
            // day or more remains.
            long second = (result.info.getScheduleTimeMillis() - System.currentTimeMillis()) / 1000;
            String text;
            if (second >= 0) {
                long day1 = second / (24 * 60 * 60);

                long difference = second % (24 * 60 * 60);
                long hour1 = difference / 3600;
                long minute1 = difference % 3600 / 60;
                long second1 = difference % 60;
                if (day1 > 0) {
                    text = String.format("%02d 天 %02d 小时 %02d 分", day1, hour1, minute1);
                } else {
                    text = String.format("%02d 小时 %02d 分 %02d 秒", hour1, minute1, second1);
                }
            } else {
                // Past the scheduled time the text becomes fixed; under one second late still
                // truncates to 0 and shows zeros instead.
                text = "即将开始";
            }
            return text;
        }
    }
}
