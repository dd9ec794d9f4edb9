/*
 * Form view for editing a reservation: subject, start and end times, participants, a remark and an
 * adjust toggle. Taps on the time, person and remark rows all arrive at this class's onClick,
 * which forwards each to the matching host listener if one is set. The host pushes results back
 * through setStartTime, setEndTime, setMemberCountText and setRemarkContent. The adjust checkbox
 * relabels itself and reports its state to a SortChangeListener.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.DateUtils;

import com.pridarix.R;

public class ReservationEditView extends LinearLayout implements View.OnClickListener {

    private EditText subjectEdit;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView memberCountView;
    private TextView remarkView;
    private CheckBox adjustCheckBox;

    private OnClickListener startTimeListener;
    private OnClickListener endTimeListener;
    private OnClickListener personListener;
    private OnClickListener remarkEditListener;

    private SortChangeListener sortChangeListener;

    public ReservationEditView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.reservation_edit_view, this);

        subjectEdit = (EditText) findViewById(R.id.subjectEdit);
        View startTimeLayout = findViewById(R.id.startTimeLayout);
        startTimeLayout.setOnClickListener(this);
        startTimeView = (TextView) findViewById(R.id.startTimeView);
        View endTimeLayout = findViewById(R.id.endTimeLayout);
        endTimeLayout.setOnClickListener(this);
        endTimeView = (TextView) findViewById(R.id.endTimeView);
        View remarkLayout = findViewById(R.id.remarkLayout);
        remarkLayout.setOnClickListener(this);
        remarkView = (TextView) findViewById(R.id.remarkView);
        // An empty remark hides the remark text until real content is set.
        setRemarkContent("");

        adjustCheckBox = (CheckBox) findViewById(R.id.adjust_checkbox);
        // The label switches between the close-adjust and adjust wording. The listener field is
        // read at change time, so a listener set later still receives the events.
        adjustCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    adjustCheckBox.setText("关闭调整");
                } else {
                    adjustCheckBox.setText("调整");
                }
                if (sortChangeListener != null) {
                    sortChangeListener.onSortChanged(isChecked);
                }
            }
        });
        // CompoundButton fires its listener only when the state actually changes. If the layout
        // already has the box unchecked, this call does not run the listener, and the label stays
        // as the layout defines it.
        adjustCheckBox.setChecked(false);

        View personLayout = findViewById(R.id.person_layout);
        personLayout.setOnClickListener(this);
        memberCountView = (TextView) findViewById(R.id.select_person_tv);
    }

    /**
     * Shows both times in the "yyyy-MM-dd E HH:mm" pattern and colours them against the current
     * clock. The start is red and struck through once it is no longer in the future. The end looks
     * normal only when it is after the start and not yet past. For example, a start of 10:00
     * tomorrow with an end of 09:00 tomorrow strikes the end in red even though it is in the
     * future.
     */
    public void updateTimeColors(long startTime, long endTime) {
        startTimeView.setText(DateUtils.normalizeDateString(startTime, "yyyy-MM-dd E HH:mm"));
        endTimeView.setText(DateUtils.normalizeDateString(endTime, "yyyy-MM-dd E HH:mm"));
        // times already in the past are struck through in red
        if (startTime <= System.currentTimeMillis()) {
            // setFlags replaces all paint flags, so anti-aliasing is repeated in every branch;
            // without it the text would render without anti-aliasing.
            startTimeView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            startTimeView.setTextColor(Color.RED);
        } else {
            startTimeView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            startTimeView.setTextColor(Color.parseColor("#909090"));
        }
        if (endTime > startTime && endTime >= System.currentTimeMillis()) {
            endTimeView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            endTimeView.setTextColor(Color.parseColor("#909090"));
        } else {
            endTimeView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            endTimeView.setTextColor(Color.RED);
        }
    }

    /**
     * Returns the subject exactly as typed, including empty text, with no trimming.
     */
    public String getSubejct() {
        return subjectEdit.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // An id with no matching case, or a case whose listener is null, is ignored.
        switch (v.getId()) {
            case R.id.endTimeLayout:
                if (endTimeListener != null) {
                    endTimeListener.onClick(v);
                }
                break;
            case R.id.person_layout:
                if (personListener != null) {
                    personListener.onClick(v);
                }
                break;
            case R.id.remarkLayout:
                if (remarkEditListener != null) {
                    remarkEditListener.onClick(v);
                }
                break;
            case R.id.startTimeLayout:
                if (startTimeListener != null) {
                    startTimeListener.onClick(v);
                }
                break;
        }
    }

    /**
     * Unlike updateTimeColors, this changes only the text; the colour and strike-through from the
     * last update remain.
     */
    public void setEndTime(long endTime) {
        endTimeView.setText(DateUtils.normalizeDateString(endTime, "yyyy-MM-dd E HH:mm"));
    }

    public void setEndTimeListener(OnClickListener listener) {
        endTimeListener = listener;
    }

    public void setMemberCountText(String text) {
        memberCountView.setText(text);
    }

    public void setOnRemarkEditListener(OnClickListener onRemarkEditListener) {
        remarkEditListener = onRemarkEditListener;
    }

    public void setOnSortChangeListener(SortChangeListener onSortChangeListener) {
        sortChangeListener = onSortChangeListener;
    }

    public void setPersonListener(OnClickListener personListener) {
        this.personListener = personListener;
    }

    /**
     * Null or empty text hides the view and leaves the old text in place; any other text is shown.
     */
    public void setRemarkContent(String remarkText) {
        if (TextUtils.isEmpty(remarkText)) {
            remarkView.setVisibility(GONE);
        } else {
            remarkView.setVisibility(VISIBLE);
            remarkView.setText(remarkText);
        }
    }

    public void setStartTime(long startTime) {
        startTimeView.setText(DateUtils.normalizeDateString(startTime, "yyyy-MM-dd E HH:mm"));
    }

    public void setStartTimeListener(OnClickListener startTimeListener) {
        this.startTimeListener = startTimeListener;
    }

    public void setSubject(String subject) {
        subjectEdit.setText(subject);
    }

    public interface SortChangeListener {

        /**
         * Receives the checkbox state boxed as a Boolean; true means adjusting is on.
         */
        void onSortChanged(Boolean status);

    }

}
