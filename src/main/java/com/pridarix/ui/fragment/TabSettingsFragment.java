/*
 * Settings tab: shows an account header with avatar, name and tier, storage usage and remaining
 * minutes, and rows that open other screens. onAttach builds a QuotaChecker for the current user
 * id, and onCreateView inflates and wires the views once, caching them in contentView. Each
 * onStart redraws the header from the session account, fires two asynchronous requests for the
 * minute balance and for storage, and sets the share and settings rows from the quota checks. A
 * listener on the account redraws the header whenever an update reports a status change.
 * durationInfo holds the last parsed balance and is handed to the duration screen on click.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.BaseTabFragment;
import com.pridarix.R;
import com.pridarix.e.QuotaChecker;
import com.pridarix.f.Balance;
import com.pridarix.ui.AboutUsActivity;
import com.pridarix.ui.ConfigurationActivity;
import com.pridarix.ui.FeedbackFAQActivity;
import com.pridarix.ui.PersonInfoActivity;
import com.pridarix.ui.plan.MainPlanActivity;
import com.pridarix.ui.plan.PlanDetailActivity;
import com.pridarix.ui.plan.VipDurationActivity;
import com.pridarix.ui.view.ItemPersonInfoView;
import com.pridarix.ui.view.ItemProgressBar;
import com.pridarix.ui.widget.SettingTextViewItem;
import com.pridarix.util.Loader;
import com.pridarix.wxapi.WXEntryActivity;
import com.obvora.c.a.RequestCallback;
import com.obvora.d.a.a.SessionManager;
import com.obvora.d.Account;
import com.obvora.f.Logger;

import org.json.JSONObject;

/**
 * 设置Tab
 */
public class TabSettingsFragment extends BaseTabFragment implements View.OnClickListener {

    private ItemProgressBar storageBar;
    private ItemPersonInfoView personInfoView;

    private SettingTextViewItem rightsItem;
    private SettingTextViewItem settingItem;
    private SettingTextViewItem shareItem;
    private SettingTextViewItem durationItem;

    /**
     * Stays null until the first balance response parses; a click on the duration row before then
     * passes null.
     */
    private Balance durationInfo;
    private QuotaChecker quota;
    private Account.UserInfoListener userInfoListener;

    /**
     * Steps by decimal factors of 1000 and picks the largest unit whose value is below 1000. For
     * example, 1,500,000 gives kb 1500 and m 1.5, which is "1.50 MB", and 2,500,000,000 gives
     * "2.50 GB". String.format uses the default locale, so the decimal separator follows device
     * settings.
     */
    private String formatSize(long size) {
        double kb = size / 1000.0;
        if (kb < 1) return String.format("%d KB", size);

        double m = kb / 1000;
        if (m < 1) return String.format("%.2f MB", kb);

        double g = m / 1000;
        if (g < 1) return String.format("%.2f GB", m);

        double t = g;

        return String.format("%.2f TB", t);
    }

    /**
     * Tiers are checked in order: enterprise first, then VIP, then free. An enterprise account
     * that is also VIP shows as enterprise. Admins get a suffix on the name.
     */
    private void refreshUserInfo() {
        Loader.display(SessionManager.getInstance().getAccount().getAvatarUrl(), personInfoView.getAvatarView());

        String name = SessionManager.getInstance().getAccount().getNickname();
        // The identity line is switched on for every tier here and switched off again only in the
        // free branch.
        personInfoView.setShowIdentity(true);
        if (SessionManager.getInstance().getAccount().isEnterpriseUser()) {
            if (SessionManager.getInstance().getAccount().getEnterpriseInfo().isAdmin())
                name = name + "(管理员)";

            personInfoView.setTitle(name);
            personInfoView.setSubIcon(R.drawable.icon_enterprise);
            personInfoView.setSubtitle(SessionManager.getInstance().getAccount().getEnterpriseInfo().getCompanyName());
            personInfoView.setThirdTitle("有效期至 " + SessionManager.getInstance().getAccount().getEnterpriseInfo().getExpireDate());

            // Paid tiers label the rights row with their entitlements in grey; free users see an
            // upgrade label in orange.
            rightsItem.setTitle("企业权益");
            rightsItem.setTitleColor(0x79, 0x79, 0x79);

            // The duration row is hidden for enterprise accounts and shown for VIP and free ones.
            durationItem.setVisibility(View.GONE);
        } else if (SessionManager.getInstance().getAccount().isVip()) {
            personInfoView.setTitle(name);
            personInfoView.setSubIcon(R.drawable.ic_identity_vip);
            personInfoView.setSubtitle("VIP会员");
            personInfoView.setThirdTitle("有效期至 " + SessionManager.getInstance().getAccount().getVipInfo().getExpireDate());

            rightsItem.setTitle("会员权益");
            rightsItem.setTitleColor(0x79, 0x79, 0x79);

            durationItem.setVisibility(View.VISIBLE);
        } else {
            personInfoView.setTitle(name);
            personInfoView.setSubIcon(R.drawable.ic_identity_free);
            personInfoView.setSubtitle("体验用户");
            personInfoView.setShowIdentity(false);

            rightsItem.setTitle("开通会员");
            rightsItem.setTitleColor(0xff, 0x66, 0x00);

            durationItem.setVisibility(View.VISIBLE);
        }
    }

    private void refreshData() {
        // The balance and storage requests are independent and may complete in either order.
        // Failure and error callbacks do nothing, so the rows keep their previous text.
        SessionManager.getInstance().requestBalance(SessionManager.getInstance().getAccount().getUserId(), new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    durationInfo = new Balance(object);
                    // If parsing throws, durationInfo keeps its earlier value and the exception is
                    // only logged.
                    durationItem.setMarkText(durationInfo.getMinutes() + " 分钟");
                } catch (Exception ex) {
                    Logger.log(ex);
                }
            }

            @Override
            public void onFailure(int status, int code, String data) {

            }

            @Override
            public void onError(int status, int code, String data) {

            }
        });

        SessionManager.getInstance().requestStorageInfo(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    // optInt returns 0 for a missing key, so an incomplete response shows "0 KB"
                    // and a progress of 0 out of 0.
                    int store = object.optInt("store");
                    int capacity = object.optInt("capacity");

                    storageBar.setSubtitle(formatSize(store) + " / " + formatSize(capacity));
                    storageBar.setProgress(store, capacity);
                } catch (Exception ex) {
                    Logger.log(ex);
                }
            }

            @Override
            public void onFailure(int status, int code, String data) {

            }

            @Override
            public void onError(int status, int code, String data) {

            }
        });

        // This listener is added once per fragment instance, although refreshData() runs on every
        // onStart. Only updates with status set redraw the header. Exceptions from the redraw are
        // logged and not rethrown into the account's notification.
        if (userInfoListener == null) {
            userInfoListener = new Account.UserInfoListener() {
                @Override
                public void onUserInfoUpdated(boolean status, boolean avatar) {
                    if (status) {
                        try {
                            refreshUserInfo();
                        } catch (Exception ex) {
                            Logger.log(ex);
                        }
                    }
                }
            };
            SessionManager.getInstance().getAccount().addListener(userInfoListener);
        }
    }

    private void openRights() {
        if (SessionManager.getInstance().getAccount().isEnterpriseUser()) {
            // Enterprise accounts go straight to the plan detail screen with the fixed value 258;
            // everyone else gets the plan list.
            PlanDetailActivity.start(getActivity(), 258);
        } else {
            MainPlanActivity.start(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The quota checker is bound to the user id current at attach time.
        quota = new QuotaChecker(activity, SessionManager.getInstance().getAccount().getUserId());
    }

    @Override
    public void onClick(View v) {
        // Each clickable row id maps to one screen; the storage bar has no click listener, and ids
        // outside this list do nothing.
        switch (v.getId()) {
            case R.id.person_info_view:
                PersonInfoActivity.start(getActivity());
                break;
            case R.id.rights_view:
                openRights();
                break;
            case R.id.duration_view:
                VipDurationActivity.start(getActivity(), durationInfo);
                break;
            case R.id.setting_view:
                ConfigurationActivity.start(getActivity());
                break;
            case R.id.feedback_view:
                FeedbackFAQActivity.start(getActivity());
                break;
            case R.id.social_share_view:
                WXEntryActivity.start(getActivity());
                break;
            case R.id.about_us_view:
                AboutUsActivity.start(getActivity());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Views and listeners are created only on the first call; later calls reuse the cached
        // tree.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_tab_settings, container, false);

            personInfoView = (ItemPersonInfoView)contentView.findViewById(R.id.person_info_view);
            personInfoView.setOnClickListener(this);

            rightsItem = (SettingTextViewItem)contentView.findViewById(R.id.rights_view);
            rightsItem.setOnClickListener(this);

            settingItem = (SettingTextViewItem)contentView.findViewById(R.id.setting_view);
            settingItem.setOnClickListener(this);

            durationItem = (SettingTextViewItem)contentView.findViewById(R.id.duration_view);
            durationItem.setOnClickListener(this);

            contentView.findViewById(R.id.feedback_view).setOnClickListener(this);

            shareItem = (SettingTextViewItem)contentView.findViewById(R.id.social_share_view);
            shareItem.setOnClickListener(this);

            contentView.findViewById(R.id.about_us_view).setOnClickListener(this);

            storageBar = (ItemProgressBar)contentView.findViewById(R.id.progress_horizontal);
            storageBar.setTitle("资料库");
        }

        // Detach from the old parent so the cached view can be returned to a new container.
        ViewGroup parent = (ViewGroup)contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header is drawn from local account data before the network requests, so it appears
        // at once.
        refreshUserInfo();
        refreshData();

        shareItem.setEnabledState(quota.isShareAllowed() == false);
        settingItem.setEnabledState(quota.isSettingAllowed() == false);
    }
}
