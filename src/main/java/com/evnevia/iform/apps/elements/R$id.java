/*
 * Holds the integer view identifiers for this package's Android resources as named constants, so
 * code can pass a name such as btn_undo to findViewById instead of a raw number. Most fields are
 * compile-time constants set where they are declared. A smaller group of blank finals gets its
 * values in the static block at the end of the class. Every value shares the high half 0x7f0a.
 * Read top to bottom, the values rise strictly and follow the names' character-code order, so no
 * two fields here hold the same number.
 */
package com.evnevia.iform.apps.elements;

/**
 * Only static fields and one static initializer, with nothing to construct or call. A lookup works
 * by reading a field, and the first read of a blank-final field triggers class initialization,
 * which runs the static block once.
 */
public final class R$id {

    /**
     * Uppercase names come first because their character codes sort below lowercase letters.
     * TOP_START at 0x7f0a000d still sits below accelerate at 0x7f0a0010. The low half skips some
     * numbers, such as 0x0003 to 0x0005, so no id can be worked out by adding one to its
     * neighbour.
     */
    public static final int BOTTOM_END = 0x7f0a0001;
    public static final int BOTTOM_START = 0x7f0a0002;
    public static final int NO_DEBUG = 0x7f0a0006;
    public static final int SHOW_ALL = 0x7f0a0008;
    public static final int SHOW_PATH = 0x7f0a0009;
    public static final int SHOW_PROGRESS = 0x7f0a000a;
    public static final int TOP_END = 0x7f0a000c;
    public static final int TOP_START = 0x7f0a000d;
    public static final int accelerate = 0x7f0a0010;
    public static final int accessibility_action_clickable_span = 0x7f0a0012;
    /**
     * The action ids follow text order, not numeric order. Action 0 is 0x7f0a0013, action 1 is
     * 0x7f0a0014, action 10 is 0x7f0a0015, and action 2 only comes at 0x7f0a001f. Code that needs
     * the id for action n must map n to the field by name, since base plus n gives the wrong field
     * for n of 2 or more.
     */
    public static final int accessibility_custom_action_0 = 0x7f0a0013;
    public static final int accessibility_custom_action_1 = 0x7f0a0014;
    public static final int accessibility_custom_action_10 = 0x7f0a0015;
    public static final int accessibility_custom_action_11 = 0x7f0a0016;
    public static final int accessibility_custom_action_12 = 0x7f0a0017;
    public static final int accessibility_custom_action_13 = 0x7f0a0018;
    public static final int accessibility_custom_action_14 = 0x7f0a0019;
    public static final int accessibility_custom_action_15 = 0x7f0a001a;
    public static final int accessibility_custom_action_16 = 0x7f0a001b;
    public static final int accessibility_custom_action_17 = 0x7f0a001c;
    public static final int accessibility_custom_action_18 = 0x7f0a001d;
    public static final int accessibility_custom_action_19 = 0x7f0a001e;
    public static final int accessibility_custom_action_2 = 0x7f0a001f;
    public static final int accessibility_custom_action_20 = 0x7f0a0020;
    public static final int accessibility_custom_action_21 = 0x7f0a0021;
    public static final int accessibility_custom_action_22 = 0x7f0a0022;
    public static final int accessibility_custom_action_23 = 0x7f0a0023;
    public static final int accessibility_custom_action_24 = 0x7f0a0024;
    public static final int accessibility_custom_action_25 = 0x7f0a0025;
    public static final int accessibility_custom_action_26 = 0x7f0a0026;
    public static final int accessibility_custom_action_27 = 0x7f0a0027;
    public static final int accessibility_custom_action_28 = 0x7f0a0028;
    public static final int accessibility_custom_action_29 = 0x7f0a0029;
    public static final int accessibility_custom_action_3 = 0x7f0a002a;
    public static final int accessibility_custom_action_30 = 0x7f0a002b;
    public static final int accessibility_custom_action_31 = 0x7f0a002c;
    public static final int accessibility_custom_action_4 = 0x7f0a002d;
    public static final int accessibility_custom_action_5 = 0x7f0a002e;
    public static final int accessibility_custom_action_6 = 0x7f0a002f;
    public static final int accessibility_custom_action_7 = 0x7f0a0030;
    public static final int accessibility_custom_action_8 = 0x7f0a0031;
    public static final int accessibility_custom_action_9 = 0x7f0a0032;
    public static final int action_bar = 0x7f0a0035;
    public static final int action_bar_activity_content = 0x7f0a0036;
    public static final int action_bar_container = 0x7f0a0037;
    public static final int action_bar_root = 0x7f0a0038;
    public static final int action_bar_spinner = 0x7f0a0039;
    public static final int action_bar_subtitle = 0x7f0a003a;
    public static final int action_bar_title = 0x7f0a003b;
    public static final int action_container = 0x7f0a003c;
    public static final int action_context_bar = 0x7f0a003d;
    public static final int action_divider = 0x7f0a003e;
    public static final int action_image = 0x7f0a003f;
    public static final int action_menu_divider = 0x7f0a0040;
    public static final int action_menu_presenter = 0x7f0a0041;
    public static final int action_mode_bar = 0x7f0a0042;
    public static final int action_mode_bar_stub = 0x7f0a0043;
    public static final int action_mode_close_button = 0x7f0a0044;
    /**
     * Declared without a value and assigned in the static block. It is therefore not a
     * compile-time constant: Java will not accept it as a switch case label, and each use reads
     * the field at run time instead of having the number copied into the calling class.
     */
    public static final int action_save;
    public static final int action_text = 0x7f0a0046;
    public static final int actions = 0x7f0a0047;
    public static final int activity_chooser_view_content = 0x7f0a0048;
    public static final int add = 0x7f0a0055;
    public static final int alertTitle = 0x7f0a0058;
    public static final int aligned = 0x7f0a0059;
    public static final int animateToEnd = 0x7f0a005c;
    public static final int animateToStart = 0x7f0a005d;
    public static final int asConfigured = 0x7f0a005e;
    public static final int async = 0x7f0a005f;
    public static final int auto = 0x7f0a0061;
    public static final int autoComplete = 0x7f0a0062;
    public static final int autoCompleteToEnd = 0x7f0a0063;
    public static final int autoCompleteToStart = 0x7f0a0064;
    public static final int baseline = 0x7f0a006c;
    public static final int blocking = 0x7f0a006f;
    public static final int bottom = 0x7f0a0076;
    public static final int bounce = 0x7f0a0078;
    /**
     * This run of button ids, from btn_choose_icon down to btn_zoom, are blank finals like
     * action_save. Each must be assigned exactly once in the static block, or the class will not
     * compile. A new field declared here without a value needs a matching assignment there.
     */
    public static final int btn_choose_icon;
    public static final int btn_choose_photo;
    public static final int btn_choose_shape;
    public static final int btn_clear_drawing;
    public static final int btn_color_black;
    public static final int btn_color_blue;
    public static final int btn_color_red;
    public static final int btn_color_white;
    public static final int btn_edit_text;
    public static final int btn_eraser_draw;
    public static final int btn_eraser_line_weight;
    public static final int btn_eraser_tool;
    public static final int btn_icon_draw;
    public static final int btn_icon_tool;
    public static final int btn_overlay_image;
    /**
     * This one is a true constant, unlike its neighbours. It can serve as a switch case label, but
     * btn_overlay_image at 0x7f0a0097 and btn_pencil_draw at 0x7f0a0099 around it cannot. Its
     * value still fits the rising order between those two.
     */
    public static final int btn_palette_tool = 0x7f0a0098;
    public static final int btn_pencil_draw;
    public static final int btn_pencil_line_weight;
    public static final int btn_pencil_opacity;
    public static final int btn_pencil_tool;
    public static final int btn_photo_draw;
    public static final int btn_photo_tool;
    /**
     * The four recent buttons hold four consecutive values, 0x7f0a009f to 0x7f0a00a2. They are
     * also constants that Java copies into any class that uses them, so a changed value here only
     * reaches that code once it is recompiled.
     */
    public static final int btn_recent_1 = 0x7f0a009f;
    public static final int btn_recent_2 = 0x7f0a00a0;
    public static final int btn_recent_3 = 0x7f0a00a1;
    public static final int btn_recent_4 = 0x7f0a00a2;
    /**
     * Gets 0x7f0a00a3 in the static block, directly after btn_recent_4, so the order of values
     * holds across the two ways of assigning.
     */
    public static final int btn_redo;
    public static final int btn_shape_draw;
    public static final int btn_shape_line_weight;
    public static final int btn_shape_tool;
    public static final int btn_take_photo;
    public static final int btn_text_draw;
    public static final int btn_text_font_size;
    public static final int btn_text_font_type;
    public static final int btn_text_tool;
    public static final int btn_undo;
    public static final int btn_use_as_background;
    public static final int btn_zoom;
    public static final int buttonPanel = 0x7f0a00b5;
    public static final int cancel_button = 0x7f0a00bc;
    public static final int center = 0x7f0a00c2;
    public static final int chain = 0x7f0a00c5;
    public static final int checkIcon = 0x7f0a00c7;
    public static final int checkbox = 0x7f0a00c8;
    public static final int checked = 0x7f0a00c9;
    public static final int chip = 0x7f0a00ca;
    public static final int chip_group = 0x7f0a00cb;
    /**
     * A blank final set to 0x7f0a00cc. In the value order it falls between chip_group at
     * 0x7f0a00cb and chronometer at 0x7f0a00cd.
     */
    public static final int choose_image;
    public static final int chronometer = 0x7f0a00cd;
    public static final int clear_text = 0x7f0a00cf;
    /**
     * A blank final, assigned 0x7f0a00d3 in the static block. That leaves it just below colorView
     * at 0x7f0a00d5, with 0x7f0a00d4 not used by any field here.
     */
    public static final int colorPicker;
    public static final int colorView = 0x7f0a00d5;
    public static final int column = 0x7f0a00d7;
    public static final int column_reverse = 0x7f0a00d8;
    public static final int confirm_button = 0x7f0a00da;
    public static final int container = 0x7f0a00dd;
    public static final int content = 0x7f0a00de;
    public static final int contentPanel = 0x7f0a00df;
    public static final int coordinator = 0x7f0a00e0;
    public static final int cos = 0x7f0a00e2;
    public static final int custom = 0x7f0a00e6;
    public static final int customPanel = 0x7f0a00e7;
    public static final int cut = 0x7f0a00e9;
    public static final int dataBinding = 0x7f0a00eb;
    public static final int date_picker_actions = 0x7f0a00ec;
    public static final int decelerate = 0x7f0a00ed;
    public static final int decelerateAndComplete = 0x7f0a00ee;
    public static final int decor_content_parent = 0x7f0a00f2;
    public static final int default_activity_button = 0x7f0a00f3;
    public static final int deltaRelative = 0x7f0a00f7;
    public static final int design_bottom_sheet = 0x7f0a00f9;
    public static final int design_menu_item_action_area = 0x7f0a00fa;
    public static final int design_menu_item_action_area_stub = 0x7f0a00fb;
    public static final int design_menu_item_text = 0x7f0a00fc;
    public static final int design_navigation_view = 0x7f0a00fd;
    public static final int dialog_button = 0x7f0a00fe;
    public static final int dragDown = 0x7f0a010c;
    public static final int dragEnd = 0x7f0a010d;
    public static final int dragLeft = 0x7f0a010e;
    public static final int dragRight = 0x7f0a010f;
    public static final int dragStart = 0x7f0a0110;
    public static final int dragUp = 0x7f0a0111;
    /**
     * These six drawing ids and drawingview are blank finals. Their values, 0x7f0a0115 to
     * 0x7f0a011f, leave gaps inside the run, so each must be taken from its own field.
     */
    public static final int drawing_floating_menu;
    public static final int drawing_icon_layout;
    public static final int drawing_image_overlay_layout;
    public static final int drawing_shape_layout;
    public static final int drawing_text_layout;
    public static final int drawingview;
    public static final int dropdown_menu = 0x7f0a0120;
    public static final int dummy_view;
    public static final int easeIn = 0x7f0a0122;
    public static final int easeInOut = 0x7f0a0123;
    public static final int easeOut = 0x7f0a0124;
    public static final int edit_query = 0x7f0a012f;
    public static final int editor_toolbar;
    public static final int end = 0x7f0a0145;
    public static final int expand_activities_button = 0x7f0a0150;
    public static final int expanded_menu = 0x7f0a0151;
    public static final int fade = 0x7f0a0155;
    public static final int fill = 0x7f0a0156;
    public static final int filled = 0x7f0a0159;
    public static final int filter_chip = 0x7f0a015a;
    public static final int fixed = 0x7f0a015c;
    public static final int flex_end = 0x7f0a015d;
    public static final int flex_start = 0x7f0a015e;
    public static final int flip = 0x7f0a015f;
    public static final int forever = 0x7f0a0160;
    public static final int fragment_container_view_tag = 0x7f0a0183;
    public static final int ghost_view = 0x7f0a0188;
    public static final int ghost_view_holder = 0x7f0a0189;
    public static final int glide_custom_view_target_tag = 0x7f0a018a;
    public static final int gone = 0x7f0a018b;
    /**
     * Both grid ids are blank finals, set to 0x7f0a018f and 0x7f0a0190 in the static block. A
     * switch over ids cannot use them as case labels, so comparisons against them must use if and
     * ==.
     */
    public static final int grid_default_colors;
    public static final int grid_recent_colors;
    public static final int group_divider = 0x7f0a0192;
    public static final int home = 0x7f0a0197;
    public static final int honorRequest = 0x7f0a0199;
    public static final int icon = 0x7f0a019c;
    public static final int icon_group = 0x7f0a019f;
    public static final int ignore = 0x7f0a01a2;
    public static final int ignoreRequest = 0x7f0a01a3;
    public static final int image = 0x7f0a01a4;
    public static final int info = 0x7f0a01a6;
    public static final int invisible = 0x7f0a01a9;
    public static final int italic = 0x7f0a01aa;
    public static final int item_touch_helper_previous_elevation = 0x7f0a01ab;
    /**
     * Blank finals. iv_background gets 0x7f0a01ad and iv_icon_item gets 0x7f0a01b2 in the static
     * block.
     */
    public static final int iv_background;
    public static final int iv_icon_item;
    public static final int jumpToEnd = 0x7f0a01ba;
    public static final int jumpToStart = 0x7f0a01bb;
    public static final int labeled = 0x7f0a01c0;
    public static final int largeLabel = 0x7f0a01c1;
    public static final int layout = 0x7f0a01c4;
    public static final int left = 0x7f0a01c5;
    public static final int line1 = 0x7f0a01c7;
    public static final int line3 = 0x7f0a01c8;
    public static final int linear = 0x7f0a01c9;
    public static final int listMode = 0x7f0a01cb;
    public static final int list_item = 0x7f0a01cd;
    /**
     * The only blank final in the ll_ group, set to 0x7f0a01d1. The ll_ fields below it are
     * compile-time constants.
     */
    public static final int ll_bottom_menu;
    public static final int ll_default_colors = 0x7f0a01d4;
    public static final int ll_dialog_palette_popup = 0x7f0a01d5;
    public static final int ll_drawing_group_eraser = 0x7f0a01d6;
    public static final int ll_drawing_group_icons = 0x7f0a01d7;
    public static final int ll_drawing_group_images = 0x7f0a01d8;
    public static final int ll_drawing_group_main = 0x7f0a01d9;
    public static final int ll_drawing_group_pencil = 0x7f0a01da;
    public static final int ll_drawing_group_shapes = 0x7f0a01db;
    public static final int ll_drawing_group_text = 0x7f0a01dc;
    public static final int ll_recent_colors = 0x7f0a01e2;
    public static final int masked = 0x7f0a020a;
    public static final int materialColorRV = 0x7f0a020b;
    public static final int message = 0x7f0a0210;
    public static final int middle = 0x7f0a0211;
    public static final int mini = 0x7f0a0212;
    public static final int month_grid = 0x7f0a0213;
    public static final int month_navigation_bar = 0x7f0a0214;
    public static final int month_navigation_fragment_toggle = 0x7f0a0215;
    public static final int month_navigation_next = 0x7f0a0216;
    public static final int month_navigation_previous = 0x7f0a0217;
    public static final int month_title = 0x7f0a0218;
    public static final int motion_base = 0x7f0a0219;
    public static final int mtrl_calendar_day_selector_frame = 0x7f0a021a;
    public static final int mtrl_calendar_days_of_week = 0x7f0a021b;
    public static final int mtrl_calendar_frame = 0x7f0a021c;
    public static final int mtrl_calendar_main_pane = 0x7f0a021d;
    public static final int mtrl_calendar_months = 0x7f0a021e;
    public static final int mtrl_calendar_selection_frame = 0x7f0a021f;
    public static final int mtrl_calendar_text_input_frame = 0x7f0a0220;
    public static final int mtrl_calendar_year_selector_frame = 0x7f0a0221;
    public static final int mtrl_card_checked_layer_id = 0x7f0a0222;
    public static final int mtrl_child_content_container = 0x7f0a0223;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a0224;
    public static final int mtrl_picker_fullscreen = 0x7f0a0225;
    public static final int mtrl_picker_header = 0x7f0a0226;
    public static final int mtrl_picker_header_selection_text = 0x7f0a0227;
    public static final int mtrl_picker_header_title_and_selection = 0x7f0a0228;
    public static final int mtrl_picker_header_toggle = 0x7f0a0229;
    public static final int mtrl_picker_text_input_date = 0x7f0a022a;
    public static final int mtrl_picker_text_input_range_end = 0x7f0a022b;
    public static final int mtrl_picker_text_input_range_start = 0x7f0a022c;
    public static final int mtrl_picker_title_text = 0x7f0a022d;
    public static final int multiply = 0x7f0a022e;
    public static final int navigation_header_container = 0x7f0a023a;
    public static final int negativeBtn = 0x7f0a023b;
    public static final int none = 0x7f0a023e;
    public static final int normal = 0x7f0a023f;
    public static final int notification_background = 0x7f0a0240;
    public static final int notification_main_column = 0x7f0a0241;
    public static final int notification_main_column_container = 0x7f0a0242;
    public static final int nowrap = 0x7f0a0243;
    /**
     * These three object ids are blank finals with the consecutive values 0x7f0a0244, 0x7f0a0245
     * and 0x7f0a0246. They sit just before off at 0x7f0a0247.
     */
    public static final int object_delete;
    public static final int object_rotate;
    public static final int object_scale;
    public static final int off = 0x7f0a0247;
    public static final int on = 0x7f0a024a;
    public static final int onAttachStateChangeListener = 0x7f0a024b;
    public static final int onDateChanged = 0x7f0a024c;
    public static final int outline = 0x7f0a024e;
    public static final int packed = 0x7f0a024f;
    public static final int parallax = 0x7f0a0250;
    public static final int parent = 0x7f0a0251;
    public static final int parentPanel = 0x7f0a0252;
    public static final int parentRelative = 0x7f0a0253;
    public static final int parent_matrix = 0x7f0a0254;
    public static final int password_toggle = 0x7f0a0256;
    public static final int path = 0x7f0a0257;
    public static final int pathRelative = 0x7f0a0258;
    /**
     * Used exactly as named. It is a blank final given 0x7f0a0259, between pathRelative at
     * 0x7f0a0258 and percent at 0x7f0a025d.
     */
    public static final int pb;
    public static final int percent = 0x7f0a025d;
    public static final int pin = 0x7f0a0269;
    public static final int position = 0x7f0a0273;
    public static final int positiveBtn = 0x7f0a0275;
    public static final int postLayout = 0x7f0a0276;
    public static final int progress_circular = 0x7f0a027c;
    public static final int progress_horizontal = 0x7f0a027e;
    public static final int radio = 0x7f0a0280;
    public static final int recentColorTitleTxt = 0x7f0a0289;
    public static final int recentColorsRV = 0x7f0a028a;
    public static final int rectangles = 0x7f0a028f;
    public static final int reverseSawtooth = 0x7f0a0295;
    public static final int right = 0x7f0a0298;
    public static final int right_icon = 0x7f0a029a;
    public static final int right_side = 0x7f0a029b;
    public static final int rl_grids = 0x7f0a029f;
    public static final int rounded = 0x7f0a02a5;
    public static final int row = 0x7f0a02a6;
    public static final int row_reverse = 0x7f0a02a7;
    /**
     * A blank final set to 0x7f0a02aa, which places it after row_reverse at 0x7f0a02a7.
     */
    public static final int rv_choose_icon;
    public static final int save_non_transition_alpha = 0x7f0a02b7;
    public static final int save_overlay_view = 0x7f0a02b8;
    public static final int sawtooth = 0x7f0a02b9;
    public static final int scale = 0x7f0a02ba;
    public static final int screen = 0x7f0a02bc;
    public static final int scrollIndicatorDown = 0x7f0a02be;
    public static final int scrollIndicatorUp = 0x7f0a02bf;
    public static final int scrollView = 0x7f0a02c0;
    public static final int scrollable = 0x7f0a02c1;
    public static final int search_badge = 0x7f0a02c4;
    public static final int search_bar = 0x7f0a02c5;
    public static final int search_button = 0x7f0a02c8;
    public static final int search_close_btn = 0x7f0a02c9;
    public static final int search_edit_frame = 0x7f0a02cb;
    public static final int search_go_btn = 0x7f0a02cc;
    public static final int search_mag_icon = 0x7f0a02cd;
    public static final int search_plate = 0x7f0a02ce;
    public static final int search_src_text = 0x7f0a02cf;
    public static final int search_voice_btn = 0x7f0a02d0;
    public static final int select_dialog_listview = 0x7f0a02d5;
    public static final int selected = 0x7f0a02d6;
    public static final int shortcut = 0x7f0a02dd;
    public static final int sin = 0x7f0a02ee;
    public static final int slide = 0x7f0a02f1;
    public static final int smallLabel = 0x7f0a02f2;
    public static final int snackbar_action = 0x7f0a02f3;
    public static final int snackbar_text = 0x7f0a02f4;
    public static final int space_around = 0x7f0a02f7;
    public static final int space_between = 0x7f0a02f8;
    public static final int space_evenly = 0x7f0a02f9;
    public static final int spacer = 0x7f0a02fa;
    public static final int special_effects_controller_view_tag = 0x7f0a02fb;
    public static final int spline = 0x7f0a02fd;
    public static final int split_action_bar = 0x7f0a02fe;
    public static final int spread = 0x7f0a02ff;
    public static final int spread_inside = 0x7f0a0300;
    public static final int square = 0x7f0a0301;
    public static final int src_atop = 0x7f0a0302;
    public static final int src_in = 0x7f0a0303;
    public static final int src_over = 0x7f0a0304;
    public static final int standard = 0x7f0a0306;
    public static final int start = 0x7f0a0307;
    public static final int startHorizontal = 0x7f0a0308;
    public static final int startVertical = 0x7f0a030a;
    public static final int staticLayout = 0x7f0a030b;
    public static final int staticPostLayout = 0x7f0a030c;
    public static final int stop = 0x7f0a030e;
    public static final int stretch = 0x7f0a0310;
    public static final int submenuarrow = 0x7f0a0311;
    public static final int submit_area = 0x7f0a0313;
    public static final int tabMode = 0x7f0a031a;
    public static final int tag_accessibility_actions = 0x7f0a031c;
    public static final int tag_accessibility_clickable_spans = 0x7f0a031d;
    public static final int tag_accessibility_heading = 0x7f0a031e;
    public static final int tag_accessibility_pane_title = 0x7f0a031f;
    public static final int tag_on_apply_window_listener = 0x7f0a0320;
    public static final int tag_on_receive_content_listener = 0x7f0a0321;
    public static final int tag_on_receive_content_mime_types = 0x7f0a0322;
    public static final int tag_screen_reader_focusable = 0x7f0a0323;
    public static final int tag_state_description = 0x7f0a0324;
    public static final int tag_transition_group = 0x7f0a0325;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0326;
    public static final int tag_unhandled_key_listeners = 0x7f0a0327;
    public static final int tag_window_insets_animation_callback = 0x7f0a0328;
    /**
     * A blank final set to 0x7f0a0329, right after tag_window_insets_animation_callback at
     * 0x7f0a0328.
     */
    public static final int take_image;
    public static final int test_checkbox_android_button_tint = 0x7f0a032d;
    public static final int test_checkbox_app_button_tint = 0x7f0a032e;
    public static final int text = 0x7f0a032f;
    public static final int text2 = 0x7f0a0330;
    public static final int textSpacerNoButtons = 0x7f0a0332;
    public static final int textSpacerNoTitle = 0x7f0a0333;
    public static final int textWatcher = 0x7f0a033d;
    public static final int text_input_end_icon = 0x7f0a033f;
    public static final int text_input_start_icon = 0x7f0a0340;
    public static final int textinput_counter = 0x7f0a0342;
    public static final int textinput_error = 0x7f0a0343;
    public static final int textinput_helper_text = 0x7f0a0344;
    public static final int time = 0x7f0a0349;
    public static final int title = 0x7f0a034a;
    public static final int titleDividerNoCustom = 0x7f0a034b;
    public static final int titleTxt = 0x7f0a034c;
    public static final int title_template = 0x7f0a034f;
    public static final int top = 0x7f0a0355;
    public static final int topPanel = 0x7f0a0356;
    public static final int touch_outside = 0x7f0a0357;
    public static final int transition_current_scene = 0x7f0a035a;
    public static final int transition_layout_save = 0x7f0a035b;
    public static final int transition_position = 0x7f0a035c;
    public static final int transition_scene_layoutid_cache = 0x7f0a035d;
    public static final int transition_transform = 0x7f0a035e;
    public static final int triangle = 0x7f0a035f;
    /**
     * The last blank final in declaration order, set to 0x7f0a0365. Nothing in the class uses the
     * values from there up to unchecked at 0x7f0a0386.
     */
    public static final int tv_chooser_title;
    public static final int unchecked = 0x7f0a0386;
    public static final int uniform = 0x7f0a0387;
    public static final int unlabeled = 0x7f0a0388;
    public static final int up = 0x7f0a0389;
    public static final int view_offset_helper = 0x7f0a038c;
    public static final int view_tree_lifecycle_owner = 0x7f0a038d;
    public static final int view_tree_saved_state_registry_owner = 0x7f0a038e;
    public static final int view_tree_view_model_store_owner = 0x7f0a038f;
    public static final int visible = 0x7f0a0390;
    public static final int visible_removing_fragment_view_tag = 0x7f0a0391;
    public static final int wrap = 0x7f0a0397;
    public static final int wrap_content = 0x7f0a0398;
    /**
     * The highest value in the class. A new name that sorts after this one would take a larger
     * value to keep the rising order.
     */
    public static final int wrap_reverse = 0x7f0a0399;

    static {
        // Runs once, when the class is first initialized, and gives each blank final declared
        // above its only value. The assignments follow declaration order, and none depends on
        // another. Moving, dropping or repeating a line here breaks compilation, not the run,
        // because Java checks that each blank static final is assigned exactly once.
        action_save = 0x7f0a0045;
        btn_choose_icon = 0x7f0a0082;
        btn_choose_photo = 0x7f0a0083;
        btn_choose_shape = 0x7f0a0084;
        btn_clear_drawing = 0x7f0a0085;
        btn_color_black = 0x7f0a0086;
        btn_color_blue = 0x7f0a0087;
        btn_color_red = 0x7f0a0088;
        btn_color_white = 0x7f0a0089;
        btn_edit_text = 0x7f0a008f;
        btn_eraser_draw = 0x7f0a0090;
        btn_eraser_line_weight = 0x7f0a0091;
        btn_eraser_tool = 0x7f0a0092;
        btn_icon_draw = 0x7f0a0095;
        btn_icon_tool = 0x7f0a0096;
        btn_overlay_image = 0x7f0a0097;
        btn_pencil_draw = 0x7f0a0099;
        btn_pencil_line_weight = 0x7f0a009a;
        btn_pencil_opacity = 0x7f0a009b;
        btn_pencil_tool = 0x7f0a009c;
        btn_photo_draw = 0x7f0a009d;
        btn_photo_tool = 0x7f0a009e;
        btn_redo = 0x7f0a00a3;
        btn_shape_draw = 0x7f0a00a4;
        btn_shape_line_weight = 0x7f0a00a5;
        btn_shape_tool = 0x7f0a00a6;
        btn_take_photo = 0x7f0a00ab;
        btn_text_draw = 0x7f0a00ac;
        btn_text_font_size = 0x7f0a00ad;
        btn_text_font_type = 0x7f0a00ae;
        btn_text_tool = 0x7f0a00af;
        btn_undo = 0x7f0a00b0;
        btn_use_as_background = 0x7f0a00b1;
        btn_zoom = 0x7f0a00b2;
        // Assigned 0x7f0a00cc, which keeps choose_image between chip_group and chronometer in
        // value order.
        choose_image = 0x7f0a00cc;
        colorPicker = 0x7f0a00d3;
        drawing_floating_menu = 0x7f0a0115;
        drawing_icon_layout = 0x7f0a0116;
        drawing_image_overlay_layout = 0x7f0a0118;
        drawing_shape_layout = 0x7f0a011b;
        drawing_text_layout = 0x7f0a011e;
        drawingview = 0x7f0a011f;
        dummy_view = 0x7f0a0121;
        editor_toolbar = 0x7f0a0139;
        // The two grid ids get adjacent values here, 0x7f0a018f and 0x7f0a0190. Only group_divider
        // at 0x7f0a0192 separates them from the constant fields that follow.
        grid_default_colors = 0x7f0a018f;
        grid_recent_colors = 0x7f0a0190;
        iv_background = 0x7f0a01ad;
        iv_icon_item = 0x7f0a01b2;
        ll_bottom_menu = 0x7f0a01d1;
        object_delete = 0x7f0a0244;
        object_rotate = 0x7f0a0245;
        object_scale = 0x7f0a0246;
        pb = 0x7f0a0259;
        rv_choose_icon = 0x7f0a02aa;
        take_image = 0x7f0a0329;
        // The final assignment. Once this line runs, every field of the class has its value, and
        // later reads never run the block again.
        tv_chooser_title = 0x7f0a0365;
    }
}
