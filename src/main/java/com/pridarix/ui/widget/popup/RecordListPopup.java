/*
 * Shows a full-screen list of subtitle tracks for the user to pick one. The caller's
 * SelectListener does two jobs: getSelectedIndex decides which row is highlighted, and onSelect
 * gets the tapped row's position, after which the popup closes. setRecords replaces the rows
 * shown.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.SubtitleTrack;

import app.logging.DateUtils;
import app.logging.ViewUtils;

import java.util.ArrayList;

public class RecordListPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Must not be null: both the row binding and the item click call it without a check.
     */
    private SelectListener listener;
    private ListView listView;
    private RecordAdapter adapter;

    public RecordListPopup(Context context, SelectListener listener) {
        super(context);

        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.popup_record_list, null);

        // Lets the window extend past the screen edges.
        setClippingEnabled(false);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimationPopup);
        setBackgroundDrawable(new ColorDrawable(0x55000000));
        setOutsideTouchable(true);

        contentView.findViewById(R.id.btnClose).setOnClickListener(this);
        contentView.findViewById(R.id.main_layout).setOnClickListener(this);

        listView = (ListView) contentView.findViewById(R.id.record_list);
        adapter = new RecordAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the list position, while the highlight compares track.index. The two
                // agree only when each track's index equals its row position.
                RecordListPopup.this.listener.onSelect(position);
                RecordListPopup.this.dismiss();
            }
        });
    }

    public void setRecords(ArrayList<SubtitleTrack> tracks) {
        adapter.replaceItems(tracks);
    }

    @Override
    public void onClick(View v) {
        final int resId = v.getId();
        if (resId == R.id.btnClose || resId == R.id.main_layout) {
            this.dismiss();
        }
    }

    public interface SelectListener {
        /**
         * Called once for every row each time getView binds one.
         */
        int getSelectedIndex();

        void onSelect(int index);
    }

    private class RecordAdapter extends ListBaseAdapter<SubtitleTrack> {

        public RecordAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; only a missing row is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_pop_record, parent, false);
            }

            View dotView = ViewUtils.findViewCached(convertView, R.id.status_indicator);

            TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.name);
            TextView descView = (TextView) ViewUtils.findViewCached(convertView, R.id.duration);
            SubtitleTrack track = (SubtitleTrack) getItem(position);
            // Both branches set the dot and both text colours, because a recycled row would
            // otherwise keep the state of the track it showed before.
            if (track.index == listener.getSelectedIndex()) {
                dotView.setVisibility(View.VISIBLE);
                titleView.setTextColor(Color.parseColor("#ffff4444"));
                descView.setTextColor(Color.parseColor("#ffff4444"));
            } else {
                titleView.setTextColor(Color.parseColor("#333333"));
                descView.setTextColor(Color.parseColor("#666666"));
                dotView.setVisibility(View.INVISIBLE);
            }
            // Numbering uses the zero-based position, so the first row reads "录音 0". The second
            // line shows the track's startMs formatted by DateUtils.formatDurationClock.
            titleView.setText(String.format("录音 %d", position));
            descView.setText(DateUtils.formatDurationClock(track.startMs, true));

            return convertView;
        }
    }
}
