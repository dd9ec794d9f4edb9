/*
 * Shows a user's details in two row layouts chosen by each BaseDataItem's getType. Type 1 is an
 * avatar row: it shows the name and the avatar of the UserInfo passed at construction, and tapping
 * the avatar opens AvatarActivity with its URL. Every other type shows a name and a label.
 * getViewTypeCount reports 2, so the list recycles each layout separately and the convertView
 * given to getView already matches the row's type.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.BaseDataItem;
import com.pridarix.ui.AvatarActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.UserInfo;

public class UserAdapter extends ListBaseAdapter<BaseDataItem> {
    private UserInfo userInfo;

    public UserAdapter(Context context, UserInfo userInfo) {
        super(context);
        this.userInfo = userInfo;
    }

    /**
     * ListView keeps one recycle pool per returned value, expecting values from 0 to
     * getViewTypeCount minus 1.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (convertView == null) {
            if (1 == type) {
                convertView = inflater.inflate(R.layout.item_user_avatar, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.item_user_text, parent, false);
            }
        }

        BaseDataItem item = items.get(position);

        TextView nameView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_user_name);
        nameView.setText(item.getName());

        if (1 == type) {
            ImageView avatarView = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_avatar);
            // The avatar always comes from the constructor's UserInfo, not from the item, so every
            // type-1 row shows the same image.
            ImageLoader.loadAvatar(userInfo.getAvatar(), avatarView);

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarActivity.startAvatar(context, userInfo.getAvatarUrl());
                }
            });
        } else {
            TextView labelView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_label);
            labelView.setText(item.getLabel());
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
