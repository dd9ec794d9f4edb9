/*
 * Builds a popup of two text items in a linear layout, stacked or side by side by the portrait
 * flag, and shows it below an anchor view. setCurrentFile fills the first item with the file name
 * and decides whether the stop item shows; the stop item's click works on the session and then
 * closes the popup. The session is held weakly, so each use first checks that it is still there.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.SharingFile;

import java.lang.ref.WeakReference;

/**
 * The full-screen viewer's "more" menu: names the file on display and, for those who control the
 * conference, ends its display. The items stand in a column in portrait and in a row in landscape.
 */
public class MoreMenuPopup extends PopupWindow {

    /**
     * Told of the menu's actions; the menu runs them against the session itself.
     */
    public interface OnMenuItemListener {
    }

    /**
     * Weak so the popup does not keep the session alive; get() may return null at any use.
     */
    private final WeakReference<VoipCallSession> sessionRef;
    private final TextView fileText;
    private final TextView stopText;
    private OnMenuItemListener listener;

    public MoreMenuPopup(Context context, VoipCallSession session, boolean portrait) {
        super(context);
        this.sessionRef = new WeakReference<>(session);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setBackgroundColor(0xEE333333);
        // 12 dp in pixels, truncated: at density 2.75 this is 33.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);

        fileText = new TextView(context);
        fileText.setTextColor(0xFFFFFFFF);
        fileText.setPadding(padding, padding, padding, padding);
        content.addView(fileText);

        stopText = new TextView(context);
        stopText.setText("结束共享");
        stopText.setTextColor(0xFFFFFFFF);
        stopText.setPadding(padding, padding, padding, padding);
        stopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoipCallSession current = sessionRef.get();
                // Acts only while the session is still held and its call is active; otherwise the
                // click just closes the popup.
                if (current != null && current.isCallActive()) {
                    current.requestRecordingStatus(null);
                }
                dismiss();
            }
        });
        content.addView(stopText);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a transparent background drawable, so a touch
        // outside or the back key dismisses the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setCurrentFile(null);
    }

    /**
     * Shows the file on display; null while nothing is shared.
     */
    public void setCurrentFile(SharingFile file) {
        VoipCallSession session = sessionRef.get();
        fileText.setText(file != null ? file.getFileName() : "当前没有共享");
        // The stop item needs a shown file, a live session that can control, and a non-empty host
        // name; any one missing hides it.
        boolean canStop = file != null && session != null && session.canControl()
                && !TextUtils.isEmpty(session.getHostName());
        // GONE rather than INVISIBLE, so the hidden item takes no room in the row or column.
        stopText.setVisibility(canStop ? View.VISIBLE : View.GONE);
    }

    public void setOnMenuItemListener(OnMenuItemListener listener) {
        this.listener = listener;
    }

    public void showAtAnchor(View anchor) {
        showAsDropDown(anchor);
    }
}
