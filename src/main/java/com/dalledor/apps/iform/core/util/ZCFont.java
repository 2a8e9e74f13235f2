/*
 * Reads the label font size and typeface from the default SharedPreferences, cached in static
 * fields shared by all callers. setContext must be called before the first lookup, since the
 * preferences are fetched with that context; the fetched SharedPreferences object is kept until
 * refresh clears it. Each defaultFontSize or defaultFontType call re-reads its preference key and
 * overwrites the matching cached value before returning it.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class ZCFont {

    private static Context context;
    private static SharedPreferences sharedPrefs;
    private static float fontSize;
    private static Typeface fontType;

    private static void _getDefaultFontSize() {
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        final String fonSizeString = sharedPrefs != null ? sharedPrefs.getString("labelFontSize", "12") : "12";

        // The stored value must be an integer string, for example "14" gives 14.0; text such as
        // "14.5" makes Integer.valueOf throw NumberFormatException.
        fontSize = Integer.valueOf(fonSizeString).floatValue();
    }

    private static void _getDefaultFontType() {

        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String fontTypeString = sharedPrefs != null ? sharedPrefs.getString("labelFontType", "0") : "0";

        int fontValue = Integer.valueOf(fontTypeString);

        Typeface type = Typeface.SANS_SERIF; //default

        // Stored value 0 gives sans-serif, 1 serif and 2 monospace; any other number falls back to
        // sans-serif.
        switch (fontValue) {
            case 0:
                type = Typeface.SANS_SERIF;
                break;
            case 1:
                type = Typeface.SERIF;
                break;
            case 2:
                type = Typeface.MONOSPACE;
                break;
            default:
                type = Typeface.SANS_SERIF;
                break;
        }

        fontType = type;
    }

    public static float defaultFontSize() {
        _getDefaultFontSize();
        return fontSize;
    }

    public static Typeface defaultFontType() {
        _getDefaultFontType();
        return fontType;
    }

    public static void refresh() {
        // Only the cached preferences are cleared; the context stays, and the next lookup fetches
        // the preferences again.
        sharedPrefs = null;
    }

    public static void setContext(Context c) {
        context = c;
    }
}
