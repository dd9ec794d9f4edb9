/*
 * Shows a speaker name line, falling back to the host name when no speaker is given, with an
 * avatar that switches between a looping frame animation and a static icon. setSpeakerInfo and
 * setTalkingInfo both write the same text view, so whichever runs last decides the line shown.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class ConferenceSimpleTalkingView extends LinearLayout {

    private ImageView avatarImage;
    private TextView extraInfoView;
    private TextView talkingTextView;

    public ConferenceSimpleTalkingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConferenceSimpleTalkingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_conference_simple_talking, this);
        avatarImage = (ImageView) findViewById(R.id.avatarImage);
        talkingTextView = (TextView) findViewById(R.id.talkingTextView);
        extraInfoView = (TextView) findViewById(R.id.infoTextView);
    }

    public void setSpeakerInfo(String speakerName, String hostName) {
        String talkingText;

        // An empty or null speaker picks the host branch. A name over 10 characters keeps its
        // first 10 and gets "... " before the suffix, so the 12-character name ABCDEFGHIJKL
        // becomes ABCDEFGHIJ... followed by the label.
        if (TextUtils.isEmpty(speakerName)) {
            if (hostName.length() > 10) {
                talkingText = hostName.substring(0, 10) + "... " + "主持";
            } else {
                talkingText = hostName + " " + "主持";
            }
        } else {
            if (speakerName.length() > 10) {
                talkingText = speakerName.substring(0, 10) + "... " + "发言中";
            } else {
                talkingText = speakerName + " " + "发言中";
            }
        }

        talkingTextView.setText(talkingText);
    }

    public void startTalkingAnimation() {
        // The foreground image is cleared so it does not cover the background animation; the casts
        // assume the background is an AnimationDrawable.
        avatarImage.setImageResource(0);
        AnimationDrawable animation = (AnimationDrawable) avatarImage.getBackground();
        if (null == animation) {
            avatarImage.setBackgroundResource(R.drawable.talking_animation);
            animation = (AnimationDrawable) avatarImage.getBackground();
        }

        // Starting only when not running avoids restarting from the first frame on repeated calls,
        // and setOneShot(false) makes the animation loop.
        if (!animation.isRunning()) {
            animation.setOneShot(false);
            animation.start();
        }
    }

    public void stopTalkingAnimation() {
        AnimationDrawable animation = (AnimationDrawable) avatarImage.getBackground();
        if (null != animation && animation.isRunning()) {
            animation.stop();
        }

        avatarImage.setImageResource(R.drawable.icon_host);
        // Removing the background means the next start reloads talking_animation from the
        // resource.
        avatarImage.setBackgroundResource(0);
    }

    public void setExtraInfo(String info) {
        extraInfoView.setText(info);
    }

    public void setTalkingInfo(String info) {
        if (TextUtils.isEmpty(info)) {
            talkingTextView.setText("");
        } else {
            talkingTextView.setText(info);
        }
    }

}
