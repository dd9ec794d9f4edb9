/*
 * Binds each RateReply into a question_item row as a Q line with the question, an A line with the
 * answer, and the time of the question.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.ViewUtils;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.RateReply;

public class QuestionListAdapter extends ListBaseAdapter<RateReply> {

    public QuestionListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(convertView == null){
            convertView=inflater.inflate(R.layout.question_item,viewGroup,false);
        }

        RateReply model = getItem(i);
        TextView rate=(TextView) ViewUtils.findViewCached(convertView, R.id.customer_question);
        TextView reply=(TextView) ViewUtils.findViewCached(convertView, R.id.customer_reply);
        TextView rate_time=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_date);

        // Both lines use a full-width colon after the Q and A prefixes.
        rate.setText(String.format("Q：%s", model.getRateContent()));
        String answer = model.getAnswer();
        // An empty answer, or the literal text null in any case (for example NULL), is replaced by
        // a waiting-for-reply message.
        if(TextUtils.isEmpty(answer) || TextUtils.equals(answer.toLowerCase(), "null"))
            answer = "请等候客服人员回复...";
        reply.setText(String.format("A：%s", answer));
        rate_time.setText(model.getRateTime());
        return convertView;
    }
}
