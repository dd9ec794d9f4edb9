/*
 * Holds named int constants, one per color name, each with a fixed numeric identifier; other code
 * names a color by its field and gets the number. Every field but the last is a compile-time
 * constant, so javac copies its value into each class that reads it, and a changed number takes
 * effect there only after those classes are recompiled too. The last field is assigned in a static
 * initializer instead, so readers fetch it at run time once the class has loaded.
 */
package com.fenlanix.voip;

/**
 * The class is final and has only static fields, so there is nothing to subclass or keep per
 * instance; all of its state is the set of values below.
 */
public final class ColorResources {
    /**
     * Values rise with the alphabetical order of the names but leave gaps (2131099684 is followed
     * by 2131099686), so an id can't be found by adding one to a neighbour; read each one by name.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099652;
    public static final int abc_background_cache_hint_selector_material_light = 2131099653;
    public static final int abc_btn_colored_borderless_text_material = 2131099654;
    public static final int abc_btn_colored_text_material = 2131099655;
    public static final int abc_color_highlight_material = 2131099656;
    public static final int abc_decor_view_status_guard = 2131099657;
    public static final int abc_decor_view_status_guard_light = 2131099658;
    public static final int abc_hint_foreground_material_dark = 2131099659;
    public static final int abc_hint_foreground_material_light = 2131099660;
    public static final int abc_primary_text_disable_only_material_dark = 2131099661;
    public static final int abc_primary_text_disable_only_material_light = 2131099662;
    public static final int abc_primary_text_material_dark = 2131099663;
    public static final int abc_primary_text_material_light = 2131099664;
    public static final int abc_search_url_text = 2131099665;
    public static final int abc_search_url_text_normal = 2131099666;
    public static final int abc_search_url_text_pressed = 2131099667;
    public static final int abc_search_url_text_selected = 2131099668;
    public static final int abc_secondary_text_material_dark = 2131099669;
    public static final int abc_secondary_text_material_light = 2131099670;
    public static final int abc_tint_btn_checkable = 2131099671;
    public static final int abc_tint_default = 2131099672;
    public static final int abc_tint_edittext = 2131099673;
    public static final int abc_tint_seek_thumb = 2131099674;
    public static final int abc_tint_spinner = 2131099675;
    public static final int abc_tint_switch_track = 2131099676;
    /**
     * In the _dark and _light pairs here the two ids sit next to each other, the _light one one
     * higher, as 2131099677 and 2131099678; code that picks a variant by theme should still read
     * the field by name rather than rely on that spacing.
     */
    public static final int accent_material_dark = 2131099677;
    public static final int accent_material_light = 2131099678;
    public static final int androidx_core_ripple_material_light = 2131099679;
    public static final int androidx_core_secondary_text_default_material_light = 2131099680;
    public static final int background_floating_material_dark = 2131099681;
    public static final int background_floating_material_light = 2131099682;
    public static final int background_material_dark = 2131099683;
    public static final int background_material_light = 2131099684;
    public static final int bright_foreground_disabled_material_dark = 2131099686;
    public static final int bright_foreground_disabled_material_light = 2131099687;
    public static final int bright_foreground_inverse_material_dark = 2131099688;
    public static final int bright_foreground_inverse_material_light = 2131099689;
    public static final int bright_foreground_material_dark = 2131099690;
    public static final int bright_foreground_material_light = 2131099691;
    public static final int button_material_dark = 2131099697;
    public static final int button_material_light = 2131099698;
    public static final int colorAccent = 2131099705;
    public static final int colorPrimary = 2131099706;
    public static final int colorPrimaryDark = 2131099707;
    public static final int dim_foreground_disabled_material_dark = 2131099773;
    public static final int dim_foreground_disabled_material_light = 2131099774;
    public static final int dim_foreground_material_dark = 2131099775;
    public static final int dim_foreground_material_light = 2131099776;
    public static final int error_color_material_dark = 2131099780;
    public static final int error_color_material_light = 2131099781;
    public static final int foreground_material_dark = 2131099782;
    public static final int foreground_material_light = 2131099783;
    public static final int highlighted_text_material_dark = 2131099787;
    public static final int highlighted_text_material_light = 2131099788;
    /**
     * The material_ color names have no dark/light pair, and the grey shades follow name order,
     * not shade order, so material_grey_50 (2131099799) comes after material_grey_300 rather than
     * before material_grey_100.
     */
    public static final int material_blue = 2131099790;
    public static final int material_blue_grey_800 = 2131099791;
    public static final int material_blue_grey_900 = 2131099792;
    public static final int material_blue_grey_950 = 2131099793;
    public static final int material_deep_teal_200 = 2131099794;
    public static final int material_deep_teal_500 = 2131099795;
    public static final int material_green = 2131099796;
    public static final int material_grey_100 = 2131099797;
    public static final int material_grey_300 = 2131099798;
    public static final int material_grey_50 = 2131099799;
    public static final int material_grey_600 = 2131099800;
    public static final int material_grey_800 = 2131099801;
    public static final int material_grey_850 = 2131099802;
    public static final int material_grey_900 = 2131099803;
    public static final int material_red = 2131099814;
    public static final int material_yellow = 2131099825;
    public static final int notification_action_color_filter = 2131099879;
    public static final int notification_icon_bg_color = 2131099880;
    public static final int primary_dark_material_dark = 2131099885;
    public static final int primary_dark_material_light = 2131099886;
    public static final int primary_material_dark = 2131099887;
    public static final int primary_material_light = 2131099888;
    public static final int primary_text_default_material_dark = 2131099889;
    public static final int primary_text_default_material_light = 2131099890;
    public static final int primary_text_disabled_material_dark = 2131099891;
    public static final int primary_text_disabled_material_light = 2131099892;
    public static final int ripple_material_dark = 2131099897;
    public static final int ripple_material_light = 2131099898;
    public static final int secondary_text_default_material_dark = 2131099899;
    public static final int secondary_text_default_material_light = 2131099900;
    public static final int secondary_text_disabled_material_dark = 2131099901;
    public static final int secondary_text_disabled_material_light = 2131099902;
    public static final int switch_thumb_disabled_material_dark = 2131099908;
    public static final int switch_thumb_disabled_material_light = 2131099909;
    public static final int switch_thumb_material_dark = 2131099910;
    public static final int switch_thumb_material_light = 2131099911;
    public static final int switch_thumb_normal_material_dark = 2131099912;
    public static final int switch_thumb_normal_material_light = 2131099913;
    public static final int tooltip_background_dark = 2131099924;
    public static final int tooltip_background_light = 2131099925;
    /**
     * Declared final without an initializer, so Java requires the static block below to assign it
     * exactly once; because it is not a constant expression, it can't serve as a switch case
     * label, and readers see its value only after the class initializes.
     */
    public static final int video_tool_btn_color;

    static {
        // Runs once, when the class is first initialized; without this assignment the blank final
        // field would be a compile error rather than left at zero.
        video_tool_btn_color = 2131099933;
    }
}
