package com.fenlanix.voip;

/**
 * Layout resource identifiers of the VoIP views.
 */
public final class LayoutIds {
    public static final int layout_camera_preview = com.pridarix.R.layout.layout_camera_preview;

    private LayoutIds() {
    }
}
