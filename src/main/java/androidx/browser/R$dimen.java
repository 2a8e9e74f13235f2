/*
 * Declares int resource identifiers for dimension resources, grouped by name prefix into browser
 * actions context menu, compat button and notification layout values. Each field is a static final
 * int with a constant initializer, so Java inlines its value into any class that reads it, and
 * such a class keeps the old number until it is recompiled.
 */
package androidx.browser;

public final class R$dimen {
    /**
     * The two browser_actions entries are sizing limits for the context menu.
     */
    public static final int browser_actions_context_menu_max_width = 2131165276;
    public static final int browser_actions_context_menu_min_padding = 2131165277;
    /**
     * The compat_ entries cover button insets and padding, control corners and large notification
     * icon limits.
     */
    public static final int compat_button_inset_horizontal_material = 2131165292;
    public static final int compat_button_inset_vertical_material = 2131165293;
    public static final int compat_button_padding_horizontal_material = 2131165294;
    public static final int compat_button_padding_vertical_material = 2131165295;
    public static final int compat_control_corner_material = 2131165296;
    public static final int compat_notification_large_icon_max_height = 2131165297;
    public static final int compat_notification_large_icon_max_width = 2131165298;
    /**
     * The notification_ entries run to the end of the class.
     */
    public static final int notification_action_icon_size = 2131165545;
    public static final int notification_action_text_size = 2131165546;
    public static final int notification_big_circle_margin = 2131165547;
    public static final int notification_content_margin_start = 2131165548;
    public static final int notification_large_icon_height = 2131165549;
    public static final int notification_large_icon_width = 2131165550;
    public static final int notification_main_column_padding_top = 2131165551;
    public static final int notification_media_narrow_margin = 2131165552;
    public static final int notification_right_icon_size = 2131165553;
    public static final int notification_right_side_padding_top = 2131165554;
    public static final int notification_small_icon_background_padding = 2131165555;
    public static final int notification_small_icon_size_as_large = 2131165556;
    public static final int notification_subtext_size = 2131165557;
    public static final int notification_top_pad = 2131165558;
    public static final int notification_top_pad_large_text = 2131165559;
}
