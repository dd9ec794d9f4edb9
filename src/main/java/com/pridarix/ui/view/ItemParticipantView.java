/*
 * Participant row: it inflates its layout into itself and offers setters for avatar, name,
 * duration, role icon, a state label and two indicators. Every hide uses INVISIBLE rather than
 * GONE, so hidden parts keep their space and the row does not shift. setRoleIcon checks confed_id
 * first and otherwise maps level through getLevelIconRes.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class ItemParticipantView extends FrameLayout {

    private ImageView avatarView, levelIcon;

    private TextView titleView, subtitleView, stateTextView;

    private View firstIndicator, secondIndicator;

    public ItemParticipantView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ItemParticipantView(Context context, AttributeSet attr, int defStyleAttribute) {
        super(context, attr, defStyleAttribute);
        // Attaching to this FrameLayout makes the inflated views its children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.item_participant, this, true);

        avatarView = findViewById(R.id.avatar);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        firstIndicator = findViewById(R.id.first_indicator);
        secondIndicator = findViewById(R.id.second_indicator);
        levelIcon = findViewById(R.id.level_icon);
        stateTextView = findViewById(R.id.stream_state);

    }

    /**
     * From API 23 the theme-aware getColor overload is used; older releases use the
     * single-argument form.
     */
    private int getColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getResources().getColor(color, getContext().getTheme());
        } else {
            return getContext().getResources().getColor(color);
        }
    }

    /**
     * Local-resource variant with the name in holo blue light; bindImageUrl instead loads the
     * avatar through ImageLoader and uses gray.
     */
    public void bindResource(int imageRes, String name, String duration) {
        avatarView.setImageResource(imageRes);
        titleView.setText(name);
        titleView.setTextColor(getColorCompat(android.R.color.holo_blue_light));
        subtitleView.setText(duration);
    }

    public void bindImageUrl(String url, String name, String duration) {
        ImageLoader.displayImage(url, avatarView);
        titleView.setText(name);
        titleView.setTextColor(Color.parseColor("#808080"));
        subtitleView.setText(duration);
    }

    public void hideIndicators() {
        firstIndicator.setVisibility(View.INVISIBLE);
        secondIndicator.setVisibility(View.INVISIBLE);
        levelIcon.setVisibility(View.INVISIBLE);
        stateTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * confed_id 0 and 3 choose host and guest icons regardless of level; any other id falls back
     * to the level table, and a level with no icon hides it. check selects the highlighted
     * variant.
     */
    public void setRoleIcon(int confed_id, boolean check, int level) {
        levelIcon.setVisibility(View.VISIBLE);
        if (0 == confed_id) {
            levelIcon.setImageResource(check ? R.drawable.lob_host_check : R.drawable.lob_host);
        } else if (3 == confed_id) {
            levelIcon.setImageResource(check ? R.drawable.lob_guest_check : R.drawable.lob_guest);
        } else {
            int resId = getLevelIconRes(level, check);
            if (resId == 0) {
                levelIcon.setVisibility(View.INVISIBLE);
            } else {
                levelIcon.setImageResource(resId);
            }
        }
    }

    /**
     * Null or empty text hides the label. The background is cast to GradientDrawable, so the
     * layout must give the label such a background; only the fill changes here, not the text
     * color.
     */
    public void setStateText(String text, int color) {
        if (TextUtils.isEmpty(text)) {
            stateTextView.setVisibility(View.INVISIBLE);
        } else {
            stateTextView.setVisibility(View.VISIBLE);
            stateTextView.setText(text);
            GradientDrawable drawable = (GradientDrawable) stateTextView.getBackground();
            drawable.setColor(color);
        }
    }

    /**
     * Same visibility rule as setStateText, but fill and text color come from the severity; since
     * level is switched on, it must not be null when text is present.
     */
    public void setStateLevel(String text, ParticipantStateLevel level) {
        if (TextUtils.isEmpty(text)) {
            stateTextView.setVisibility(View.INVISIBLE);
        } else {
            stateTextView.setVisibility(View.VISIBLE);
            stateTextView.setText(text);
            GradientDrawable drawable = (GradientDrawable) stateTextView.getBackground();
            switch (level) {
                case ParticipantStateLevelInfo: {
                    drawable.setColor(Color.argb(64, 0, 0, 0));
                    stateTextView.setTextColor(Color.WHITE);
                }
                break;
                case ParticipantStateLevelWarn: {
                    drawable.setColor(Color.argb(128, 0, 0, 0));
                    stateTextView.setTextColor(Color.YELLOW);
                }
                break;
                case ParticipantStateLevelError: {
                    drawable.setColor(Color.argb(128, 255, 0, 51));
                    stateTextView.setTextColor(Color.WHITE);
                }
                break;
            }
        }
    }

    /**
     * Levels 1 to 5, 10, 24 and 58 have icons, with 24 and 58 sharing one; 0 means none, which
     * setRoleIcon turns into a hidden icon.
     */
    private int getLevelIconRes(int level, boolean check) {
        switch (level) {
            case 1: {
                return check ? R.drawable.lob_admin_check : R.drawable.lob_admin;
            }
            case 2: {
                return check ? R.drawable.lob_lecturer_check : R.drawable.lob_lecturer;
            }
            case 3: {
                return check ? R.drawable.lob_interlocutor_check : R.drawable.lob_interlocutor;
            }
            case 4: {
                return check ? R.drawable.lob_teacher_check : R.drawable.lob_teacher;
            }
            case 5: {
                return check ? R.drawable.lob_monitor_check : R.drawable.lob_monitor;
            }
            case 10: {
                return check ? R.drawable.lob_doc_check : R.drawable.lob_doc;
            }
            case 24:
            case 58: {
                return check ? R.drawable.lob_stream_check : R.drawable.lob_stream;
            }
        }
        return 0;
    }

    public void setFirstIndicatorVisible(boolean visible) {
        firstIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSecondIndicatorVisible(boolean visible) {
        secondIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Severity for setStateLevel: info uses a light black fill with white text, warn a darker fill
     * with yellow text, error a red fill with white text.
     */
    public enum ParticipantStateLevel {
        ParticipantStateLevelInfo,

        ParticipantStateLevelWarn,

        ParticipantStateLevelError,
    }
}
