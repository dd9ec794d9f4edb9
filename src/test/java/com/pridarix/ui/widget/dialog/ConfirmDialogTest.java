/*
 * Shows two ConfirmDialog instances wired to one listener and counts its onConfirm calls. The
 * first must ignore back, then close through cancel without confirming. The second closes through
 * OK and must confirm once. setCallback returns the dialog itself, which lets each dialog be built
 * and wired in one expression.
 */
package com.pridarix.ui.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pridarix.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The leave-confirmation of the identify-code screens: only its two buttons close it, and only OK confirms. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void backDoesNotCloseAndOnlyOkConfirms() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger confirmed = new AtomicInteger();
        // One shared counter lets the final check prove that cancel added nothing and OK added
        // exactly one.
        ConfirmDialog.OnConfirmListener listener = new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                confirmed.incrementAndGet();
            }
        };

        ConfirmDialog cancelled = new ConfirmDialog(activity).setCallback(listener);
        cancelled.show();
        // Back is delivered by calling the handler directly, and the dialog must still be showing
        // afterwards.
        cancelled.onBackPressed();
        assertTrue(cancelled.isShowing());
        // The click result is not asserted here; the dialog closing is the check.
        cancelled.findViewById(R.id.confirmCancelButton).performClick();
        assertFalse(cancelled.isShowing());
        assertEquals(0, confirmed.get());

        ConfirmDialog accepted = new ConfirmDialog(activity).setCallback(listener);
        accepted.show();
        accepted.findViewById(R.id.confirmOkButton).performClick();
        assertFalse(accepted.isShowing());
        // The count is 1, not 2, because the cancelled dialog never called onConfirm.
        assertEquals(1, confirmed.get());
    }
}
