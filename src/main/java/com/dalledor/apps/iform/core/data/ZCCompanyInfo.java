/*
 * Caches the app's single company-info row from the ZCCompanyInfo table in an object shared
 * through getSharedCompanyInfo. That method builds the object for row 1, inserts a row when the
 * stored name is empty, and then calls load. load reads every column once and sets a loaded flag,
 * and most setters change a field and raise a dirty flag. save writes all persisted columns back
 * only while the record is dirty, then drops the name, texts, images and tokens and clears the
 * loaded flag, so the next load re-reads the row. Color getters parse stored color strings into
 * ints, with fallback colors.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

public class ZCCompanyInfo {

	/**
	 * Shared instance handed out by getSharedCompanyInfo. It is created under the class lock and
	 * replaced only by getNewSharedCompanyInfo.
	 */
	private static ZCCompanyInfo _ci;

	/**
	 * Row ID used in the ID=? clause of the constructor, load and save. insertIntoDatabase
	 * overwrites it with the new row's ID.
	 */
	private long _primaryKey;
	private int _version = 0;
	private String _name = "";
	private String _title;

	private String _faqURL;
	private String _faqFilePath;
	private String _homeMessageURL;
	private String _homeMessageFilePath;

	private Bitmap _background;
	private Bitmap _backgroundLandscape;
	private Bitmap _appBackground;
	private Bitmap _appBackground2;
	private Bitmap _doneButton;
	private Bitmap _syncButton;

	private String _baseColor;
	private String _topTextColor;
	private String _textColor;
	private String _textHighlightColor;

	private String _serverId;

	private int _appIdleTimeout;
	private String _rsaPublicKey;
	private String mButtonTextColor;
	private boolean mShowSubmitButton;
    private boolean mEnableButtonTextColor;

	private int _loginFailCount;

	private String _dropboxAccessToken;
	private String _dropboxTokenSecret;

	/**
	 * Filled by load from a comma-separated column. It stays null until load reads a row or
	 * setOldServerIdList is called.
	 */
	private String[] _oldServerIdList;

	/**
	 * True once load has filled the fields from the row, or once insertIntoDatabase has created
	 * the row. While it is set, load returns at once; save resets it so the next load reads the
	 * row again.
	 */
	private boolean _loaded = false;
	/**
	 * Set by most setters when a value actually changes. save writes only while it is true, and
	 * clears it only when exactly one row was updated.
	 */
	private boolean _dirty = false;
	/**
	 * Kept only in memory: neither load nor save touches it, and equals ignores it.
	 */
	private List<DynamicAttribute> dynamicAttributes = new ArrayList<DynamicAttribute>();
	private int _recordsDownloadSize;
	private int _locationUpdateInMeters;
	private long _profileId;

	private int mSyncThreshold;
	private int recordsDownloadSize;

	/**
	 * Reads just the NAME column so getSharedCompanyInfo can tell whether the row exists. When no
	 * row matches, _name keeps its default empty string.
	 */
	public ZCCompanyInfo(int primaryKey) {
		_primaryKey = primaryKey;
		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("ZCCompanyInfo", new String[] { "NAME" }, "ID=?", new String[] { Long.toString(_primaryKey) }, null, null, null);
			if (cursor.moveToFirst()) {
				_name = cursor.getString(0);
			}
			// Only the name was read, so the object stays unloaded and the first load call fetches
			// every column.
			_loaded = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Builds an object without touching the database. _loaded stays false, so a later load reads
	 * the row with this key.
	 */
	public ZCCompanyInfo(int primaryKey, String name) {
		_primaryKey = primaryKey;
		_name = name;
	}

	/**
	 * Returns defaultColor for null or empty input, and whenever Color.parseColor rejects the
	 * string by throwing. Example: "#FF0000" gives opaque red, while "#12" falls back to
	 * defaultColor.
	 */
	private int getColorInt(String hexColor, int defaultColor) {
		if (null == hexColor || hexColor.length() <= 0) {
			return defaultColor;
		}
		else {
			try {
				return Color.parseColor(hexColor);
			}
			catch (Exception e) {
				return defaultColor;
			}
		}
	}

	/**
	 * Drops the cached instance so the following getSharedCompanyInfo builds a fresh one and reads
	 * the row again.
	 */
	public static ZCCompanyInfo getNewSharedCompanyInfo() {
		_ci = null;
		return getSharedCompanyInfo();
	}

	/**
	 * Creates the instance at most once under the class lock, but calls load on every call. load
	 * returns early when the fields are already loaded.
	 */
	public static ZCCompanyInfo getSharedCompanyInfo() {
		synchronized (ZCCompanyInfo.class) {
			if (_ci == null) {
				_ci = new ZCCompanyInfo(1);
				// An empty name means either no row with ID 1 or a row whose NAME is empty, and
				// both cases insert a new row whose ID replaces the primary key. A null NAME skips
				// the insert.
				if (_ci.getName() != null && _ci.getName().length() == 0) {
					_ci.insertIntoDatabase();
				}
			}
		}
		// Runs outside the lock. Right after insertIntoDatabase the instance is already marked
		// loaded, so this call reads nothing.
		_ci.load();
		return _ci;
	}

	/**
	 * Returns true when either the stored version or the stored profile ID differs from the given
	 * one. Example: with stored version 3 and profile 7, a call with (3, 8) returns true and (3,
	 * 7) returns false.
	 */
	public static boolean shouldDownloadCompanyInfo(int version, long profileId) {
		ZCCompanyInfo currentCompanyInfo = getSharedCompanyInfo();
		if (currentCompanyInfo.getVersion() != version) {
			return true;
		}
		else {
			return (currentCompanyInfo.getProfileId() != profileId);
		}
	}

	public Bitmap getAppBackground() {
		return _appBackground;
	}

	public int getAppIdleTimeout() {
		return _appIdleTimeout;
	}

	/**
	 * Falls back to the title_background_solid resource color when the stored base color is
	 * missing or unparseable.
	 */
	public int getBaseColorInt() {
		return getColorInt(_baseColor, EMApplication.sInstance.getResources().getColor(R.color.title_background_solid));
	}

	/**
	 * Reads the button text color string, with black as the fallback. Whether
	 * mEnableButtonTextColor is set plays no part here.
	 */
	public int getButtonColorInt() {
		return getColorInt(mButtonTextColor, Color.parseColor("black"));
	}

	public String getDropboxAccessToken() {
		return _dropboxAccessToken;
	}

	public List<DynamicAttribute> getDynamicAttributes() {
		return dynamicAttributes;
	}

    public boolean getEnableButtonTextColor() {
        return mEnableButtonTextColor;
    }

	public String getFaqFilePath() {
		return _faqFilePath;
	}

	public String getFaqUrl() {
		return _faqURL;
	}

	public String getName() {
		return _name;
	}

	public long getProfileId() {
		return _profileId;
	}

	public int getRecordsDownloadSize() {
		return _recordsDownloadSize;
	}

	public String getRsaPublicKey() {
		return _rsaPublicKey;
	}

	public boolean getShowSubmitButton() {
		return mShowSubmitButton;
	}

	public int getSyncThreshold() {
		return mSyncThreshold;
	}

	public int getTextColorInt() {
		return getColorInt(_textColor, Color.parseColor("black"));
	}

	public int getTextHighlightColorInt() {
		return getColorInt(_textHighlightColor, Color.parseColor("white"));
	}

	public String getTitle() {
		return _title;
	}

	public int getTopTextColorInt() {
		return getColorInt(_topTextColor, EMApplication.sInstance.getResources().getColor(R.color.title_text));
	}

	public int getVersion() {
		return _version;
	}

	/**
	 * Inserts a row holding only NAME and takes the returned row ID as the new primary key.
	 * Marking the object loaded keeps load from querying the other columns, which are still empty.
	 */
	public void insertIntoDatabase() {
		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("NAME", _name);
		_primaryKey = db.insert("ZCCompanyInfo", null, values);
		_loaded = true;
	}

	/**
	 * Fills every persisted field from the row matching _primaryKey, once per load cycle. If no
	 * row matches, or a read throws, _loaded stays false and the next call tries again; a thrown
	 * exception is only printed.
	 */
	public void load() {
		if (_loaded) {
			return;
		}

		SQLiteDatabase db = EMApplication.getCompanyInfoReadableDatabase();

		Cursor cursor = null;
		try {

			// Columns 0 to 26 are read below by position, so their order here must match the
			// getInt and getString indexes. The last four are looked up by name.
			cursor = db.query("ZCCompanyInfo", new String[] { "VERSION", "NAME", "TITLE", "FAQURL", "FAQFILEPATH", "HOMEMESSAGEURL", "HOMEMESSAGEFILEPATH", "BACKGROUND", "BACKGROUNDLANDSCAPE", "APPBACKGROUND", "APPBACKGROUND2", "DONEBUTTON", "SYNCBUTTON", "BASE_COLOR", "TOP_TEXT_COLOR", "TEXT_COLOR", "TEXT_HL_COLOR", "APP_IDLE_TIMEOUT", "RSA_PUB_KEY", "LOGIN_FAIL_COUNT", "DROPBOX_ACCESS_TOKEN", "DROPBOX_TOKEN_SECRET", "RECORDS_DOWNLOAD_SIZE", "LOCATION_UPDATE_IN_METERS", "PROFILE_ID", "SERVER_ID", "OLD_SERVER_ID_LIST", "BUTTON_TEXT_COLOR",
					"SHOW_SUBMIT_BUTTON", "ENABLE_BUTTON_TEXT_COLOR", "SYNC_THRESHOLD" }, "ID=?", new String[] { Long.toString(_primaryKey) }, null, null, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				_version = cursor.getInt(0);
				_name = cursor.getString(1);
				_title = cursor.getString(2);
				_faqURL = cursor.getString(3);
				_faqFilePath = cursor.getString(4);
				_homeMessageURL = cursor.getString(5);
				_homeMessageFilePath = cursor.getString(6);
				// Each image blob is decoded only when present; a null blob leaves the field as it
				// was. BitmapFactory returns null for bytes it cannot decode.
				byte[] imgBlobArray = cursor.getBlob(7);
				if (null != imgBlobArray) {
					_background = BitmapFactory.decodeByteArray(imgBlobArray, 0, imgBlobArray.length);
				}

				ZLog.d("EM2", "Blob is: " + imgBlobArray);
				ZLog.d("EM2", "Background image: " + _background);

				imgBlobArray = cursor.getBlob(8);
				if (null != imgBlobArray) {
					_backgroundLandscape = BitmapFactory.decodeByteArray(imgBlobArray, 0, imgBlobArray.length);
				}

				imgBlobArray = cursor.getBlob(9);
				if (null != imgBlobArray) {
					_appBackground = BitmapFactory.decodeByteArray(imgBlobArray, 0, imgBlobArray.length);
				}

				imgBlobArray = cursor.getBlob(10);
				if (null != imgBlobArray) {
					_appBackground2 = BitmapFactory.decodeByteArray(imgBlobArray, 0, imgBlobArray.length);
				}

				imgBlobArray = cursor.getBlob(11);
				if (null != imgBlobArray) {
					_doneButton = BitmapFactory.decodeByteArray(imgBlobArray, 0, imgBlobArray.length);
				}

				imgBlobArray = cursor.getBlob(12);
				if (null != imgBlobArray) {
					_syncButton = BitmapFactory.decodeByteArray(imgBlobArray, 0, imgBlobArray.length);
				}

				_baseColor = cursor.getString(13);
				_topTextColor = cursor.getString(14);
				_textColor = cursor.getString(15);
				_textHighlightColor = cursor.getString(16);
				_appIdleTimeout = cursor.getInt(17);
				_rsaPublicKey = cursor.getString(18);
				// The cached key is the string returned by Util.getRsaString, and save writes that
				// value back to RSA_PUB_KEY.
				if (null != _rsaPublicKey) {
					_rsaPublicKey = Util.getRsaString(_rsaPublicKey);
				}
				_loginFailCount = cursor.getInt(19);
				_dropboxAccessToken = cursor.getString(20);
				_dropboxTokenSecret = cursor.getString(21);
				_recordsDownloadSize = cursor.getInt(22);
				_locationUpdateInMeters = cursor.getInt(23);
				_profileId = cursor.getLong(24);
				_serverId = cursor.getString(25);
				String oldServerIdList = cursor.getString(26);
				// Null or empty gives an empty array; otherwise the value is split on commas, so
				// "a,b" becomes {"a", "b"}.
				_oldServerIdList = ((null == oldServerIdList || oldServerIdList.length() == 0) ? new String[0] : oldServerIdList.split(","));
                mButtonTextColor = cursor.getString(cursor.getColumnIndex("BUTTON_TEXT_COLOR"));

                // Only exactly 1 shows the submit button, while any positive value enables the
                // button text color. A stored 2 gives show false and enable true.
                if(cursor.getInt(cursor.getColumnIndex("SHOW_SUBMIT_BUTTON")) == 1) mShowSubmitButton = true; else mShowSubmitButton = false;
                if(cursor.getInt(cursor.getColumnIndex("ENABLE_BUTTON_TEXT_COLOR")) > 0) mEnableButtonTextColor = true; else mEnableButtonTextColor = false;
				mSyncThreshold = cursor.getInt(cursor.getColumnIndex("SYNC_THRESHOLD"));
				// Set only after every column was read, so a read cut short by an exception leaves
				// the object unloaded.
				_loaded = true;
				_dirty = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// cursor has to be closed in finally block to avoid memory leak.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Writes all persisted fields to the row only when dirty, then always releases the large
	 * fields, whether or not anything was written. A caller that keeps using this object must call
	 * load again to get the name, images and tokens back.
	 */
	public void save() {
		if (_dirty) {
			SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("VERSION", _version);
			values.put("NAME", _name);

			values.put("TITLE", _title);

			values.put("FAQURL", _faqURL);

			values.put("FAQFILEPATH", _faqFilePath);

			values.put("HOMEMESSAGEURL", _homeMessageURL);

			values.put("HOMEMESSAGEFILEPATH", _homeMessageFilePath);

			// Null images are stored as NULL columns, and load then leaves those fields untouched.
			values.put("BACKGROUND", _background != null ? Util.getBitmapAsByteArray(_background) : null);
			values.put("BACKGROUNDLANDSCAPE", _backgroundLandscape != null ? Util.getBitmapAsByteArray(_backgroundLandscape) : null);
			values.put("APPBACKGROUND", _appBackground != null ? Util.getBitmapAsByteArray(_appBackground) : null);
			values.put("APPBACKGROUND2", _appBackground2 != null ? Util.getBitmapAsByteArray(_appBackground2) : null);
			values.put("SYNCBUTTON", _syncButton != null ? Util.getBitmapAsByteArray(_syncButton) : null);
			values.put("DONEBUTTON", _doneButton != null ? Util.getBitmapAsByteArray(_doneButton) : null);

			values.put("BASE_COLOR", _baseColor);
			values.put("TOP_TEXT_COLOR", _topTextColor);
			values.put("TEXT_COLOR", _textColor);
			values.put("TEXT_HL_COLOR", _textHighlightColor);

			values.put("APP_IDLE_TIMEOUT", _appIdleTimeout);
			values.put("RSA_PUB_KEY", _rsaPublicKey);
			values.put("LOGIN_FAIL_COUNT", _loginFailCount);
			values.put("DROPBOX_ACCESS_TOKEN", _dropboxAccessToken);
			values.put("DROPBOX_TOKEN_SECRET", _dropboxTokenSecret);

			values.put("RECORDS_DOWNLOAD_SIZE", _recordsDownloadSize);
			values.put("LOCATION_UPDATE_IN_METERS", _locationUpdateInMeters);
			values.put("PROFILE_ID", _profileId);
			values.put("SERVER_ID", _serverId);
			// Reads the array's length, so the list must have been set by load or
			// setOldServerIdList first. An empty array is stored as an empty string, which load
			// turns back into an empty array.
			values.put("OLD_SERVER_ID_LIST", (_oldServerIdList.length == 0 ? "" : StringUtils.join(_oldServerIdList, ",")));
            values.put("BUTTON_TEXT_COLOR", mButtonTextColor);
            values.put("SHOW_SUBMIT_BUTTON", mShowSubmitButton ? 1 : 0);
            values.put("ENABLE_BUTTON_TEXT_COLOR", mEnableButtonTextColor ? 1 : 0);
			values.put("SYNC_THRESHOLD", mSyncThreshold);

			// The dirty flag stays set unless exactly one row changed, so when no row matches the
			// key, the changes stay pending for the next save.
			int rows = db.update("ZCCompanyInfo", values, "ID=?", new String[] { Long.toString(_primaryKey) });
			if (rows == 1)
				_dirty = false;
		}

		// Release the loaded texts, images and tokens.

		_name = null;

		_title = null;

		_faqURL = null;

		_faqFilePath = null;

		_homeMessageURL = null;

		_homeMessageFilePath = null;

		_appBackground = null;
		_appBackground2 = null;
		_background = null;
		_backgroundLandscape = null;
		_doneButton = null;
		_syncButton = null;
		_dropboxAccessToken = null;
		_dropboxTokenSecret = null;

		// Clearing the flag makes the next load re-read the row. Fields not nulled above, such as
		// version and colors, keep their values until then.
		_loaded = false;

	}

	/**
	 * Bitmap setters compare by reference, so passing an equal but distinct bitmap still marks the
	 * record dirty.
	 */
	public void setAppBackground(Bitmap appBackground) {
		if (_appBackground == appBackground) {
			return;
		}
		_appBackground = appBackground;
		_dirty = true;
	}

	public void setAppBackground2(Bitmap appBackground2) {
		if (_appBackground2 == appBackground2) {
			return;
		}
		_appBackground2 = appBackground2;
		_dirty = true;
	}

	public void setAppIdleTimeout(int appIdleTimeout) {
		if (_appIdleTimeout == appIdleTimeout) {
			return;
		}
		_appIdleTimeout = appIdleTimeout;
		_dirty = true;
	}

	public void setBackground(Bitmap background) {
		if (_background == background) {
			return;
		}
		_background = background;
		_dirty = true;
	}

	public void setBackgroundLandscape(Bitmap backgroundLandscape) {
		if (_backgroundLandscape == backgroundLandscape) {
			return;
		}
		_backgroundLandscape = backgroundLandscape;
		_dirty = true;
	}

	/**
	 * String setters skip only when the current value is non-null and equal. When the current
	 * value is null, even setting null marks the record dirty: with _baseColor null,
	 * setBaseColor(null) sets _dirty.
	 */
	public void setBaseColor(String baseColor) {
		if (null != _baseColor && _baseColor.equals(baseColor)) {
			return;
		}
		_baseColor = baseColor;
		_dirty = true;
	}

	public void setButtonTextColor(String objectId) {
        if (null != this.mButtonTextColor && mButtonTextColor.equals(objectId)) {
            return;
        }
        this.mButtonTextColor = objectId;
        _dirty = true;
    }

	public void setDoneButton(Bitmap doneButton) {
		if (_doneButton == doneButton) {
			return;
		}
		_doneButton = doneButton;
		_dirty = true;
	}

	public void setDropboxAccessToken(String dropboxAccessToken) {
		if (null != _dropboxAccessToken && _dropboxAccessToken.equals(dropboxAccessToken)) {
			return;
		}
		_dropboxAccessToken = dropboxAccessToken;
		_dirty = true;
	}

	public void setDropboxTokenSecret(String dropboxTokenSecret) {
		if (null != _dropboxTokenSecret && _dropboxTokenSecret.equals(dropboxTokenSecret)) {
			return;
		}
		_dropboxTokenSecret = dropboxTokenSecret;
		_dirty = true;
	}

	/**
	 * Stores the given list itself, and it is never persisted.
	 */
	public void setDynamicAttributes(List<DynamicAttribute> dynamicAttributes) {
		this.dynamicAttributes = dynamicAttributes;
	}

    /**
     * Changes only the in-memory flag without marking the record dirty; the int overload further
     * down does mark it dirty.
     */
    public void setEnableButtonTextColor(boolean enabled) {
        this.mEnableButtonTextColor = enabled;
    }

	public void setFaqFilePath(String faqFilePath) {
		if (null != _faqFilePath && _faqFilePath.equals(faqFilePath)) {
			return;
		}
		_faqFilePath = faqFilePath;
		_dirty = true;
	}

	public void setFaqUrl(String faqUrl) {
		if (null != _faqURL && _faqURL.equals(faqUrl)) {
			return;
		}
		_faqURL = faqUrl;
		_dirty = true;
	}

	public void setName(String name) {
		if (null != _name && _name.equals(name)) {
			return;
		}
		_name = name;
		_dirty = true;
	}

	/**
	 * Always marks the record dirty, even for the same array, and keeps the array reference as
	 * given.
	 */
	public void setOldServerIdList(String[] oldServerIdList) {
		_oldServerIdList = oldServerIdList;
		_dirty = true;
	}

	public void setProfileId(long profileId) {
		if (_profileId == profileId) {
			return;
		}
		_profileId = profileId;
		_dirty = true;
	}

	public void setRecordsDownloadSize(int recordsDownloadSize) {
		if (_recordsDownloadSize == recordsDownloadSize) {
			return;
		}
		_recordsDownloadSize = recordsDownloadSize;
		_dirty = true;
	}

	public void setRsaPublicKey(String rsaPublicKey) {
		if (null != _rsaPublicKey && _rsaPublicKey.equals(rsaPublicKey)) {
			return;
		}
		_rsaPublicKey = rsaPublicKey;
		_dirty = true;
	}

	public void setServerId(String serverId) {
		if (null != _serverId && _serverId.equals(serverId)) {
			return;
		}
		_serverId = serverId;
		_dirty = true;
	}

	/**
	 * Like the boolean setEnableButtonTextColor, this leaves the dirty flag untouched.
	 */
	public void setShowSubmitButton(boolean showSubmitButton) {
        this.mShowSubmitButton = showSubmitButton;
    }

	public void setSyncButton(Bitmap syncButton) {
		if (_syncButton == syncButton) {
			return;
		}
		_syncButton = syncButton;
		_dirty = true;
	}

	public void setSyncThreshold(int syncThreshold) {
		if (mSyncThreshold == syncThreshold) {
			return;
		}
		mSyncThreshold = syncThreshold;
		_dirty = true;
	}

	/**
	 * Leaves the dirty flag untouched, so the new color reaches the database only if another
	 * change makes the record dirty before save.
	 */
	public void setTextColor(String textColor) {
		_textColor = textColor;
	}

	public void setTextHighlightColor(String textHighlightColor) {
		if (null != _textHighlightColor && _textHighlightColor.equals(textHighlightColor)) {
			return;
		}
		_textHighlightColor = textHighlightColor;
		_dirty = true;
	}

	public void setTitle(String title) {
		if (null != _title && _title.equals(title)) {
			return;
		}
		_title = title;
		_dirty = true;
	}

	public void setTopTextColor(String topTextColor) {
		if (null != _topTextColor && _topTextColor.equals(topTextColor)) {
			return;
		}
		_topTextColor = topTextColor;
		_dirty = true;
	}

	public void setVersion(int version) {
		if (version == _version) {
			return;
		}
		_version = version;
		_dirty = true;
	}

	/**
	 * Neither home-message setter marks the record dirty.
	 */
	public void set_homeMessageFilePath(String homeMessageFilePath) {
		_homeMessageFilePath = homeMessageFilePath;
	}

	public void set_homeMessageURL(String url) {
		_homeMessageURL = url;
	}

	/**
	 * Always marks the record dirty, even when the count is unchanged.
	 */
	public void set_loginFailCount(int loginFailCount) {
		_loginFailCount = loginFailCount;
		_dirty = true;
	}

	/**
	 * Writes the given columns straight to the row with ID 1, whatever key the shared instance
	 * uses, and does nothing for null or empty values. The cached shared instance is not
	 * refreshed.
	 */
	public static void update(ContentValues values) {

		ZLog.d("ZCCompanyInfo", "update company info data from existing database to new database");

		if (values == null || values.size() == 0) {
			return;
		}

		ZLog.d("ZCCompanyInfo", "Save values to new company info table");

		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();

		db.update("ZCCompanyInfo", values, "ID=?", new String[] { Long.toString(1) });

	}

	/**
	 * Compares the stored fields, including the raw primary key, but not the images or dynamic
	 * attributes. Fields that are null on both sides are equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || ZCCompanyInfo.class != other.getClass()) {
			return false;
		}

		ZCCompanyInfo that = (ZCCompanyInfo) other;

		if (_primaryKey != that._primaryKey) {
			return false;
		}
		if (_version != that._version) {
			return false;
		}
		if (_appIdleTimeout != that._appIdleTimeout) {
			return false;
		}
		if (mShowSubmitButton != that.mShowSubmitButton) {
			return false;
		}
        if (mEnableButtonTextColor!= that.mEnableButtonTextColor) {
            return false;
        }
		if (_loginFailCount != that._loginFailCount) {
			return false;
		}
		if (_recordsDownloadSize != that._recordsDownloadSize) {
			return false;
		}
		if (_locationUpdateInMeters != that._locationUpdateInMeters) {
			return false;
		}
		if (_profileId != that._profileId) {
			return false;
		}

		if (mSyncThreshold != that.mSyncThreshold) {
			return false;
		}

		// Compares the unprefixed recordsDownloadSize field, which is separate from
		// _recordsDownloadSize checked above.
		if (recordsDownloadSize != that.recordsDownloadSize) {
			return false;
		}

		if (!Objects.equals(_name, that._name)) {
			return false;
		}
		if (!Objects.equals(_title, that._title)) {
			return false;
		}
		if (!Objects.equals(_faqURL, that._faqURL)) {
			return false;
		}
		if (!Objects.equals(_faqFilePath, that._faqFilePath)) {
			return false;
		}
		if (!Objects.equals(_homeMessageURL, that._homeMessageURL)) {
			return false;
		}
		if (!Objects.equals(_homeMessageFilePath, that._homeMessageFilePath)) {
			return false;
		}
		if (!Objects.equals(_baseColor, that._baseColor)) {
			return false;
		}
		if (!Objects.equals(_topTextColor, that._topTextColor)) {
			return false;
		}
		if (!Objects.equals(_textColor, that._textColor)) {
			return false;
		}
		if (!Objects.equals(_textHighlightColor, that._textHighlightColor)) {
			return false;
		}
		if (!Objects.equals(_rsaPublicKey, that._rsaPublicKey)) {
			return false;
		}
		if (!Objects.equals(mButtonTextColor, that.mButtonTextColor)) {
			return false;
		}
		if (!Objects.equals(_dropboxAccessToken, that._dropboxAccessToken)) {
			return false;
		}
		if (!Objects.equals(_dropboxTokenSecret, that._dropboxTokenSecret)) {
			return false;
		}
		if (!Objects.equals(_serverId, that._serverId)) {
			return false;
		}
		// Arrays.equals compares element by element and treats two null lists as equal.
		return Arrays.equals(_oldServerIdList, that._oldServerIdList);
	}

	/**
	 * Lists the scalar and string fields, the stored tokens and key among them, as plain text.
	 * Images and dynamic attributes are left out.
	 */
	@Override
	public String toString() {
		return "ZCCompanyInfo{" + "_primaryKey=" + _primaryKey + ", _version=" + _version + ", _name='" + _name + '\'' + ", _title='" + _title + '\'' + ", _faqURL='" + _faqURL + '\'' + ", _faqFilePath='" + _faqFilePath + '\'' + ", _homeMessageURL='" + _homeMessageURL + '\'' + ", _homeMessageFilePath='" + _homeMessageFilePath + '\''
				+ ", _baseColor='" + _baseColor + '\'' + ", _topTextColor='" + _topTextColor + '\'' + ", _textColor='" + _textColor + '\'' + ", _textHighlightColor='" + _textHighlightColor + '\'' + ", _appIdleTimeout=" + _appIdleTimeout + ", _rsaPublicKey='" + _rsaPublicKey + '\'' + ", mButtonTextColor='" + mButtonTextColor + '\'' + ", mShowSubmitButton=" + mShowSubmitButton + ", mEnableButtonTextColor=" + mEnableButtonTextColor +", _loginFailCount=" + _loginFailCount + ", _dropboxAccessToken='" + _dropboxAccessToken + '\'' + ", _dropboxTokenSecret='" + _dropboxTokenSecret + '\'' + ", _recordsDownloadSize=" + _recordsDownloadSize + ", _locationUpdateInMeters=" + _locationUpdateInMeters + ", _profileId=" + _profileId + ", _serverId='"
				+ _serverId + '\'' + ", _oldServerIdList=" + Arrays.toString(_oldServerIdList) + ", mSyncThreshold=" + mSyncThreshold + ", recordsDownloadSize=" + recordsDownloadSize + '}';
	}

    /**
     * Maps the count the same way load does: any positive value enables the button text color. The
     * record is always marked dirty.
     */
    public void setEnableButtonTextColor(int buttonTextCount) {
        if(buttonTextCount > 0) mEnableButtonTextColor = true; else mEnableButtonTextColor = false;
        _dirty = true;
    }

    /**
     * Matches load's rule that only exactly 1 shows the submit button. The record is always marked
     * dirty.
     */
    public void setShowSubmitButton(int showSubmitCount) {
        if(showSubmitCount == 1) mShowSubmitButton = true; else mShowSubmitButton = false;
        _dirty = true;
    }

}
