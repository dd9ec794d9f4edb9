/*
 * Renders an editable agenda list in which each row's start time is the base time plus the
 * durations of all earlier rows. Each row shows a title, the computed start time, and a label made
 * of the name and the duration. In edit mode each row also gets remove, move-up and move-down
 * controls that change the shared items list. Each change, like setBaseTime and setEditMode, calls
 * notifyDataSetChanged, which rebinds every row so positions captured in listeners and computed
 * start times stay current.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.AdendaEntity;

import app.logging.DateUtils;
import app.logging.ViewUtils;

public class AgendaAdapter extends ListBaseAdapter<AdendaEntity> {

    /**
     * When true, rows show the remove and reorder controls, and areAllItemsEnabled reports false.
     */
    private boolean editMode = false;

    /**
     * Start time of the first row in milliseconds; each later row adds the durations of the rows
     * before it.
     */
    private long baseTime;

    public AgendaAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !editMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.agenda_item, parent, false);
        }
        AdendaEntity item = getItem(position);
        TextView title = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_title);
        title.setText(item.title);

        TextView time = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_time);
        // The start is recomputed by summing every earlier row, so the work grows with position;
        // e.g. base 9:00 with earlier durations 1800 and 600 gives 9:40 for the third row.
        long timeInMillis = baseTime;
        for (int i = 0; i < position; i++) {
            timeInMillis += getItem(i).duration * 1000L;
        }
        time.setText(DateUtils.formatTime(timeInMillis));

        TextView name = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
        if (TextUtils.isEmpty(item.name)) {
            // Without a name only the duration is shown; otherwise the name and the duration are
            // joined by a middle dot.
            name.setText(String.format("%s", formatDuration(item.duration * 1000L)));
        } else {
            name.setText(String.format("%s · %s", item.name, formatDuration(item.duration * 1000L)));
        }

        View actions = ViewUtils.findViewCached(convertView, R.id.lineat_shape);
        View remove = ViewUtils.findViewCached(convertView, R.id.ic_remove);
        if (editMode) {
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position was captured when this row was bound; the following
                    // notifyDataSetChanged rebinds every row so later clicks use fresh indexes.
                    items.remove(position);
                    notifyDataSetChanged();
                }
            });
            actions.setVisibility(View.VISIBLE);
            final View up = ViewUtils.findViewCached(convertView, R.id.iv_up);
            final View down = ViewUtils.findViewCached(convertView, R.id.iv_down);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        return;
                    }
                    // Swaps with the previous row: for [A,B,C] at position 2, removing B leaves
                    // [A,C], and reinserting it at 2 gives [A,C,B].
                    AdendaEntity x = items.remove(position - 1);
                    items.add(position, x);
                    notifyDataSetChanged();
                }
            });
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position > getCount()) {
                        return;
                    }
                    // Swaps with the next row: for [A,B,C] at position 0, removing A leaves [B,C],
                    // and reinserting it at 1 gives [B,A,C].
                    AdendaEntity x = items.remove(position);
                    items.add(position + 1, x);
                    notifyDataSetChanged();
                }
            });
            // 调节顺序
            if (position == 0) {
                // INVISIBLE keeps the arrow's layout space, while the hidden view receives no
                // clicks.
                up.setVisibility(View.INVISIBLE);
            } else {
                up.setVisibility(View.VISIBLE);
            }
            if (position == getCount() - 1) {
                down.setVisibility(View.INVISIBLE);
            } else {
                down.setVisibility(View.VISIBLE);
            }
        } else {
            remove.setVisibility(View.GONE);
            // Listeners are cleared because a recycled row may still carry handlers bound to
            // another position.
            remove.setOnClickListener(null);
            actions.setVisibility(View.GONE);
            actions.setOnClickListener(null);
        }

        View topDivider = ViewUtils.findViewCached(convertView, R.id.divider_top);
        // Only the first row shows a top divider and only the last row a bottom divider.
        if (position == 0) {
            topDivider.setVisibility(View.VISIBLE);
        } else {
            topDivider.setVisibility(View.GONE);
        }
        View bottomDivider = ViewUtils.findViewCached(convertView, R.id.divider_bottom);
        if (position == getCount() - 1) {
            bottomDivider.setVisibility(View.VISIBLE);
        } else {
            bottomDivider.setVisibility(View.GONE);
        }

        return convertView;
    }

    public long getTotalDuration() {
        // Sums the raw duration fields in their own unit, which getView multiplies by 1000 to get
        // milliseconds.
        long duration = 0;
        for (int i = 0; i < getCount(); i++) {
            duration += getItem(i).duration;
        }
        return duration;
    }

    public void setEditMode(boolean editable) {
        editMode = editable;
        notifyDataSetChanged();
    }

    public void setBaseTime(long timeInMillis) {
        baseTime = timeInMillis;
        notifyDataSetChanged();
    }

    private String formatDuration(long duration) {
        // Takes milliseconds and truncates to whole seconds; under an hour only minutes are shown,
        // while 5400000 ms gives 5400 s, that is 1 hour and 30 minutes.
        long t = duration / 1000;
        if (t < 3600) {
            return t / 60 + "分钟";
        } else {
            long r = t / 3600;
            return r + "小时" + (t - r * 3600) / 60 + "分钟";
        }
    }

}
