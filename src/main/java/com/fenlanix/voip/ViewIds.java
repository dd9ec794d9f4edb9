/*
 * Declares int constants, one per name, whose values rise with the ASCII order of the names from
 * accessibility_action_clickable_span at 2131296274, except for the last two fields, which are
 * declared out of order. The class has no methods, instances or mutable state, so no call order
 * matters; code reads a field by name and passes the number on. Every value is distinct, so any
 * two fields can be told apart by value alone, and all of them can serve as case labels in one
 * switch without a duplicate-label error.
 */
package com.fenlanix.voip;

/**
 * Only constants are declared here, and like any static final int with a literal initializer each
 * value is copied into callers at compile time, so callers keep the old number until they are
 * recompiled.
 */
public final class ViewIds {
    public static final int accessibility_action_clickable_span = 2131296274;
    /**
     * The numbered group follows string order, not numeric order: _0 is 2131296275 and _1 is
     * 2131296276, then _10 through _19 take 2131296277 to 2131296286 before _2 at 2131296287.
     * Computing an id as the _0 value plus an index goes wrong from index 2 on: 2131296275 + 2
     * gives 2131296277, which is _10, not _2.
     */
    public static final int accessibility_custom_action_0 = 2131296275;
    public static final int accessibility_custom_action_1 = 2131296276;
    public static final int accessibility_custom_action_10 = 2131296277;
    public static final int accessibility_custom_action_11 = 2131296278;
    public static final int accessibility_custom_action_12 = 2131296279;
    public static final int accessibility_custom_action_13 = 2131296280;
    public static final int accessibility_custom_action_14 = 2131296281;
    public static final int accessibility_custom_action_15 = 2131296282;
    public static final int accessibility_custom_action_16 = 2131296283;
    public static final int accessibility_custom_action_17 = 2131296284;
    public static final int accessibility_custom_action_18 = 2131296285;
    public static final int accessibility_custom_action_19 = 2131296286;
    /**
     * _20 to _29 follow _2, and _3 only comes after _29, so mapping an index to its field has to
     * go through the named fields or a table built from them, never through arithmetic.
     */
    public static final int accessibility_custom_action_2 = 2131296287;
    public static final int accessibility_custom_action_20 = 2131296288;
    public static final int accessibility_custom_action_21 = 2131296289;
    public static final int accessibility_custom_action_22 = 2131296290;
    public static final int accessibility_custom_action_23 = 2131296291;
    public static final int accessibility_custom_action_24 = 2131296292;
    public static final int accessibility_custom_action_25 = 2131296293;
    public static final int accessibility_custom_action_26 = 2131296294;
    public static final int accessibility_custom_action_27 = 2131296295;
    public static final int accessibility_custom_action_28 = 2131296296;
    public static final int accessibility_custom_action_29 = 2131296297;
    public static final int accessibility_custom_action_3 = 2131296298;
    public static final int accessibility_custom_action_30 = 2131296299;
    public static final int accessibility_custom_action_31 = 2131296300;
    public static final int accessibility_custom_action_4 = 2131296301;
    public static final int accessibility_custom_action_5 = 2131296302;
    public static final int accessibility_custom_action_6 = 2131296303;
    public static final int accessibility_custom_action_7 = 2131296304;
    public static final int accessibility_custom_action_8 = 2131296305;
    public static final int accessibility_custom_action_9 = 2131296306;
    /**
     * Values keep rising with name order but skip numbers: the numbered group ends with _9 at
     * 2131296306 and action_bar is 2131296309, so no field holds 2131296307 or 2131296308, and a
     * range check cannot tell whether a number belongs to this class.
     */
    public static final int action_bar = 2131296309;
    public static final int action_bar_activity_content = 2131296310;
    public static final int action_bar_container = 2131296311;
    public static final int action_bar_root = 2131296312;
    public static final int action_bar_spinner = 2131296313;
    public static final int action_bar_subtitle = 2131296314;
    public static final int action_bar_title = 2131296315;
    public static final int action_container = 2131296316;
    public static final int action_context_bar = 2131296317;
    public static final int action_divider = 2131296318;
    public static final int action_image = 2131296319;
    public static final int action_menu_divider = 2131296320;
    public static final int action_menu_presenter = 2131296321;
    public static final int action_mode_bar = 2131296322;
    public static final int action_mode_bar_stub = 2131296323;
    public static final int action_mode_close_button = 2131296324;
    public static final int action_text = 2131296325;
    /**
     * actions (2131296326) and action_text (2131296325) are adjacent values with similar names;
     * using one for the other still compiles and only shows up as the wrong value at run time.
     */
    public static final int actions = 2131296326;
    public static final int activity_chooser_view_content = 2131296328;
    public static final int add = 2131296329;
    public static final int alertTitle = 2131296351;
    public static final int async = 2131296372;
    /**
     * avatarImageView (2131296390) and avatar_imageview (2131296391) are separate constants with
     * different values, not aliases of each other.
     */
    public static final int avatarImageView = 2131296390;
    public static final int avatar_imageview = 2131296391;
    public static final int big = 2131296409;
    public static final int blocking = 2131296414;
    public static final int bottom = 2131296415;
    public static final int buttonPanel = 2131296423;
    public static final int call_btn_accept = 2131296426;
    public static final int call_btn_reject = 2131296427;
    public static final int callerName = 2131296437;
    /**
     * The camera_preview fields are split: minimize, switch and tools sit here in name order at
     * 2131296442, 2131296444 and 2131296445, while close and surface, at 2131296441 and
     * 2131296443, are declared at the end of the class, so a search for all of them has to check
     * both places.
     */
    public static final int camera_preview_minimize = 2131296442;
    public static final int camera_preview_switch = 2131296444;
    public static final int camera_preview_tools = 2131296445;
    public static final int checkbox = 2131296481;
    public static final int checked = 2131296483;
    public static final int chronometer = 2131296491;
    public static final int clamp = 2131296494;
    public static final int connectingTextView = 2131296552;
    public static final int content = 2131296564;
    public static final int contentPanel = 2131296565;
    public static final int control_hint = 2131296573;
    public static final int control_layout = 2131296574;
    public static final int custom = 2131296604;
    public static final int customPanel = 2131296605;
    public static final int decor_content_parent = 2131296616;
    public static final int default_activity_button = 2131296617;
    public static final int default_viewpager = 2131296618;
    public static final int dialog_button = 2131296642;
    public static final int edit_query = 2131296670;
    public static final int end = 2131296688;
    public static final int expand_activities_button = 2131296715;
    public static final int expanded_menu = 2131296717;
    public static final int fee_call_view = 2131296730;
    public static final int forever = 2131296758;
    public static final int group_divider = 2131296783;
    public static final int higher = 2131296803;
    public static final int home = 2131296815;
    public static final int icon = 2131296822;
    public static final int icon_group = 2131296824;
    public static final int image = 2131296832;
    public static final int info = 2131296840;
    public static final int invisible = 2131296847;
    public static final int italic = 2131296851;
    public static final int item_layout = 2131296893;
    public static final int left = 2131296949;
    public static final int line1 = 2131296959;
    public static final int line3 = 2131296960;
    /**
     * listMode sorts before list_item because uppercase M is below the underscore in ASCII, which
     * is why camel-case and underscore names interleave as they do throughout the class.
     */
    public static final int listMode = 2131296965;
    public static final int list_item = 2131296966;
    public static final int message = 2131297031;
    public static final int mirror = 2131297045;
    public static final int multiply = 2131297088;
    public static final int none = 2131297123;
    public static final int normal = 2131297124;
    public static final int notification_background = 2131297130;
    public static final int notification_main_column = 2131297134;
    public static final int notification_main_column_container = 2131297135;
    public static final int off = 2131297145;
    public static final int on = 2131297148;
    public static final int operation_layout = 2131297155;
    public static final int parentPanel = 2131297172;
    public static final int progress_circular = 2131297237;
    public static final int progress_horizontal = 2131297238;
    public static final int radio = 2131297274;
    public static final int repeat = 2131297312;
    public static final int right = 2131297326;
    public static final int right_icon = 2131297328;
    public static final int right_side = 2131297330;
    public static final int screen = 2131297376;
    public static final int scrollIndicatorDown = 2131297379;
    public static final int scrollIndicatorUp = 2131297380;
    public static final int scrollView = 2131297381;
    public static final int search_badge = 2131297384;
    public static final int search_bar = 2131297385;
    public static final int search_button = 2131297386;
    public static final int search_close_btn = 2131297387;
    public static final int search_edit_frame = 2131297388;
    public static final int search_go_btn = 2131297390;
    public static final int search_mag_icon = 2131297391;
    public static final int search_plate = 2131297392;
    public static final int search_src_text = 2131297393;
    public static final int search_voice_btn = 2131297394;
    public static final int select_dialog_listview = 2131297404;
    public static final int shortcut = 2131297443;
    public static final int spacer = 2131297472;
    public static final int split_action_bar = 2131297481;
    public static final int src_atop = 2131297485;
    public static final int src_in = 2131297486;
    public static final int src_over = 2131297487;
    public static final int start = 2131297490;
    public static final int subjectTextview = 2131297513;
    public static final int submenuarrow = 2131297518;
    public static final int submit_area = 2131297519;
    public static final int subtitle_textview = 2131297524;
    public static final int tabMode = 2131297535;
    /**
     * The tag_ fields span 2131297539 to 2131297548, but no field holds 2131297543 or 2131297544,
     * so this group is not one contiguous block either.
     */
    public static final int tag_accessibility_actions = 2131297539;
    public static final int tag_accessibility_clickable_spans = 2131297540;
    public static final int tag_accessibility_heading = 2131297541;
    public static final int tag_accessibility_pane_title = 2131297542;
    public static final int tag_screen_reader_focusable = 2131297545;
    public static final int tag_transition_group = 2131297546;
    public static final int tag_unhandled_key_event_manager = 2131297547;
    public static final int tag_unhandled_key_listeners = 2131297548;
    public static final int text = 2131297559;
    public static final int text2 = 2131297560;
    public static final int textSpacerNoButtons = 2131297562;
    public static final int textSpacerNoTitle = 2131297563;
    public static final int third_textview = 2131297578;
    public static final int time = 2131297582;
    public static final int title = 2131297595;
    public static final int titleDividerNoCustom = 2131297596;
    public static final int title_template = 2131297598;
    public static final int title_textview = 2131297599;
    public static final int top = 2131297603;
    public static final int topPanel = 2131297605;
    public static final int unchecked = 2131297638;
    public static final int uniform = 2131297640;
    public static final int up = 2131297648;
    public static final int view_tree_lifecycle_owner = 2131297681;
    public static final int view_tree_saved_state_registry_owner = 2131297682;
    public static final int view_tree_view_model_store_owner = 2131297683;
    public static final int visible = 2131297694;
    /**
     * wrap_content, at 2131297707, is the largest value; the two fields after it are lower, the
     * only break in ascending order.
     */
    public static final int wrap_content = 2131297707;
    /**
     * camera_preview_close falls between callerName (2131296437) and camera_preview_minimize
     * (2131296442) by both name and value, yet is declared here, so a binary search over the
     * fields in declaration order would miss it.
     */
    public static final int camera_preview_close = 2131296441;
    /**
     * camera_preview_surface, 2131296443, lies between minimize and switch by value and differs
     * from every other field, so it can share a switch with them.
     */
    public static final int camera_preview_surface = 2131296443;
}
