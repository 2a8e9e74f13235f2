/*
 * Holds integer IDs for boolean resources. Code passes one to Resources.getBoolean to read the
 * true or false value defined for it, so each field names a flag and does not hold its setting.
 * The ninety-five IDs rise by one in alphabetical order of name, from 2131034112 to 2131034206. As
 * static final ints they are constant expressions, which Java copies into each referencing class
 * when that class compiles, so a changed ID reaches only the callers rebuilt against it.
 */
package com.dalledor.apps.iform.core;

public final class R$bool {
    /**
     * The three abc_ entries take the first IDs, 2131034112 to 2131034114, only because the
     * numbering follows alphabetical order.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_allow_stacked_button_bar = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    /**
     * The api_ flags are twelve consecutive IDs, 2131034115 to 2131034126, ending at api_users.
     * Each is its own resource, so its value is read separately from any similarly named
     * prefs_show_api_ flag.
     */
    public static final int api_assigned_record_download = 2131034115;
    public static final int api_company_info = 2131034116;
    public static final int api_logging = 2131034117;
    public static final int api_lookup_header = 2131034118;
    public static final int api_lookup_record_download = 2131034119;
    public static final int api_media_upload = 2131034120;
    public static final int api_optionlists = 2131034121;
    public static final int api_pages = 2131034122;
    public static final int api_post_processing = 2131034123;
    public static final int api_record_upload = 2131034124;
    public static final int api_user_header = 2131034125;
    public static final int api_users = 2131034126;
    /**
     * This entry falls between the api_ and menu_ groups by alphabetical order alone, taking
     * 2131034127.
     */
    public static final int config_materialPreferenceIconSpaceReserved = 2131034127;
    /**
     * The two menu_forms_activity_ flags are separate IDs, 2131034128 and 2131034129, and reading
     * one with getBoolean says nothing about the other.
     */
    public static final int menu_forms_activity_should_show_settings = 2131034128;
    public static final int menu_forms_activity_should_show_sync = 2131034129;
    public static final int mtrl_btn_textappearance_all_caps = 2131034130;
    /**
     * The five nav_drawer_show_ IDs run from 2131034131 to 2131034135. The last name is spelled
     * with three o's, and references must match that spelling or they will not compile.
     */
    public static final int nav_drawer_show_about = 2131034131;
    public static final int nav_drawer_show_account = 2131034132;
    public static final int nav_drawer_show_external_hardware = 2131034133;
    public static final int nav_drawer_show_settings = 2131034134;
    public static final int nav_drawer_show_support_troubleshoooting = 2131034135;
    public static final int new_settings_flag = 2131034136;
    public static final int prefs_can_copy_record = 2131034137;
    public static final int prefs_database_reporting = 2131034138;
    /**
     * The prefs_default_ group covers ten consecutive IDs, 2131034139 to 2131034148. Each is still
     * only a key, and its boolean comes from the resource lookup.
     */
    public static final int prefs_default_auto_sync = 2131034139;
    public static final int prefs_default_delete_on_upload = 2131034140;
    public static final int prefs_default_download_records = 2131034141;
    public static final int prefs_default_enable_push_notifications = 2131034142;
    public static final int prefs_default_form_validation = 2131034143;
    public static final int prefs_default_save_copy_in_album = 2131034144;
    public static final int prefs_default_save_drawing_copy_in_album = 2131034145;
    public static final int prefs_default_sync_on_start = 2131034146;
    public static final int prefs_default_use_location_element_mapbox = 2131034147;
    public static final int prefs_default_validate_form = 2131034148;
    public static final int prefs_download_database = 2131034149;
    public static final int prefs_form_validation = 2131034150;
    public static final int prefs_is_es = 2131034151;
    public static final int prefs_is_whitelabel = 2131034152;
    public static final int prefs_log_flag = 2131034153;
    public static final int prefs_lowercase_username = 2131034154;
    public static final int prefs_number_element_js = 2131034155;
    public static final int prefs_prevent_sync = 2131034156;
    public static final int prefs_report_database = 2131034157;
    /**
     * The prefs_show_ names form the largest block, forty-six IDs from 2131034158 to 2131034203.
     */
    public static final int prefs_show_about = 2131034158;
    public static final int prefs_show_advanced_category = 2131034159;
    public static final int prefs_show_api_assigned_record_download = 2131034160;
    public static final int prefs_show_api_category = 2131034161;
    public static final int prefs_show_api_company_info = 2131034162;
    public static final int prefs_show_api_logging = 2131034163;
    public static final int prefs_show_api_lookup = 2131034164;
    public static final int prefs_show_api_lookup_record_download = 2131034165;
    public static final int prefs_show_api_media_upload = 2131034166;
    public static final int prefs_show_api_option_lists = 2131034167;
    public static final int prefs_show_api_post_processing = 2131034168;
    public static final int prefs_show_api_record_upload = 2131034169;
    public static final int prefs_show_api_user_header = 2131034170;
    public static final int prefs_show_api_users = 2131034171;
    public static final int prefs_show_appearance_category = 2131034172;
    public static final int prefs_show_auto_sync = 2131034173;
    public static final int prefs_show_clean_local_db = 2131034174;
    public static final int prefs_show_community_support = 2131034175;
    public static final int prefs_show_contact = 2131034176;
    public static final int prefs_show_copyrights_patents_trademarks = 2131034177;
    public static final int prefs_show_delete_on_upload = 2131034178;
    public static final int prefs_show_download_records = 2131034179;
    public static final int prefs_show_drawing_element_category = 2131034180;
    public static final int prefs_show_drawing_save_copy = 2131034181;
    public static final int prefs_show_element_category = 2131034182;
    public static final int prefs_show_eu_privacy_policy = 2131034183;
    /**
     * This name keeps its trailing underscore, and a reference written without it names no field
     * in this class.
     */
    public static final int prefs_show_eula_ = 2131034184;
    public static final int prefs_show_faq = 2131034185;
    public static final int prefs_show_help_center = 2131034186;
    public static final int prefs_show_image_element_category = 2131034187;
    public static final int prefs_show_image_save_copy = 2131034188;
    public static final int prefs_show_image_size = 2131034189;
    public static final int prefs_show_label_font_size = 2131034190;
    public static final int prefs_show_label_font_type = 2131034191;
    public static final int prefs_show_legal = 2131034192;
    public static final int prefs_show_location_element_category = 2131034193;
    public static final int prefs_show_memory = 2131034194;
    public static final int prefs_show_privacy_policy = 2131034195;
    public static final int prefs_show_software_license = 2131034196;
    public static final int prefs_show_support_policy = 2131034197;
    public static final int prefs_show_sync_on_start = 2131034198;
    public static final int prefs_show_sync_settings_category = 2131034199;
    public static final int prefs_show_sync_threshold = 2131034200;
    public static final int prefs_show_terms_of_use = 2131034201;
    public static final int prefs_show_use_mapbox = 2131034202;
    public static final int prefs_show_version = 2131034203;
    /**
     * The prefs_sso_flag and prefs_temperature_flag IDs come after the prefs_show_ block only
     * because s-s and t sort after s-h.
     */
    public static final int prefs_sso_flag = 2131034204;
    public static final int prefs_temperature_flag = 2131034205;
    /**
     * This is the highest ID in the class: 2131034112 + 94 = 2131034206, which fits ninety-five
     * entries counted from zero.
     */
    public static final int widget_file_upload_enabled = 2131034206;
}
