package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;

/**
 * Stores per-page attributes as one JSON object string, keyed by the page id, in a shared
 * preferences file.
 */
public class PageAttributePrefSaver {

    private String mPageId;

    public PageAttributePrefSaver(long pageId) {
        this.mPageId = String.valueOf(pageId);
    }

    /**
     * Rewrites the whole page object without the key; missing objects or keys leave storage
     * untouched.
     */
    public void deletePreference(String key) {
        SharedPreferences sharedPreferences = getSharedPrefsForPage();

        JsonObject pageAttributeJson = getSavedPrefsObject(sharedPreferences);
        if (pageAttributeJson == null || !pageAttributeJson.has(key)) {
            // no entries saved or this attribute isn't saved for this page
            return;
        }

        // delete one entry
        pageAttributeJson.remove(key);

        // overwrite all entries for this page with the update json obj
        sharedPreferences.edit().putString(mPageId, pageAttributeJson.toString()).apply();
    }

    /**
     * Adding an existing key replaces its value; other keys for the page are kept.
     */
    public void savePreference(String key, JsonElement value) {
        SharedPreferences sharedPreferences = getSharedPrefsForPage();

        JsonObject pageAttributeJson;
        JsonObject prevSavedObject = getSavedPrefsObject(sharedPreferences);

        if (prevSavedObject != null) {
            // update your previously saved entries so you only overwrite once
            pageAttributeJson = prevSavedObject;
            // update the key in this map rather than creating a new one to preserve  previously saved data
            pageAttributeJson.add(key, value);
        } else {
            // start fresh
            pageAttributeJson = new JsonObject();
            pageAttributeJson.add(key, value);
        }

        // delete old entry and overwrite with the update json map
        sharedPreferences.edit().putString(mPageId, pageAttributeJson.toString()).apply();
    }

    private SharedPreferences getSharedPrefsForPage() {
        return EMApplication.getInstance().getApplicationContext().getSharedPreferences(
                Constants.PREFERENCE_FILE_SAVED_PAGED_ATTRIBUTES, Context.MODE_PRIVATE);
    }

    private JsonObject getSavedPrefsObject(SharedPreferences sharedPreferences) {
        // page id is the key
        String previouslySavedJson = sharedPreferences.getString(mPageId, null);
        if (previouslySavedJson != null) {
            // deserialize json map
            JsonParser parser = new JsonParser();
            // Stored text must be a JSON object; anything else throws here.
            return parser.parse(previouslySavedJson).getAsJsonObject();
        }
        return null;
    }
}
