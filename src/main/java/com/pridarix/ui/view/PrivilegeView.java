/*
 * Entry with an icon loaded from a URL, a title and a description, inflated from one layout and
 * filled by a single call to setContent.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class PrivilegeView extends FrameLayout {

    public PrivilegeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_privilege, this, true);

        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.tv_title);
        subtitleView = (TextView) findViewById(R.id.tv_subtitle);
    }

    public void setContent(String iconUrl, String title, String content) {
        // The icon is fetched through ImageLoader from the URL, while title and description are
        // set as plain text.
        ImageLoader.load(iconUrl, iconView, null);
        titleView.setText(title);
        subtitleView.setText(content);
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
}
