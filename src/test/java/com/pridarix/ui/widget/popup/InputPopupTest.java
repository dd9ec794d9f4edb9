/*
 * Robolectric test that opens an InputPopup over a live activity window and checks that its submit
 * button tracks the text field and that its close area ends the popup's showing state.
 */
package com.pridarix.ui.widget.popup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;

import com.pridarix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The knock-to-join popup of a room: the reason must be typed before it can be sent; the close area closes it. */
@RunWith(RobolectricTestRunner.class)
public class InputPopupTest {

    @Test
    public void submitFollowsTheTypedReasonAndCloseDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputPopup popup = new InputPopup(activity, "room-1");
        // Showing it centered over the decor view is what lets the last two asserts see isShowing
        // change from true to false.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        EditText reason = popup.getContentView().findViewById(R.id.editText_conf_id);
        Button submit = popup.getContentView().findViewById(R.id.btn_submit_confrom_id);

        reason.setText("参加评审");
        assertTrue(submit.isEnabled());
        // Clearing the text back to empty checks that the button is disabled again, not only
        // enabled once.
        reason.setText("");
        assertFalse(submit.isEnabled());

        assertTrue(popup.isShowing());
        // A plain performClick, with no touch events, is expected to dismiss the popup before the
        // next line runs.
        popup.getContentView().findViewById(R.id.layout_close).performClick();
        assertFalse(popup.isShowing());
    }
}
