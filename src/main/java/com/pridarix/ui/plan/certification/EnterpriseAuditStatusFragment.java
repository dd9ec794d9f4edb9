/*
 * Displays one organization's certification submission and its review state. newInstance stores
 * the OrgInfo's string form in the arguments, and onViewCreated rebuilds an OrgInfo from that
 * string to fill the fields. onCreateView inflates the layout once and keeps references to its
 * views for the other methods. Clicks route through onClick: reapply asks the host activity to
 * restart at the type choice, contact opens a two-item dialog, and the license image opens
 * AvatarActivity with the stored URL.
 */
package com.pridarix.ui.plan.certification;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.model.OrgInfo;
import com.pridarix.ui.AvatarActivity;
import com.pridarix.util.ContactHelper;
import com.pridarix.util.ImageLoader;

import app.notify.CrashLogger;

import org.json.JSONException;

public class EnterpriseAuditStatusFragment extends AuditBaseFragment implements View.OnClickListener {

    private TextView companyView;
    private TextView identifierView;
    private TextView summaryView;
    private TextView contactNameView;
    private TextView phoneView;
    private TextView emailView;
    private ImageView licenseImageView;
    private TextView remarkView;

    private View resultLayout;
    private TextView reasonView;
    private TextView reviewerView;

    private View pendingLayout;
    private View reapplyView;

    private View contactButton;

    /**
     * License image URL captured in onViewCreated, so the image click can open it full screen. It
     * stays null if parsing failed.
     */
    private String avatarUrl;

    private void showContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("联系我们");
        // Item index 0 opens QQ and index 1 calls the hotline. Cancel just closes the dialog.
        builder.setItems(new String[]{"QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ContactHelper.openQq(getActivity());
                } else if (which == 1) {
                    ContactHelper.callHotline(getActivity());
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * On API 23 and above it resolves the colour against the current theme; older versions use the
     * one-argument getColor. It needs an attached context.
     */
    private int getColorCompat(int resId) {
        int colorValue;
        if (Build.VERSION.SDK_INT >= 23) {
            colorValue = getContext().getResources().getColor(resId, getContext().getTheme());
        } else {
            colorValue = getContext().getResources().getColor(resId);
        }
        return colorValue;
    }

    /**
     * Only a string goes into the Bundle, and onViewCreated parses it back with the OrgInfo string
     * constructor.
     */
    public static BaseFragment newInstance(OrgInfo info) {
        EnterpriseAuditStatusFragment fragment = new EnterpriseAuditStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.pridarix.ui.plan.certification.EnterpriseAuditStatusFragment.EXTRA_INFOMATION", info.toString());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected String getTitle() {
        return "企业认证";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // If the argument fails to parse, the exception is logged and the views keep their
            // layout defaults.
            OrgInfo info = new OrgInfo(getArguments().getString(
                            "com.pridarix.ui.plan.certification.EnterpriseAuditStatusFragment.EXTRA_INFOMATION"));
            companyView.setText(info.getName());
            String value = info.getShortName();
            // Empty or null optional fields show a placeholder instead of a blank.
            if (TextUtils.isEmpty(value)) value = "未填写";
            identifierView.setText(value);
            summaryView.setText(info.getLicense());

            value = info.getContactName();
            if (TextUtils.isEmpty(value)) value = "未填写";
            contactNameView.setText("姓名：" + value);

            value = info.getContactPhone();
            if (TextUtils.isEmpty(value)) value = "未填写";
            phoneView.setText("电话：" + value);

            value = info.getContactEmail();
            if (TextUtils.isEmpty(value)) value = "未填写";
            emailView.setText("邮箱：" + value);

            avatarUrl = info.getLicenseUrl();
            ImageLoader.displayImage(info.getLicenseUrl(), licenseImageView, null);
            remarkView.setText(info.getCreateTime());

            // All three panels are hidden first, so exactly the ones matching the status become
            // visible. A status other than 0, 1 or 2 leaves all three hidden.
            resultLayout.setVisibility(View.GONE);
            reapplyView.setVisibility(View.GONE);
            pendingLayout.setVisibility(View.GONE);
            // Status 1 shows a green result panel. Status 2 shows a red result panel plus the
            // reapply link. Status 0 shows only the pending panel.
            if (info.getStatus() == 1) {
                resultLayout.setVisibility(View.VISIBLE);
                resultLayout.setBackgroundColor(getColorCompat(android.R.color.holo_green_light));
                reasonView.setText(info.getReviewMsg());
                reviewerView.setText(info.getUpdateTime());
            } else if (info.getStatus() == 2) {
                resultLayout.setVisibility(View.VISIBLE);
                resultLayout.setBackgroundColor(getColorCompat(android.R.color.holo_red_light));
                reapplyView.setVisibility(View.VISIBLE);
                reasonView.setText(info.getReviewMsg());
                reviewerView.setText(info.getUpdateTime());
            } else if (info.getStatus() == 0) {
                pendingLayout.setVisibility(View.VISIBLE);
            }


        } catch (JSONException exception) {
            CrashLogger.logException(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView comes from BaseFragment and survives view recreation, so the layout is inflated
        // and its views looked up only the first time.
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_enterprise_audit_status, container, false);

            companyView = (TextView) rootView.findViewById(R.id.company_text);
            identifierView = (TextView) rootView.findViewById(R.id.shortname_text);
            summaryView = (TextView) rootView.findViewById(R.id.summary_text);
            contactNameView = (TextView) rootView.findViewById(R.id.contact_name_text);
            phoneView = (TextView) rootView.findViewById(R.id.contact_phone_text);
            emailView = (TextView) rootView.findViewById(R.id.contact_email_text);

            licenseImageView = (ImageView) rootView.findViewById(R.id.avatar_view);
            licenseImageView.setOnClickListener(this);
            remarkView = (TextView) rootView.findViewById(R.id.create_text);

            resultLayout = rootView.findViewById(R.id.result_layout);
            reasonView = (TextView) rootView.findViewById(R.id.reason_text);
            reviewerView = (TextView) rootView.findViewById(R.id.reviewer_text);

            pendingLayout = rootView.findViewById(R.id.pending_layout);

            reapplyView = rootView.findViewById(R.id.reapply_text);
            reapplyView.setOnClickListener(this);

            contactButton = rootView.findViewById(R.id.contact_text);
            contactButton.setOnClickListener(this);
        }

        // A reused rootView can still be attached to its previous container, and Android throws if
        // a view with a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Handles the three views given this listener in onCreateView; other IDs are ignored.
        switch (view.getId()) {
            case R.id.reapply_text:
                // The host responds by replacing this fragment with the certification type choice.
                getCallbackListener().onNext();
                break;
            case R.id.contact_text:
                showContactDialog();
                break;
            case R.id.avatar_view:
                AvatarActivity.startAvatar(getActivity(), avatarUrl);
                break;
        }
    }
}
