/*
 * Shows a full-screen action popup for one call attendee, built over a weakly held
 * VoipCallSession. The constructor inflates the layout, registers this class as click listener on
 * each button and ends by calling bindInfo. bindInfo fills the avatar, name and role label, then
 * decides which button groups are visible from the attendee's devices and the viewer's role.
 * onClick checks again that the session exists and is active, then turns each button id into one
 * session request for the bound attendee. Both methods dismiss the popup once the session is gone
 * or inactive.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;
import com.obvora.model.Attendee;
import com.obvora.model.CallInfo;
import com.obvora.model.InviteList;
import com.obvora.model.call.VoipCallSession;

import app.logging.LogUtils;

import java.lang.ref.WeakReference;

public class CallControlPopup extends PopupWindow implements View.OnClickListener {

    private static final String TAG = CallControlPopup.class.getSimpleName();

    protected Context context;
    /**
     * Held weakly so the popup does not keep the session alive; every use goes through
     * callRef.get() and must handle null.
     */
    protected WeakReference<VoipCallSession> callRef;
    protected View contentView;

    /**
     * The attendee last accepted by bindInfo; onClick reads its user id, nickname and devices. It
     * is replaced only when bindInfo gets a non-null attendee and the session is still active.
     */
    private Attendee info;

    private ImageView avatarView;// 头像
    private TextView nameText;// 显示名称
    private TextView roleText;// 角色

    private Button cancelButton;// 取消邀请
    private View callingLayout;// 呼叫中图层
    private Button replyButton;// 回复
    private Button dismissButton;// 移除
    private Button acceptButton;
    private Button resumeButton;
    private Button rejectButton;
    private Button endButton;

    private View hostLayout;// 主持人图层
    private Button callButton;// 呼叫
    private Button muteButton;// 静音
    private Button handUpButton;// 举手
    private Button silenceButton;// 对方静音/取消对方静音

    // 演讲人图层
    private View speakerLayout;
    private Button joinButton;

    public CallControlPopup(Context context, VoipCallSession call, Attendee info) {
        super(context);

        this.context = context;
        this.callRef = new WeakReference<>(call);
        this.info = info;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the root's XML layout params are ignored and the window
        // size comes from the setWidth and setHeight calls below.
        contentView = inflater.inflate(R.layout.popup_attendee_control, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimationPopup);
        setBackgroundDrawable(new ColorDrawable(0x55000000));
        setOutsideTouchable(true);
        // Lets the window extend past the screen edges instead of being pushed inside them.
        setClippingEnabled(false);

        contentView.findViewById(R.id.btnClose).setOnClickListener(this);
        // The root layout dismisses too, so a tap on the dimmed area around the panel closes the
        // popup.
        contentView.findViewById(R.id.main_layout).setOnClickListener(this);

        avatarView = (ImageView) contentView.findViewById(R.id.avatarIcon);
        nameText = (TextView) contentView.findViewById(R.id.nickName);
        roleText = (TextView) contentView.findViewById(R.id.role);
        contentView.findViewById(R.id.commandPanel);

        cancelButton = (Button) contentView.findViewById(R.id.btnCmdCancel);
        cancelButton.setOnClickListener(this);
        callingLayout = contentView.findViewById(R.id.calling);
        acceptButton = (Button) contentView.findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(this);
        rejectButton = (Button) contentView.findViewById(R.id.btnReject);
        rejectButton.setOnClickListener(this);
        endButton = (Button) contentView.findViewById(R.id.btnEnd);
        endButton.setOnClickListener(this);
        resumeButton = (Button) contentView.findViewById(R.id.btnResume);
        resumeButton.setOnClickListener(this);
        replyButton = (Button) contentView.findViewById(R.id.btnReply);
        replyButton.setOnClickListener(this);

        hostLayout = contentView.findViewById(R.id.host);
        callButton = (Button) contentView.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        silenceButton = (Button) contentView.findViewById(R.id.btnSilence);
        silenceButton.setOnClickListener(this);
        handUpButton = (Button) contentView.findViewById(R.id.btnHandUp);
        handUpButton.setOnClickListener(this);

        speakerLayout = contentView.findViewById(R.id.speaker);
        joinButton = (Button) contentView.findViewById(R.id.btnJoin);
        joinButton.setOnClickListener(this);


        muteButton = (Button) contentView.findViewById(R.id.btnMute);
        muteButton.setOnClickListener(this);
        dismissButton = (Button) contentView.findViewById(R.id.btnDismiss);
        dismissButton.setOnClickListener(this);

        // 隐藏未实现功能
        silenceButton.setVisibility(View.GONE);
        muteButton.setVisibility(View.GONE);

        // Runs last so every view field is already set. bindInfo changes silenceButton's label but
        // never its visibility, and never touches muteButton, so both stay GONE.
        bindInfo(this.info);
    }

    public Attendee getInfo() {
        return info;
    }

    /**
     * Does nothing but dismiss when info is null or the session is gone or inactive, and keeps the
     * previous attendee in that case. Otherwise it rebuilds the role text and every visibility
     * rule from scratch, so it can be called again with fresh data.
     */
    public void bindInfo(Attendee info) {
        if (info == null) {
            dismiss();
            return;
        }

        VoipCallSession session = callRef.get();
        if (session == null || !session.isCallActive()) {
            dismiss();
            return;
        }

        this.info = info;

        ImageLoader.loadAvatar(this.info.getAvatarUrl(), avatarView);

        String myId = session.getCurrentUserId();
        String ownerId = session.getOwnerId();
        String ccId = session.getParticipantId();
        boolean isMeHostOrOwner = session.isHostOrSelf();

        boolean isMe = TextUtils.equals(myId, info.getUserId());
        boolean isOwner = TextUtils.equals(ownerId, info.getUserId());

        nameText.setText(info.getNickName());

        // Only the first matching role is used, checked as owner, then participant id, then
        // agenda. Example: a signed-up attendee who is both owner and current user gets the owner
        // label followed by "·我". An unregistered attendee only gets "未注册", even if it is the
        // current user.
        String role = null;
        // 因为可能存在未注册成员，因此限制判断
        if (info.isSignedUp()) {
            if (TextUtils.equals(info.getUserId(), ownerId)) {
                role = "发起人";
            } else if (TextUtils.equals(info.getUserId(), ccId)) {
                role = "主持人";
            } else if (session.isInAgenda(info.getUserId())) {
                role = "主讲人";
            }

            if (TextUtils.equals(info.getUserId(), myId)) {
                if (TextUtils.isEmpty(role)) {
                    role = "我";
                } else {
                    role = String.format("%s·我", role);
                }
            }
        } else {
            role = "未注册";
        }

        roleText.setText(role);

        // Hide all five groups first so nothing from an earlier bind stays visible; only the
        // device loop and the no-device rule below can show them again.
        cancelButton.setVisibility(View.GONE);
        callingLayout.setVisibility(View.GONE);
        hostLayout.setVisibility(View.GONE);
        dismissButton.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.GONE);

        // 针对有设备信息的成员进行判断与控制
        final CallInfo[] devices = info.getDevices();
        // Walks devices from last to first and skips nulls. The break after the switch ends the
        // loop, so only the last non-null device decides. An empty or all-null array leaves every
        // group hidden, and a null array throws NullPointerException.
        for (int i = devices.length - 1; i >= 0; --i) {
            if (devices[i] == null) {
                continue;
            }

            int state = devices[i].getCallState();
            boolean isInvited = session.isInvited(devices[i].getCallId());
            switch (state) {
                case 1:
                    // State 1: the cancel button shows when the viewer is host or owner, or when
                    // the session reports this device's call id as invited.
                    cancelButton.setVisibility((isMeHostOrOwner || isInvited) ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    callingLayout.setVisibility(isMeHostOrOwner ? View.VISIBLE : View.GONE);
                    // The dismiss button shows only when the viewer is not host or owner and the
                    // attendee is the viewer.
                    dismissButton.setVisibility((!isMeHostOrOwner && isMe) ? View.VISIBLE : View.GONE);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    // The single | on booleans gives the same result as || here, because both
                    // operands are plain locals.
                    hostLayout.setVisibility((isMeHostOrOwner | isMe) ? View.VISIBLE : View.GONE);
                    speakerLayout.setVisibility((!isMeHostOrOwner && isOwner) ? View.VISIBLE : View.GONE);
                    break;
                case 0:
                    // State 0 is only logged, so all groups stay hidden for it.
                    LogUtils.logDebug(TAG, "unhandle call_state:" + state);
                    break;
                default:
                    LogUtils.logWarning(TAG, "unknown call_state:" + state);
                    break;
            }

            // Breaks out of the for loop; the breaks inside the switch only leave the switch.
            break;
        }

        // 没有设备信息的成员进行区分控制
        if (!info.hasDevice()) {
            // Applied after the loop, so for an attendee without a device these two rules override
            // whatever the loop set.
            hostLayout.setVisibility(isMeHostOrOwner ? View.VISIBLE : View.GONE);
            speakerLayout.setVisibility((!isMeHostOrOwner && isOwner) ? View.VISIBLE : View.GONE);
        }

        // Raise-hand is hidden both for the viewer's own entry and for the owner.
        handUpButton.setVisibility((!isMe && !isOwner) ? View.VISIBLE : View.GONE);

        silenceButton.setText(isMe ? R.string.btn_self_mute : R.string.btn_member_mute);
        callButton.setText(isMe ? R.string.btn_join : R.string.btn_call);

        // For the participant-id attendee, accept is hidden and reject shows unless that attendee
        // is the viewer; for anyone else, accept shows and reject hides. The owner check below
        // overrides both, so an owner who is also the participant id sees neither.
        if (TextUtils.equals(ccId, info.getUserId())) {
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(isMe ? View.GONE : View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.GONE);
        }

        if (isOwner) {
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
        }

        // Exactly one of end and resume is visible: resume while the attendee has an active
        // device, end otherwise.
        if (info.hasActiveDevice()) {
            endButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.VISIBLE);
        } else {
            endButton.setVisibility(View.VISIBLE);
            resumeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        final VoipCallSession session = callRef.get();
        // The session may have ended between bind and tap, so it is checked again before any
        // request.
        if (session == null || !session.isCallActive()) {
            dismiss();
            return;
        }

        if (id == R.id.btnClose || id == R.id.main_layout) {
            this.dismiss();
        } else if (id == R.id.btnCmdCancel) {// 取消邀请
            // Each device in state 1 with a non-empty call id gets its own request, so several can
            // go out for one tap. Each device that does not qualify, null ones included, logs a
            // separate warning.
            CallInfo[] devices = info.getDevices();
            for (CallInfo deviceInfo : devices) {
                if (deviceInfo != null && deviceInfo.getCallState() == 1
                        && !TextUtils.isEmpty(deviceInfo.getCallId())) {
                    session.loadDocumentPages(deviceInfo.getCallId(), null);
                } else {
                    LogUtils.logWarning(TAG, "没有设备可执行取消呼叫");
                }
            }
        } else if (id == R.id.btnEnd) {
            session.queryMemberStatus(info.getUserId(), null);
        } else if (id == R.id.btnReply || id == R.id.btnDismiss) {// 回复 或者 移除
            // Reply and dismiss send the same request with the attendee's user id.
            session.requestSharingAccess(info.getUserId(), null);
        } else if (id == R.id.btnAccept) {
            session.removeSharing(info.getUserId(), null);
        } else if (id == R.id.btnResume) {
            session.requestMemberUpdate(info.getUserId(), null);
        } else if (id == R.id.btnReject) {
            session.requestMicOff(null);
        } else if (id == R.id.btnCall || id == R.id.btnJoin) {// 呼叫  或者  加入

            // For the viewer's own entry the session's join handler runs. For anyone else a
            // one-entry invite list with user id and nickname is sent.
            if (TextUtils.equals(session.getCurrentUserId(), info.getUserId())) {
                session.onNetworkJoinClicked();

            } else {
                InviteList inviteList = InviteList.create();
                inviteList.addUserInvite(info.getUserId(), info.getNickName());
                session.inviteMembers(inviteList, null);
            }
        } else if (id == R.id.btnHandUp) {// 举手
            // Raise-hand is the only request that also closes the popup; the other actions leave
            // it open.
            session.requestSharingDetail(info.getUserId(), null);
            this.dismiss();
        }
    }
}
