/*
 * A tab bar cell with an icon, a label and a badge image that keeps its own selected flag and
 * swaps the icon and label color when select or deselect is called. Icons and colors are stored as
 * resource ids and are applied only inside select and deselect. Because nothing is redrawn when
 * setIconResources or setColors runs, those setters must be called before select or deselect for
 * the new values to show.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.R;

public class TabbarItemView extends RelativeLayout {

    private boolean selected = false;

    private int normalIconRes = 0;
    private int selectedIconRes = 0;

    private int normalColor = android.R.color.white;
    private int selectedColor = android.R.color.background_light;

    private ImageView iconView;
    private TextView nameView;
    private ImageView badgeView;

    public TabbarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Takes a color resource id, not a color value, and resolves it against the theme on API 23
     * and later, where the one-argument getColor is deprecated.
     */
    private int getColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= 23) {
            return getContext().getResources().getColor(color, getContext().getTheme());
        } else {
            return getContext().getResources().getColor(color);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.control_tabbar_item, this);
        iconView = (ImageView) findViewById(R.id.control_tabbar_item_icon_view);
        nameView = (TextView) findViewById(R.id.control_tabbar_item_name_view);
        badgeView = (ImageView) findViewById(R.id.control_tabbar_item_new_view);
    }

    public void deselect() {
        selected = false;
        iconView.setImageResource(normalIconRes);
        nameView.setTextColor(getColorCompat(normalColor));
    }

    public void setIconResources(int res1, int res2) {
        normalIconRes = res1;
        selectedIconRes = res2;
    }

    public void select() {
        selected = true;
        iconView.setImageResource(selectedIconRes);
        nameView.setTextColor(getColorCompat(selectedColor));
    }

    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    public void setBadgeVisible(boolean yes) {
        badgeView.setVisibility(yes ? VISIBLE : GONE);
    }

    /**
     * Reports the flag set by select and deselect rather than the view's own selected state, which
     * these methods never change.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setName(int nameRes) {
        nameView.setText(nameRes);
    }

}
