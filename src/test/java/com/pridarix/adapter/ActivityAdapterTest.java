/*
 * Binds single conference-history rows built from JSON and checks the row's views. One row lacks
 * rating, records and state, and the test checks its placeholder text and hidden marks. The other
 * row is fully populated, and the test checks the greyed owner span and the visible marks.
 */
package com.pridarix.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.model.ConferenceSummary;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A row of the conference history: owner, rating, replay, privacy and expired marks. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdapterTest {
    private Activity activity;
    private ActivityAdapter adapter;

    @Before
    public void setUp() {
        // A plain set-up Activity is enough as the adapter's context and for inflating rows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new ActivityAdapter(activity);
    }

    private View bind(JSONObject json) {
        // addItem appends, so the new summary is at the last position; setUp gives each test a
        // fresh adapter.
        adapter.addItem(new ConferenceSummary(json));
        // A null convertView makes the adapter inflate a new row.
        return adapter.getView(adapter.getCount() - 1, null, new FrameLayout(activity));
    }

    @Test
    public void unratedConferenceSaysSoInsteadOfZero() throws Exception {
        // Without appraise_count, records, state or privacy, the row is expected to show no marks.
        View row = bind(new JSONObject().put("subject", "周会").put("ownername", "李四").put("members", 5));

        // With no appraise_count, the rating shows a placeholder text in place of "0".
        assertEquals("评分不足", ((TextView) row.findViewById(R.id.conf_rating_view_text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.conf_replay_view).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.conf_is_expired).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.conf_logo_view).getVisibility());
    }

    @Test
    public void ownerNameAloneIsGreyedAndMarksFollowTheData() throws Exception {
        View row = bind(new JSONObject().put("subject", "年会").put("ownername", "王五").put("members", 12)
                .put("appraise_count", 7).put("records", 2).put("state", 4).put("privacy", true));

        TextView owner = row.findViewById(R.id.conf_owner_view);
        // The owner text joins the name and the member count: 12 members gives "王五 · 12 人参与".
        assertEquals("王五 · 12 人参与", owner.getText().toString());
        Spanned text = (Spanned) owner.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        // The grey span covers only the two characters of the name, 0 to 2, and not the member
        // count.
        assertEquals(2, text.getSpanEnd(spans[0]));
        assertEquals(Color.parseColor("#606060"), spans[0].getForegroundColor());

        // The rating shows appraise_count, here 7.
        assertEquals("7", ((TextView) row.findViewById(R.id.conf_rating_view_text)).getText().toString());
        // These marks are expected from records 2, privacy true and state 4 in the JSON above.
        assertEquals(View.VISIBLE, row.findViewById(R.id.conf_replay_view).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.conf_privacy_view).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.conf_is_expired).getVisibility());
    }
}
