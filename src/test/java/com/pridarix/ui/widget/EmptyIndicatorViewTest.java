/*
 * Switches one EmptyIndicatorView through its three states, checking the tvMessage text and
 * whether a tap on the view reaches the retry listener. Only showMessage installs a listener.
 * After showLoading or showBlank, performClick must return false, meaning the view no longer has a
 * click listener. The retry count must stay at one.
 */
package com.pridarix.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pridarix.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The empty state of the room result lists: a message may offer a retry, loading and blank never do. */
@RunWith(RobolectricTestRunner.class)
public class EmptyIndicatorViewTest {

    @Test
    public void onlyTheMessageStateRetriesOnTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing null attributes builds the view with its defaults, and the message starts empty.
        EmptyIndicatorView view = new EmptyIndicatorView(activity, null);
        TextView message = view.findViewById(R.id.tvMessage);
        final AtomicInteger retries = new AtomicInteger();

        assertEquals("", message.getText().toString());

        view.showMessage("加载失败，点击重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retries.incrementAndGet();
            }
        });
        assertEquals("加载失败，点击重试", message.getText().toString());
        // The tap goes to the whole view, not to tvMessage, and must run the retry exactly once.
        view.performClick();
        assertEquals(1, retries.get());

        view.showLoading();
        assertEquals("正在加载...", message.getText().toString());
        // A false return means no click listener is attached, so the earlier retry listener is
        // gone.
        assertFalse(view.performClick());
        assertEquals(1, retries.get());

        view.showBlank();
        assertEquals("", message.getText().toString());
        assertFalse(view.performClick());
    }
}
