/*
 * Enterprise room header with a cover image, title, subtitle, a count in parentheses, an enter
 * button, a second clickable view, and the same embedded MyRoomHeaderView and placeholder pair.
 * setRoomInfo and setMyRoomTitle fill the text, and setClickListeners wires four click targets.
 * showPlaceholder, showMyRoom and resetMyRoom switch between the placeholder and the two modes of
 * the embedded header.
 */
package com.pridarix.ui.view.room;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class EnterpriseRoomHeaderView extends FrameLayout {
    private ImageView coverImage;
    private View placeholderView;
    private TextView titleView, subtitleView;
    private MyRoomHeaderView myRoomHeader;
    private Button enterButton;
    private View secondButtonView;
    private TextView countView;

    public EnterpriseRoomHeaderView(Context context) {
        this(context, null);
    }

    public EnterpriseRoomHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnterpriseRoomHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.enterprise_room_header, this);
        coverImage = findViewById(R.id.imageView);
        placeholderView = findViewById(R.id.placeholder);
        titleView = findViewById(R.id.tvTitle);
        subtitleView = findViewById(R.id.tvSubtitle);
        myRoomHeader = findViewById(R.id.llMyMeetings);
        enterButton = findViewById(R.id.btnEnter);
        // Held as a plain View, so only setOnClickListener is used on it.
        secondButtonView = findViewById(R.id.btn2);
        countView = findViewById(R.id.tvCount);
    }

    /**
     * Uses the theme-aware drawable lookup on API 21 and later and the older theme-less one below
     * that.
     */
    protected Drawable loadDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getContext().getResources().getDrawable(resId, getContext().getTheme());
        } else {
            return getContext().getResources().getDrawable(resId);
        }
    }

    /**
     * The embedded header is GONE and takes no space, while the placeholder is shown in its place.
     */
    public void showPlaceholder() {
        myRoomHeader.setVisibility(GONE);
        placeholderView.setVisibility(VISIBLE);
    }

    public void setCover(String url) {
        ImageLoader.loadImage(url, coverImage, loadDrawable(R.drawable.ave_default_cover));
    }

    public void setMyRoomTitle(String title, String subtitle) {
        myRoomHeader.setTitle(title);
        myRoomHeader.setSubtitle(subtitle);
    }

    /**
     * The first two listeners go to the embedded header's detail and enter buttons. The last two
     * go on this view's own enter button and second view, so the two enter listeners are
     * independent.
     */
    public void setClickListeners(OnClickListener moreDetailOnClickListener,
                                  OnClickListener enterOnClickListener,
                                  OnClickListener enterRoomOnClickListener,
                                  OnClickListener moreListener) {
        myRoomHeader.setOnDetailClickListener(moreDetailOnClickListener);
        myRoomHeader.setOnEnterClickListener(enterOnClickListener);
        enterButton.setOnClickListener(enterRoomOnClickListener);
        secondButtonView.setOnClickListener(moreListener);
    }

    public void setRoomInfo(String name, String title, int count) {
        titleView.setText(name);
        subtitleView.setText(title);
        // String.format uses the default locale, so a count of 12 becomes "(12)" and a count of -1
        // becomes "(-1)".
        countView.setText(String.format("(%d)", count));
    }

    /**
     * The enter state is set before the header is shown. The placeholder turns INVISIBLE rather
     * than GONE, so it keeps its space.
     */
    public void showMyRoom(boolean needKnock, boolean needPassword) {
        myRoomHeader.updateEnterState(needKnock, needPassword);
        myRoomHeader.setVisibility(VISIBLE);
        placeholderView.setVisibility(INVISIBLE);
    }

    /**
     * Same visibility switch as showMyRoom, but the embedded header shows only its detail button.
     */
    public void resetMyRoom() {
        myRoomHeader.showDetailOnly();
        myRoomHeader.setVisibility(VISIBLE);
        placeholderView.setVisibility(INVISIBLE);
    }
}
