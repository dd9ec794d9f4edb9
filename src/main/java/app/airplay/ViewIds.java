/*
 * Holds integer view id constants that AirPlayDialog passes to findViewById and
 * ViewUtils.findViewCached to reach widgets in its dialog and row layouts. Each value is a static
 * final int, which the compiler inlines into callers, so callers must be rebuilt after a value
 * changes. Each value must equal the id of the matching view in the inflated layout. On a mismatch
 * findViewById returns null, and AirPlayDialog then fails when it casts or uses the result.
 */
package app.airplay;

/**
 * Final and made only of static fields, so it serves purely as a namespace for the constants.
 */
public final class ViewIds {

    public static final int accessibility_action_clickable_span = 0x7F090012;
    public static final int accessibility_custom_action_0 = 0x7F090013;
    public static final int accessibility_custom_action_1 = 0x7F090014;
    public static final int accessibility_custom_action_10 = 0x7F090015;
    public static final int accessibility_custom_action_11 = 0x7F090016;
    public static final int accessibility_custom_action_12 = 0x7F090017;
    public static final int accessibility_custom_action_13 = 0x7F090018;
    public static final int accessibility_custom_action_14 = 0x7F090019;
    public static final int accessibility_custom_action_15 = 0x7F09001A;
    public static final int accessibility_custom_action_16 = 0x7F09001B;
    public static final int accessibility_custom_action_17 = 0x7F09001C;
    public static final int accessibility_custom_action_18 = 0x7F09001D;
    public static final int accessibility_custom_action_19 = 0x7F09001E;
    public static final int accessibility_custom_action_2 = 0x7F09001F;
    public static final int accessibility_custom_action_20 = 0x7F090020;
    public static final int accessibility_custom_action_21 = 0x7F090021;
    public static final int accessibility_custom_action_22 = 0x7F090022;
    public static final int accessibility_custom_action_23 = 0x7F090023;
    public static final int accessibility_custom_action_24 = 0x7F090024;
    public static final int accessibility_custom_action_25 = 0x7F090025;
    public static final int accessibility_custom_action_26 = 0x7F090026;
    public static final int accessibility_custom_action_27 = 0x7F090027;
    public static final int accessibility_custom_action_28 = 0x7F090028;
    public static final int accessibility_custom_action_29 = 0x7F090029;
    public static final int accessibility_custom_action_3 = 0x7F09002A;
    public static final int accessibility_custom_action_30 = 0x7F09002B;
    public static final int accessibility_custom_action_31 = 0x7F09002C;
    public static final int accessibility_custom_action_4 = 0x7F09002D;
    public static final int accessibility_custom_action_5 = 0x7F09002E;
    public static final int accessibility_custom_action_6 = 0x7F09002F;
    public static final int accessibility_custom_action_7 = 0x7F090030;
    public static final int accessibility_custom_action_8 = 0x7F090031;
    public static final int accessibility_custom_action_9 = 0x7F090032;
    public static final int action_bar = 0x7F090035;
    public static final int action_bar_activity_content = 0x7F090036;
    public static final int action_bar_container = 0x7F090037;
    public static final int action_bar_root = 0x7F090038;
    public static final int action_bar_spinner = 0x7F090039;
    public static final int action_bar_subtitle = 0x7F09003A;
    public static final int action_bar_title = 0x7F09003B;
    public static final int action_container = 0x7F09003C;
    public static final int action_context_bar = 0x7F09003D;
    public static final int action_divider = 0x7F09003E;
    public static final int action_image = 0x7F09003F;
    public static final int action_menu_divider = 0x7F090040;
    public static final int action_menu_presenter = 0x7F090041;
    public static final int action_mode_bar = 0x7F090042;
    public static final int action_mode_bar_stub = 0x7F090043;
    public static final int action_mode_close_button = 0x7F090044;
    public static final int action_text = 0x7F090045;
    public static final int actions = 0x7F090046;
    public static final int activity_chooser_view_content = 0x7F090048;
    public static final int add = 0x7F090049;
    /**
     * Looked up in the AirPlayDialog constructor and cast to ListView; it gets the DeviceAdapter
     * and uses the dialog as its item click listener.
     */
    public static final int airplay_listview = 0x7F09005E;
    public static final int alertTitle = 0x7F09005F;
    public static final int async = 0x7F090074;
    public static final int blocking = 0x7F09009E;
    public static final int bottom = 0x7F09009F;
    public static final int buttonPanel = 0x7F0900A7;
    public static final int checkbox = 0x7F0900E1;
    public static final int checked = 0x7F0900E3;
    public static final int chronometer = 0x7F0900EB;
    /**
     * Overlay shown by mask bit 8 in setVisibleLayouts, which is the state set at construction and
     * whenever the switch is turned off.
     */
    public static final int close_layout = 0x7F0900F4;
    public static final int content = 0x7F090134;
    public static final int contentPanel = 0x7F090135;
    /**
     * Cast to TextView, it shows the current Wi-Fi label followed by the SSID or the not-connected
     * text.
     */
    public static final int curWifiTextView = 0x7F090157;
    public static final int custom = 0x7F09015C;
    public static final int customPanel = 0x7F09015D;
    public static final int decor_content_parent = 0x7F090168;
    public static final int default_activity_button = 0x7F090169;
    /**
     * Found in each row of item_airplay_connect_layout and set to online or offline depending on
     * whether the entry has addresses.
     */
    public static final int device_status_textview = 0x7F090180;
    /**
     * Cast to CheckBox; toggling it starts or stops searching and reports the new state to the
     * ServiceStateListener.
     */
    public static final int device_switch_cb = 0x7F090181;
    public static final int dialog_button = 0x7F090182;
    public static final int edit_query = 0x7F09019E;
    /**
     * Overlay shown by mask bit 2 once the retries run out while the list is still empty.
     */
    public static final int empty_layout = 0x7F0901A7;
    public static final int end = 0x7F0901B0;
    public static final int expand_activities_button = 0x7F0901CB;
    public static final int expanded_menu = 0x7F0901CD;
    public static final int forever = 0x7F0901F6;
    public static final int group_divider = 0x7F09020F;
    public static final int home = 0x7F09022F;
    /**
     * Row text view for the device name, coloured and given a cast icon according to whether its
     * entry is the current device.
     */
    public static final int ic_name_textview = 0x7F090235;
    public static final int icon = 0x7F090236;
    public static final int icon_group = 0x7F090238;
    public static final int image = 0x7F090240;
    public static final int info = 0x7F090248;
    public static final int italic = 0x7F090253;
    public static final int left = 0x7F0902B5;
    public static final int line1 = 0x7F0902BF;
    public static final int line3 = 0x7F0902C0;
    public static final int listMode = 0x7F0902C5;
    public static final int list_item = 0x7F0902C6;
    public static final int message = 0x7F090307;
    public static final int multiply = 0x7F090340;
    public static final int none = 0x7F090363;
    public static final int normal = 0x7F090364;
    public static final int notification_background = 0x7F09036A;
    public static final int notification_main_column = 0x7F09036E;
    public static final int notification_main_column_container = 0x7F09036F;
    public static final int off = 0x7F090379;
    public static final int on = 0x7F09037C;
    public static final int parentPanel = 0x7F090394;
    public static final int progress_circular = 0x7F0903D5;
    public static final int progress_horizontal = 0x7F0903D6;
    public static final int radio = 0x7F0903FA;
    public static final int right = 0x7F09042E;
    public static final int right_icon = 0x7F090430;
    public static final int right_side = 0x7F090432;
    public static final int screen = 0x7F090460;
    public static final int scrollIndicatorDown = 0x7F090463;
    public static final int scrollIndicatorUp = 0x7F090464;
    public static final int scrollView = 0x7F090465;
    public static final int search_badge = 0x7F090468;
    public static final int search_bar = 0x7F090469;
    public static final int search_button = 0x7F09046A;
    public static final int search_close_btn = 0x7F09046B;
    public static final int search_edit_frame = 0x7F09046C;
    public static final int search_go_btn = 0x7F09046E;
    public static final int search_mag_icon = 0x7F09046F;
    public static final int search_plate = 0x7F090470;
    public static final int search_src_text = 0x7F090471;
    public static final int search_voice_btn = 0x7F090472;
    /**
     * Overlay shown by mask bit 4 while the switch is on and no check has shown the list or the
     * empty state yet.
     */
    public static final int searching_layout = 0x7F090473;
    public static final int searching_zoom_view = 0x7F090474;
    public static final int select_dialog_listview = 0x7F09047C;
    public static final int shortcut = 0x7F0904A3;
    public static final int spacer = 0x7F0904C0;
    public static final int split_action_bar = 0x7F0904C9;
    public static final int src_atop = 0x7F0904CD;
    public static final int src_in = 0x7F0904CE;
    public static final int src_over = 0x7F0904CF;
    public static final int start = 0x7F0904D2;
    public static final int submenuarrow = 0x7F0904EE;
    public static final int submit_area = 0x7F0904EF;
    public static final int tabMode = 0x7F0904FF;
    public static final int tag_accessibility_actions = 0x7F090503;
    public static final int tag_accessibility_clickable_spans = 0x7F090504;
    public static final int tag_accessibility_heading = 0x7F090505;
    public static final int tag_accessibility_pane_title = 0x7F090506;
    public static final int tag_screen_reader_focusable = 0x7F090509;
    public static final int tag_transition_group = 0x7F09050A;
    public static final int tag_unhandled_key_event_manager = 0x7F09050B;
    public static final int tag_unhandled_key_listeners = 0x7F09050C;
    public static final int text = 0x7F090517;
    public static final int text2 = 0x7F090518;
    public static final int textSpacerNoButtons = 0x7F09051A;
    public static final int textSpacerNoTitle = 0x7F09051B;
    public static final int time = 0x7F09052E;
    /**
     * Row text view that shows the relative last-seen label built by formatTimeAgo.
     */
    public static final int time_textview = 0x7F090532;
    public static final int title = 0x7F09053B;
    public static final int titleDividerNoCustom = 0x7F09053C;
    public static final int title_template = 0x7F09053E;
    public static final int top = 0x7F090543;
    public static final int topPanel = 0x7F090545;
    public static final int unchecked = 0x7F090566;
    public static final int uniform = 0x7F090568;
    public static final int up = 0x7F090570;
    public static final int view_tree_lifecycle_owner = 0x7F090591;
    public static final int view_tree_saved_state_registry_owner = 0x7F090592;
    public static final int view_tree_view_model_store_owner = 0x7F090593;
    public static final int wrap_content = 0x7F0905AB;
}
