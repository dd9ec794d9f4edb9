/*
 * Base type for LinearLayout setting rows. Subclasses decide how a title, a summary and an icon
 * resource ID are shown, so callers can fill any row through this type.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbsSettingItem extends LinearLayout {

    public AbsSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setTitle(String title);

    public abstract void setSummary(String summary);

    public abstract void setIcon(int resid);
}
