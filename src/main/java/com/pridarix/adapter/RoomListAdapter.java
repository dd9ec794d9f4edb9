/*
 * Feeds an expandable list with three kinds of child rows chosen by group index: group 0 shows
 * chat messages, group 1 conferences, and every later group meeting rooms. Each ListHolder
 * supplies a group's children and name. getChildType maps the group index to a type, and
 * getChildView inflates and fills the matching layout, caching subviews through
 * ViewUtils.findViewCached. Group headers are blank views, and each child view is tagged with its
 * group and child positions.
 */
package com.pridarix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.pridarix.R;
import com.pridarix.model.ChatMessage;
import com.pridarix.model.ListHolder;
import com.pridarix.model.MeetingRoom;
import com.pridarix.model.cache.ConferenceInfo;
import com.pridarix.util.ImageLoader;

import app.logging.DateUtils;
import app.logging.ViewUtils;

public class RoomListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	/**
	 * The array index decides the child layout and the class each child is cast to, so entries
	 * must hold chats, then conferences, then rooms.
	 */
	private final ListHolder[] groups;
    /**
     * Fallback avatar decoded once in the constructor and shared by every room row.
     */
    private final Drawable defaultIcon;

	public RoomListAdapter(Context context, ListHolder[] groups) {
		this.context = context;
		this.groups = groups;
        this.defaultIcon = loadIcon(R.drawable.default_avatar);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups[groupPosition].get(childPosition);
	}
	
	@Override
	public int getChildTypeCount() {
		// Reports one view type per group; the framework pairs this with getChildType to hand back
		// a convertView only from a child of the same type.
		return groups.length;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// The type picks both the layout and the model class, so a recycled convertView already
		// has the layout this branch fills.
		int type = getChildType(groupPosition, childPosition);
		if (2 == type) { // 会议室视图
		    if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.meeting2_list_item, parent, false);
            }
		    ImageView avatar = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_avatar);
            TextView owner = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_owner);
            TextView name = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
            TextView address = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_subtitle);
            View running = ViewUtils.findViewCached(convertView, R.id.ic_running);
            View subscribe = ViewUtils.findViewCached(convertView, R.id.ic_subscribe);
			MeetingRoom room = (MeetingRoom) getChild(groupPosition, childPosition);
            ImageLoader.loadImage(room.getLogo(), avatar, defaultIcon);
            name.setText(room.getName());
            address.setText(room.getSubject());
            owner.setText(room.getOwnerName());
            // The running and scheduled badges are set independently, so a room can show both,
            // either or neither.
            running.setVisibility(room.isRunning() ? View.VISIBLE : View.GONE);
            subscribe.setVisibility(room.isScheduling() ? View.VISIBLE : View.GONE);
		} else if (1 == type) { // 会议视图
		    if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.meeting1_list_item, parent, false);
            }
            ImageView avatar = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_avatar);
            TextView name = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
            TextView status = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_status);
            TextView date = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_subtitle);
            ConferenceInfo conferenceInfo = (ConferenceInfo) getChild(groupPosition, childPosition);
            // The conference placeholder is loaded through loadIcon on every bind, while room rows
            // reuse defaultIcon.
            ImageLoader.loadImage(conferenceInfo.info.getCoverUrl(), avatar, loadIcon(R.drawable.bg_conference_default));
            // 设置主题
            name.setText(conferenceInfo.info.getSubject());
            // 设置会商时间
            date.setText(DateUtils.formatSmartDate(conferenceInfo.info.getOpenTimeMillis()));
            // 设置会商状态
            int color = Color.rgb(220, 220, 220);
            // States outside 1 to 4 keep the empty text and the light gray color.
            String text = "";
            switch (conferenceInfo.info.getState()) {
                case 4:
                    color = Color.rgb(150, 150, 150);
                    text = "已取消";
                    break;
                case 3:
                    color = Color.rgb(150, 150, 150);
                    text = "已结束";
                    break;
                case 2:
                    color = Color.rgb(255, 68, 68);
                    text = "正在进行";
                    break;
                case 1:
                    color = Color.rgb(30, 144, 255);
                    // Upcoming conferences show a relative start built by formatRelativeTime from
                    // the scheduled time, while the subtitle shows the open time.
                    text = String.format("[预告] %s", formatRelativeTime(conferenceInfo.info.getScheduleTimeMillis()));
                    break;
            }
            status.setText(text);
            status.setTextColor(color);
		} else {
		    if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false);
            }
			TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_title);
            TextView timeView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_status);
            TextView contentView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_content);
            final TextView countView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_count);
            final ChatMessage message = (ChatMessage) getChild(groupPosition, childPosition);
            // 主题
            titleView.setText(message.name);
            // 内容
            contentView.setText(message.content);
            // 时间
            timeView.setText(message.timeText);
            // The unread badge appears only for positive counts; zero or negative hides it.
            if (message.unread > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(message.unread));
            } else {
                countView.setVisibility(View.GONE);
            }
		}

		// Tags record where the child sits, so code holding only the view can read its group and
		// child positions.
		convertView.setTag(R.id.tag_group, groupPosition);
		convertView.setTag(R.id.tag_child, childPosition);
		return convertView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups[groupPosition].size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The group object is the holder's name, not its children.
		return groups[groupPosition].getName();
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Groups 0 and 1 each get their own type, and every later group shares type 2, so several
		// room groups reuse the same view type.
		if (groupPosition == 0) {
			return 0;
		} else if (groupPosition == 1) {
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Group headers are blank views with no content of their own.
			convertView = new View(context);
		}
		return convertView;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    private String formatRelativeTime(long timeInMillis) {
        String text;
        if (DateUtils.isToday(timeInMillis)) {
            // Seconds until the start, truncated: 5400 s gives 1 hour, 90 s gives 1 minute, and 60
            // s or less, including a start already past, gives now.
            long t = (timeInMillis - System.currentTimeMillis()) / 1000;
            if (t > 3600) { // 一小时
                text = String.format("%d小时后", t / 3600);
            } else if (t > 60) { // 一分钟
                text = String.format("%d分钟后", t / 60);
            } else {
                text = "现在";
            }
        } else {
            if (DateUtils.isTomorrow(timeInMillis)) {
                text = "明天";
            } else {
                // Past tomorrow, whole days are truncated, e.g. 200000 s ahead gives 2 days.
                long t = (timeInMillis - System.currentTimeMillis()) / 1000;
                text = String.format("%d天后", t / 86400);
            }
        }

        return text;
    }

    @SuppressLint("NewApi")
    protected Drawable loadIcon(@DrawableRes int resId) {
        // API 21 added the theme-aware getDrawable overload; older versions use the
        // single-argument call, and the SuppressLint covers the newer call.
        if (Build.VERSION.SDK_INT >= 21) {
            return context.getResources().getDrawable(resId, context.getTheme());
        }
        return context.getResources().getDrawable(resId);
    }

}
