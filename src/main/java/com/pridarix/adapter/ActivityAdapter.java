/*
 * Fills each row of a list of ConferenceSummary items, reusing a row the list passes back when
 * there is one. Each getView call finds the row's child views through ViewUtils' cached lookup. It
 * then writes the item's logo, subject, owner and member count, rating, open time and three status
 * markers into them. Every visibility is set both ways because a recycled row still carries the
 * previous item's state.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.ConferenceSummary;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

/**
 * 活动
 */

public class ActivityAdapter extends ListBaseAdapter<ConferenceSummary> {

    public ActivityAdapter(Context context) {
        super(context);
        getDrawableCompat(R.drawable.star_icon);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so a new one is inflated without
        // attaching it to parent.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_conf, parent, false);

        TextView subjectView = ViewUtils.findViewCached(convertView, R.id.conf_subject_view);
        TextView ownerView = ViewUtils.findViewCached(convertView, R.id.conf_owner_view);
        RatingBar ratingView = ViewUtils.findViewCached(convertView, R.id.conf_rating_view);
        TextView ratingText = ViewUtils.findViewCached(convertView, R.id.conf_rating_view_text);
        TextView timeView = ViewUtils.findViewCached(convertView, R.id.conf_time_view);
        View replayView = ViewUtils.findViewCached(convertView, R.id.conf_replay_view);
        View privacyView = ViewUtils.findViewCached(convertView, R.id.conf_privacy_view);
        View expiredView = ViewUtils.findViewCached(convertView, R.id.conf_is_expired);
        ImageView logoView = ViewUtils.findViewCached(convertView, R.id.conf_logo_view);

        ConferenceSummary entity = getItem(position);

        // The logo view is removed from layout when the item has no logo, and made visible again
        // otherwise so a recycled row does not stay hidden.
        if (TextUtils.isEmpty(entity.logo)) {
            logoView.setVisibility(View.GONE);
        }
        else {
            logoView.setVisibility(View.VISIBLE);
            ImageLoader.display(entity.logo, logoView, null);
        }

        subjectView.setText(entity.subject);
        // Example: an owner name of 3 characters and 25 members gives the name followed by " · 25
        // 人参与", and only characters 0 to 3, the name itself, are drawn in gray.
        String ownerText = entity.ownerName + " · " + entity.members + " 人参与";
        SpannableStringBuilder builder  = new SpannableStringBuilder(ownerText);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")),
                0, entity.ownerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ownerView.setText(builder);

        ratingView.setRating(entity.appraise);

        int appraiseCount = entity.appraiseCount;
        // A count of zero shows the fixed text instead of the number "0".
        if (appraiseCount == 0) {
            ratingText.setText("评分不足");
        } else {
            ratingText.setText(String.valueOf(appraiseCount));
        }

        timeView.setText(entity.openTimeText);

        // The replay marker shows when records is non-zero, the privacy marker when privacy is
        // true, and the expired marker only when state equals 4.
        replayView.setVisibility(entity.records == 0 ? View.GONE : View.VISIBLE);
        privacyView.setVisibility(entity.privacy ? View.VISIBLE : View.GONE);
        expiredView.setVisibility(entity.state == 4 ? View.VISIBLE : View.GONE);

        return convertView;
    }

}
