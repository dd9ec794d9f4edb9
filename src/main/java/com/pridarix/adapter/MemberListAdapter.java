/*
 * Binds each CallRecord into a member_list_item row showing subject, time, member count, duration
 * and amount. Recycled rows are reused, and child views are looked up through
 * ViewUtils.findViewCached.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.ViewUtils;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.CallRecord;

public class MemberListAdapter extends ListBaseAdapter<CallRecord> {

    public MemberListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // New rows are inflated only when no recycled view is passed in.
        if(convertView == null){
            convertView=inflater.inflate(R.layout.member_list_item,viewGroup,false);
        }
        CallRecord item = getItem(i);
        TextView mTitle=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_list_item_subject);
        TextView mDate=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_date);
        TextView mMemberCount=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_memcount_textview);
        TextView mDuration=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_duration_textview);
        TextView mAmount=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_fee_textview);

        mTitle.setText(item.getSubject());
        mDate.setText(item.getTimeText());
        // The member count and amount go through String.valueOf so that setText receives text. A
        // bare int passed to setText would be taken as a string resource id.
        mMemberCount.setText(String.valueOf(item.getMembers()));
        mDuration.setText(item.getDurationText());
        mAmount.setText(String.valueOf(item.getAmount()));
        return convertView;
    }
}
