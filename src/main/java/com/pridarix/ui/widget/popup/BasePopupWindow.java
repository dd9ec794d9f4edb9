/*
 * Full-screen popup base class: the constructor gets the content view from the subclass through
 * createContentView, then sets match-parent size, focus, the fade animation style, a translucent
 * dark background and dismissal on outside touch. Subclasses share the context, the content view,
 * an optional StateListener and a weak reference to the call session, so the popup never keeps the
 * session alive. Callers should open it with showAt, which turns focus off and back on around
 * showing so the immersive system UI flags can be applied.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pridarix.R;
import com.obvora.model.call.VoipCallSession;

import java.lang.ref.WeakReference;

/**
 * 通用背景 PopupWindow
 */
public abstract class BasePopupWindow extends PopupWindow implements View.OnClickListener {

    protected Context context;
    protected View contentView;
    protected StateListener listener;
    protected WeakReference<VoipCallSession> presenterRef;

    public BasePopupWindow(Context context, VoipCallSession presenter) {
        super(context);
        this.context = context;
        this.presenterRef = new WeakReference<>(presenter);
        // This runs before any subclass constructor body or field initializer, so implementations
        // must not depend on subclass fields.
        contentView = createContentView();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.popup_anim_alpha);
        setBackgroundDrawable(new ColorDrawable(0x55000000));
        setOutsideTouchable(true);
        // With clipping off, the window may extend past the screen bounds, for example under the
        // system bars.
        setClippingEnabled(false);
    }

    /**
     * Runs only on API 19 and above; OR-ing into the current value keeps any flags already set on
     * the content view.
     */
    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            int options = getContentView().getSystemUiVisibility();
            options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            options |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            options |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getContentView().setSystemUiVisibility(options);
        }
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void showAt(View parent, int gravity, int x, int y) {
        // Show without focus first so the system bars stay hidden, then restore focus
        setFocusable(false);
        update();
        showAtLocation(parent, gravity, x, y);
        hideSystemUi();
        setFocusable(true);
        update();
    }

    protected abstract View createContentView();

    public interface StateListener {
        void onOpen();

        void onClose();
    }
}
