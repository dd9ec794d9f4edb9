/*
 * Shows the conference's attendees in an expandable list that has a speaker group, an optional
 * participant group and, while a search term is set, a search row placed before both.
 * refreshMessages reads the session's attendee list and sorts each attendee into one of the two
 * groups. It packs each group into rows of up to four cells, adds the online-call and
 * WeChat-notify cells to the speaker group, hands the groups to the adapter and expands every
 * group. The adapter turns each row into four cell views carrying a role label, state text and
 * indicators. Tapping an attendee during an active call opens a call-control popup, which later
 * refreshes rebind and onDestroyView dismisses. The special cells and the search row report to the
 * hosting activity through a weakly held Listener.
 */
package com.pridarix.ui.conference.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseExpandableAdapter;
import com.pridarix.ui.view.ItemParticipantView;
import com.pridarix.ui.widget.popup.CallControlPopup;
import com.obvora.event.BaseEvent;
import com.obvora.event.PlainEvent;
import com.obvora.event.SignalEvent;
import com.obvora.model.Attendee;
import com.obvora.model.CallInfo;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.conference.SessionManager;

import app.logging.LogUtils;
import app.logging.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParticipantListFragment extends BaseConferenceFragment {

    /**
     * Created once in onCreateView and reused, so refreshMessages and setSearchText need
     * onCreateView to have run first.
     */
    private ParticipantAdapter participantAdapter;
    private ExpandableListView participantList;
    /**
     * Held weakly so the fragment does not keep the activity alive; it stays null if
     * onContextReady never ran, and every click handler checks for that.
     */
    private WeakReference<Listener> listenerRef;
    /**
     * Holds only the most recently opened popup; refreshMessages rebinds it and onDestroyView
     * dismisses it.
     */
    private CallControlPopup participantPopup;

    public interface Listener {

        void onAddMembers();

        void onShareToWechat();

        void onStopSharing();
    }

    /**
     * One cell of a row: either the online-call entry, the WeChat-notify entry, or an attendee,
     * with member null for the two special entries.
     */
    private class ParticipantRow{

        public ParticipantRow(boolean isWechatNotify, boolean isOnlineCall, Attendee member) {
            this.isWechatNotify = isWechatNotify;
            this.isOnlineCall = isOnlineCall;
            this.member = member;
        }

        public final boolean isWechatNotify;
        public final boolean isOnlineCall;
        public final Attendee member;
    }

    private class GroupItem{
        public final String title;
        /**
         * Each inner list is one visual row of at most four cells, as built by buildRows and
         * padLastRow.
         */
        public final ArrayList<ArrayList<ParticipantRow>> rows;

        public GroupItem(String title, ArrayList<ArrayList<ParticipantRow>> rows) {
            this.title = title;
            this.rows = rows;
        }

        public int getRowCount(){
            return rows.size();
        }

        public ArrayList<ParticipantRow> getRow(int index){
            return rows.get(index);
        }
    }

    private class ParticipantAdapter extends BaseExpandableAdapter{

        private final ArrayList<GroupItem> groups;
        /**
         * Either 0 or 1; when 1, group position 0 is the search row and every real group is
         * shifted down by one, so all group lookups subtract it.
         */
        private int headerCount;
        private String searchText;
        private final String selfId;

        public ParticipantAdapter() {
            groups = new ArrayList<>();
            headerCount = 0;
            searchText = "";
            // Read once when the adapter is created; later comparisons against it mark the local
            // user's own cell.
            selfId = SessionManager.getInstance().getUser().getUserId();
        }

        @TargetApi(Build.VERSION_CODES.M)
        private int getColorCompat(final int color){
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    getActivity().getResources().getColor(color, getActivity().getTheme()) :
                    getActivity().getResources().getColor(color);
        }

        /**
         * Warning flags take precedence over the call state. If flag bit 16 or bit 21 is set, its
         * warning label is shown and the switch is skipped.
         */
        private void bindState(CallInfo site, ItemParticipantView participantView){
            int state = site.getCallState();
            if(site.hasFlagBit16())
                participantView.setStateLevel("接听电话中", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelWarn);
            else if(site.hasFlagBit21())
                participantView.setStateLevel("有噪音", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelWarn);
            else {
                switch (state) {
                    case 0:
                        participantView.setStateLevel("正在接入", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelInfo);
                        break;
                    case 1:
                        participantView.setStateLevel("等待接入", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelInfo);
                        break;
                    case 2:
                        // State 2 is the one state that clears the text, so a connected device
                        // shows no status.
                        participantView.setStateText("", 0);
                        break;
                    case 3:
                        participantView.setStateLevel(site.getDisplayReason(), ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelError);
                        break;
                    case 4:
                        participantView.setStateLevel("离线", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelError);
                        break;
                    case 5:
                        participantView.setStateLevel("线路忙", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelError);
                        break;
                    case 6:
                        participantView.setStateLevel(site.getReasonOrFailureText(), ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelWarn);
                        break;
                    default:
                        LogUtils.logWarning(tag, "WARN:unknown state:" + state);
                        // Unknown states are logged and shown as empty text in the line color
                        // rather than failing.
                        participantView.setStateText("", getColorCompat(R.color.pridarixLineColor));
                        break;
                }
            }
        }

        /**
         * Applies the immersive flags only on API 19 and above, where they exist; on older devices
         * the call does nothing.
         */
        public void hideSystemUi(View view) {
            if (Build.VERSION.SDK_INT >= 19)
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        @Override
        public ArrayList<ParticipantRow> getChild(int groupPosition, int childPosition) {
            // The search group has no data rows; an empty list keeps callers from indexing into
            // groups with a negative position.
            if(groupPosition < headerCount){
                return new ArrayList<>();
            }
            return groups.get(groupPosition - headerCount).getRow(childPosition);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not list items: each attendee cell takes its own clicks.
            return false;
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            // A placeholder with an empty title stands in for the search row, whose header
            // getGroupView hides.
            if(groupPosition < headerCount)
                return new GroupItem("", new ArrayList<>());
            return groups.get(groupPosition - headerCount);
        }

        public void setSearchText(String text){
            searchText = text;
            // A null or empty term removes the search group. Any other text adds it at position 0
            // and shifts every real group down by one.
            if(null == text || TextUtils.equals(text, "")){
                headerCount = 0;
            }else{
                headerCount = 1;

            }
            notifyDataSetChanged();
        }

        public void setGroups(ArrayList<GroupItem> groups) {
            this.groups.clear();
            this.groups.addAll(groups);
            notifyDataSetChanged();
        }

        @Override
        public View getChildView(final int groupPosition,
                                 int childPosition,
                                 boolean lastChild,
                                 View convertView,
                                 ViewGroup parent) {
            int row;
            // A recycled view may come from the other layout, so it is reused only if it contains
            // the id unique to the layout this position needs.
            if(groupPosition < headerCount){
                if(null == convertView || null == ViewUtils.findViewCached(convertView, R.id.text_search_keyword))
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.layout_search_row, parent, false);
            } else {
                if(null == convertView || null == ViewUtils.findViewCached(convertView, R.id.participant_container))
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.layout_simple_participant_row, parent, false);
            }

            if(groupPosition < headerCount){
                // Checked again because the search row is hidden with GONE instead of being
                // removed when the term is empty.
                if(searchText != null && !TextUtils.equals(searchText, "")){
                    ((TextView) ViewUtils.findViewCached(convertView, R.id.text_search_keyword))
                            .setText(searchText);
                    ((TextView) ViewUtils.findViewCached(convertView, R.id.button_search_speak))
                            .setOnClickListener(onSpeakClick);
                    convertView.setVisibility(View.VISIBLE);
                }else{
                    convertView.setVisibility(View.GONE);
                }
                return convertView;
            }

            View participantContainer = ViewUtils.findViewCached(convertView, R.id.participant_container);

            // Picks a border drawable so the rows of one group draw as a single boxed block. A
            // group with only one row gets all four borders.
            if (childPosition == 0 && lastChild)     //first row and last row
                participantContainer.setBackgroundResource(R.drawable.profile_borders_all);
            else if (childPosition == 0)             //first row
                participantContainer.setBackgroundResource(R.drawable.profile_borders_top);
            else if (lastChild)                       //last row
                participantContainer.setBackgroundResource(R.drawable.profile_borders_bottom);
            else
                participantContainer.setBackgroundResource(R.drawable.profile_borders_clear);

            ItemParticipantView[] participants = new ItemParticipantView[4];
            int[] ids = {R.id.participant_1, R.id.participant_2, R.id.participant_3, R.id.participant_4};
            // All four cells are hidden first because a recycled view may still show cells from a
            // longer row; only cells with data are shown again below.
            for (row = 0; row < 4; row++) {
                participants[row] = (ItemParticipantView) ViewUtils.findViewCached(convertView, ids[row]);
                participants[row].setVisibility(View.INVISIBLE);
            }
            ArrayList<ParticipantRow> rows = getChild(groupPosition, childPosition);
            for (row = 0; row < rows.size() && row < 4; ++row) {
                participants[row].setVisibility(View.VISIBLE);
                participants[row].hideIndicators();
                if (rows.get(row).isOnlineCall) {
                    participants[row].bindResource(R.drawable.contact_photo_matcb_online_call, "在线呼叫", "");
                    participants[row].setOnClickListener(onOnlineCallClick);
                } else if (rows.get(row).isWechatNotify) {
                    participants[row].bindResource(R.drawable.contact_photo_matcb_wx_notify, "微信通知", "");
                    participants[row].setOnClickListener(onWechatClick);
                } else {
                    String uid;
                    final Attendee member = rows.get(row).member;

                    // The role label is built here. An unregistered attendee gets a fixed label.
                    // Otherwise the first match among owner, participant id and agenda sets the
                    // label.
                    if (!member.isSignedUp()) {
                        uid = "未注册";
                    } else {
                        uid = "";
                        if (TextUtils.equals(member.getUserId(), host.getRecordInfo().getOwnerId()))
                            uid = "发起人";
                        else if (TextUtils.equals(member.getUserId(), host.getRecordInfo().getParticipantId()))
                            uid = "主持人";
                        else if (host.getRecordInfo().isInAgenda(member.getUserId()))
                            uid = "主讲人";

                        // For the local user the self label is added: alone if there is no role,
                        // or after the role joined by a middle dot, for example an owner viewing
                        // their own cell.
                        if (TextUtils.equals(member.getUserId(), selfId)) {
                            if (TextUtils.isEmpty(uid))
                                uid = "我";
                            else
                                uid = String.format("%s·我", uid);
                        }
                    }

                    participants[row].bindImageUrl(member.getAvatarUrl(), member.getNickName(), uid);

                    participants[row].setFirstIndicatorVisible(member.hasActiveDevice());
                    participants[row].setSecondIndicatorVisible(!member.hasDevice());

                    // A new listener is made per bind so it captures this row's attendee; the
                    // popup opens only while the session's call is active.
                    participants[row].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentActivity activity = getActivity();
                            VoipCallSession session = host.getRecordInfo();
                            if (null != session && session.isCallActive()) {
                                participantPopup = new CallControlPopup(activity, host.getRecordInfo(), member);
                                // The popup is shown unfocusable, the immersive flags are applied
                                // to its content view, and only then is it made focusable and
                                // updated. This order keeps the system bars hidden while the popup
                                // is open.
                                participantPopup.setFocusable(false);
                                participantPopup.update();
                                participantPopup.showAtLocation(participantList, Gravity.TOP, 0, 0);
                                hideSystemUi(participantPopup.getContentView());
                                participantPopup.setFocusable(true);
                                participantPopup.update();
                            }
                        }
                    });

                    //check whether is myself
                    if (TextUtils.equals(member.getUserId(), selfId)) {
                        // The local user's state comes from the session, not from the attendee's
                        // devices. State 4 shows the state of the device found by the session's
                        // second conference id, if that call is active.
                        VoipCallSession session = host.getRecordInfo();
                        int state = session.getCallState();

                        int userState = CallInfo.mapStatusCode(session.getUserId());
                        participants[row].setRoleIcon(1, state == 4, userState);

                        CallInfo callInfo = null;
                        if (4 == state) {
                            callInfo = member.findDevice(session.getConferenceId2());
                            if (callInfo != null && callInfo.isCallActive()) {
                                bindState(callInfo, participants[row]);
                            } else {
                                participants[row].setStateText("", 0);
                            }
                        } else if (1 == state
                                || 3 == state
                                || 2 == state) {
                            participants[row].setStateLevel("正在接入", ItemParticipantView.ParticipantStateLevel.ParticipantStateLevelInfo);
                        } else {
                            participants[row].setStateText("离线", Color.argb(0x80, 0x00, 0x80, 0xFF));
                        }

                    } else {
                        // Other attendees use their primary device. With no device, an enter time
                        // of 0 means they never joined and shows a red label. A non-zero enter
                        // time means they left and shows a blue label.
                        CallInfo callInfo = member.getPrimaryDevice();
                        if (null != callInfo) {
                            int type = callInfo.getType();
                            boolean hasShare = member.hasSharingDevice();
                            int site = callInfo.getNetwork();
                            participants[row].setRoleIcon(type, hasShare, site);
                            bindState(callInfo, participants[row]);
                        } else if (member.getEnterTime() == 0) {
                            participants[row].setStateText("缺席", Color.argb(0x80, 0xFF, 0x00, 0x00));
                        } else {
                            participants[row].setStateText("离开", Color.argb(0x80, 0x00, 0x80, 0xFF));
                        }
                    }

                }
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(groupPosition < headerCount){
                // The search group always has exactly one child, the search row itself.
                return 1;
            }
            return groups.get(groupPosition - headerCount).getRowCount();
        }

        @Override
        public int getGroupCount() {
            return groups.size() + headerCount;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The search group's header is inflated but its title is hidden, so only the search
            // row is visible.
            if(groupPosition < headerCount){
                if (null == convertView)
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_participant_title, parent, false);

                TextView text = (TextView) ViewUtils.findViewCached(convertView, R.id.speaker_title);

                text.setText("");
                text.setVisibility(View.GONE);
            }else{
                if (null == convertView)
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_participant_title, parent, false);

                TextView text = (TextView) ViewUtils.findViewCached(convertView, R.id.speaker_title);

                text.setText(getGroup(groupPosition).title);
                text.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * The search row's button is wired to the listener's onStopSharing.
     */
    private View.OnClickListener onSpeakClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(null == listenerRef)
                return;
            Listener listener = listenerRef.get();
            if(null != listener)
                listener.onStopSharing();
        }
    };

    private View.OnClickListener onWechatClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(null == listenerRef)
                return;
            Listener listener = listenerRef.get();
            if(null != listener)
                listener.onShareToWechat();
        }
    };

    private View.OnClickListener onOnlineCallClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(null == listenerRef)
                return;

            Listener listener = listenerRef.get();
            if(null != listener)
                listener.onAddMembers();
        }
    };

    // Appends the online-call and WeChat-notify entries, starting a new row when the last one is too full
    private void padLastRow(ArrayList<ArrayList<ParticipantRow>> rows){
        if(rows.size() == 0){
            ArrayList<ParticipantRow> top = new ArrayList<>();

            top.add(new ParticipantRow(false, true, null) );
            top.add(new ParticipantRow(true, false, null) );

            rows.add(top);
        }else{
            ArrayList<ParticipantRow> last = rows.get(rows.size() - 1);
            if(last.size() < 3){
                last.add(new ParticipantRow(false, true, null) );
                last.add(new ParticipantRow(true, false, null) );
            }else if(last.size() < 4){
                last.add(new ParticipantRow(false, true, null) );
                ArrayList<ParticipantRow> top = new ArrayList<>();
                top.add(new ParticipantRow(true, false, null) );
                rows.add(top);
            }else{
                ArrayList<ParticipantRow> top = new ArrayList<>();
                top.add(new ParticipantRow(false, true, null));
                top.add(new ParticipantRow(true, false, null));
                rows.add(top);
            }
        }
    }

    // Splits the members into rows of four
    private ArrayList<ArrayList<ParticipantRow>> buildRows(ArrayList<Attendee> members){
        final ArrayList<ArrayList<ParticipantRow>> rowGroup = new ArrayList<>();
        ArrayList<ParticipantRow> rowList = new ArrayList<>();

        for(int i = 0; i < members.size(); ++i){
            if(i % 4 == 0)
                rowList = new ArrayList<>();
            rowList.add(new ParticipantRow(false, false, members.get(i)));
            if(!rowGroup.contains(rowList))
                rowGroup.add(rowList);
        }
        return rowGroup;
    }

    public static Fragment newInstance(){
        return new ParticipantListFragment();
    }

    @Override
    protected void onContextReady(Context context) {
        super.onContextReady(context);

        // The hosting context must implement Listener; any other host fails fast here.
        if(context instanceof Listener){
            listenerRef = new WeakReference<>((Listener) context);
        }else{
            throw new ClassCastException("error: activity must be implements interface " + Listener.class);
        }
    }

    @Override
    protected void refreshMessages(){
        // Rebuilds both groups from scratch on every call; the adapter's old groups are replaced,
        // not merged.
        final ArrayList<Attendee> members = host.getRecordInfo().getParticipants();
        final ArrayList<Attendee> speakers = new ArrayList<>();
        final ArrayList<Attendee> participants = new ArrayList<>();

        for(final Attendee member : members){
            // An attendee goes to the speakers if any of these holds: owner, participant id, on
            // the agenda, WeChat with a device but none active, or invited. Everyone else becomes
            // a participant.
            if(TextUtils.equals(member.getUserId(), host.getRecordInfo().getOwnerId()) ||
                    TextUtils.equals(member.getUserId(), host.getRecordInfo().getParticipantId()) ||
                    host.getRecordInfo().isInAgenda(member.getUserId()) ||
                    (member.hasDevice() && !member.hasActiveDevice() && member.isWechat() ) ||
                    member.isInvited()) {
                speakers.add(member);
            }else{
                participants.add(member);
            }

            // An open call-control popup is rebound to the fresh attendee object that has the same
            // user id, so it does not show stale data.
            if(null != participantPopup && participantPopup.isShowing()){
                Attendee info = participantPopup.getInfo();
                if(null != info && TextUtils.equals(info.getUserId(), member.getUserId()) )
                    participantPopup.bindInfo((member));
            }
        }

        final ArrayList<GroupItem> array = new ArrayList<>();
        final ArrayList<ArrayList<ParticipantRow>> speakerGroup = buildRows(speakers);
        // The speaker group always exists and always ends with the online-call and WeChat cells,
        // even with no speakers. The participant group is added only when it has members.
        padLastRow(speakerGroup);

        array.add(new GroupItem("发言席", speakerGroup));
        if(participants.size() > 0){
            array.add(new GroupItem("参与人", buildRows(participants)));
        }

        participantAdapter.setGroups(array);

        // getGroupCount includes the search group, so every position, the search row included, is
        // expanded.
        for(int i = 0; i < participantAdapter.getGroupCount(); ++i){
            participantList.expandGroup(i);
        }
    }

    /**
     * Does nothing until onCreateView has created the adapter; afterwards it re-expands because
     * adding the search group shifts group positions.
     */
    public void setSearchText(String text){
        if(null != participantAdapter){
            participantAdapter.setSearchText(text);
            for(int i = 0; i < participantAdapter.getGroupCount(); ++i){
                participantList.expandGroup(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. If it is still attached to an old
        // parent it is detached first, since a view can have only one parent.
        if(null == rootView){
            rootView = inflater.inflate(R.layout.layout_conference_participant, container, false);
            participantList = rootView.findViewById(R.id.list_details);

            // Groups are kept expanded at all times
            participantList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    // Any collapse is undone at once, so groups always stay expanded.
                    participantList.expandGroup(groupPosition);
                }
            });

            participantAdapter = new ParticipantAdapter();
            participantList.setAdapter(participantAdapter);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent)
            parent.removeView(rootView);
        return rootView;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseEvent event) {
        if (event instanceof SignalEvent) {
            refreshMessages();
        } else if (event instanceof PlainEvent) {
            refreshMessages();
        }
    }

    @Override
    public void onDestroyView() {

        // Copied to a local before the check. Dismissing an open popup here keeps it from
        // outliving the view it was shown over.
        PopupWindow popup = participantPopup;
        if(null != popup && popup.isShowing()){
            popup.dismiss();
        }

        super.onDestroyView();
    }
}
