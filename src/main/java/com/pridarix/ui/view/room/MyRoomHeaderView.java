/*
 * Strip showing the user's own room title and subtitle with either an enter button or a detail
 * button. updateEnterState shows the enter button with a label chosen from the knock and password
 * flags, while showDetailOnly shows only the detail button. Each call hides the other button, so
 * after either call exactly one of the two is visible. Both constructors take an AttributeSet.
 */
package com.pridarix.ui.view.room;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridarix.R;

public class MyRoomHeaderView extends FrameLayout {
    private TextView titleView;
    private TextView subtitleView;
    private Button enterButton;
    private View dividerView;
    private Button detailButton;

    public MyRoomHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRoomHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.my_room_header, this);
        titleView = findViewById(R.id.tvMyMeetingName);
        subtitleView = findViewById(R.id.tvCompany);
        enterButton = findViewById(R.id.btnEnterRoom);
        dividerView = findViewById(R.id.line);
        detailButton = findViewById(R.id.btnMoreDetail);
    }

    public void updateEnterState(boolean needKnock, boolean needPassword) {
        detailButton.setVisibility(GONE);
        enterButton.setVisibility(VISIBLE);
        // The divider shows only when entry needs neither step. Flags false and false give
        // VISIBLE, and either flag set to true gives GONE.
        dividerView.setVisibility(needKnock || needPassword ? GONE : VISIBLE);
        // Password wins over knock: when both flags are true, the button shows the password label.
        if (needPassword) {
            enterButton.setText("凭密码参加");
        } else {
            if (needKnock) {
                enterButton.setText("需要敲门");
            } else {
                enterButton.setText("进入会议");
            }
        }
    }

    public void showDetailOnly() {
        detailButton.setVisibility(VISIBLE);
        enterButton.setVisibility(GONE);
        dividerView.setVisibility(GONE);
    }

    /**
     * The divider shares the detail listener, so while it is visible a tap on it acts like a tap
     * on the detail button.
     */
    public void setOnDetailClickListener(OnClickListener onClickListener) {
        detailButton.setOnClickListener(onClickListener);
        dividerView.setOnClickListener(onClickListener);
    }

    public void setOnEnterClickListener(OnClickListener onClickListener) {
        enterButton.setOnClickListener(onClickListener);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
