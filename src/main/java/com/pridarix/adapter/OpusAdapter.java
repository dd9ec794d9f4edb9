/*
 * Backs a list of recordings with one check flag per row, kept in a boolean array parallel to the
 * rows, plus a check-mode switch and the index of the playing row. Each setter stores its state
 * and calls notifyDataSetChanged, so getView redraws the visible rows from that state. The flag
 * array is resized lazily by checks() whenever the row count has changed, so every check accessor
 * goes through checks() and not through the field directly.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.obvora.model.OpusRecord;

import app.logging.ViewUtils;

import java.util.ArrayList;

/**
 * The recordings of a conference: start time, length and size per row, the one playing marked. In check mode
 * each row shows a check box, and the checked rows are the ones to download.
 */
public class OpusAdapter extends ListBaseAdapter<OpusRecord> {
    /**
     * One flag per row, by position; its length can differ from getCount() until checks() resizes
     * it.
     */
    private boolean[] checked;
    private boolean checkMode;
    /**
     * -1 matches no position, so no row is marked as playing.
     */
    private int playingPosition = -1;

    public OpusAdapter(Context context, ArrayList<OpusRecord> records) {
        super(context, records);
        checked = new boolean[records.size()];
    }

    private boolean[] checks() {
        // Arrays.copyOf keeps the existing flags by position and pads new rows with false or drops
        // trailing ones; e.g. 3 flags and 5 rows gives [a, b, c, false, false].
        if (checked.length != getCount()) checked = java.util.Arrays.copyOf(checked, getCount());
        return checked;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
        notifyDataSetChanged();
    }

    public boolean isChecked(int position) {
        return checks()[position];
    }

    public void setChecked(int position, boolean value) {
        checks()[position] = value;
        notifyDataSetChanged();
    }

    public void checkAll() {
        java.util.Arrays.fill(checks(), true);
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        java.util.Arrays.fill(checks(), false);
        notifyDataSetChanged();
    }

    public int getCheckedCount() {
        int n = 0;
        for (boolean b : checks()) if (b) n++;
        return n;
    }

    /** True when every row is checked (and there is at least one). */
    public boolean isAllChecked() {
        return getCount() > 0 && getCheckedCount() == getCount();
    }

    public ArrayList<OpusRecord> getSelectedRecords() {
        ArrayList<OpusRecord> out = new ArrayList<>();
        // Flags follow positions, not records, so this returns whatever record now sits at each
        // checked index.
        for (int i = 0; i < getCount(); i++) if (checks()[i]) out.add(getItem(i));
        return out;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set again for each position and nothing
        // carries over from the previous row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_opus_record, parent, false);
        }
        TextView timeText = ViewUtils.findViewCached(convertView, R.id.opus_time_text);
        TextView durationText = ViewUtils.findViewCached(convertView, R.id.opus_duration_text);
        TextView sizeText = ViewUtils.findViewCached(convertView, R.id.opus_size_text);
        CheckBox checkBox = ViewUtils.findViewCached(convertView, R.id.opus_check_box);

        OpusRecord record = getItem(position);
        timeText.setText(record.getTimeString());
        durationText.setText(record.getDurationString());
        sizeText.setText(record.getSizeString());
        timeText.setSelected(position == playingPosition);
        timeText.setTextColor(position == playingPosition ? 0xFF1E88E5 : 0xFF333333);
        checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
        // Outside check mode the box is cleared without calling isChecked, so a recycled row shows
        // no stale tick while the stored flags stay as they were.
        checkBox.setChecked(checkMode && isChecked(position));
        return convertView;
    }
}
