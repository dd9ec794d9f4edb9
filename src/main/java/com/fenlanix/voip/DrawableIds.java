package com.fenlanix.voip;

/**
 * Drawable resource identifiers of the VoIP views.
 */
public final class DrawableIds {
    public static final int video_loading = com.pridarix.R.drawable.video_loading;

    private DrawableIds() {
    }
}
