/*
 * Inflates a panel of invite options (phone, group, enterprise link, manual input, share) and
 * exposes each option only through visibility toggles and click-listener setters. All view lookups
 * happen in init, which the constructor runs, so every setter can be used right after
 * construction. Each setter attaches the listener directly to its option view and replaces any
 * earlier one.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.R;

public class InviteTypeView extends LinearLayout {

    private View cellphoneView;
    private View customGroupView;
    private View enterpriseView;
    private View manualInputView;
    private View weixinShareView;

    public InviteTypeView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.invite_type_view, this);
        cellphoneView = findViewById(R.id.select_phone_layout);
        enterpriseView = findViewById(R.id.select_link_layout);
        customGroupView = findViewById(R.id.select_group_layout);
        // The custom-group option starts hidden; only the enterprise and share options have
        // visibility setters.
        customGroupView.setVisibility(View.GONE);
        manualInputView = findViewById(R.id.manual_input_layout);
        weixinShareView = findViewById(R.id.weixin_share_layout);
    }

    public void setEnterpriseVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden option frees its space in the layout.
        enterpriseView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setWeixinShareVisible(boolean visible) {
        weixinShareView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnCellphoneViewClickListener(OnClickListener listener) {
        cellphoneView.setOnClickListener(listener);
    }

    public void setOnCustomGroupViewClickListener(OnClickListener listener) {
        customGroupView.setOnClickListener(listener);
    }

    public void setOnEnterpriseViewClickListener(OnClickListener listener) {
        enterpriseView.setOnClickListener(listener);
    }

    public void setOnManualInputViewClickListener(OnClickListener listener) {
        manualInputView.setOnClickListener(listener);
    }

    public void setOnWeixinShareViewClickListener(OnClickListener listener) {
        weixinShareView.setOnClickListener(listener);
    }

}
