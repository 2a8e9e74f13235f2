/*
 * Holds integer IDs for array resources, each a constant that code passes to Android resource
 * lookups such as Resources.getStringArray to get the array itself. The sixteen IDs rise by one in
 * alphabetical order of name.
 */
package com.dalledor.apps.iform.core;

public final class R$array {
    /**
     * This is the lowest ID here, and the last one, widget_file_upload_valid_mime_type, is
     * 2130903040 + 15 = 2130903055.
     */
    public static final int company_roles = 2130903040;
    public static final int countries = 2130903041;
    public static final int country_codes = 2130903042;
    public static final int data_types = 2130903043;
    public static final int field_users = 2130903044;
    public static final int fontSizeArrayLabel = 2130903045;
    public static final int fontSizeArrayValue = 2130903046;
    public static final int fontTypeArrayLabel = 2130903047;
    public static final int fontTypeArrayValue = 2130903048;
    public static final int font_names = 2130903049;
    public static final int imageSizeArrayLabel = 2130903050;
    public static final int imageSizeArrayValue = 2130903051;
    public static final int industries = 2130903052;
    public static final int manatee_key_list = 2130903053;
    public static final int text_position = 2130903054;
    public static final int widget_file_upload_valid_mime_type = 2130903055;
}
