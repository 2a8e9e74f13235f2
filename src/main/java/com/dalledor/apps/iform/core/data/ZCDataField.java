/*
 * Maps one stored form value between a ZCDataField row, its ZCDataFieldBlob rows and media files
 * under the application's media folder. load() and processData(Cursor) read a row's columns and
 * turn them into a typed Java value chosen by the stored field type, then fill bitmaps, bitmap
 * lists or sound bytes from media files. save() goes the other way: it picks the field type from
 * the runtime class of the value, updates the row, and writes any image or byte data to a media
 * file. The two getMediaFile methods choose file names and switch to "_new" names when load() has
 * found that the owning record has a positive SERVER_ID and an IS_LOOKUP of 0. The saving flag,
 * true only inside save(), makes them return those "_new" names before the file exists. Static
 * helpers look up fields, records and download URLs by page, element and record.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.ZCTimer;
import com.evnevia.iform.apps.commonresources.FormData;
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds one field row. mValue is the typed value that callers read and set; mValueTxt, mValueNum
 * and mValueBlob are its column and file forms, and they matter only while loading and saving. A
 * field made from an ID alone carries nothing until load() or processData() fills it.
 */
public class ZCDataField implements Comparable<ZCDataField> {
    /**
     * Starts at -1 from the no-argument constructor until insertIntoDatabase() stores the
     * generated row ID. It also names the media files, as "media_<key>".
     */
    private long mPrimaryKey;
    private long mPageId;
    private long mElementId;
    private long mRecordId;
    private String mValueTxt;
    /**
     * Boxed so that an empty date column can be held as null. save() sets it to NaN to mean "leave
     * VALUE_NUM out of the update".
     */
    private Double mValueNum;
    /**
     * Bytes waiting to be written to the media file. save() sets them for Bitmap and byte[]
     * values, and saveBlob clears them.
     */
    private byte[] mValueBlob;
    /**
     * The typed value. Its class decides the field type on save, and the field type decides its
     * class on load.
     */
    private Object mValue;
    /**
     * Holds one of the TYPE_ constants below, as read from or written to the FIELD_TYPE column.
     */
    private int mFieldType;
    /**
     * Set by the setters only when a value really changes. save() writes the row only while this
     * is true.
     */
    private boolean mIsDirty = false;
    /**
     * When true, load() returns at once. save() clears it so that the next load() reads the row
     * again.
     */
    private boolean mIsLoaded = false;
    /**
     * Makes loadBlob() run once. Both saveBlob methods clear it, so the bytes are read again after
     * a write.
     */
    private boolean mIsBlobLoaded = false;
    /**
     * The path most recently chosen by either getMediaFile method. It is null until one of them
     * runs.
     */
    private String mediaFilePath = null;
    /**
     * For TYPE_BITMAP_WITH_METADATA, the metadata object built from VALUE_TXT. loadBlob() then
     * adds the photo path and exposes it as the value.
     */
    private ZCBitmap zcBitmap;
    /**
     * For TYPE_BITMAP_LIST_WITH_METADATA, one entry per stored metadata object, in stored order.
     * loadBlobs() matches each entry to a numbered file.
     */
    private ArrayList<ZCBitmap> zcBitmapList;
    /**
     * True only for the length of save(). For assigned records it makes getMediaFile return the
     * "_new" path even when that file is missing, so that a write creates it.
     */
    private boolean saving;
    /**
     * Set by load() from the owning record. It selects the "_new" media names in both getMediaFile
     * methods.
     */
    private boolean belongsToAssignedRecord;

    /**
     * These numbers are stored in the FIELD_TYPE column, so changing any of them would make
     * existing rows load as a different type.
     */
    public final static int TYPE_TEXT = 0;
    public final static int TYPE_NUMBER = 1;
    public final static int TYPE_DATE = 2;
    public final static int TYPE_BITMAP = 3;
    public final static int TYPE_SOUND = 4;
    public final static int TYPE_CHECKBOX_HASHMAP = 5;
    public final static int TYPE_MAP = 6;
    public final static int TYPE_JSON = 7;
    public final static int TYPE_INTEGER = 8;
    public final static int TYPE_LONG = 9;
    public final static int TYPE_BITMAP_WITH_METADATA = 10;
    public final static int TYPE_TIMER = 11;
    public final static int TYPE_BITMAP_LIST_WITH_METADATA = 12;

    /**
     * A key of -1 means no row exists yet. insertIntoDatabase() must run before save(), because
     * save() only updates a row by its ID.
     */
    public ZCDataField() {
        mPrimaryKey = -1;
    }

    /**
     * Wraps an existing row ID. Nothing is read from the database until load() is called.
     */
    public ZCDataField(long id) {
        mPrimaryKey = id;
    }

    /**
     * Removes this field's media from disk. It deletes whatever getMediaFile() picks, which is a
     * folder for bitmap-list fields, and then also checks the "_new" name and the plain name,
     * since getMediaFile() returns only one of them.
     */
    public void deleteBlob() {
        File fieldBlob = getMediaFile();

        if (fieldBlob.exists()) {
            if (fieldBlob.isDirectory()) {
                String[] children = fieldBlob.list();

                // File.list() returns null when the folder cannot be read. In that case no
                // children are deleted, and the folder deletion below then fails because the
                // folder is not empty.
                if (children != null) {
                    for (String child : children) {
                        boolean result = new File(fieldBlob, child).delete();
                        Timber.i("media file of " + fieldBlob.getName() + " deletion: " + result);
                    }
                }

                // The folder is deleted only after its files, because File.delete() fails on a
                // folder that is not empty. Only one level of children is handled.
                boolean isFile = fieldBlob.delete();
                Timber.e("media dir " + fieldBlob.getName() + " deletion: " + isFile);
            } else {
                boolean isFile = fieldBlob.delete();
                Timber.e("media file of " + getPrimaryKey() + " deletion: " + isFile);
            }
        }

        // getMediaFile() may have returned the plain name, so the "_new" name is checked
        // separately. Deleting it fails if it is a folder that still has files in it.
        File dirFile = new File(EMApplication.getMediaFolder(), "media_" + mPrimaryKey + "_new");

        if (dirFile.exists()) {
            dirFile.delete();
        }

        // The plain copy is removed too, as getMediaFile() returns the "_new" name when that file
        // exists.
        File plainFile = new File(EMApplication.getMediaFolder(), "media_" + mPrimaryKey);

        if (plainFile.isFile()) {
            plainFile.delete();
        }
    }

    /**
     * Deletes every ZCDataFieldBlob row that has this download URL, whichever data field it
     * belongs to.
     */
    public static void deleteURLFromBlob(String downloadUrl) {
        SQLiteDatabase database = EMApplication.getDatabase();
        database.delete("ZCDataFieldBlob", "DOWNLOAD_URL=?", new String[]{downloadUrl});
    }

    /**
     * Deletes the field row and its blob link rows, then the media files. deleteBlob() still works
     * after the rows are gone, because it needs only the in-memory key and the assigned-record
     * flag.
     */
    public void deleteFromDatabase() {
        Timber.e("deleteFromDatabase for " + mPrimaryKey);
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.delete("ZCDataField", "ID=?", new String[]{Long.toString(mPrimaryKey)});
        db.delete("ZCDataFieldBlob", "DATA_FIELD_ID=?", new String[]{String.valueOf(mPrimaryKey)});
        deleteBlob();
    }

    /**
     * Compares the ids, the field type and mValue, but loads neither side. Two fields built from
     * the same key that have not been loaded compare equal on their zero ids and null values. Each
     * comparison is also written to the debug log.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ZCDataField.class != o.getClass()) return false;
        ZCDataField that = (ZCDataField) o;

        Timber.d("keys: %s", (mPrimaryKey == that.mPrimaryKey));
        Timber.d("pageId: %s", (mPageId == that.mPageId));
        Timber.d("elementId: %s", (mElementId == that.mElementId));
        Timber.d("recordId: %s", (mRecordId == that.mRecordId));
        Timber.d("fieldType: %s", (mFieldType == that.mFieldType));
        Timber.d("values: %s", (Objects.equals(mValue, that.mValue)));
        Timber.d("value1 type: %s", mValue != null ? mValue.getClass() : null);
        Timber.d("value2 type: %s", that.mValue != null ? that.mValue.getClass() : null);
        return mPrimaryKey == that.mPrimaryKey &&
                mPageId == that.mPageId &&
                mElementId == that.mElementId &&
                mRecordId == that.mRecordId &&
                mFieldType == that.mFieldType &&
                Objects.equals(mValue, that.mValue);
    }

    /**
     * Builds and loads a fresh element through the given DAO on every call. Nothing is cached on
     * this field.
     */
    public ZCElement getElement(ZCDao dao) {
        ZCElement element = new ZCElement(mElementId);
        dao.loadElement(element);
        return element;
    }

    public long getElementId() {
        return mElementId;
    }

    public int getFieldType() {
        return mFieldType;
    }

    /**
     * Picks the single media path for this field. For an assigned record it returns
     * "media_<key>_new" while saving or when that file exists; otherwise it returns "media_<key>".
     * For example, with key 42, an assigned record, not saving and no "media_42_new" on disk, the
     * result is "media_42". For bitmap-list fields this same name is the folder that
     * getMediaFile(int) creates.
     */
    public File getMediaFile() {
        String mediaNewFilename = "media_" + mPrimaryKey;
        if (belongsToAssignedRecord) {
            mediaNewFilename += "_new";
            File mediaFile = new File(EMApplication.getMediaFolder(), mediaNewFilename);

            // The path is recorded even when the code falls through to the plain name below, which
            // then overwrites it.
            mediaFilePath = mediaFile.getPath();

            if (saving) {
                return mediaFile;
            }

            if (mediaFile.exists()) {
                Timber.e("getMediaFile(): file.exists()? TRUE =>" + mediaFilePath);
                return mediaFile;
            }

        }

        File mediaFile = new File(EMApplication.getMediaFolder(), "media_" + mPrimaryKey);

        mediaFilePath = mediaFile.getPath();

        Timber.e("getMediaFile(): " + mediaFilePath);

        return mediaFile;
    }


    /**
     * Returns the path most recently chosen by getMediaFile or getMediaFile(int), not a value read
     * from the database. It is null before either has run.
     */
    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public long getPageId() {
        return mPageId;
    }

    public long getPrimaryKey() {
        return mPrimaryKey;
    }

    public long getRecordId() {
        return mRecordId;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * Inserts a row with only RECORD_ID set to -999, to obtain a generated ID. The real page,
     * element, record, type and value are written later by save(), which updates the row by that
     * ID. The field is marked loaded so that a later load() does not replace in-memory values with
     * this mostly empty row. Android's insert returns -1 on failure, and that value would be kept
     * as the key.
     */
    public void insertIntoDatabase() {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("RECORD_ID", -999);
        mPrimaryKey = db.insert("ZCDataField", null, cv);
        mIsLoaded = true;
    }

    public boolean isBelongsToAssignedRecord() {
        return belongsToAssignedRecord;
    }

    public void setBelongsToAssignedRecord(boolean belongsToAssignedRecord) {
        this.belongsToAssignedRecord = belongsToAssignedRecord;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Reads the row once, converts the columns into mValue according to FIELD_TYPE, then works out
     * whether the owning record is assigned and loads media for the bitmap, bitmap-list and sound
     * types. If the row is missing, the type and value stay as they were, but the record check and
     * the media loading still run.
     */
    public void load() {
        if (mIsLoaded) return;

        SQLiteDatabase db = EMApplication.getDatabase();
        // The column order here fixes the cursor indexes 1 to 6 read below. processData() expects
        // the same order.
        Cursor cursor = db.query("ZCDataField", new String[]{"ID", "PAGE_ID", "ELEMENT_ID", "RECORD_ID", "FIELD_TYPE", "VALUE_TXT", "VALUE_NUM"}, "ID=?", new String[]{Long.toString(mPrimaryKey)}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                mPageId = cursor.getInt(1);
                mElementId = cursor.getInt(2);
                mRecordId = cursor.getInt(3);
                mFieldType = cursor.getInt(4);
                mValueTxt = cursor.getString(5);
                // getDouble returns 0 for a NULL column, so the date case below checks the column
                // for NULL itself.
                mValueNum = cursor.getDouble(6);

                // Only the types handled here produce a value. Any other FIELD_TYPE number leaves
                // mValue unchanged.
                switch (mFieldType) {
                    case TYPE_TEXT:
                        mValue = mValueTxt;
                        break;
                    case TYPE_DATE:
                        if (cursor.getString(6) == null) {
                            mValueNum = null;
                            mValue = null;
                        } else {
                            // VALUE_NUM holds seconds, so it is multiplied by 1000 to get
                            // milliseconds. For example, 1583366400.0 becomes new
                            // Date(1583366400000).
                            mValue = new Date((long) (mValueNum * 1000));
                        }
                        break;
                    case TYPE_NUMBER:
                        mValue = mValueNum;
                        break;
                    case TYPE_CHECKBOX_HASHMAP:
                        //For the checkbox hashmap, mValueTxt contains the checked options using the sortOrder as the index. One represents true, zero represents false.
                        //When this is loaded, we convert this to the actual hashmap by replacing the key with the option key.

                        HashMap<Object, Object> hashMap = new HashMap<>();
                        // The element is loaded only to find its option list. Without a positive
                        // option list ID the map stays empty.
                        ZCElement element = new ZCElement(mElementId);
                        element.load();
                        if (element.getOptionListId() > 0) {
                            ZCOptionList list = new ZCOptionList(element.getOptionListId());

                            // The character at position i stands for the option with sort order i.
                            // For example, "0101" maps the keys for sort orders 1 and 3 to true.
                            // Unchecked options are left out of the map rather than stored as
                            // false, and sort orders with no key are skipped.
                            for (int i = 0; i < mValueTxt.length(); i++) {
                                if (mValueTxt.charAt(i) != '0') {
                                    String oKey = list.getKeyForSortOrder(i);
                                    if (oKey != null) {
                                        hashMap.put(oKey, true);
                                    }
                                }
                            }
                        }

                        mValue = hashMap;

                        break;

                    case TYPE_MAP:
                        // ZCMap is rebuilt from the text that save() wrote with its toString().
                        mValue = new ZCMap(mValueTxt);

                        break;
                    case TYPE_JSON:
                        // When the text is null, mValue keeps whatever it held before, which is
                        // null on a freshly built field.
                        if (mValueTxt != null) {
                            ZCElement ele = new ZCElement(mElementId);
                            ele.load();
                            int dataType = ele.getDataType();
                            // these element data types keep their value as a Gson JsonObject; a
                            // probe reading (41) is stored as {"<element name>": {...}}, not under "json"
                            if (dataType == 50 || dataType == 53 || dataType == 41) {
                                JsonParser parser = new JsonParser();
                                JsonObject jsonObject = parser.parse(mValueTxt).getAsJsonObject();
                                mValue = jsonObject;
                            } else {
                                // Other element types hold the wrapper that save() writes for a
                                // Map or Object[], {"json": value}, and only the inner value is
                                // kept. If parsing fails, the stack trace is printed and the value
                                // is left unchanged.
                                try {
                                    JSONObject jsonObjectFromMap = new JSONObject(mValueTxt);
                                    Map<String, Object> map = Util.jsonObjectToMap(jsonObjectFromMap);
                                    mValue = map.get("json");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        break;
                    case TYPE_BITMAP:
                        // loaded from the media file below
                        break;
                    case TYPE_SOUND:
                        // loaded from the media file below
                        break;
                    case ZCDataField.TYPE_INTEGER:
                        // The double from VALUE_NUM is narrowed back to the type save() recorded,
                        // so a Long 7 saved as 7.0 loads again as Long 7.
                        mValue = mValueNum.intValue();
                        break;
                    case ZCDataField.TYPE_LONG:
                        mValue = mValueNum.longValue();
                        break;
                    case ZCDataField.TYPE_BITMAP_WITH_METADATA:
                        try {
                            if (mValueTxt != null) {

                                // save() stores the metadata as {"json": {...}}. Only the metadata
                                // is set here; the photo path is added in loadBlob().
                                JSONObject jsonObjectFromMap = new JSONObject(mValueTxt);
                                Map<String, Object> map = Util.jsonObjectToMap(jsonObjectFromMap);

                                zcBitmap = new ZCBitmap();
                                zcBitmap.setMetadata((HashMap<String, String>) map.get("json"));
                            } else {
                                // Even with no text, an empty ZCBitmap is made so that loadBlob()
                                // can still attach a photo path.
                                zcBitmap = new ZCBitmap();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;

                    case ZCDataField.TYPE_BITMAP_LIST_WITH_METADATA:
                        try {
                            if (mValueTxt != null) {
                                JSONObject jsonObjectFromMap = new JSONObject(mValueTxt);
                                Map<String, Object> map = Util.jsonObjectToMap(jsonObjectFromMap);
                                // Entry i of this list is later paired with the file
                                // "media_<key>_<i+1>" in loadBlobs().
                                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) map.get("json");
                                zcBitmapList = new ArrayList<>();

                                for (int i = 0; i < list.size(); i++) {
                                    ZCBitmap zcBitmap = new ZCBitmap();
                                    zcBitmap.setMetadata(list.get(i));
                                    zcBitmapList.add(zcBitmap);
                                }
                            } else {
                                // With no text there is one empty entry, so that a single file
                                // numbered 1 can still be matched.
                                zcBitmapList = new ArrayList<>();
                                ZCBitmap zcBitmap = new ZCBitmap();
                                zcBitmapList.add(zcBitmap);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case TYPE_TIMER:
                        if (mValueTxt != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(mValueTxt);
                                // If the JSON is invalid, only the message is logged and the value
                                // stays unchanged.
                                mValue = new ZCTimer(getElementId(), jsonObject);
                            } catch (JSONException e) {
                                Log.e("ZCDataField", e.getMessage());
                            }
                        }
                        break;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        ZCElement element = new ZCElement(mElementId);
        element.load();
        int dataType1 = element.getDataType();
        boolean belongsToThisRecord = false;
        // Looks up the owning record. The media "_new" names apply only when it has a positive
        // SERVER_ID and an IS_LOOKUP of 0. A missing record leaves serverId at -1, so the flag is
        // false.
        try (Cursor c = db.query("ZCDataRecord", new String[]{"SERVER_ID", "IS_LOOKUP"}, "ID=?", new String[]{String.valueOf(getRecordId())}, null, null, null)) {
            long serverId = -1;
            int linkedProjectFormId = -1;

            if (c.moveToFirst()) {
                serverId = c.getLong(c.getColumnIndex("SERVER_ID"));
                linkedProjectFormId = c.getInt(c.getColumnIndex("IS_LOOKUP"));
            }

            belongsToThisRecord = serverId > 0 && linkedProjectFormId == 0;
        }

        // The flag must be set before the media loads below, because getMediaFile reads it to
        // choose between the "_new" and plain names.
        setBelongsToAssignedRecord(belongsToThisRecord);

        if (mFieldType == TYPE_BITMAP || mFieldType == TYPE_BITMAP_WITH_METADATA) {
            loadBlob();
        }
        if (mFieldType == TYPE_BITMAP_LIST_WITH_METADATA) {
            loadBlobs();
        }
        if (mFieldType == TYPE_SOUND) {
            loadSoundBytes();
        }

        // The field is marked clean and loaded even when the row was not found.
        mIsLoaded = true;
        mIsDirty = false;
    }

    /**
     * Returns the whole media file, or null when the file is missing or cannot be read.
     */
    private byte[] loadBlobFromFileSystem() {
        byte[] bytes = null;
        File mediaFile = getMediaFile();

        if (mediaFile != null && mediaFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mediaFile);
                bytes = Util.readByteArrayFromInputStream(fis);
                fis.close();
            } catch (Exception e) {
                ZLog.e("ZCDataField", "Could not get media file from file system: " + e.getMessage());
            }
        }
        return bytes;
    }

    /**
     * Returns VALUE_BLOB from the first ZCDataFieldBlob row of this field, or null when there is
     * no row or the read fails.
     */
    private byte[] loadBlobFromDatabase() {
        byte[] bytes = null;
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor c = database.query("ZCDataFieldBlob", new String[]{"VALUE_BLOB"}, "DATA_FIELD_ID=?", new String[]{Long.toString(mPrimaryKey)}, null, null, null);

        try {
            try {
                if (c.moveToFirst()) {
                    bytes = c.getBlob(0);
                }
            } catch (Exception e) {
                ZLog.e("ZCDataField", "Could not get media file from database: " + e.getMessage());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytes;
    }

    /**
     * Prefers the bytes in the media file and falls back to the database blob. mValue is set only
     * when a media file exists on disk, because every branch below sits inside the check on
     * blobFilePath.
     */
    public void loadBlob() {
        if (mIsBlobLoaded) {
            return;
        }

        String blobFilePath = loadBlobFilePath();
        byte[] bytes = loadBlobFromFileSystem();
        if (bytes == null) {
            bytes = loadBlobFromDatabase();
        }

        if (blobFilePath != null) {
            if (mFieldType == TYPE_BITMAP && bytes != null) {
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

                    // decodeStream returns null for bytes it cannot decode, and then mValue
                    // becomes null.
                    Bitmap bmp = BitmapFactory.decodeStream(bis);
                    bis.close();
                    mValue = bmp;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (mFieldType == TYPE_BITMAP_WITH_METADATA) {
                // Only the file path is attached here; the image itself is not decoded. The
                // metadata object comes from load() or processData(), so those must run first.
                zcBitmap.setPhotoPath(blobFilePath);
                mValue = zcBitmap;
            } else if (mFieldType == TYPE_SOUND) {
                mValue = loadBlobFromDatabase();
            }
        }

        // Set even when nothing was found, so that repeated calls do not read the disk again. Both
        // saveBlob methods clear it.
        mIsBlobLoaded = true;
    }

    /**
     * Returns the absolute path that getMediaFile() picks, or null when that file is missing.
     */
    public String loadBlobFilePath() {
        File blobFilePath = getMediaFile();
        if (blobFilePath != null && blobFilePath.exists()) {
            return blobFilePath.getAbsolutePath();
        }
        return null;
    }

    /**
     * Photo paths are matched to metadata entries by the file index used when saving; extra files
     * beyond the metadata list are ignored. The value is set only when the
     * media path is a folder.
     */
    public void loadBlobs() {

        // For bitmap-list fields, the plain media name is the folder that getMediaFile(int)
        // created.
        File blobFilePath = getMediaFile();

        if (blobFilePath.isDirectory()) {
            File[] files = blobFilePath.listFiles();
            if (files != null && files.length > 0) {
                // The loop walks the metadata entries, not the files. For example, with three
                // entries and only "media_42_1" and "media_42_3" on disk, entries 0 and 2 get
                // paths and entry 1 keeps none. Each getMediaFile(i + 1) call also updates
                // mediaFilePath.
                for (int i = 0; i < zcBitmapList.size(); i++) {
                    File file = getMediaFile(i + 1);
                    if (file.exists()) {
                        zcBitmapList.get(i).setPhotoPath(file.getAbsolutePath());
                    }
                }
            }

            // The value is set whenever the folder exists, even when it holds no files.
            mValue = zcBitmapList;
        }

        mIsBlobLoaded = true;

    }

    /**
     * Reads the entire media file into mValue as a byte array. A missing or unreadable file prints
     * a stack trace and leaves the value unchanged. Unlike loadBlob(), it does not touch
     * mIsBlobLoaded.
     */
    public void loadSoundBytes() {
        File mediaFile = getMediaFile();
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(mediaFile);
            mValue = IOUtils.toByteArray(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same conversion as load() on a cursor the caller supplies, which must have load()'s
     * column order (ID, PAGE_ID, ELEMENT_ID, RECORD_ID, FIELD_TYPE, VALUE_TXT, VALUE_NUM). Only
     * the first row is used, and the cursor is closed here. Elements are read through a DAO. It
     * does not set belongsToAssignedRecord, so the media names follow whatever that flag already
     * holds.
     */
    public void processData(Cursor cursor) {
        try {
            if (cursor.moveToFirst()) {
                mPageId = cursor.getInt(1);
                mElementId = cursor.getInt(2);
                mRecordId = cursor.getInt(3);
                mFieldType = cursor.getInt(4);
                mValueTxt = cursor.getString(5);
                mValueNum = cursor.getDouble(6);

                // A new DAO is created on each call and used only for the element lookups below.
                ZCDao dao = new ZCDaoImpl();

                switch (mFieldType) {
                    case TYPE_TEXT:
                        mValue = mValueTxt;
                        break;
                    case TYPE_DATE:
                        if (cursor.getString(6) == null) {
                            mValueNum = null;
                            mValue = null;
                        } else {
                            mValue = new Date((long) (mValueNum * 1000));
                        }
                        break;
                    case TYPE_NUMBER:
                        mValue = mValueNum;
                        break;
                    case TYPE_CHECKBOX_HASHMAP:
                        //For the checkbox hashmap, mValueTxt contains the checked options using the sortOrder as the index. One represents true, zero represents false.
                        //When this is loaded, we convert this to the actual hashmap by replacing the key with the option key.

                        HashMap<Object, Object> hashMap = new HashMap<>();
                        ZCElement element = new ZCElement(mElementId);
                        dao.loadElement(element);
                        if (element.getOptionListId() > 0) {
                            ZCOptionList list = new ZCOptionList(element.getOptionListId());

                            for (int i = 0; i < mValueTxt.length(); i++) {
                                if (mValueTxt.charAt(i) != '0') {
                                    String oKey = list.getKeyForSortOrder(i);
                                    if (oKey != null) {
                                        hashMap.put(oKey, true);
                                    }
                                }
                            }
                        }

                        mValue = hashMap;

                        break;

                    case TYPE_MAP:
                        mValue = new ZCMap(mValueTxt);

                        break;
                    case TYPE_JSON:

                        // Unlike in load(), the element is loaded even when the text is null.
                        ZCElement ele = new ZCElement(mElementId);
                        dao.loadElement(ele);
                        int dataType = ele.getDataType();
                        // these element data types keep their value as a Gson JsonObject
                        if (dataType == 50 || dataType == 53 || dataType == 41) {
                            if (mValueTxt != null) {
                                JsonParser parser = new JsonParser();
                                JsonObject jsonObject = parser.parse(mValueTxt).getAsJsonObject();
                                mValue = jsonObject;
                            }
                        } else if (mValueTxt != null) {
                            try {
                                JSONObject jsonObjectFromMap = new JSONObject(mValueTxt);
                                Map<String, Object> map = Util.jsonObjectToMap(jsonObjectFromMap);
                                mValue = map.get("json");
                            } catch (JSONException e) {
                                // invalid JSON leaves the value unchanged
                            }
                        }


                        break;
                    case TYPE_BITMAP:
                        // loaded from the media file below
                        break;
                    case TYPE_SOUND:
                        // loaded from the media file below
                        break;
                    case ZCDataField.TYPE_INTEGER:
                        mValue = mValueNum.intValue();
                        break;
                    case ZCDataField.TYPE_LONG:
                        mValue = mValueNum.longValue();
                        break;
                    case ZCDataField.TYPE_BITMAP_WITH_METADATA:
                        try {
                            if (mValueTxt != null) {

                                JSONObject jsonObjectFromMap = new JSONObject(mValueTxt);
                                Map<String, Object> map = Util.jsonObjectToMap(jsonObjectFromMap);

                                zcBitmap = new ZCBitmap();
                                zcBitmap.setMetadata((HashMap<String, String>) map.get("json"));
                            } else {
                                zcBitmap = new ZCBitmap();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;

                    case ZCDataField.TYPE_BITMAP_LIST_WITH_METADATA:
                        try {
                            if (mValueTxt != null) {
                                JSONObject jsonObjectFromMap = new JSONObject(mValueTxt);
                                Map<String, Object> map = Util.jsonObjectToMap(jsonObjectFromMap);
                                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) map.get("json");
                                zcBitmapList = new ArrayList<>();

                                for (int i = 0; i < list.size(); i++) {
                                    ZCBitmap zcBitmap = new ZCBitmap();
                                    zcBitmap.setMetadata(list.get(i));
                                    zcBitmapList.add(zcBitmap);
                                }
                            } else {
                                zcBitmapList = new ArrayList<>();
                                ZCBitmap zcBitmap = new ZCBitmap();
                                zcBitmapList.add(zcBitmap);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case TYPE_TIMER:
                        if (mValueTxt != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(mValueTxt);
                                mValue = new ZCTimer(getElementId(), jsonObject);
                            } catch (JSONException e) {
                                Log.e("ZCDataField", e.getMessage());
                            }
                        }
                        break;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (mFieldType == TYPE_BITMAP || mFieldType == TYPE_BITMAP_WITH_METADATA) {
            loadBlob();
        }
        if (mFieldType == TYPE_BITMAP_LIST_WITH_METADATA) {
            loadBlobs();
        }
        if (mFieldType == TYPE_SOUND) {
            loadSoundBytes();
        }

        mIsLoaded = true;
        mIsDirty = false;
    }


    /**
     * When the field is dirty, works out the field type and column forms from the runtime class of
     * mValue and updates the row. Then, dirty or not, it drops the text form, clears the loaded
     * flag and writes any pending bytes. The saving flag brackets the whole call so that the media
     * names resolve to the "_new" paths for assigned records.
     */
    public void save() {
        saving = true;

        if (mIsDirty) {
            mValueTxt = null;
            // NaN marks "no number" so VALUE_NUM is left out of the update below; text is likewise
            // left out when null. A null value clears both columns.
            mValueNum = Double.NaN;
            mValueBlob = null;

            if (mValue != null) {
                // The first matching branch wins, so a class that passes two of these checks is
                // saved as the earlier type.
                if (mValue instanceof String) {
                    mFieldType = TYPE_TEXT;
                    mValueTxt = (String) mValue;

                } else if (mValue instanceof Number) {
                    // Double and Float give TYPE_NUMBER, Long gives TYPE_LONG, and every other
                    // Number (Integer, Short, BigDecimal and so on) gives TYPE_INTEGER. All of
                    // them are stored as a double, so a BigDecimal loads back as an Integer.
                    if (mValue instanceof Double || mValue instanceof Float) {
                        mFieldType = TYPE_NUMBER;
                    } else if (mValue instanceof Long) {
                        mFieldType = TYPE_LONG;
                    } else {
                        mFieldType = TYPE_INTEGER;
                    }
                    mValueNum = ((Number) mValue).doubleValue();

                } else if (mValue instanceof Boolean) {
                    // A Boolean is stored as 1.0 or 0.0 with TYPE_NUMBER, so it loads back as a
                    // Double, not a Boolean.
                    mFieldType = TYPE_NUMBER;
                    mValueNum = ((Boolean) mValue) ? 1.0 : 0.0;
                } else if (mValue instanceof Date) {
                    Date date = (Date) mValue;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date) mValue);

                    // Stored in seconds
                    mFieldType = TYPE_DATE;
                    // Integer division drops the milliseconds. For example, 1583366400999 ms is
                    // stored as 1583366400.0 and loads back as 1583366400000 ms.
                    mValueNum = Long.valueOf((date.getTime()) / 1000).doubleValue();
                } else if (mValue instanceof ZCMap) {
                    mFieldType = TYPE_MAP;
                    mValueTxt = mValue.toString();
                } else if (mValue instanceof ZCBitmap) {
                    // The image goes to the single media file, which is "_new" for assigned
                    // records because saving is true. The metadata becomes {"json": {...}} text.
                    // The bitmap is recycled after both are written.
                    mFieldType = TYPE_BITMAP_WITH_METADATA;
                    ZCBitmap zcBitmap = (ZCBitmap) mValue;
                    HashMap<String, String> imageMetadata = zcBitmap.getMetaData();
                    saveBlob(zcBitmap.getImageBitmap(), zcBitmap.getPhotoURL(), -1);

                    Map<String, Object> jsonMap = new HashMap<>();
                    jsonMap.put("json", new JSONObject(imageMetadata));
                    mValueTxt = new JSONObject(jsonMap).toString();
                    zcBitmap.recycle();
                } else if (mValue instanceof ArrayList) {
                    // Each ZCBitmap in the list is written to "media_<key>/media_<key>_<n>", where
                    // n is its position in the list plus one, so the first item becomes "_1". Its
                    // metadata is appended to the "json" array.
                    mFieldType = TYPE_BITMAP_LIST_WITH_METADATA;

                    Map<String, Object> jsonMap = new HashMap<>();
                    ArrayList<JSONObject> metaDataList = new ArrayList<>();
                    if (mValue != null) {
                        for (int i = 0; i < ((ArrayList) mValue).size(); i++) {
                            if (((ArrayList) mValue).get(i) instanceof ZCBitmap) {
                                ZCBitmap zcBitmap = (ZCBitmap) ((ArrayList) mValue).get(i);
                                HashMap<String, String> imageMetadata = zcBitmap.getMetaData();
                                Timber.i("getPhotoURL... " + zcBitmap.getPhotoURL());
                                saveBlob(zcBitmap.getImageBitmap(), zcBitmap.getPhotoURL(), i + 1);

                                metaDataList.add(new JSONObject(imageMetadata));
                                zcBitmap.recycle();
                            }
                        }
                        jsonMap.put("json", metaDataList);
                        mValueTxt = new JSONObject(jsonMap).toString();
                    }

                } else if (mValue instanceof Bitmap) {
                    // The image is compressed to PNG, where the quality argument has no effect.
                    // The bytes wait in mValueBlob until the row update has run, and saveBlob()
                    // writes them afterwards. An OutOfMemoryError leaves mValueBlob null, so no
                    // file is written.
                    mFieldType = TYPE_BITMAP;

                    try {
                        Bitmap aBitmap = (Bitmap) mValue;
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        boolean result = aBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                        ZLog.d("ZCDataField", "Compressing image to byte array result: " + result);

                        mValueBlob = outputStream.toByteArray();

                        outputStream.close();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (mValue instanceof ZCTimer) {
                    mFieldType = TYPE_TIMER;
                    ZCTimer timer = (ZCTimer) mValue;
                    // When the timer has no JSON, VALUE_TXT stays null and is left out of the
                    // update, so the column keeps its old text.
                    if (timer.getJsonString() != null) {
                        mValueTxt = timer.getJsonString();
                    }
                } else if (mValue instanceof byte[]) {
                    // Raw bytes are treated as sound and written to the media file by saveBlob()
                    // after the row update.
                    mFieldType = TYPE_SOUND;
                    mValueBlob = (byte[]) mValue;
                } else if (mValue instanceof Map || mValue instanceof Object[]) {
                    mFieldType = TYPE_JSON;
                    Map<String, Object> jsonMap = new HashMap<>();

                    // A Map becomes a JSONObject and an Object[] becomes a JSONArray, and either
                    // is wrapped under "json". For example, {a=1} is stored as {"json":{"a":1}},
                    // and load() returns the inner value.
                    jsonMap.put("json", mValue instanceof Map ? new JSONObject((Map) mValue) : new JSONArray(Arrays.asList((Object[]) mValue)));
                    mValueTxt = new JSONObject(jsonMap).toString();
                } else if (mValue instanceof BlueThermDataScriptableObject) {
                    mFieldType = TYPE_JSON;
                    // This text is stored without the "json" wrapper.
                    mValueTxt = ((BlueThermDataScriptableObject) mValue).createJson().toString();
                } else if (mValue instanceof JsonObject) {
                    mFieldType = TYPE_JSON;

                    // serializeNulls keeps members that have null values as explicit nulls in the
                    // stored text.
                    GsonBuilder builder = new GsonBuilder();
                    builder.serializeNulls();
                    Gson gson = builder.create();
                    mValueTxt = gson.toJson(mValue);

                } else if (mValue instanceof FormData.MediaData) {
                    // Media data is given this field's media file as its destination before
                    // getData() is called. No text or number is set for it.
                    mFieldType = TYPE_BITMAP;
                    ((FormData.MediaData) mValue).setDestination(getMediaFile());
                    ((FormData.MediaData) mValue).getData();
                } else {
                    // For an unrecognised class, mFieldType keeps its old value, the text is null
                    // and the number is NaN, so only the ids and the type are written.
                    ZLog.e("ZCDataField", "Invalid type for storing to database");
                    Log.e("ZCDataField", "Invalid type for storing to database");
                }
            }

            SQLiteDatabase db = EMApplication.getWriteableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("PAGE_ID", mPageId);
            cv.put("ELEMENT_ID", mElementId);
            cv.put("RECORD_ID", mRecordId);
            cv.put("FIELD_TYPE", mFieldType);

            // A null text leaves the column out of the update, so the old text stays, unless the
            // null-value step below clears it.
            if (mValueTxt != null) {
                cv.put("VALUE_TXT", mValueTxt);
            }

            // Double.equals treats NaN as equal to NaN, which is why this test works where ==
            // would not. A NaN here means no number was derived, so VALUE_NUM is left unchanged.
            if (!mValueNum.equals(Double.NaN)) {
                cv.put("VALUE_NUM", mValueNum);
            }
            // A null value writes NULL to both columns. Any existing media file is left on disk.
            if (mValue == null) {
                cv.putNull("VALUE_TXT");
                cv.putNull("VALUE_NUM");
            }

            db.update("ZCDataField", cv, "ID=?", new String[]{Long.toString(mPrimaryKey)});
            mIsDirty = false;
        }
        // The text form is dropped and the loaded flag cleared whether or not a write happened, so
        // the next load() reads the row again.
        mValueTxt = null;
        mIsLoaded = false;

        // write a pending blob to the media file
        if (mValueBlob != null) {
            saveBlob();
        }
        saving = false;
    }

    /**
     * Writes mValueBlob to getMediaFile(), creating the file if needed and overwriting it
     * otherwise. During save() the saving flag makes this the "_new" path for assigned records.
     * Whatever the outcome, it clears the pending bytes and the blob-loaded flag, so the next
     * loadBlob() reads the disk again.
     */
    public void saveBlob() {
        boolean success = false;

        Log.d("ZCDataField", "saving blob for " + mPrimaryKey);
        File mediaFile = getMediaFile();

        if (mediaFile != null) {
            try {
                if (!mediaFile.exists()) {
                    success = mediaFile.createNewFile();
                } else {
                    success = true;
                }

                if (success) {
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    fos.write(mValueBlob);
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                ZLog.d("ZCDataField", "Could not save media file: " + e.getMessage());
                success = false;
            }
        }

        if (!success) {
            ZLog.d("ZCDataField", "Media is not saved");
        }

        mValueBlob = null;
        mIsBlobLoaded = false;
    }

    /**
     * An index of -1 writes the single media file; any other index writes numbered file n inside
     * the field's media folder. The bitmap is scaled first and then compressed. On success, a
     * non-null download URL is linked to the file name in ZCDataFieldBlob. A null bitmap writes
     * nothing, but the pending bytes and the blob-loaded flag are still cleared.
     */
    public void saveBlob(Bitmap bitmap, String downloadURL, int index) {
        boolean success = false;

        if (bitmap != null) {
            File mediaFile = null;

            if (index == -1) {
                mediaFile = getMediaFile();
            } else {
                mediaFile = getMediaFile(index);
            }

            if (mediaFile != null) {
                try {
                    if (!mediaFile.exists()) {
                        success = mediaFile.createNewFile();
                    } else {
                        success = true;
                    }

                    // Scaling happens before compression. It reads the same "imageSize" preference
                    // that picks the format below.
                    bitmap = scaleBitmap(bitmap);

                    if (success) {
                        FileOutputStream fos = new FileOutputStream(mediaFile, false);

                        //get compress value.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
                        String imageSizeValue = settings.getString("imageSize", "1");

                        // Only the "3" setting is stored as JPEG at quality 80. All other settings
                        // use PNG, which ignores the quality value.
                        if (imageSizeValue.equals("3")) { //extra large
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        fos.flush();
                        fos.close();
                    }
                } catch (Exception e) {
                    ZLog.d("ZCDataField", "Could not save media file: " + e.getMessage());
                    success = false;
                }
            }

            if (success) {
                if (downloadURL != null) {
                    saveMediaFileToBlobForDownloadURL(downloadURL, mediaFile.getName());
                } else {
                    Timber.e("Saved file is new not from the server");
                }
            } else {
                ZLog.d("ZCDataField", "Media is not saved");
            }
        }

        mValueBlob = null;
        mIsBlobLoaded = false;
    }

    /**
     * Inserts a link row with this field's ID and the download URL. MEDIA_FILE and VALUE_BLOB are
     * left to the table's defaults, and saveMediaFileToBlobForDownloadURL() fills MEDIA_FILE
     * later.
     */
    public void saveDataLink(String downloadURL) {
        SQLiteDatabase db = EMApplication.getDatabase();

        ContentValues cv = new ContentValues();
        cv.put("DATA_FIELD_ID", this.mPrimaryKey);
        cv.put("DOWNLOAD_URL", downloadURL);
        db.insert("ZCDataFieldBlob", null, cv);
    }

    /**
     * Joins elements to the fields on the same page and element, and then to their blob rows. It
     * keeps elements of the given data type whose MEDIA_FILE is not -1. Under SQL rules, a NULL
     * MEDIA_FILE also fails the != test, so those rows are left out too. Rows with a null or empty
     * URL are skipped.
     */
    public static ArrayList<UploadedMedia> getBlobURLsFromDataFieldByDataTypeWithMedia(long pageId, int dataType) {
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.rawQuery("SELECT df.ID, df.ELEMENT_ID,df.FIELD_TYPE, dfb.DOWNLOAD_URL FROM ZCElement AS e inner join ZCDataField AS df ON e.ID = df.ELEMENT_ID AND e.PAGE_ID = df.PAGE_ID inner join ZCDataFieldBlob AS dfb ON df.ID = dfb.DATA_FIELD_ID WHERE e.PAGE_ID=? AND e.DATA_TYPE=? AND dfb.MEDIA_FILE!=-1", new String[]{Long.toString(pageId), Integer.toString(dataType)});

        try {
            ArrayList<UploadedMedia> blobURLsFromDataFieldByDataTypeWithMedia = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    long elementId = cursor.getLong(1);
                    int fieldType = cursor.getInt(2);
                    String downloadURL = cursor.getString(3);
                    if (downloadURL != null && downloadURL.length() > 0) {
                        UploadedMedia uploadedMedia = new UploadedMedia(id, elementId, fieldType, downloadURL);
                        blobURLsFromDataFieldByDataTypeWithMedia.add(uploadedMedia);
                    }
                } while (cursor.moveToNext());
            }

            return blobURLsFromDataFieldByDataTypeWithMedia;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns each distinct URL of the given data field whose MEDIA_FILE is -1, wrapped as {"url":
     * "<url>"}. Null and empty URLs are skipped. The parameter is the data field's row ID.
     */
    public static ArrayList<JsonObject> getBlobURLsWithoutMediaByDataFieldId(long uuid) {
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.rawQuery("SELECT DISTINCT DOWNLOAD_URL FROM ZCDataFieldBlob WHERE DATA_FIELD_ID=? AND MEDIA_FILE=-1", new String[]{Long.toString(uuid)});
        ArrayList<JsonObject> blobURLs = new ArrayList<>();

        try {
            Timber.e("cursor: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    String url = cursor.getString(0);
                    Timber.e("url: " + url);

                    if (url != null && url.length() > 0) {
                        JsonObject object = new JsonObject();
                        object.addProperty("url", url);
                        blobURLs.add(object);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return blobURLs;
    }

    public static ZCDataField getDataFieldFromLatestRecord(long pageId, long elementId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        long lastRecordId = -1;

        // Grouping by PAGE_ID means a page with no records returns no row, so the ID falls back to
        // 0 and no field is looked up.
        Cursor c = db.query("ZCDataRecord", new String[]{"MAX(ID)"}, "PAGE_ID = ?", new String[]{Long.toString(pageId)}, "PAGE_ID", null, null);

        try {
            if (c.moveToFirst()) {
                lastRecordId = c.getLong(0);
            } else {
                lastRecordId = 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        ZCDataField field = null;

        if (lastRecordId > 0) {
            field = getDataFieldForRecord(lastRecordId, elementId);
        }
        return field;
    }

    /**
     * Returns a field for the first row that matches the record and element, or null. The field is
     * not loaded.
     */
    public static ZCDataField getDataFieldForRecord(long recordId, long elementId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.query("ZCDataField", new String[]{"ID"}, "RECORD_ID=? AND ELEMENT_ID=?", new String[]{Long.toString(recordId), Long.toString(elementId)}, null, null, null);

        try {
            ZCDataField field = null;

            if (c.moveToFirst()) {
                field = new ZCDataField(c.getLong(0));
            }

            return field;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static List<Long> getDataFieldIdsofFieldTypeForRecordIs(Integer[] fieldTypes, long recordId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        List<Long> dataFieldIds = new ArrayList<>();
        // The field types are joined into the IN list as text. For example, {3, 10, 12} becomes
        // "FIELD_TYPE IN (3,10,12)". Only the record ID is passed as a bound argument.
        String ids = TextUtils.join(",", fieldTypes);
        Cursor c = db.query("ZCDataField", new String[]{"ID"}, "FIELD_TYPE IN (" + ids + ") AND RECORD_ID=?", new String[]{String.valueOf(recordId)}, null, null, null);

        try {
            while (c.moveToNext()) {
                long dataFieldId = c.getLong(c.getColumnIndex("ID"));
                dataFieldIds.add(dataFieldId);
            }
        } finally {
            if (c != null) {
                c.close();
            }

        }

        return dataFieldIds;
    }

    /**
     * Returns one field for each row of the record, none of them loaded. The array is empty when
     * the record has no rows.
     */
    public static ZCDataField[] getDataFieldsForRecord(long recordId) {
        ArrayList<ZCDataField> fields = new ArrayList<>();

        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM ZCDataField WHERE RECORD_ID=?", new String[]{Long.toString(recordId)});

        try {
            if (c.moveToFirst()) {
                do {
                    fields.add(new ZCDataField(c.getLong(0)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return fields.toArray(new ZCDataField[fields.size()]);
    }

    /**
     * Finds a record whose field for this page and element matches the value: a String against
     * VALUE_TXT, a Number against VALUE_NUM through its toString(), and a Date as explained below.
     * The result is 0 when nothing matches.
     */
    public static long getRecordIdWithLookupData(Object value, long pageId, long elementId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = null;

        if (value instanceof String) {
            cursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_TXT=?", new String[]{Long.toString(pageId), Long.toString(elementId), value.toString()});
        } else if (value instanceof Number) {
            cursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_NUM=?", new String[]{Long.toString(pageId), Long.toString(elementId), value.toString()});
        } else if (value instanceof Date) {
            Date date = (Date) value;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            int h = cal.get(Calendar.HOUR_OF_DAY);
            int m = cal.get(Calendar.MINUTE);
            int s = cal.get(Calendar.SECOND);

            if (h == 0 && m == 0 && s == 0) {
                // Midnight dates are matched as "year-month-day" text, where Calendar.MONTH is
                // zero-based: 5 March 2020 becomes "2020-2-5", or as the seconds that save() stores.
                cursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND (VALUE_TXT=? OR VALUE_NUM=?)", new String[]{Long.toString(pageId), Long.toString(elementId), year + "-" + month + "-" + day, Long.toString(date.getTime() / 1000)});
            } else {
                // Other dates are compared as seconds, as save() stores them in VALUE_NUM.
                cursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_NUM=?", new String[]{Long.toString(pageId), Long.toString(elementId), Long.toString(date.getTime() / 1000)});
            }
        }

        long record = 0;
        try {
            if (cursor.moveToFirst()) {

                // Each row overwrites the previous one, so the last matching row's record ID is
                // returned.
                do {
                    record = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // unsupported value types leave no cursor; the last record found so far is returned
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Collects VALUE_TXT from every field of this element across all records, ordered by the
     * record's SERVER_ID. Fields saved as numbers or dates have no text and add null entries.
     */
    public static ArrayList<Object> getValuesForLookupRecords(long mLookupElementId) {
        ArrayList<Object> list = new ArrayList<>();
        SQLiteDatabase db = EMApplication.getDatabase();

        Cursor cursor = db.rawQuery("Select ZCDataRecord.SERVER_ID, ZCDataField.VALUE_TXT From ZCDataField INNER JOIN ZCDataRecord on ZCDataRecord.ID = ZCDataField.RECORD_ID WHERE ZCDataField.ELEMENT_ID=? ORDER BY ZCDataRecord.SERVER_ID ASC", new String[]{String.valueOf(mLookupElementId)});

        try {
            int index;
            while (cursor.moveToNext()) {
                index = cursor.getColumnIndex("VALUE_TXT");
                list.add(cursor.getString(index));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The page, element and record setters mark the field dirty only when the ID actually changes.
     */
    public void setElementId(long elementId) {
        if (mElementId == elementId) return;

        mIsDirty = true;

        mElementId = elementId;
    }

    /**
     * Does not mark the field dirty. Once save() runs on a dirty field, it works out the type
     * again from the value and replaces this one.
     */
    public void setFieldType(int fieldType) {
        mFieldType = fieldType;
    }

    public void setPageId(long pageId) {
        if (mPageId == pageId) return;

        mIsDirty = true;

        mPageId = pageId;
    }

    public void setRecordId(long recordId) {
        if (mRecordId == recordId) return;

        mIsDirty = true;
        mRecordId = recordId;
    }

    /**
     * Uses equals(), so passing back the same object after changing it in place does not mark the
     * field dirty, and save() then writes nothing.
     */
    public void setValue(Object value) {
        if (mValue == null && value == null)
            return;

        if (mValue != null && mValue.equals(value))
            return;

        mIsDirty = true;
        mValue = value;
    }

    public void setElementType(int elementType) {
    }

    @Override
    public String toString() {
        return "ZCDataField{" +
                "mPrimaryKey=" + mPrimaryKey +
                ", mPageId=" + mPageId +
                ", mElementId=" + mElementId +
                ", mRecordId=" + mRecordId +
                ", mValue=" + mValue +
                ", mFieldType=" + mFieldType +
                '}';
    }

    /**
     * Fits the bitmap so that its longest side is no more than the limit for the "imageSize"
     * preference: 0 gives 250, 1 gives 500, 2 gives 1000, and any other number uses a resource
     * value. A preference that is not a number throws NumberFormatException. For example,
     * 2000x1500 at setting 1 has a factor of 4.0 and becomes 500x375, and 1200x900 at setting 2
     * has a factor of 1.2 and becomes 1000x750.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {
        int maxpixel = 0;

        Context appContext = EMApplication.getInstance().getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        int imageSizeValue = Integer.parseInt(settings.getString("imageSize", "1"));

        if (imageSizeValue == 0) { //small
            maxpixel = 250;
        } else if (imageSizeValue == 1) { //medium
            maxpixel = 500;
        } else if (imageSizeValue == 2) { //large
            maxpixel = 1000;
        } else {
            maxpixel = appContext.getResources().getInteger(R.integer.extra_large_image_size);
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        // Determine how much to scale down the image
        int photoW = bitmap.getWidth();
        int photoH = bitmap.getHeight();

        int longestSide = photoW >= photoH ? photoW : photoH;
        double scaleFactor = 1.0;
        // Images already within the limit keep a factor of 1.0, so they keep their size.
        if (longestSide > maxpixel) {
            scaleFactor = (double) longestSide / maxpixel;
        }

        bmOptions.inSampleSize = (int) Math.round(scaleFactor);
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmOptions.inDither = false;

        return Bitmap.createScaledBitmap(bitmap, (int) Math.round(photoW / scaleFactor), (int) Math.round(photoH / scaleFactor), true);

    }

    /**
     * Loads both fields first, printing a stack trace if that fails. Null values sort before
     * non-null ones. Fields of different types compare by toString(), so an Integer 10 and a Long
     * 9 compare as "10" against "9", and 10 sorts first. Bitmap, sound, timer and other types
     * compare as equal.
     */
    @Override
    public int compareTo(ZCDataField anotherField) {
        if (anotherField == null)
            return 1;

        try {
            load();
            anotherField.load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mValue == null && anotherField.getValue() == null) {
            return 0;
        }

        if (mValue == null) {
            return -1;
        }

        if (anotherField.getValue() == null) {
            return 1;
        }

        if (mFieldType != anotherField.getFieldType()) {
            return mValue.toString().compareTo(anotherField.getValue().toString());
        }

        switch (mFieldType) {
            case TYPE_TEXT:
            case TYPE_JSON:
                // A JSON value is a map or JsonObject, so both sides compare as text.
                return mValue.toString().compareTo(anotherField.getValue().toString());
            case TYPE_NUMBER:
            case TYPE_INTEGER:
            case TYPE_LONG:
                // This case is reached only when both fields have the same numeric type. A
                // TYPE_INTEGER and a TYPE_LONG pair is caught above and compared as text.
                return Double.compare(((Number) mValue).doubleValue(), ((Number) anotherField.getValue()).doubleValue());
            case TYPE_DATE:
                return ((Date) mValue).compareTo((Date) anotherField.getValue());
            case TYPE_MAP:
                return ((ZCMap) mValue).compareTo((ZCMap) anotherField.getValue());
            default:
                return 0;
        }
    }


    /**
     * If no blob row yet holds this file name, the name is written to the row that has this URL
     * and this field. Otherwise, the row of this field that holds the name gets the new URL. For
     * example, the first save of "media_42_1" fills MEDIA_FILE on the URL row, and a later save
     * with another URL replaces that row's URL. Any error is printed and ignored.
     */
    public void saveMediaFileToBlobForDownloadURL(String downloadURL, String filename) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.rawQuery("SELECT MEDIA_FILE FROM ZCDataFieldBlob WHERE MEDIA_FILE=?", new String[]{filename});
        try {
            if (cursor != null && cursor.getCount() <= 0) {
                Timber.i(filename + " Not exist in table so ***update File****");
                ContentValues cvone = new ContentValues();
                cvone.put("MEDIA_FILE", filename);

                db.update("ZCDataFieldBlob", cvone, "DOWNLOAD_URL=? AND DATA_FIELD_ID=?", new String[]{downloadURL, String.valueOf(this.mPrimaryKey)});
            } else {
                Timber.i(filename + "already exist in table so  ***update URL****");
                ContentValues cvone = new ContentValues();
                cvone.put("DOWNLOAD_URL", downloadURL);

                db.update("ZCDataFieldBlob", cvone, "MEDIA_FILE=? AND DATA_FIELD_ID=?", new String[]{filename, String.valueOf(this.mPrimaryKey)});
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Picks file "media_<id>_<index>" inside the folder "media_<id>", creating the folder if
     * needed. For assigned records a "_new" file is used while saving or when present; otherwise
     * the plain file is used. If the folder cannot be made, the folder itself is returned.
     */
    public File getMediaFile(int index) {
        String filename = "media_" + mPrimaryKey;
        String folderName = "/" + filename;
        // File treats the leading "/" in the child name as relative to the media folder, giving
        // "<media folder>/media_<key>".
        File folder = new File(EMApplication.getMediaFolder(), folderName);
        boolean success = false;

        // mkdirs() also creates missing parents. It returns false if the folder could not be made.
        if (!folder.exists()) {
            Timber.e("getMediaFile(" + index + "): CREATE FOLDER =>");
            success = folder.mkdirs();

        } else {
            success = true;
        }

        // For example, key 42 and index 2 give the file "media_42_2" in the folder "media_42", and
        // "media_42_2_new" for an assigned record.
        filename = filename + "_" + index;

        if (success) {

            File file = new File(folder.getPath(), filename);
            mediaFilePath = file.getPath();

            // Outside assigned records, an existing numbered file is returned at once.
            if (file.exists() && !belongsToAssignedRecord) {
                Timber.e("1.getMediaFile(" + index + "): file exists? TRUE => " + file.getName());
                return file;
            }

            if (belongsToAssignedRecord) {
                file = new File(folder.getPath(), filename + "_new");
                mediaFilePath = file.getPath();

                if (saving) {
                    Timber.e("2.getMediaFile() saving:" + file.getName());
                    return file;
                }

                if (file.exists()) {
                    Timber.e("2. getMediaFile(): file.exists()? TRUE =>" + mediaFilePath);
                    return file;
                }
            }

            // When nothing else matched, the plain numbered name is returned even if the file does
            // not exist, so that callers can create it.
            file = new File(folder.getPath(), filename);
            mediaFilePath = file.getPath();
            Timber.e("3.getMediaFile(" + index + ")" + file.exists() + "=>" + file.getName());
            return file;
        }

        mediaFilePath = folder.getPath();
        Timber.e("getMediaFile(" + index + "): NEW=> " + folder.getName());
        return folder;
    }
}
