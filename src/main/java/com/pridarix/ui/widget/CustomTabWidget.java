/*
 * TabWidget that overrides onFocusChange with an empty body. When a tab view gains or loses focus,
 * TabWidget's own handling for that callback does not run. Both constructors take an AttributeSet.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

/**
 * 自定义TabWidget，屏蔽默认焦点处理
 */
public class CustomTabWidget extends TabWidget {
    public CustomTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 空实现，不做任何处理
    }
}
