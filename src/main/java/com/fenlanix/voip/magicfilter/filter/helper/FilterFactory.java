package com.fenlanix.voip.magicfilter.filter.helper;

import android.content.Context;

import com.fenlanix.voip.multipass.filter.GlFilter;

public class FilterFactory {

    private FilterFactory() {
    }

    /**
     * The filter for a type, or null for NONE (the beauty pass then draws alone).
     */
    public static GlFilter createFilter(Context context, MagicFilterType type) {
        switch (type) {
            case NONE:
            default:
                return null;
        }
    }
}
