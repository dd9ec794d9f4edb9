/*
 * Lists a conference room's members, taken from a parcelable list passed in the EXTRA_MEMBERS
 * extra. MemberAdapter reuses row views and caches child-view lookups through
 * ViewUtils.findViewCached. It fills an avatar, a text line and a label from each ConfMember.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.ConfMember;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

import java.util.ArrayList;

/**
 * description: 会议室成员
 */
public class ConfRoomMembersActivity extends BaseActivity {

    private static final String EXTRA_MEMBERS = "com.pridarix.ui.conference.room.ConfRoomMembersActivity.EXTRA_MEMBERS";

    private class MemberAdapter extends ListBaseAdapter<ConfMember> {

        MemberAdapter(Context context, ArrayList<ConfMember> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view to reuse; otherwise the old
            // row is refilled.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_conf_room_member, parent, false);
            }
            ImageView avatarView = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_avatar);
            TextView nameView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
            TextView hostView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_creator);
            ConfMember member = (ConfMember) getItem(position);
            ImageLoader.loadImage(member.name, avatarView);

            nameView.setText(member.phone);
            // The label comes from two flags. Both set gives the combined "创建者，我", muted alone
            // gives "创建者", and host alone gives "我". Neither flag gives an empty string, which
            // also clears text left on a recycled row.
            if (member.muted && member.host) {
                hostView.setText("创建者，我");
            } else if (member.muted) {
                hostView.setText("创建者");
            } else if (member.host) {
                hostView.setText("我");
            } else {
                hostView.setText("");
            }
            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_members);
        setTitle2("成员列表");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        ArrayList<ConfMember> members = intent.getParcelableArrayListExtra(EXTRA_MEMBERS);
        // A missing extra is treated as an empty list, so the list view simply shows no rows.
        if (members == null) {
            members = new ArrayList<>();
        }

        ListView memberListView = (ListView) findViewById(R.id.lv_members);
        memberListView.setAdapter(new MemberAdapter(activity, members));
    }

}
