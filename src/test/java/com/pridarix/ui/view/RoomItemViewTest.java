/*
 * Builds a RoomItemView from a hand-made AttributeSet instead of a layout and checks where each
 * attribute lands. Title text and colour go to titleText, and the count goes to moreTextView. The
 * count colour, left unset here, must fall back to a fixed grey. setMoreText must replace the
 * count afterwards.
 */
package com.pridarix.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pridarix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An entry of "my room" (schedule, followers, playback, history): title and count from its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class RoomItemViewTest {

    @Test
    public void attributesLandOnTheirTextsAndUnsetColoursFallBack() {
        // A set-up activity provides the themed context the view inflates its layout with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rivTitle, "会议预约")
                .addAttribute(R.attr.rivTitleColor, "#ff2020")
                .addAttribute(R.attr.rivMoreText, "3")
                .build();

        RoomItemView item = new RoomItemView(activity, attrs);
        TextView title = item.findViewById(R.id.titleText);
        TextView more = item.findViewById(R.id.moreTextView);

        assertEquals("会议预约", title.getText().toString());
        assertEquals(Color.parseColor("#ff2020"), title.getCurrentTextColor());
        assertEquals("3", more.getText().toString());
        // No rivMoreText colour is given, so the count must take the fallback colour.
        assertEquals(Color.parseColor("#787878"), more.getCurrentTextColor());

        // Checks that the count can be changed after construction.
        item.setMoreText("12");
        assertEquals("12", more.getText().toString());
    }
}
