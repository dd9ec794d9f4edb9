/*
 * Room page header with a cover image, room title and subtitle, owner avatar, nickname, intro and
 * a follow button, plus an embedded MyRoomHeaderView that shares its slot with a placeholder.
 * Callers fill the text with setRoomInfo and setMyRoomTitle and wire clicks with
 * setClickListeners. They then choose one of three states: showPlaceholder hides the embedded
 * header, showMyRoom shows it with an enter button, and resetMyRoom shows it with only the detail
 * button. The follow button starts disabled, and only setFollowed(false) enables it.
 */
package com.pridarix.ui.view.room;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class CommonRoomHeaderView extends FrameLayout {

    private ImageView coverImage;
    private View placeholderView;
    private TextView titleView, subtitleView;
    private MyRoomHeaderView myRoomHeader;
    private ImageView avatarView;
    private TextView nameView;
    private Button followButton;
    private TextView introView;

    public CommonRoomHeaderView(Context context) {
        this(context, null);
    }

    public CommonRoomHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonRoomHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.common_room_header, this);
        coverImage = findViewById(R.id.imageView);
        placeholderView = findViewById(R.id.placeholder);
        titleView = findViewById(R.id.tvTitle);
        subtitleView = findViewById(R.id.tvSubtitle);
        myRoomHeader = findViewById(R.id.llMyMeetings);
        avatarView = findViewById(R.id.ivUserFace);
        nameView = findViewById(R.id.tvNickname);
        followButton = findViewById(R.id.btnFollow);
        // Disabled from the start, so the follow button cannot be tapped until setFollowed(false)
        // is called.
        followButton.setEnabled(false);
        introView = findViewById(R.id.tvIntro);
    }

    /**
     * A followed room shows the followed label with the button disabled, so it cannot be tapped
     * again. An unfollowed room shows the follow label with the button enabled.
     */
    public void setFollowed(boolean followed) {
        if (followed) {
            followButton.setText("已关注");
            followButton.setEnabled(false);
        } else {
            followButton.setText("关注");
            followButton.setEnabled(true);
        }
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

    public void showPlaceholder() {
        // The embedded header becomes GONE and gives up its layout space. The other two states
        // make the placeholder INVISIBLE instead, so it keeps its space.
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
     * The detail and enter listeners go to the embedded header, and the follow listener goes on
     * this view's own button. Passing null clears that button's click handler.
     */
    public void setClickListeners(OnClickListener moreDetailOnClickListener,
                                  OnClickListener enterOnClickListener,
                                  OnClickListener followOnClickListener) {
        myRoomHeader.setOnDetailClickListener(moreDetailOnClickListener);
        myRoomHeader.setOnEnterClickListener(enterOnClickListener);
        followButton.setOnClickListener(followOnClickListener);
    }

    public void setRoomInfo(String name, String title, String avatarUrl, String userName, String intro) {
        titleView.setText(name);
        subtitleView.setText(title);
        ImageLoader.loadImage(avatarUrl, avatarView);
        nameView.setText(userName);
        // TextUtils.isEmpty covers both null and "", so either one is replaced by the default
        // self-introduction and the intro line is never blank.
        intro = TextUtils.isEmpty(intro) ? "TA还没来得及介绍自己~~" : intro;
        introView.setText(intro);
    }

    /**
     * updateEnterState runs before the header becomes visible, so the button label and divider are
     * already correct when it appears.
     */
    public void showMyRoom(boolean needKnock, boolean needPassword) {
        myRoomHeader.updateEnterState(needKnock, needPassword);
        myRoomHeader.setVisibility(VISIBLE);
        placeholderView.setVisibility(INVISIBLE);
    }

    /**
     * Unlike showMyRoom, this hides the enter button and divider and leaves only the detail
     * button.
     */
    public void resetMyRoom() {
        myRoomHeader.showDetailOnly();
        myRoomHeader.setVisibility(VISIBLE);
        placeholderView.setVisibility(INVISIBLE);
    }
}
