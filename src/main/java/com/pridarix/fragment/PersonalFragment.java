/*
 * Shows the current user's profile: avatar, nickname, masked mobile number, organization line,
 * room capacity and storage usage, plus entries that open other screens. onCreateView builds the
 * views once and binds any account SessionManager already holds; onStart and loadData call
 * loadUserInfo, which asks UserInfo to refresh and rebinds when it completes. onClick dispatches
 * taps by view id.
 */
package com.pridarix.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.free.pridarix.view.ItemPersonalInfoView;
import com.pridarix.LoadableFragment;
import com.pridarix.R;
import com.pridarix.ui.ConfigurationActivity;
import com.pridarix.ui.PersonInfoActivity;
import com.pridarix.ui.YunNetdiskActivity;
import com.pridarix.ui.view.ItemProgressBar;
import com.pridarix.ui.widget.SettingTextViewItem;
import com.pridarix.util.ImageLoader;
import com.pridarix.wxapi.WXEntryActivity;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.AccountInfo;
import com.obvora.model.UserInfo;

public class PersonalFragment extends LoadableFragment implements View.OnClickListener {

    /**
     * loadUserInfo returns early while this is true; onStart and every completed refresh reset it
     * to false.
     */
    private boolean loading = false;

    private ItemPersonalInfoView infoView;
    private ItemProgressBar storageBar;
    private TextView memberCountText;
    private SettingTextViewItem netdiskItem;
    private SettingTextViewItem settingsItem;

    /**
     * Avatar, nickname and mobile are read from SessionManager's current user; organization,
     * capacity and storage come from the passed account.
     */
    private void bindUserInfo(final AccountInfo user) {
        ImageLoader.loadAvatar(SessionManager.getInstance().getUser().getAvatar(), infoView.getAvatarImageView());

        String nick   = SessionManager.getInstance().getUser().getNickname();
        String mobile = SessionManager.getInstance().getUser().getMobile();

        String szMobile = mobile;
        if (!TextUtils.isEmpty(mobile)) {
            // Keeps the first 4 and last 3 characters, e.g. "12345678901" becomes "1234****901";
            // numbers of 7 or fewer characters, and empty or null ones, are shown as they are.
            if (mobile.length() > 7) {
                String p1 = mobile.substring(0, 4);
                String p2 = mobile.substring(mobile.length()-3);
                szMobile = p1 + "****" + p2;
            }
        }

        infoView.setTitle(nick);
        infoView.setSubtitle(szMobile);

        // 会议室成员人数
        memberCountText.setText(String.format("%d人", user.getRoomCapacity()));

        // The organization line appears only for a paid account with an organization whose status
        // is 1, with "(管理员)" added for admins; every other case sets it to empty so text from an
        // earlier bind does not linger.
        if (user.isPaid()) {
            // 企业开通
            if (user.hasOrganization() && user.getOrganizationStatus() == 1) {
                String szOrgStatus = user.getOrganizationName() + (user.isOrgAdmin() ? "(管理员)" : "");
                infoView.setThirdTitle(szOrgStatus);
            } else {
                infoView.setThirdTitle("");
            }
        } else {
            // 未开通
            infoView.setThirdTitle("");
        }
        int used     = user.getStorageUsed();
        int capacity = user.getStorageCapacity();
        // The raw used and capacity values drive the bar, while the preformatted texts form the
        // "used / capacity" subtitle.
        storageBar.setProgressWithSubtitle(used, capacity, String.format("%s / %s",
                user.getStorageUsedText(), user.getStorageCapacityText()));
    }

    private void loadUserInfo() {
        if (loading) return;
        UserInfo user = SessionManager.getInstance().getUser();
        // Without a user nothing is requested and the screen keeps whatever was last bound.
        if (user != null) {
            user.refresh(new UserInfo.RefreshCallback() {
                @Override
                public void onComplete() {
                    loading = false;
                    // Rebinds from the account held by the refreshed user object.
                    bindUserInfo(user.getAccount());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the flag on every start so the refresh always runs when the fragment becomes
        // visible.
        loading = false;
        loadUserInfo();
    }

    @Override
    public void loadData() {
        loadUserInfo();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views and click listeners are built once and reused across view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_personal, container, false);
            rootView.findViewById(R.id.btn_register).setOnClickListener(this);
            infoView = rootView.findViewById(R.id.info_wrapper);
            infoView.setOnClickListener(this);
            storageBar = rootView.findViewById(R.id.storage_progress);
            storageBar.setTitle("资料库");
            memberCountText = rootView.findViewById(R.id.tv_max_count);

            netdiskItem = rootView.findViewById(R.id.wrapper_yunpan);
            netdiskItem.setOnClickListener(this);

            settingsItem = rootView.findViewById(R.id.setting);
            settingsItem.setOnClickListener(this);
        }
        // 复用 rootView 前先从原父布局中移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Binds the held account right away so the screen is filled before the refresh finishes; a
        // null account is skipped because bindUserInfo dereferences it.
        UserInfo user = SessionManager.getInstance().getUser();
        if (user != null && user.getAccount() != null) {
            bindUserInfo(user.getAccount());
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each clickable view registered in onCreateView maps to one screen launch here; other ids
        // do nothing.
        switch (v.getId()) {
            case R.id.btn_register :
                WXEntryActivity.launch(getActivity());
                break;
            case R.id.info_wrapper:
                PersonInfoActivity.start(getActivity());
                break;
            case R.id.wrapper_yunpan:
                YunNetdiskActivity.start(getActivity());
                break;
            case R.id.setting:
                ConfigurationActivity.start(getActivity());
                break;
        }
    }
}
