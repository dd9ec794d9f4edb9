/*
 * Shows conference members in a RecyclerView list, with an optional last row summing up how many
 * are online. setMembers replaces the backing list and setCounts stores the totals. getItemCount
 * and getItemViewType add and place the footer from those totals, and onCreateViewHolder and
 * onBindViewHolder pass the work to createItemViewHolder and bindItemViewHolder. Each member row
 * reads live conference state through the listener to draw its tag, device icon, call state and
 * control buttons. selectedKey and selectedPosition are shared by all rows, so at most one row
 * shows its control panel. Button clicks send conference commands and then clear that selection.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.listener.ConferenceActivityListener;
import com.pridarix.ui.widget.dialog.DialPromptDialog;
import com.pridarix.util.ImageLoader;
import com.obvora.conference.callback.CancelCallCallback;
import com.obvora.conference.callback.ModeratorCallback;
import com.obvora.log.Logger;
import com.obvora.model.ConferenceDevice;
import com.obvora.model.ConferenceMember;
import com.obvora.model.DialTarget;
import com.obvora.model.call.listener.CallRequestListener;

import java.util.ArrayList;

/**
 * 会议成员适配器
 */
public class TabMembersRecycleViewAdapter extends BaseRecyclerViewAdapter {
    /**
     * Used only as the tag for Logger calls from the item holders.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * View type codes returned by getItemViewType; any row that is not the footer gets typeItem.
     */
    private final int typeItem = 0;
    private final int typeFooter = 1;

    /**
     * Sentinel key, not meant to match any user id. isSelected needs both key and position to
     * match, so a reset position of -1 already deselects every row.
     */
    private String selectedKey = this.toString();
    /**
     * Adapter position of the selected row, or -1 when no row is selected; bound positions are
     * never negative.
     */
    private int selectedPosition = -1;

    /**
     * Both counts come only from setCounts. memberCount decides whether the footer exists, and
     * both counts feed the footer text.
     */
    private int onlineCount = 0;
    private int memberCount = 0;

    /**
     * Source of the current conference and account, which rows read on every bind and click.
     */
    private ConferenceActivityListener listener;


    /**
     * Starts with an empty list; rows appear only after setMembers fills it.
     */
    public TabMembersRecycleViewAdapter(Context context, ConferenceActivityListener listener) {
        super(context, new ArrayList<ConferenceMember>());

        this.listener = listener;
    }

    /**
     * The footer depends on the reported member total, not on the list size. For example,
     * memberCount 5 shows a footer and 4 does not.
     */
    private boolean shouldShowFooter() {
        return memberCount >= 5;
    }


    /**
     * Footer view types get the footer layout; every other view type gets a member row.
     */
    public BaseRecycleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseRecycleViewHolder holder;

        if (viewType == typeFooter) {
            View view1 = inflater.inflate(R.layout.item_conftab_member_rcview_footer_layout, parent, false);
            holder = new ItemViewFooterHolder(view1);
        } else {
            View view2 = inflater.inflate(R.layout.item_conftab_member_rcview_layout, parent, false);
            holder = new ItemViewHolder(view2);
        }

        return holder;
    }

    /**
     * Only stores the values; nothing here redraws the list or the footer.
     */
    public void setCounts(int membersCount, int onlinesCount) {
        this.memberCount = membersCount;
        this.onlineCount = onlinesCount;
    }

    /**
     * Only member rows index into items. The footer's position equals items.size(), so it must
     * never reach items.get; the holder type check routes it to bindFooter instead.
     */
    public void bindItemViewHolder(BaseRecycleViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            itemViewHolder.member = items.get(position);
            itemViewHolder.position = position;
            itemViewHolder.bindMember();
        } else if (holder instanceof ItemViewFooterHolder) {
            ItemViewFooterHolder itemViewFooterHolder = (ItemViewFooterHolder)holder;
            itemViewFooterHolder.bindFooter();
        }
    }

    /**
     * Clears and refills the same list object the base adapter holds, instead of replacing it.
     * Nothing here asks the list to redraw.
     */
    public void setMembers(ArrayList<ConferenceMember> newMembers) {
        items.clear();
        items.addAll(newMembers);
    }

    @Override
    public int getItemCount() {
        // Example: 7 members with memberCount 7 give 8 rows, where index 7 is the footer.
        int itemsCount = super.getItemCount();
        int footerCount = shouldShowFooter() ? 1 : 0;

        return itemsCount + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the very last position can be the footer, and only while the footer is enabled.
        if (shouldShowFooter() && (getItemCount() - 1 == position)) {
            return typeFooter;
        }

        return typeItem;
    }

    /**
     * The cast holds because createItemViewHolder returns a BaseRecycleViewHolder subclass in both
     * branches.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemViewHolder((BaseRecycleViewHolder)viewHolder, position);
    }

    /**
     * Delegates so the view type chosen by getItemViewType picks the layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * One member row. member and position are set again on every bind, because the holder is
     * reused for other rows as the list scrolls.
     */
    protected class ItemViewHolder extends BaseRecycleViewHolder {
        private View avatarLayout;
        private ImageView avatarView;
        private TextView nameView;
        private View muteView;
        private View offlineView;

        private TextView characterView;
        private TextView departmentView;
        private ImageView networkTypeView;

        private TextView stateView;
        private ProgressBar callingProgress;

        private View controllableView;
        private View mainView;
        private View mainCtrlLayout;
        private Button cancelCallBtn;

        private View callSuccessLayout;
        private Button moderaterCtrlBtn;
        private Button removeModeraterCtrlBtn;
        private Button muteCtrlBtn;
        private Button unmuteCtrlBtn;
        private Button hangupBtn;

        private View callFailureLayout;
        private Button callVoipBtn;
        private Button callPstnBtn;
        private Button removeBtn;

        private View callOnlyForCommonMemberLayout;
        private Button callVoipBtnForComMember;
        private Button callPstnBtnForComMember;
        private Button hangupBtnForCommonMember;


        private ConferenceMember member;
        private int position;

        /**
         * Looks up all child views once and makes this holder the click listener for the avatar
         * area, the main view and every button. onClick then tells them apart by view id.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            avatarLayout = itemView.findViewById(R.id.item_avatar_layout);
            avatarLayout.setOnClickListener(this);

            avatarView = (ImageView)itemView.findViewById(R.id.item_avatar_imgview);
            nameView = (TextView)itemView.findViewById(R.id.item_name_txtview);
            muteView = itemView.findViewById(R.id.item_mute_view);
            offlineView = itemView.findViewById(R.id.item_offline_view);

            characterView = (TextView)itemView.findViewById(R.id.item_character_txtview);
            departmentView = (TextView)itemView.findViewById(R.id.item_department_txtview);
            networkTypeView = (ImageView)itemView.findViewById(R.id.network_type_imgview);

            stateView = (TextView)itemView.findViewById(R.id.item_state_txtview);
            callingProgress = (ProgressBar)itemView.findViewById(R.id.item_calling_progressbar);

            controllableView = itemView.findViewById(R.id.controllable_view);
            mainView = itemView.findViewById(R.id.main_view);
            mainView.setOnClickListener(this);
            mainCtrlLayout = itemView.findViewById(R.id.main_ctrl_layout);
            cancelCallBtn = (Button)itemView.findViewById(R.id.cancel_call_btn);
            cancelCallBtn.setOnClickListener(this);

            callSuccessLayout = itemView.findViewById(R.id.call_success_layout);
            moderaterCtrlBtn = (Button)itemView.findViewById(R.id.moderater_ctrl_btn);
            moderaterCtrlBtn.setOnClickListener(this);
            removeModeraterCtrlBtn = (Button)itemView.findViewById(R.id.remove_moderater_ctrl_btn);
            removeModeraterCtrlBtn.setOnClickListener(this);
            muteCtrlBtn = (Button)itemView.findViewById(R.id.mute_ctrl_btn);
            muteCtrlBtn.setOnClickListener(this);
            unmuteCtrlBtn = (Button)itemView.findViewById(R.id.unmute_ctrl_btn);
            unmuteCtrlBtn.setOnClickListener(this);
            hangupBtn = (Button)itemView.findViewById(R.id.hangup_btn);
            hangupBtn.setOnClickListener(this);

            callFailureLayout = itemView.findViewById(R.id.call_failure_layout);
            callVoipBtn = (Button)itemView.findViewById(R.id.call_voip_btn);
            callVoipBtn.setOnClickListener(this);
            callPstnBtn = (Button)itemView.findViewById(R.id.call_pstn_btn);
            callPstnBtn.setOnClickListener(this);
            removeBtn = (Button)itemView.findViewById(R.id.remove_btn);
            removeBtn.setOnClickListener(this);

            callOnlyForCommonMemberLayout = itemView.findViewById(R.id.call_only_for_common_member_layout);
            callVoipBtnForComMember = (Button)itemView.findViewById(R.id.call_voip_btn_for_com_member);
            callVoipBtnForComMember.setOnClickListener(this);
            callPstnBtnForComMember = (Button)itemView.findViewById(R.id.call_pstn_btn_for_com_member);
            callPstnBtnForComMember.setOnClickListener(this);
            hangupBtnForCommonMember = (Button)itemView.findViewById(R.id.hangup_btn_for_common_member);
            hangupBtnForCommonMember.setOnClickListener(this);

        }
        /**
         * Maps a device's network type code to an icon, with an online and an offline variant. 24
         * and 58 share the wifi icon, and any unlisted code returns 0, which bindMember takes as a
         * signal to hide the icon.
         */
        private int getNetworkIconRes(int networkType, boolean isOnline) {
            int resId = 0;

            switch (networkType) {
                case 1:
                    resId = isOnline ? R.drawable.ic_network_fixed_online : R.drawable.ic_network_fixed;
                    break;

                case 2:
                    resId = isOnline ? R.drawable.ic_network_2g_online : R.drawable.ic_network_2g;
                    break;

                case 3:
                    resId = isOnline ? R.drawable.ic_network_3g_online : R.drawable.ic_network_3g;
                    break;

                case 4:
                    resId = isOnline ? R.drawable.ic_network_4g_online : R.drawable.ic_network_4g;
                    break;

                case 5:
                    resId = isOnline ? R.drawable.ic_network_5g_online : R.drawable.ic_network_5g;
                    break;

                case 10:
                    resId = isOnline ? R.drawable.ic_network_vpn_online : R.drawable.ic_network_vpn;
                    break;

                case 24:
                case 58:
                    resId = isOnline ? R.drawable.ic_network_wifi_online : R.drawable.ic_network_wifi;
                    break;

                default:
                    break;
            }

            return resId;
        }

        /**
         * Builds the role label in the order initiator, then moderator, then self. An initiator
         * who is also the current user gets "(发起人,我)". A user who is only self returns "(我)"
         * early, before the suffix step. A member with no role gets "".
         */
        private String buildMemberTag(ConferenceMember member) {
            if (member == null) {
                return "";
            }

            // The initiator only counts when the conference info reports one; otherwise a matching
            // initiator id is ignored.
            boolean isInitiator = listener.getConference().getConferenceInfo().hasInitiator()
                    && TextUtils.equals(member.getUserId(), listener.getConference().getInitiatorId());
            boolean isModerator = TextUtils.equals(member.getUserId(), listener.getConference().getModeratorId());
            boolean isMe = TextUtils.equals(member.getUserId(), listener.getConference().getMyUserId());
            if (!isInitiator && !isModerator && !isMe) {
                return "";
            }

            String tag;
            if (isInitiator) {
                tag = "(" + "发起人";
            } else if (isModerator) {
                tag = "(" + "主持人";
            } else if (isMe) {
                tag = "(" + "我)";
                return tag;
            } else {
                tag = "(";
            }

            tag += isMe ? ",我)" : ")";
            return tag;
        }

        /**
         * Checks the user id as well as the position. If the list changes and another member moves
         * into the stored position, that row does not open the selected row's controls.
         */
        private boolean isSelected() {
            return (selectedPosition == position)
                    && TextUtils.equals(selectedKey, member.getUserId());
        }

        /**
         * Resets every part of the row to a default state first, because a recycled holder may
         * still show another member's buttons. Then one device sets the icon, state text and
         * buttons. After that, leaving the conference, mute and role checks override parts of it.
         */
        public void bindMember() {
            /* Set the icon */
            ImageLoader.display(member.getAvatarUrl(), avatarView);

            String myId = listener.getConference().getMyUserId();
            String initiatorId = listener.getConference().getInitiatorId();
            String moderatorId = listener.getConference().getModeratorId();

            // isMember is true when this row's user id equals the current user's id. It and
            // isMyControllable decide which controls this viewer may see.
            boolean isMyControllable = listener.getConference().isControllable();
            boolean isMember = TextUtils.equals(myId, member.getUserId());
            boolean isInitiator = TextUtils.equals(initiatorId, member.getUserId());

            /* Set main name */
            nameView.setText(member.getName());

            /* Set sub name */
            departmentView.setText(member.getDepartment());

            /* 显示参会标签 */
            characterView.setText(buildMemberTag(member));

            /* 默认状态 */
            callingProgress.setVisibility(View.INVISIBLE);
            // Defaults: all call-action groups hidden. The device loop below turns on only the
            // group that matches its call state.
            cancelCallBtn.setVisibility(View.GONE);
            callSuccessLayout.setVisibility(View.GONE);
            callFailureLayout.setVisibility(View.GONE);
            hangupBtnForCommonMember.setVisibility(View.GONE);
            callOnlyForCommonMemberLayout.setVisibility(View.GONE);

            networkTypeView.setVisibility(View.VISIBLE);
            networkTypeView.setImageDrawable(null);

            // The control panel is open only on the one selected row.
            mainCtrlLayout.setVisibility((isSelected()) ? View.VISIBLE : View.GONE);
            stateView.setTextColor(context.getResources().getColor(R.color.txt_gray_color));
            stateView.setVisibility(View.VISIBLE);
            stateView.setText("");
            // Other viewers can neither see the control area nor tap to select a row unless the
            // conference reports them as controllable.
            controllableView.setVisibility((isMyControllable || isMember) ? View.VISIBLE : View.GONE);
            mainView.setEnabled(isMyControllable || isMember);

            ConferenceDevice[] devices = member.getDevices();
            // Scans from the end and stops at the first non-null entry, so only the last non-null
            // device is drawn. If the array is empty or all null, the defaults above stay.
            for (int i = devices.length - 1; i >= 0; i--) {
                if (null == devices[i]) {
                    continue;
                }

                /* Set the call device type */
                int deviceType = devices[i].getDeviceType();

                /* Check the online status */
                boolean isOnline = member.isOnline();

                // Device types 0 and 3 have their own icons; every other type falls back to an
                // icon chosen by network type.
                if (deviceType == 0) {
                    /* pc */
                    networkTypeView.setImageResource((isOnline) ? R.drawable.ic_network_pc_online : R.drawable.ic_network_pc);
                } else if (3 == deviceType) {
                    /* 电话 */
                    networkTypeView.setImageResource((isOnline) ? R.drawable.ic_network_tel_online : R.drawable.ic_network_tel);
                } else {
                    int networkIconRes = getNetworkIconRes(devices[i].getNetworkType(), isOnline);
                    // An unmapped network type hides the icon but keeps its layout space.
                    if (networkIconRes == 0) {
                        networkTypeView.setVisibility(View.INVISIBLE);
                    } else {
                        networkTypeView.setImageResource(networkIconRes);
                    }
                }

                /* Set the call state */
                int state = devices[i].getCallState();
                // Warning flags are checked in order and the first true one sets a yellow label.
                // The call state is still read and still decides the buttons below.
                if (devices[i].isMicOccupied()) {
                    stateView.setText("[麦克风被占用]");
                    stateView.setTextColor(context.getResources().getColor(R.color.txt_warn_yellow_color));
                } else if (devices[i].isInPhoneCall()) {
                    stateView.setText("[接听电话中]");
                    stateView.setTextColor(context.getResources().getColor(R.color.txt_warn_yellow_color));
                } else if (devices[i].isSignalLost()) {
                    stateView.setText("[信号丢失]");
                    stateView.setTextColor(context.getResources().getColor(R.color.txt_warn_yellow_color));
                } else if (devices[i].isNetworkUnstable()) {
                    stateView.setText("[网络不稳定]");
                    stateView.setTextColor(context.getResources().getColor(R.color.txt_warn_yellow_color));
                } else if (devices[i].isNoisy()) {
                    stateView.setText("[有噪音]");
                    stateView.setTextColor(context.getResources().getColor(R.color.txt_warn_yellow_color));
                } else {
                    // States 0 and 1 show the progress spinner and hide the control area while the
                    // call connects, even for controllable viewers.
                    switch (state) {
                        case 0:
                            stateView.setText("[正在接入...]");
                            callingProgress.setVisibility(View.VISIBLE);
                            controllableView.setVisibility(View.INVISIBLE);
                            break;

                        case 1:
                            stateView.setText("[等待接入...]");
                            callingProgress.setVisibility(View.VISIBLE);
                            controllableView.setVisibility(View.INVISIBLE);
                            break;

                        case 2:
                            stateView.setText("");
                            break;

                        case 3:
                            // States 3 and 6 show device-supplied text in red instead of a fixed
                            // label.
                            stateView.setTextColor(context.getResources().getColor(R.color.txt_dark_red_color));
                            stateView.setText(devices[i].getCallFailedText());
                            break;

                        case 4:
                            stateView.setText("[离线]");
                            break;

                        case 5:
                            stateView.setText("[线路忙]");
                            break;

                        case 6:
                            stateView.setTextColor(context.getResources().getColor(R.color.txt_dark_red_color));
                            stateView.setText(devices[i].getStateDescription());
                            break;

                        default:
                            // An unknown state is logged with the row position and leaves the
                            // label blank.
                            Logger.e(logTag, "WARN:unknown state:" + state
                                    + " position:" + position);
                            stateView.setText("");
                            break;
                    }
                }

                // Example: in state 1 the cancel button appears for a controllable viewer, or when
                // the conference allows cancelling this device's call. In state 2 controllable
                // viewers get the full control set, and other viewers get only a hangup button on
                // their own row.
                boolean showCancelCall = listener.getConference().canCancelCall(devices[i].getDeviceId());
                if (state == 1) {
                    cancelCallBtn.setVisibility((isMyControllable || showCancelCall) ? View.VISIBLE : View.GONE);
                } else if (state == 2) {
                    callSuccessLayout.setVisibility(isMyControllable ? View.VISIBLE : View.GONE);
                    hangupBtnForCommonMember.setVisibility(!isMyControllable && isMember ? View.VISIBLE : View.GONE);
                } else if ((state == 3)
                        || (state == 4)
                        || (state == 5)
                        || (state == 6)) {
                    // For failed, offline, busy or error states, the redial group is shown to
                    // controllable viewers and on the viewer's own row. A separate call-only group
                    // appears for a non-controllable viewer when the row is the initiator.
                    callFailureLayout.setVisibility((isMyControllable | isMember) ? View.VISIBLE : View.GONE);
                    callOnlyForCommonMemberLayout.setVisibility(!isMyControllable && isInitiator ? View.VISIBLE : View.GONE);
                } else if (state == 0) {
                    Logger.info(logTag, "unhandle call_state:" + state);
                } else {
                    Logger.e(logTag, "unknown call_state:" + state);
                }

                // Stops after the first non-null device, so earlier devices in the array never
                // affect the row.
                break;
            }

            // Runs after the device loop, so a member who has left gets red text, a hidden icon
            // and controllable-only redial buttons no matter what the device state was. The
            // viewer's own row shows no "left" label.
            if (!member.isInConference()) {
                stateView.setTextColor(context.getResources().getColor(R.color.txt_dark_red_color));
                stateView.setText(isMember ? "" : "[已离开]");

                networkTypeView.setVisibility(View.INVISIBLE);
                callFailureLayout.setVisibility(isMyControllable ? View.VISIBLE : View.GONE);
                callOnlyForCommonMemberLayout.setVisibility(!isMyControllable && isInitiator ? View.VISIBLE : View.GONE);
            }

            muteView.setVisibility(member.isMuted() ? View.VISIBLE : View.GONE);
            offlineView.setVisibility(member.isInConference() ? View.GONE : View.VISIBLE);

            // Neither the viewer's own row nor the initiator can be removed.
            removeBtn.setVisibility(isMember || isInitiator ? View.GONE : View.VISIBLE);

            // The call buttons read as calling oneself on the viewer's own row and as calling the
            // member elsewhere. onClick takes the same own-row split.
            callPstnBtn.setText(isMember? R.string.call_myself_via_pstn : R.string.call_other_by_pstn);
            callVoipBtn.setText(isMember ? R.string.call_myself_via_voip : R.string.call_other_by_voip);

            // The current moderator shows only the remove-moderator button, and not on the
            // viewer's own row. Other members show only the set-moderator button.
            if (TextUtils.equals(moderatorId, member.getUserId())) {
                moderaterCtrlBtn.setVisibility(View.GONE);
                removeModeraterCtrlBtn.setVisibility(isMember ? View.GONE : View.VISIBLE);
            } else {
                moderaterCtrlBtn.setVisibility(View.VISIBLE);
                removeModeraterCtrlBtn.setVisibility(View.GONE);
            }

            // Runs after the moderator check, so the initiator never shows either moderator
            // button.
            if (isInitiator) {
                moderaterCtrlBtn.setVisibility(View.GONE);
                removeModeraterCtrlBtn.setVisibility(View.GONE);
            }

            // Exactly one of mute and unmute is shown, chosen by the member's current mute state.
            if (member.isMuted()) {
                muteCtrlBtn.setVisibility(View.GONE);
                unmuteCtrlBtn.setVisibility(View.VISIBLE);
            } else {
                muteCtrlBtn.setVisibility(View.VISIBLE);
                unmuteCtrlBtn.setVisibility(View.GONE);
            }
        }

        /**
         * A tap on the main view toggles selection. Example: with row 2 selected, tapping row 5
         * redraws row 2 closed, stores 5 and redraws row 5 open. Tapping row 5 again resets the
         * key and position. Any other registered view, the avatar area included, runs the matching
         * command if there is one, then clears the selection.
         */
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.main_view) {
                if (isSelected()) {
                    selectedKey = this.toString();
                    selectedPosition = -1;
                } else {
                    selectedKey = member.getUserId();

                    // Redraws the old selection before it is overwritten, or that row would keep
                    // showing its control panel.
                    if (selectedPosition != -1) {
                        notifyItemChanged(selectedPosition);
                    }

                    selectedPosition = position;
                }

                notifyItemChanged(position);
            } else {
                if (vId == R.id.cancel_call_btn) {
                    // Cancels every device that is ringing (state 1) and has a non-empty id. Null,
                    // non-ringing or id-less devices are logged and skipped.
                    ConferenceDevice[] devices = member.getDevices();
                    for (ConferenceDevice device : devices) {
                        if (device == null
                                || device.getCallState() != 1
                                || TextUtils.isEmpty(device.getDeviceId())) {
                            Logger.e(logTag, "没有设备可执行取消呼叫");
                            continue;
                        }

                        listener.getConference().cancelCall(device.getDeviceId(), (CancelCallCallback) null);
                    }
                } else if (vId == R.id.moderater_ctrl_btn) {
                    // The command callbacks here are null, so this adapter never sees the result.
                    // The row only changes when a later bind reads new state.
                    listener.getConference().setModerator(member.getUserId(), (ModeratorCallback) null);
                } else if (vId == R.id.remove_moderater_ctrl_btn) {
                    listener.getConference().removeModerator((ModeratorCallback) null);
                } else if (vId == R.id.mute_ctrl_btn) {
                    listener.getConference().mute(
                            member.getParticipantId(),
                            member.getUserId(),
                            null);
                } else if (vId == R.id.unmute_ctrl_btn) {
                    listener.getConference().unmute(
                            member.getParticipantId(),
                            member.getUserId(),
                            null);
                } else if (vId == R.id.hangup_btn || vId == R.id.hangup_btn_for_common_member) {
                    listener.getConference().hangup(
                            member.getParticipantId(),
                            member.getUserId(),
                            null);
                } else if (vId == R.id.call_voip_btn || vId == R.id.call_voip_btn_for_com_member) {
                    // On the viewer's own row this joins over VoIP. Any other row dials the member
                    // by name and phone through callMembers with the flag false; the PSTN branch
                    // below passes true.
                    if (TextUtils.equals(listener.getAccount().getUserId(), member.getUserId())) {
                        listener.getConference().joinViaVoip();
                    } else {
                        ArrayList<DialTarget> dialTargets = new ArrayList<>();
                        dialTargets.add(new DialTarget(member.getName(), member.getPhone()));
                        listener.getConference().callMembers(dialTargets,
                                false,
                                null);
                    }
                } else if (vId == R.id.call_pstn_btn || vId == R.id.call_pstn_btn_for_com_member) {
                    if (TextUtils.equals(listener.getAccount().getUserId(), member.getUserId())) {
                        // For the viewer's own row, PSTN asks for a dial-back. Success opens the
                        // dial prompt dialog and failure shows a short toast.
                        listener.getConference().requestDialBack(new CallRequestListener() {
                            @Override
                            public void onSuccess() {
                                DialPromptDialog dialPromptDialog = new DialPromptDialog(context);
                                dialPromptDialog.show();
                            }

                            @Override
                            public void onFailure() {
                                Toast.makeText(context, "请求回拨失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        ArrayList<DialTarget> dialTargets = new ArrayList<>();
                        dialTargets.add(new DialTarget(member.getName(), member.getPhone()));
                        listener.getConference().callMembers(dialTargets,
                                true,
                                null);
                    }
                } else if (vId == R.id.remove_btn) {
                    // Removes the member by participant id and user id; the remove button is
                    // hidden on the own and initiator rows.
                    listener.getConference().removeMember(
                            member.getParticipantId(),
                            member.getUserId(),
                            null);
                }

                // After any non-main click, the selection is cleared and only this row is redrawn,
                // which closes its control panel.
                selectedKey = this.toString();
                selectedPosition = -1;

                notifyItemChanged(position);
            }
        }
    }

    /**
     * The summary row below the members; it holds no member and reads only the adapter's counts.
     */
    protected class ItemViewFooterHolder extends BaseRecycleViewHolder {
        private TextView tipsTextView;

        public ItemViewFooterHolder(View itemView) {
            super(itemView);

            tipsTextView = (TextView)itemView.findViewById(R.id.tips_info_txtview);
        }

        public void bindFooter() {
            // Example with memberCount 6: online 6 shows "all online"; online 0 gives offline 6,
            // so it shows "all offline"; online 4 shows "6人参会，4人在线".
            final int offline = memberCount - onlineCount;
            if (memberCount == onlineCount) {
                tipsTextView.setText(memberCount + "人参会，全部在线");
            } else if (memberCount == offline) {
                tipsTextView.setText(memberCount + "人参会，全部离线");
            } else {
                tipsTextView.setText(memberCount + "人参会，"
                        + onlineCount + "人在线");
            }
        }

        /**
         * Does nothing on click; the constructor registers no views as clickable.
         */
        @Override
        public void onClick(View v) {}
    }
}
