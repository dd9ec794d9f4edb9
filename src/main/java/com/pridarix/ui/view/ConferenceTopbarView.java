/*
 * Renders a conference top bar whose single status line shows either one piece of status text or
 * the running duration. Each setter stores its string in a field and sends message 256 to
 * infoHandler. The handler re-reads every field and picks the first non-empty one in a fixed
 * priority, falling back to the duration. The loading icon animation, the subject, the buttons and
 * the visibility of the top and bottom sections are driven directly by their own methods.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.R;

public class ConferenceTopbarView extends LinearLayout {

    private View topBarLayout;
    private ImageButton backButton;
    private View.OnClickListener moreClickListener;
    private ImageButton moreButton;
    private TextView subjectText;
    private ImageView loadingIcon;
    private AnimationDrawable loadingAnimation;
    private TextView durationText;
    private TextView infoText;
    private ProgressBar progressBar;
    private View infoContainer;
    private View bottomLayout;
    /**
     * An empty string counts as not set; passing null or an empty string to a setter clears that
     * message and lets lower-priority text or the duration show again.
     */
    private String exitInfo = "";
    private String micInfo = "";
    private String pstnInfo = "";
    private String voipInfo = "";
    private String networkUnstableInfo = "";
    private String talkingInfo = "";
    /**
     * Placeholder shown until setDuration is first called.
     */
    private String duration = "--:--:--";

    /**
     * Bound to the main looper, so rendering always runs on the UI thread; since each message
     * re-reads all fields, several quick setter calls just render the latest values more than
     * once.
     */
    private Handler infoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 256:
                    // 显示优先顺序为：退出信息>话筒信息>PSTN信息>VOIP信息>网络状态>发言状态>持续时间
                    if (!TextUtils.isEmpty(exitInfo)) {
                        infoText.setText(exitInfo);
                        progressBar.setVisibility(GONE);
                    } else if (!TextUtils.isEmpty(micInfo)) {
                        infoText.setText(micInfo);
                        progressBar.setVisibility(GONE);
                    } else if (!TextUtils.isEmpty(pstnInfo)) {
                        infoText.setText(pstnInfo);
                        progressBar.setVisibility(GONE);
                    } else if (!TextUtils.isEmpty(voipInfo)) {
                        infoText.setText(voipInfo);
                        progressBar.setVisibility(GONE);
                    } else if (!TextUtils.isEmpty(networkUnstableInfo)) {
                        infoText.setText(networkUnstableInfo);
                        progressBar.setVisibility(GONE);
                    } else if (!TextUtils.isEmpty(talkingInfo)) {
                        infoText.setText(talkingInfo);
                        // The progress bar appears only alongside talking text; every other branch
                        // hides it.
                        progressBar.setVisibility(VISIBLE);
                    } else {
                        durationText.setText(duration);
                        durationText.setVisibility(VISIBLE);
                        progressBar.setVisibility(GONE);
                        infoContainer.setVisibility(INVISIBLE);
                        // Returning skips the two lines below, which would otherwise hide the
                        // duration just shown.
                        return;
                    }

                    durationText.setVisibility(INVISIBLE);
                    infoContainer.setVisibility(VISIBLE);
                    break;
            }
        }
    };

    public ConferenceTopbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_conference_topbar, this);
        topBarLayout = findViewById(R.id.topBar);
        backButton = (ImageButton) findViewById(R.id.backbtn);
        moreButton = (ImageButton) findViewById(R.id.morebtn);
        // A fixed listener forwards to moreClickListener, so setOnMorebtnClickListener can swap or
        // clear the handler at any time without touching the button.
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreClickListener != null) {
                    moreClickListener.onClick(view);
                }
            }
        });
        subjectText = (TextView) findViewById(R.id.subjectText);
        durationText = (TextView) findViewById(R.id.durationText);
        durationText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/qiqi.ttf"));
        infoContainer = findViewById(R.id.infoContainer);
        infoText = (TextView) findViewById(R.id.infoText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(GONE);
        loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
        bottomLayout = findViewById(R.id.bottomLayout);

        // The first render runs with every info string empty, so the bar opens on the duration
        // placeholder.
        infoHandler.sendEmptyMessage(256);
    }

    public void setMoreButtonVisible(boolean visible) {
        moreButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setBottomLayoutVisible(boolean visible) {
        bottomLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTopBarVisible(boolean visible) {
        topBarLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoadingAnimation();
    }

    public void startLoadingAnimation() {
        if (null == loadingAnimation) {
            // The drawable is cached on first use and cast, so the loading icon's image must be an
            // AnimationDrawable.
            loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
        }

        if (!loadingAnimation.isRunning()) {
            loadingAnimation.start();
        }

        loadingIcon.setVisibility(VISIBLE);
    }

    public void stopLoadingAnimation() {
        // If start was never called, the field is null and only the icon is hidden.
        if (null != loadingAnimation && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        loadingIcon.setVisibility(INVISIBLE);
    }

    public void setDuration(String duration) {
        // The new duration appears only while all info strings are empty.
        this.duration = duration;
        infoHandler.sendEmptyMessage(256);
    }

    public void setExitInfo(String exitInfo) {
        this.exitInfo = exitInfo;
        infoHandler.sendEmptyMessage(256);
    }

    public void setMICInfo(String msg) {
        micInfo = msg;
        infoHandler.sendEmptyMessage(256);
    }


    public void setNetworkUnstabitilyInfo(String info) {
        networkUnstableInfo = info;
        infoHandler.sendEmptyMessage(256);
    }

    public void setOnBackbtnClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setOnMorebtnClickListener(OnClickListener listener) {
        moreClickListener = listener;
    }

    public void setPSTNInfo(String msg) {
        pstnInfo = msg;
        infoHandler.sendEmptyMessage(256);
    }

    public void setSubject(String subject) {
        subjectText.setText(subject);
    }

    public void setTalkingInfo(String info) {
        talkingInfo = info;
        infoHandler.sendEmptyMessage(256);
    }

    public void setVoipInfo(String msg) {
        voipInfo = msg;
        infoHandler.sendEmptyMessage(256);
    }


}
