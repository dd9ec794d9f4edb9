/*
 * Feeds an expandable list of date groups whose children come in three kinds: weekday entries with
 * a live countdown, conference summaries, and rows holding a horizontal strip of playback items.
 * getChildType maps each child's model class to one of three layouts, and getChildView inflates
 * and fills the matching row. Each bound weekday row gets its own CountdownTask runnable, posted
 * on a Handler created with the adapter. The task is stored as a view tag so that rebinding or
 * detaching the row can stop it. setData only swaps the groups and does not notify.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.DateUtils;
import app.logging.ViewUtils;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseExpandableAdapter;
import com.pridarix.model.BaseModel;
import com.pridarix.model.ConferenceSummary;
import com.pridarix.model.ItemList;
import com.pridarix.model.ItemList2;
import com.pridarix.model.WeekdaySummary;
import com.pridarix.ui.view.HorizontalRecyclerView;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class MeetingListAdapter extends BaseExpandableAdapter {

    private final Context context;
    private final ArrayList<ItemList2> groups = new ArrayList<>();
    private final String meetingId;
    private GroupClickListener listener;
    /**
     * new Handler() binds to the looper of the constructing thread, so the adapter must be built
     * on a thread with a looper, normally the main thread, for its posts to update views.
     */
    private Handler handler = new Handler();

    public MeetingListAdapter(Context context, String meetingId) {
        this.context = context;
        this.meetingId = meetingId;

        loadDrawable(R.drawable.ic_default);
    }

    /**
     * Uses the theme-aware getDrawable overload from API 21 and the older one below it.
     */
    private Drawable loadDrawable(int id) {
        if (Build.VERSION.SDK_INT >= 21)
            return context.getResources().getDrawable(id, context.getTheme());
        else
            return context.getResources().getDrawable(id);
    }

    /**
     * Turns milliseconds until the start into text. Up to 1000 ms gives the started label. Over
     * 86400000 gives whole days, so 90000000 gives 1 day. From 3600000 it gives whole hours, so
     * exactly 86400000 gives 24 hours. Below that it gives a clock string of the seconds, so
     * 125000 ms formats 125 seconds.
     */
    private String formatCountdown(long time) {
        if (time <= 1000) {
            return "已经开始";
        }
        if (time > 86400000) {
            return String.format("%d天后", (time / 86400000));
        }
        if (time >= 3600000) {
            return String.format("%d小时后", (time / 3600000));
        }
        return DateUtils.formatDurationClock(time / 1000, true) + "后";
    }

    @Override
    public BaseModel getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public int getChildrenCount(int i) {
        return groups.get(i).size();
    }

    @Override
    public ItemList2 getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Copies the entries, so later changes to the passed list do not reach the adapter, though the
     * ItemList2 objects themselves are shared.
     */
    public void setData(ArrayList<ItemList2> data) {
        groups.clear();
        groups.addAll(data);
    }

    /**
     * The codes must stay below getChildTypeCount (3). Any model that is neither class is treated
     * as an ItemList of playback items.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        BaseModel model = getChild(groupPosition, childPosition);
        if (model instanceof WeekdaySummary)
            return 0;
        else if (model instanceof ConferenceSummary)
            return 1;
        else
            return 2;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (getChildType(groupPosition, childPosition) == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.meeting_list_item_5, parent, false);
                // When the row leaves the window, its countdown is stopped so the handler no
                // longer updates a detached view. It resumes when the row is attached again.
                convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        Object tag = view.getTag(R.id.countdown_tag);
                        if (tag != null) {
                            CountdownTask task = (CountdownTask) tag;
                            task.active = true;
                            // Removing the task before posting keeps at most one pending run, so
                            // the task never ticks twice per second.
                            handler.removeCallbacks(task);
                            handler.post(task);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        Object tag = view.getTag(R.id.countdown_tag);
                        if (tag != null) {
                            CountdownTask task = (CountdownTask) tag;
                            task.active = false;
                            handler.removeCallbacks(task);
                        }
                    }
                });
            }
            TextView monthText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_month);
            TextView dayText = (TextView) ViewUtils.findViewCached(convertView, R.id.backgrounddate);
            TextView dayLabel = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_list_item_day);
            TextView subjectText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_list_item_subject);
            TextView countdownText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_date);
            TextView hostText = (TextView) ViewUtils.findViewCached(convertView, R.id.host_name);

            final WeekdaySummary weekday = (WeekdaySummary) getChild(groupPosition, childPosition);
            monthText.setText(weekday.monthText);
            dayText.setText(weekday.dayText);
            dayLabel.setText(weekday.dayLabel);
            subjectText.setText(weekday.subject);
            hostText.setText(weekday.ownerName);

            // Stop the countdown previously bound to this recycled view
            Object tag = convertView.getTag(R.id.countdown_tag);
            if (tag != null) {
                CountdownTask task = (CountdownTask) tag;
                task.active = false;
                handler.removeCallbacks(task);
            }

            // A fresh task is made on each bind because it captures this row's weekday and
            // countdownText.
            CountdownTask task = new CountdownTask() {
                @Override
                public void tick() {
                    // The value becomes negative once the scheduled time has passed.
                    long time = weekday.scheduleTime - System.currentTimeMillis();
                    countdownText.setText(formatCountdown(time));
                    // Within 30 minutes (1800000 ms), including after the start, the text turns
                    // amber; otherwise it is grey.
                    if (time <= 30 * 60 * 1000) {
                        countdownText.setTextColor(Color.parseColor("#FFBB33"));
                    } else {
                        countdownText.setTextColor(Color.parseColor("#BDBDBD"));
                    }
                    // Keeps ticking each second until more than one second past the start. For
                    // example, at time -1500 it shows the started label and stops.
                    if (time >= -1000)
                        handler.postDelayed(this, 1000);
                }
            };
            // The task is posted before the tag is set, and the attach listener reposts it from
            // the tag if the row is attached again.
            handler.post(task);
            convertView.setTag(R.id.countdown_tag, task);
        }
        else if (getChildType(groupPosition, childPosition) == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.meeting_list_item_4, parent, false);
            }
            TextView mtitle = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_title);
            TextView mmembers = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_person);
            RatingBar mrating = (RatingBar) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_rating);
            TextView mratingCount = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_ratings);
            TextView mdate = (TextView) ViewUtils.findViewCached(convertView, R.id.date_text);
            View tapeImage = ViewUtils.findViewCached(convertView, R.id.tape_image);
            View lockImage = ViewUtils.findViewCached(convertView, R.id.lock_image);
            View tagText = ViewUtils.findViewCached(convertView, R.id.tag_text);
            ImageView mage = (ImageView) ViewUtils.findViewCached(convertView, R.id.image);

            final ConferenceSummary md = (ConferenceSummary) getChild(groupPosition, childPosition);
            if (!TextUtils.isEmpty(md.logo)) {
                mage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(md.logo, mage, null);
            } else {
                mage.setVisibility(View.GONE);
            }

            mtitle.setText(md.subject);
            // The owner name sits at the start of the string, so the span from 0 to its length
            // colors just that name.
            String displayText = md.ownerName + " · " + md.members + " 人参与";
            SpannableStringBuilder memberBuilder = new SpannableStringBuilder(displayText);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#606060"));
            memberBuilder.setSpan(span, 0, md.ownerName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mmembers.setText(memberBuilder);
            mrating.setRating(md.appraise);
            // A count of 0 shows the not-enough-ratings text instead of a number.
            if(md.appraiseCount == 0) {
                mratingCount.setText("评分不足");
            } else {
                mratingCount.setText(String.valueOf(md.appraiseCount));
            }
            mdate.setText(md.openTimeText);
            // The tape icon shows when records is nonzero, the lock when privacy is set, and the
            // tag only for state 4.
            tapeImage.setVisibility(md.records == 0 ? View.GONE : View.VISIBLE);
            lockImage.setVisibility(md.privacy ? View.VISIBLE : View.GONE);

            tagText.setVisibility(md.state == 4 ? View.VISIBLE : View.GONE);
        }
        else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.meeting_list_item_playback, parent, false);

                // The horizontal list, its layout manager and a PlaybackAdapter2 are set up once
                // per inflated row. The RecyclerView is kept as a tag under its own id so that
                // rebinding reuses the same adapter.
                RecyclerView recyclerView = (HorizontalRecyclerView) ViewUtils.findViewCached(convertView, R.id.view_m_list1);
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager manager = new LinearLayoutManager(context);
                manager.setOrientation(RecyclerView.HORIZONTAL);
                recyclerView.setLayoutManager(manager);
                PlaybackAdapter2 adapter = new PlaybackAdapter2(context, meetingId);
                recyclerView.setAdapter(adapter);

                convertView.setTag(R.id.view_m_list1, recyclerView);
            }
            ItemList recordItem = (ItemList) getChild(groupPosition, childPosition);
            RecyclerView recyclerView = (RecyclerView) convertView.getTag(R.id.view_m_list1);
            PlaybackAdapter2 adapter = (PlaybackAdapter2) recyclerView.getAdapter();

            // Rebinding only swaps the items in the existing adapter.
            adapter.setItems(recordItem.getItems());
        }
        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        // Must match the number of codes getChildType returns; otherwise recycled views could be
        // handed to the wrong kind of row.
        return 3;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean b, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.meeting_list_item_head, parent, false);
        }
        TextView titleText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_date);
        titleText.setText(getGroup(groupPosition).title);

        View editButton = ViewUtils.findViewCached(convertView, R.id.edit_button);
        // The edit button appears only when the group's first child is a ConferenceSummary, and
        // its click reports the group index to the listener.
        if (getChildType(groupPosition, 0) == 1) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onGroupClick(groupPosition);
                }
            });
        } else {
            editButton.setVisibility(View.GONE);
            // Clearing the handler means a recycled header carries no stale click handler for
            // another group.
            editButton.setOnClickListener(null);
        }

        return convertView;
    }

    public void setListener(GroupClickListener listener) {
        this.listener = listener;
    }

    public interface GroupClickListener {

        void onGroupClick(int index);
    }

    /**
     * Runs tick only while active, so a run already queued when the row was rebound or detached
     * does nothing.
     */
    private abstract class CountdownTask implements Runnable {
        boolean active = true;

        @Override
        public void run() {
            if (active) tick();
        }

        public abstract void tick();
    }
}
