/*
 * Full-screen popup with four option rows, each reporting a fixed index to the OptionListener. The
 * option_accept_sip row reports 0, option_accept_confnumber 1, option_close_mic_av 2 and
 * option_share_max_width 3. Tapping the close image or the dimmed root dismisses it. Selecting an
 * option does not close the popup, so the listener must dismiss it if needed.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pridarix.R;

public class OptionPopup extends PopupWindow implements View.OnClickListener {

    private OptionListener listener;

    public OptionPopup(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_option, null);
        view.findViewById(R.id.image_close).setOnClickListener(this);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.popup_anim_alpha);
        setBackgroundDrawable(new ColorDrawable(0x55000000));
        setOutsideTouchable(true);

        // Only clicks on the root itself land here; children with their own listeners consume
        // their clicks, so option taps never dismiss through this path.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View optionSipView = view.findViewById(R.id.option_accept_sip);
        View optionConfNumView = view.findViewById(R.id.option_accept_confnumber);
        View optionMicAVView = view.findViewById(R.id.option_close_mic_av);
        View optionShareMaxWidthView = view.findViewById(R.id.option_share_max_width);

        optionSipView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, option taps do nothing.
                        if (listener != null) {
                            listener.onOptionSelected(0);
                        }
                    }
                }
        );

        optionConfNumView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onOptionSelected(1);
                        }
                    }
                }
        );

        optionMicAVView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onOptionSelected(2);
                        }
                    }
                }
        );

        optionShareMaxWidthView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onOptionSelected(3);
                        }
                    }
                }
        );
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    /**
     * Only the close image is routed to this method; every other clickable view has its own
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_close: {
                dismiss();
                break;
            }
        }
    }

    public interface OptionListener {
        void onOptionSelected(int option);
    }
}
