/*
 * Holds one form element's definition from the ZCElement table of a SQLCipher database and turns
 * captured values for that element into display text. Static queries find element ids, names,
 * labels and data types for a page and return instances that carry only their primary key. load()
 * or processData() then fills every field, reads the dependent-element list and dynamic
 * attributes, and picks the number format. getDisplayData switches on the numeric data type code
 * and routes each value to the option-list, user-list, location, lookup or date and time
 * formatters, which create option and user lists lazily on first use. Setters change memory only,
 * except setAttachmentLink, which also writes the row.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.util.AttributeValidator;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class ZCElement
{
	private static final String LOG_TAG = ZCElement.class.getSimpleName();

	private int _version;
	private Date _createdDate;
	private String _createdBy;
	private Date _modifiedDate;
	private String _modifiedBy;
	private String _columnName;
	/**
	 * Numeric type code that getDisplayData switches on; for example 3 formats a Date with the
	 * default date format, 7 and 8 read an option list, and 24 reads the user list.
	 */
	private int _dataType;
	private int _dataSize;
	private String _widgetType;
	private String _label;
	private String _unitOfMeasurement;
	private int _sortOrder;
	private String _defaultValue;
	/**
	 * Zero means the element has no option list; initializeOptionList creates nothing in that
	 * case.
	 */
	private long _optionListId;
	private String _description;
	/**
	 * Like _highValue, load() and processData() store an empty string instead of null here, but
	 * setLowValue accepts null.
	 */
	private String _lowValue;
	private String _highValue;
	private String _clientValidation;
	private boolean _isRequired;
	private String _conditionalValue;
	private String _validationMessage;
	private boolean _isDisabled;
	/**
	 * For data types 46 and 10, load() and processData() search this text for a step value such as
	 * COUNTER_STEPVALUE=0.25 to decide how many decimals numbers show.
	 */
	private String _referenceId1;
	private String _referenceId2;
	private String _referenceId3;
	private String _referenceId4;
	private String _referenceId5;
	private String _dynamicValue;
	private String _attachmentLink;
	private boolean _isReadOnly;
	/**
	 * Name of the page a lookup element searches; together with a non-empty _smartTblSearchCol it
	 * makes isLookUp true and drives the type 50 display.
	 */
	private String _smartTblSearch;
	/**
	 * JSON array of element names on the lookup page, for example ["qty","code"]; getDisplayData
	 * parses it and shows those columns in this order.
	 */
	private String _smartTblSearchCol;
	/**
	 * Decoded from the LABEL_ICON blob when the row is read; stays null when the blob is null.
	 */
	private Bitmap _labelIcon;
    private int _keyboardType;
    private String _dynamicLabel;
    private boolean mShouldHideTyping;
    private boolean mIsEncrypt;

	private int _pageId;
	private String _name;

	/**
	 * Row ID in ZCElement; set only by the constructor and used as the key for every per-element
	 * query.
	 */
	private long _primaryKey;

	/**
	 * Users the current user may pick for a type 24 element; null until loadActionOptionList runs,
	 * and indexed by the numeric selection getNonOptionListDisplayData receives.
	 */
	private ZCUser[] _actionOptionList;
	/**
	 * Created lazily by the display methods, which construct it without calling load(), while
	 * initializeOptionList both constructs and loads it.
	 */
	ZCOptionList _optionList;
	/**
	 * Set by both load() and processData(); load() returns at once when it is already true, so a
	 * second call does no database work.
	 */
	boolean _loaded;
	boolean _isUpdated;
	boolean _isShowing;

	/**
	 * Stays null when the element has no dependency rows, so callers of getNotifyElementList must
	 * handle null.
	 */
	private List<Long> _notifyElementList;
	/**
	 * Built by AttributeValidator from the element's dynamic attributes during load() or
	 * processData(); null before either runs.
	 */
	private Map<String, String> mDynamicAttributesMap;

	/**
	 * Pattern "#" shows whole numbers only, rounding half to even, so 3.7 becomes "4" and 2.5
	 * becomes "2"; the US symbols keep the separator a dot once load() adds decimals.
	 */
	private DecimalFormat mNumberDecimalFormat = new DecimalFormat("#", new DecimalFormatSymbols(Locale.US));
	/**
	 * Same pattern with the device locale's symbols, so once decimals are added a comma may
	 * separate them; getNumberDecimalFormat() returns this one.
	 */
	private DecimalFormat mLocalizedNumberDecimalFormat = new DecimalFormat("#");

	/**
	 * Only the key is set; every other field keeps its Java default until load() or processData()
	 * runs.
	 */
	public ZCElement(long primaryKey) {

		_primaryKey = primaryKey;
	}

	/**
	 * Returns unloaded elements of one data type on a page, enabled ones only, in numeric sort
	 * order; an empty array when nothing matches.
	 */
	public static ZCElement[] getElementForPageByDataType(long pageId, int datatype) {
		SQLiteDatabase db = EMApplication.getDatabase();


		// IS_DISABLED IS NULL is needed because NULL<>1 is not true in SQL, so rows with no flag
		// would otherwise be dropped; the CAST makes "10" sort after "9" when SORT_ORDER holds
		// text.
		Cursor cur = db
				.rawQuery(
						"SELECT ID FROM ZCElement WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? AND DATA_TYPE=? ORDER BY CAST(SORT_ORDER as INTEGER)",
						new String[] { Long.toString(pageId), Integer.toString(datatype) });

		try {
			List<ZCElement> elements = new ArrayList<>();

			if (cur.moveToFirst()) {
				int idx = 0;
				do {
					long id = cur.getLong(0);
					ZCElement element = new ZCElement(id);
					element.setInternalIndex(idx++);
					elements.add(element);
				} while (cur.moveToNext());
			}

			return elements.toArray(new ZCElement[elements.size()]);

		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Same as getElementForPageByDataType without the data type filter, so it returns every
	 * enabled element of the page.
	 */
	public static ZCElement[] getElementForPageBySortOrder(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();


		Cursor cur = db.rawQuery("SELECT ID FROM ZCElement WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? ORDER BY CAST(SORT_ORDER as INTEGER)",
				new String[]{Long.toString(pageId)});

		try {
			List<ZCElement> elements = new ArrayList<>();

			if (cur.moveToFirst()) {
				int idx = 0;
				do {
					long id = cur.getLong(0);
					ZCElement element = new ZCElement(id);
					element.setInternalIndex(idx++);
					elements.add(element);
				} while (cur.moveToNext());
			}

			return elements.toArray(new ZCElement[elements.size()]);

		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Returns 0 when no row matches; if several rows share the name, the loop keeps the ID from
	 * the last row the cursor yields.
	 */
	public static long getElementIdFromElementName(String elementName, long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();

		long elementId = 0;

		Cursor cur = db.rawQuery("SELECT ID FROM ZCElement WHERE NAME=? AND PAGE_ID=?", new String[]{elementName, Long.toString(pageId)});

		try {
			if (cur.moveToFirst()) {
				do {
					elementId = cur.getLong(0);
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		return elementId;
	}

	/**
	 * Reads the base LABEL column, not the per-language label load() prefers, and returns null
	 * unless exactly one row matches, so a duplicated name gives null.
	 */
	public static String getElementLabelFromNameAndPageId(long pageId, String elementName) {
		SQLiteDatabase db = EMApplication.getDatabase();

		String label = null;

		Cursor cursor = null;
		try {
			String[] columns = new String[]{
					"LABEL"
			};

			String[] condition = new String[]{
					String.valueOf(pageId),
					elementName
			};

			cursor = db.query("ZCElement", columns, "PAGE_ID=? AND NAME=?", condition, null, null, null);
			if (cursor.getCount() == 1) {
				if (cursor.moveToFirst()) {
					label = cursor.getString(cursor.getColumnIndex("LABEL"));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return label;
	}

	/**
	 * Runs one query per name; names with no row or with more than one row on the page are left
	 * out of the map, and the shared cursor variable is closed in each pass.
	 */
	public static Map<String, Integer> getElementNameDataTypeMapFromNamesAndPageId(long pageId,
												   List<String> elementNames) {

		Map<String, Integer> elementNameDataTypeMap = new HashMap<>();

		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = null;
		for (String elementName : elementNames) {
			try {
				String[] columns = new String[]{
						"DATA_TYPE"
				};

				String[] condition = new String[]{
						String.valueOf(pageId),
						elementName
				};

				cursor = db.query("ZCElement", columns, "PAGE_ID=? AND NAME=?", condition, null, null, null);
				if (cursor.getCount() == 1) {
					if (cursor.moveToFirst()) {
						int dataType = cursor.getInt(cursor.getColumnIndex("DATA_TYPE"));
						elementNameDataTypeMap.put(elementName, dataType);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return elementNameDataTypeMap;
	}

	/**
	 * Returns the names of the elements on a page that use the given option list.
	 */
	public static List<String> getElementNamesThatUseOptionListsByPageId(long pageId, long
			optionListId) {
		// Starting before the first row, moveToNext visits every row, so no match gives an empty
		// list.
		SQLiteDatabase db = EMApplication.getDatabase();

		Cursor cursor = db.query("ZCElement", new String[]{"NAME"},
				"PAGE_ID=? AND " +
				"OPTION_LIST_ID=?", new String[]{String.valueOf(pageId), String.valueOf
				(optionListId)},
				null, null, null);

		List<String> elementNames = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				String elementName = cursor.getString(cursor.getColumnIndex("NAME"));
				elementNames.add(elementName);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return elementNames;
	}

	/**
	 * The declared type is HashMap, but the LinkedHashMap keeps insertion order, so iteration
	 * follows the numeric sort order of getElementForPageBySortOrder.
	 */
	public static HashMap<Long, ZCElement> getElementsForPage(long pageId) {
		ZCElement[] elements = getElementForPageBySortOrder(pageId);

		LinkedHashMap<Long, ZCElement> elementMap = new LinkedHashMap<>(elements.length);
		for(ZCElement element : elements) {
			elementMap.put(element.getPrimaryKey(), element);
		}

		return elementMap;
	}

	/**
	 * Uses _pageId, so it gives the right users only after load() or processData() has set the
	 * page.
	 */
	private void loadActionUserOptionList() {
		_actionOptionList = ZCUser.getAllUsersForUser(EMApplication.getUserName(), _pageId);
	}

	/**
	 * The exact class match means no subclass instance is ever equal. Compares the fields read
	 * from the database plus the dynamic attribute map; the option and user lists, the dependent
	 * list, the loaded, updated and showing flags and the number formats do not count.
	 */
	@Override
	public boolean equals(Object o) {

		if (this == o)
			return true;
		if (o == null)
			return false;
		if (ZCElement.class != o.getClass())
			return false;
		ZCElement other = (ZCElement) o;
		return (Objects.equals(this._primaryKey, other._primaryKey)
			&& Objects.equals(this._pageId, other._pageId)
			&& Objects.equals(this._name, other._name)
			&& Objects.equals(this._description, other._description)
			&& Objects.equals(this._version, other._version)
			&& Objects.equals(this._createdDate, other._createdDate)
			&& Objects.equals(this._createdBy, other._createdBy)
			&& Objects.equals(this._modifiedDate, other._modifiedDate)
			&& Objects.equals(this._modifiedBy, other._modifiedBy)
			&& Objects.equals(this._columnName, other._columnName)
			&& Objects.equals(this._dataType, other._dataType)
			&& Objects.equals(this._dataSize, other._dataSize)
			&& Objects.equals(this._widgetType, other._widgetType)
			&& Objects.equals(this._label, other._label)
			&& Objects.equals(this._unitOfMeasurement, other._unitOfMeasurement)
			&& Objects.equals(this._sortOrder, other._sortOrder)
			&& Objects.equals(this._optionListId, other._optionListId)
			&& Objects.equals(this._defaultValue, other._defaultValue)
			&& Objects.equals(this._lowValue, other._lowValue)
			&& Objects.equals(this._highValue, other._highValue)
			&& Objects.equals(this._isRequired, other._isRequired)
			&& Objects.equals(this._conditionalValue, other._conditionalValue)
			&& Objects.equals(this._clientValidation, other._clientValidation)
			&& Objects.equals(this._isDisabled, other._isDisabled)
			&& Objects.equals(this._referenceId1, other._referenceId1)
			&& Objects.equals(this._referenceId2, other._referenceId2)
			&& Objects.equals(this._referenceId3, other._referenceId3)
			&& Objects.equals(this._referenceId4, other._referenceId4)
			&& Objects.equals(this._referenceId5, other._referenceId5)
			&& Objects.equals(this._dynamicValue, other._dynamicValue)
			&& Objects.equals(this._attachmentLink, other._attachmentLink)
			&& Objects.equals(this._isReadOnly, other._isReadOnly)
			&& Objects.equals(this._validationMessage, other._validationMessage)
			&& Objects.equals(this._smartTblSearch, other._smartTblSearch)
			&& Objects.equals(this._smartTblSearchCol, other._smartTblSearchCol)
			&& Objects.equals(this.mIsEncrypt, other.mIsEncrypt)
			&& Objects.equals(this.mShouldHideTyping, other.mShouldHideTyping)
			&& Objects.equals(this._labelIcon, other._labelIcon)
			&& Objects.equals(this._keyboardType, other._keyboardType)
			&& Objects.equals(this._dynamicLabel, other._dynamicLabel)
			&& Objects.equals(this.mDynamicAttributesMap, other.mDynamicAttributesMap));
	}

	/**
	 * Accepts a JsonObject or a JSON string; any other type, unparseable text or JSON that is not
	 * an object yields "". For each map entry, in the map's order, whose key exists in the object
	 * it adds "label: value" on its own line, a JSON null showing as nothing. For example map
	 * {qty: Quantity, code: Code} with {"qty":5,"code":null} gives "Quantity: 5\nCode: ".
	 */
	public String formatLookupElementData(Object valObj,
										  Map<String, String> dynamicDepElemRefCol) {
		StringBuilder display = new StringBuilder();

		JsonObject jsonObject = null;
		if (null != valObj) {
			if (valObj instanceof JsonObject) {
				jsonObject = (JsonObject) valObj;
			} else if (valObj instanceof String) {
				try {
					// Text such as an array parses, but getAsJsonObject then throws
					// IllegalStateException, which the second catch logs.
					jsonObject = new JsonParser().parse((String) valObj).getAsJsonObject();
				} catch (JsonSyntaxException e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}
		}

		if (null != jsonObject) {
			for (String elemName : dynamicDepElemRefCol.keySet()) {
				if (jsonObject.has(elemName)) {
					display.append(dynamicDepElemRefCol.get(elemName));
					display.append(": ");
					if (jsonObject.get(elemName).isJsonNull()) {
						display.append("");
					} else {
						display.append(jsonObject.get(elemName).getAsString());
					}
					display.append("\n");
				}
			}

			// Drops only the newline after the last entry, so entries stay separated by one
			// newline each.
			if (display.lastIndexOf("\n") > -1) {
				display.deleteCharAt(display.lastIndexOf("\n"));
			}

			return display.toString();
		} else {
			return "";
		}
	}

	/**
	 * Null until loadActionOptionList fills it for a type 24 element.
	 */
	public ZCUser[] getActionOptionList() {
		return _actionOptionList;
	}

	public String getAttachmentLink() {
		return _attachmentLink;
	}

	public String getClientValidation() {
		return _clientValidation;
	}

	public String getConditionalValue() {
		return _conditionalValue;
	}

	public int getDataSize() {
		return _dataSize;
	}

	public int getDataType() {
		return _dataType;
	}

	public String getDescription() {
		return _description;
	}

	/**
	 * Passes false for the text-and-code flag, so option lists show labels rather than keys.
	 */
	public String getDisplayData(Object dataObj, boolean showWithMask,
								 Map<String, String> attributeMap) {
		return getDisplayData(dataObj, false, showWithMask, attributeMap);
	}

	/**
	 * Null or "" always gives "". The display rule depends on _dataType alone, so load() or
	 * processData() must have run first; on a fresh instance the code is 0 and the default branch
	 * applies.
	 */
	public String getDisplayData(Object dataObj,
								 boolean showMultiOptionListTextAndCode,
								 boolean showWithMask,
								 Map<String, String> attributeMap) {
		if (dataObj == null || dataObj.equals(""))
			return "";

		String display = null;
		switch (_dataType) {
			case 3: {
				display = "";
				if (dataObj instanceof Date) {
					display = EMApplication.DefaultDateFormat.format(dataObj);
				}
				break;
			}

			case 4: {
				// Types 4 and 5 read this map without a null check, so callers must pass one; only
				// the exact value "24hr" picks 24-hour output, and a missing or other value falls
				// back to 12-hour.
				String dateFormat = attributeMap.get("12_24_hour_time");

				boolean try24HourFormat = !StringUtils.isEmpty(dateFormat) && "24hr".equals(dateFormat);
				display = "";
				if (dataObj instanceof Date) {
					Date mDate = (Date) dataObj;
					// Converts epoch milliseconds to wall-clock time in the device's default zone
					// before formatting.
					LocalDateTime convertedTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(mDate.getTime()), ZoneId.systemDefault());
					display = try24HourFormat ? convertedTime.format(EMApplication.sTimeFormat24Hour) : convertedTime
							.format(EMApplication.sTimeFormat12Hour);
				}
				Log.d(LOG_TAG, "getDisplayData:ZC_TYPE_TIME " + display);
				break;
			}

			case 5: {
				String dateFormat = attributeMap.get("12_24_hour_time");

				boolean try24HourFormat = !StringUtils.isEmpty(dateFormat) && "24hr".equals(dateFormat);
				if (dataObj instanceof Date) {
					Date mDate = (Date) dataObj;
					LocalDateTime convertedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(mDate.getTime()), ZoneId.systemDefault());
					display = try24HourFormat ? convertedDate.format(EMApplication.sDateTimeFormat24Hour) : convertedDate
							.format(EMApplication.sDateTimeFormat12Hour);
				}
				break;
			}

			case 24: {
				// Type 24 values name, identify or index users; see getNonOptionListDisplayData.
				display = getNonOptionListDisplayData(dataObj);
				break;
			}

			case 11:
			case 13:
			case 28:
			case 52: {
				// Capture types show a fixed word, never the captured content; type 12 below does
				// the same with "SIGNED".
				display = "CAPTURED";
				break;
			}

			case 12: {
				display = "SIGNED";
				break;
			}

			case 7:
			case 8: {
				// Codes 7 and 8 hold one selection; code 9 below holds several.
				display = getOptionListDisplayData(dataObj, showMultiOptionListTextAndCode);
				break;
			}

			case 9: {
				display = getMultiSelectDisplayData(dataObj, showMultiOptionListTextAndCode);
				break;
			}

			case 37: {
				display = getLocationElementDisplayString(dataObj);
				break;
			}

			case 41: {
				// A reading as taken or as stored; both read {"<element name>": {"celsiusWithUnit": ...}}.
				String json = dataObj instanceof BlueThermDataScriptableObject
						? ((BlueThermDataScriptableObject) dataObj).createJson().toString() : dataObj.toString();
				// Both a live reading and stored JSON are reduced to text, then the object under
				// this element's name is opened and its field named by CELSIUS_W_UNIT is shown as
				// is.
				display = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject(getName())
						.get(BlueThermDataScriptableObject.CELSIUS_W_UNIT).getAsString();
				break;
			}

			case 10:
			case 46: {
				// Uses the localized format chosen in load(), so with a step of 0.25 the value 3.5
				// shows as "3.50", or "3,50" where the locale uses a comma.
				display = getNumberDecimalFormat().format(dataObj);
				break;
			}

			case 47: {
				if (dataObj instanceof ZCTimer) {
					// A running timer shows its elapsed time through Util.formatNanoseconds; a
					// stored Double shows as plain text, for example 12.5 as "12.5".
					display = Util.formatNanoseconds(((ZCTimer) dataObj).getElapsedTimeNanos());
				} else if (dataObj instanceof Double) {
					display = String.valueOf(dataObj);
				}
			}
			break;

			case 50: {
				// The lookup page is found by name, each listed column name is paired with its
				// label on that page, and the LinkedHashMap keeps the JSON order for
				// formatLookupElementData.
				long lookupPageId = ZCPage.getPageIdFromPageName(getSmartTblSearch());
				Gson gson = new Gson();
				JsonArray jsonArray = gson.fromJson(getSmartTblSearchCol(), JsonArray.class);

				LinkedHashMap<String, String> refColMap = new LinkedHashMap<>();
				for (JsonElement columnElement : jsonArray) {
					String elementLabel = getElementLabelFromNameAndPageId(lookupPageId,
							columnElement.getAsString());
					refColMap.put(columnElement.getAsString(), elementLabel);
				}

				display = formatLookupElementData(dataObj, refColMap);

				break;
			}

			default: {
				if (dataObj instanceof Number) {
					// US number format with up to 13 fraction digits and no grouping, so 2.0 shows
					// as "2" and 1234.5 as "1234.5".
					DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
					df.applyPattern("0.#############");
					display = df.format(dataObj);
				} else {
					display = dataObj.toString();
				}
				// Masking applies only in this default branch; every character becomes one bullet,
				// so "1234" shows as four bullets and the length stays visible.
				if (showWithMask) {
					int stringLength = display.length();
					StringBuilder mStringBuilder = new StringBuilder(stringLength);
					for (int i = 0; i < stringLength; i++) {
						mStringBuilder.append("\u2022");
					}
					display = mStringBuilder.toString();
				}
			}
		}
		return display;
	}

	public Map<String, String> getDynamicAttributesMap() {
		return mDynamicAttributesMap;
	}

	public String getDynamicLabel() {
		return _dynamicLabel;
	}

	public String getDynamicValue() {
		return _dynamicValue;
	}

	public String getHighValue() {
		return _highValue;
	}
	public int getKeyboardType() {
		return _keyboardType;
	}

	public String getLabel() {
		return _label;
	}

	public Bitmap getLabelIcon() {
		return _labelIcon;
	}

	public Boolean getLoaded() {
		return _loaded;
	}

	/**
	 * Expects comma-separated key:value segments and labels each by its position, not its key: 0
	 * latitude, 1 longitude, 2 altitude, 3 speed, 4 accuracy, 6 provider, 7 time; other positions
	 * add nothing. Fewer than two segments give "". For example "lat:1.5,lng:2.5" gives the
	 * latitude label with "1.5,", a newline, then the longitude label with "2.5,".
	 */
	public String getLocationElementDisplayString(Object dataObj) {
		if(dataObj == null || dataObj.equals(""))
			return "";

		StringBuilder strBuilder = new StringBuilder();
		String elementData=dataObj.toString();

		String []valuesArray=elementData.split(",");

		if(valuesArray.length<=1)
			return "";

		for(int i=0;i<valuesArray.length;i++){

			// The limit of 2 splits at the first colon only, so a value like "12:30" in
			// "time:12:30" stays whole.
			String []key_value=valuesArray[i].split(":",2);

			// A segment without a colon adds nothing but still uses up its position.
			if(key_value.length==2) {

				switch (i) {
					case 0:
						strBuilder.append(EMApplication.getInstance().getString(R.string.latitude)+key_value[1]+",\n");
						break;
					case 1:
						strBuilder.append(EMApplication.getInstance().getString(R.string.longitude)+key_value[1]+",\n");
						break;
					case 2:
						strBuilder.append(EMApplication.getInstance().getString(R.string.altitude)+key_value[1]+",\n");
						break;
					case 3:
						strBuilder.append(EMApplication.getInstance().getString(R.string.speed)+key_value[1]+",\n");
						break;
					case 4:
						strBuilder.append(EMApplication.getInstance().getString(R.string.accuracy)+key_value[1]+",\n");
						break;
					case 6:
						strBuilder.append(EMApplication.getInstance().getString(R.string.provider)+key_value[1]+",\n");
						break;
					case 7:
						strBuilder.append(EMApplication.getInstance().getString(R.string.time)+key_value[1]);
						break;

					default:
						break;

				}

			}

		}

		return strBuilder.toString();


	}

	public String getLowValue() {
		return _lowValue;
	}

	/**
	 * Accepts an Integer[] with one slot per option in sort order, where a positive slot means
	 * selected, or a HashMap keyed by option key; other types, null and empty input give "".
	 * Matches are joined with ", " in sort order. For example [0, 1, 1] picks the options at sort
	 * orders 1 and 2.
	 */
	public String getMultiSelectDisplayData(Object dataObj, boolean showMultiOptionListTextAndCode) {
		ZLog.v(LOG_TAG, "Getting multiselect display data " + dataObj);
		if (dataObj == null || !(dataObj instanceof Integer[] || dataObj instanceof HashMap)) {
			return "";
		}

		if (dataObj instanceof Integer[] && ((Integer[]) dataObj).length == 0) {
			return "";
		}
		if (dataObj instanceof HashMap && ((HashMap) dataObj).isEmpty()) {
			return "";
		}

		boolean isArray = (dataObj instanceof Integer[]);
		// Created without calling load(), unlike initializeOptionList.
		if (_optionList == null) {
			_optionList = new ZCOptionList(_optionListId);
		}

		List<String> displayDataList = new ArrayList<>();
		if (_optionList != null) {
			if (isArray) {
				Integer[] selections = (Integer[]) dataObj;
				for (int i = 0; i < selections.length; i++) {
					if (selections[i] > 0) {
						String val = showMultiOptionListTextAndCode ? _optionList.getKeyForSortOrder(i) : _optionList
								.getLabelForSortOrder(i);
						if (val != null) {
							displayDataList.add(val);
						}
					}
				}
			} else {
				TreeMap<Integer, String> treeMap = new TreeMap<>();
				Set<String> dataSet = ((HashMap) dataObj).keySet();
				for (String datum : dataSet) {
					int sortOrder = _optionList.getSortOrderForKey(datum);
					String val = null;
					// -1 means the key is not in the option list, so unknown keys are dropped.
					if (sortOrder == -1) {
						val = null;
					} else {
						val = showMultiOptionListTextAndCode ? datum : _optionList.getLabelForKey
								(datum);
					}

					if (val != null) {
						// The TreeMap orders results by sort order whatever the HashMap's order;
						// two keys with the same sort order keep only the later one.
						treeMap.put(sortOrder, val);
					}
				}

				for (Integer sortedKey : treeMap.keySet()) {
					displayDataList.add(treeMap.get(sortedKey));
				}
			}
		}
		return StringUtils.join(displayDataList.toArray(new String[displayDataList.size()]), ", ");
	}

	public String getName() {
		return _name;
	}

	/**
	 * Gives "" for negative numbers and empty strings, and whenever no user matches. A String is
	 * returned unchanged if a user has that name; a Long is read as a user ID; any other Number is
	 * an index into the action user list.
	 */
	public String getNonOptionListDisplayData(Object dataObj) {
		String ret = "";
		if (dataObj == null && !(dataObj instanceof Number) && !(dataObj instanceof String))
			return ret;

		if (dataObj instanceof Number && ((Number) dataObj).intValue() < 0) {
			return ret;
		}

		if (dataObj instanceof String && ((String) dataObj).isEmpty()) {
			return ret;
		}

		// The user list is loaded only for type 24; while it is null the result is "".
		loadActionOptionList();

		String val = null;
		if (_actionOptionList != null) {
			if (dataObj instanceof String) {
				String data = (String) dataObj;
				if (ZCUser.getUserIdByUserName(data) > 0) {
					val = data;
				}
			} else if (dataObj instanceof Long) {
				long selection = (Long) dataObj;
				ZCUser user = new ZCUser(selection);
				String name = user.getUserName();
				if (!name.isEmpty()) {
					val = name;
				}
			} else if (dataObj instanceof Number) {
				int selection = ((Number) dataObj).intValue();

				// An index at or past the list's end, or a null slot, leaves the result "".
				if (_actionOptionList.length > selection && _actionOptionList[selection] != null) {
					String name = _actionOptionList[selection].getUserName();
					if (!name.isEmpty()) {
						val = name;
					}
				}
			}
        }

        if (val != null) {
            ret = val;
        }

		return ret;
	}

	public List<Long> getNotifyElementList() {
		return _notifyElementList;
	}

	/**
	 * Returns the localized variant; call getNumberDecimalFormat(false) for US symbols.
	 */
	public DecimalFormat getNumberDecimalFormat() {
		return getNumberDecimalFormat(true);
	}

	/**
	 * Null until a display method or initializeOptionList creates it, or setOptionList supplies
	 * one.
	 */
	public ZCOptionList getOptionList() {
		return _optionList;
	}

	/**
	 * A Number is a sort-order position and a String is an option key; negative numbers, empty
	 * strings and other types give "". With the flag set, a key is shown instead of its label, and
	 * a String key is returned only if the list has a label for it. For example key "Y" labelled
	 * "Yes" shows "Yes", or "Y" with the flag.
	 */
	public String getOptionListDisplayData(Object dataObj, boolean showMultiOptionListTextAndCode) {
		ZLog.v(LOG_TAG, "Getting optionlist display data " + dataObj);
		if (dataObj == null || !(dataObj instanceof String || dataObj instanceof Number)) {
			return "";
		}

		if (dataObj instanceof Number && ((Number) dataObj).intValue() < 0) {
			return "";
		}

		if (dataObj instanceof String && ((String) dataObj).isEmpty()) {
			return "";
		}

		if (_optionList == null) {
			_optionList = new ZCOptionList(_optionListId);
		}

		String val = null;
		if (dataObj instanceof Number)
		{
			int sel = ((Number) dataObj).intValue();
			val = showMultiOptionListTextAndCode ? _optionList.getKeyForSortOrder(sel)
				: _optionList.getLabelForSortOrder(sel);
		} else if (dataObj instanceof String)
		{
			String data = (String) dataObj;
			String label = _optionList.getLabelForKey(data);
			val = showMultiOptionListTextAndCode ? (label == null ? null : data) : label;
		}

		return val == null ? "" : val;
	}

	public long getOptionListId() {
		return _optionListId;
	}

	public int getPageId() {
		return _pageId;
	}

	public long getPrimaryKey() {
		return _primaryKey;
	}
	public String getReferenceId1() {
		return _referenceId1;
	}
	public String getReferenceId4() {
		return _referenceId4;
	}
	public String getReferenceId5() {
		return _referenceId5;
	}
	public String getSmartTblSearch() {
		return _smartTblSearch;
	}
	public String getSmartTblSearchCol() {
		return _smartTblSearchCol;
	}
	public int getSortOrder() {
		return _sortOrder;
	}

	public String getValidationMessage() {
		return _validationMessage;
	}
	public String getWidgetType() {
		return _widgetType;
	}
	/**
	 * True only for a non-null, non-empty dynamic label; hasDynamicValue applies the same rule to
	 * the dynamic value.
	 */
	public boolean hasDynamicLabel() {
		return (_dynamicLabel != null && _dynamicLabel.length() > 0);
	}

	public boolean hasDynamicValue() {
		return (_dynamicValue != null && _dynamicValue.length() > 0);
	}
	/**
	 * Does nothing when a list already exists or the ID is 0; unlike the display methods' lazy
	 * creation, it also calls load() on the new list.
	 */
	public void initializeOptionList() {
		if (_optionList == null && _optionListId != 0) {
			_optionList = new ZCOptionList(_optionListId);
			_optionList.load();
		}
	}

	public Boolean isDisabled() {
		return _isDisabled;
	}

	public boolean isElementEncrypted() {
		return mIsEncrypt;
	}

	/**
	 * Both the lookup page name and its column list must be non-empty.
	 */
	public boolean isLookUp() {
		return (_smartTblSearch != null && _smartTblSearch.length() > 0) &&
				(_smartTblSearchCol != null && _smartTblSearchCol.length() > 0);
	}

	public Boolean isReadOnly() {
		return _isReadOnly;
	}

	public Boolean isRequired() {
		return _isRequired;
	}

	public Boolean isShowing() {
		return _isShowing;
	}

	/**
	 * Returns at once when already loaded. Reads the row, preferring the label from ZCElementLabel
	 * for the current language code and falling back to ZCElement's own LABEL, then reads the
	 * encrypt and hide-typing flags with a second query. Afterwards it loads dependents and
	 * dynamic attributes, sets _loaded and chooses the number format; processData repeats these
	 * steps on cursors the caller supplies.
	 */
	public void load() {
		if (_loaded)
			return;

		String langCode = Util.langWithRegionFiltered();
		// Fields below are read by column position, so adding or moving a column here means
		// shifting every index in this method and in the cursor processData receives.
		String labelQry = "SELECT e.ID, e.PAGE_ID, e.NAME, e.DESCRIPTION, e.VERSION, e.CREATED_DATE, e.CREATED_BY, e.MODIFIED_DATE, e.MODIFIED_BY, e.COLUMN_NAME, e.DATA_TYPE, e.DATA_SIZE, e.WIDGET_TYPE, ifnull(el.LABEL, ifnull(el2.LABEL, e.LABEL)) AS LABEL, e.UNIT_OF_MEASUREMENT, e.SORT_ORDER, e.OPTION_LIST_ID, e.DEFAULT_VALUE, e.LOW_VALUE, e.HIGH_VALUE, e.IS_NOTABLE, e.IS_REQUIRED, e.IS_CONDITIONAL, e.CONDITIONAL_ELEMENT_ID, e.CONDITION_VALUE, e.IS_SERVER_VALIDATE, e.CLIENT_VALIDATION, e.IS_DISABLED, e.REFERENCE_ID_1, e.REFERENCE_ID_2, e.REFERENCE_ID_3, e.REFERENCE_ID_4, e.REFERENCE_ID_5, e.DYNAMIC_VALUE, e.ATTACHMENT_LINK, e.IS_READONLY, e.VALIDATION_MESSAGE, e.SMART_TBL_SEARCH, e.SMART_TBL_SEARCH_COL, e.LABEL_ICON, e.KEYBOARD_TYPE, e.DYNAMIC_LABEL FROM ZCElement AS e left join ZCElementLabel AS el on e.PAGE_ID = el.PAGE_ID AND e.ID = el.ELEMENT_ID AND el.LANG_CODE=? left join ZCElementLabel AS el2 on e.PAGE_ID = el2.PAGE_ID AND e.ID = el2.ELEMENT_ID AND el2.LANG_CODE=? WHERE e.ID=?";

		SQLiteDatabase db = EMApplication.getDatabase();

		Cursor cur = db.rawQuery(labelQry, new String[]{langCode, langCode, Long.toString(_primaryKey)});

			// Read by column name in a separate query, so these flags do not depend on the
			// positional layout above.
			Cursor mDetailsCursor = db.query("ZCElement", new String[]{"IS_ENCRYPT", "IS_HIDE_TYPING"},
					"ID=?", new String[]{String.valueOf
					(_primaryKey)}, null, null, null);
			try {
			// With no matching row the fields keep their defaults, yet the steps after the try
			// still run and mark the element loaded.
			if (cur.moveToFirst()) {
				_pageId = cur.getInt(1);
				_name = cur.getString(2);
				_description = cur.getString(3);
				_version = cur.getInt(4);
				// Stored as seconds; multiplying by 1000 gives milliseconds, so 1,000 becomes a
				// Date of 1,000,000 ms.
				_createdDate = new Date(cur.getLong(5) * 1000);
				_createdBy = cur.getString(6);
				_modifiedDate = new Date(cur.getLong(7) * 1000);
				_modifiedBy = cur.getString(8);
				_columnName = cur.getString(9);
				_dataType = cur.getInt(10);
				_dataSize = cur.getInt(11);
				_widgetType = cur.getString(12) != null ? cur.getString(12) : "";
				_label = cur.getString(13);
				_unitOfMeasurement = cur.getString(14);
				_sortOrder = cur.getInt(15);
				_optionListId = cur.getInt(16);
				_defaultValue = cur.getString(17);
				_lowValue = cur.getString(18) != null ? cur.getString(18) : "";
				_highValue = cur.getString(19) != null ? cur.getString(19) : "";
				// skip 20 is_note
				_isRequired = cur.getInt(21) == 1;
				// skip 22 is conditional;
				// skip 23 conditional element id
				_conditionalValue = cur.getString(24);
				// skip 25 is server validate
				_clientValidation = cur.getString(26);
				_isDisabled = cur.getInt(27) == 1;
				_referenceId1 = cur.getString(28);
				_referenceId2 = cur.getString(29);
				_referenceId3 = cur.getString(30);
				_referenceId4 = cur.getString(31);
				_referenceId5 = cur.getString(32);
				_dynamicValue = cur.getString(33);
				_attachmentLink = cur.getString(34);
				_isReadOnly = cur.getInt(35) == 1;
				_validationMessage = cur.getString(36) != null ? cur.getString(36) : "";
				_smartTblSearch = cur.getString(37) != null ? cur.getString(37) : "";
				_smartTblSearchCol = cur.getString(38) != null ? cur.getString(38) : "";
				// A null blob leaves the icon unchanged.
				byte[] blob = cur.getBlob(39);
				if (blob != null) {
					_labelIcon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				}
				_keyboardType = cur.getInt(40);
				_dynamicLabel = cur.getString(41);
			}

			// Any value other than 1 clears each flag.
			if (mDetailsCursor.moveToFirst()) {
				int hideTyping = mDetailsCursor.getInt(mDetailsCursor.getColumnIndex("IS_HIDE_TYPING"));
				int encrypt = mDetailsCursor.getInt(mDetailsCursor.getColumnIndex("IS_ENCRYPT"));
				if(hideTyping == 1) {
					mShouldHideTyping = true;
				} else {
					mShouldHideTyping = false;
				}

				if(encrypt == 1) {
					mIsEncrypt = true;
				} else {
					mIsEncrypt = false;
				}
			}
		} finally {
			// Both cursors are closed even when reading throws.
			if (cur != null)
				cur.close();
			if (mDetailsCursor != null) {
				mDetailsCursor.close();
			}
		}

		loadNotifyElementList();

		// Needs _pageId, so it must follow the cursor reading above.
		List<DynamicAttribute> dynamicAttributes = ZCElementAttribute
				.getAttributeArrayForElement(_pageId, _primaryKey);
		AttributeValidator mAttributeValidator = new AttributeValidator(dynamicAttributes);
		mDynamicAttributesMap = mAttributeValidator.validateAttributes();

		_loaded = true;

		// determine display format for counter (46) and range (10) number data types
		if (_dataType == 46 || _dataType == 10) {
			// Only a step value with a fractional part changes the format: COUNTER_STEPVALUE=0.25
			// yields "0.25", two digits after the dot, and the pattern "0.00"; a whole step such
			// as 5 keeps the "#" formats.
			if (_referenceId1 != null && _referenceId1.length() > 0) {
				String regex = (_dataType == 46)
					? "COUNTER_STEPVALUE=([0-9]+(\\.[0-9]+)?)"
					: "RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)";
				Matcher m = Pattern.compile(regex).matcher(_referenceId1);
				if (m.find()) {
					try {
						String s = m.group(1);
						int dotIndex = s.indexOf(".");
						if (dotIndex >= 0) {
							// Both formats get the same number of decimals; only their symbols
							// differ.
							mNumberDecimalFormat = new DecimalFormat("0." + StringUtils.repeat("0", s.substring(dotIndex + 1).length()), new DecimalFormatSymbols(Locale.US));
							mLocalizedNumberDecimalFormat = new DecimalFormat("0." + StringUtils.repeat("0", s.substring(dotIndex + 1).length()));
						}
					} catch (NumberFormatException ex) {

					}
				}
			}
		}
	}

	/**
	 * Loads the user list only for type 24 and only once.
	 */
	public void loadActionOptionList() {
		if (_dataType == 24 && _actionOptionList == null) {
			loadActionUserOptionList();
		}
	}

	/**
	 * The first query argument requests DISTINCT, so each dependent ID appears once; the list is
	 * replaced only when at least one row exists.
	 */
	public void loadNotifyElementList()
	{
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cur = db.query(true, "ZCElementDependency",
				new String[] {"NOTIFY_ELEMENT_ID"},
				"PARENT_ELEMENT_ID=?",
				new String[] {Long.toString(_primaryKey)}, null, null,
				null, null);

		try
		{
			if (cur.moveToFirst())
			{
				_notifyElementList = new ArrayList<Long>(cur.getCount());
				do {
					long id = cur.getLong(0);
					_notifyElementList.add(id);
					ZLog.v(LOG_TAG, String.format(Locale.US, "%d => %d", _primaryKey, id));
				} while (cur.moveToNext());
			}
		} finally
		{
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Same filling as load() from cursors the caller opened: cur must have load()'s column layout
	 * and displayCur the IS_HIDE_TYPING and IS_ENCRYPT columns. Both cursors are closed here, so
	 * the caller must not use them afterwards. Unlike load() it does not check _loaded, so each
	 * call reloads dependents and attributes.
	 */
	public void processData (Cursor cur, Cursor displayCur) {
		try {
			if (cur.moveToFirst()) {
				_pageId = cur.getInt(1);
				_name = cur.getString(2);
				_description = cur.getString(3);
				_version = cur.getInt(4);
				_createdDate = new Date(cur.getLong(5) * 1000);
				_createdBy = cur.getString(6);
				_modifiedDate = new Date(cur.getLong(7) * 1000);
				_modifiedBy = cur.getString(8);
				_columnName = cur.getString(9);
				_dataType = cur.getInt(10);
				_dataSize = cur.getInt(11);
				_widgetType = cur.getString(12) != null ? cur.getString(12) : "";
				_label = cur.getString(13);
				_unitOfMeasurement = cur.getString(14);
				_sortOrder = cur.getInt(15);
				_optionListId = cur.getInt(16);
				_defaultValue = cur.getString(17);
				_lowValue = cur.getString(18) != null ? cur.getString(18) : "";
				_highValue = cur.getString(19) != null ? cur.getString(19) : "";
				// skip 20 is_note
				_isRequired = cur.getInt(21) == 1;
				// skip 22 is conditional;
				// skip 23 conditional element id
				_conditionalValue = cur.getString(24);
				// skip 25 is server validate
				_clientValidation = cur.getString(26);
				_isDisabled = cur.getInt(27) == 1;
				_referenceId1 = cur.getString(28);
				_referenceId2 = cur.getString(29);
				_referenceId3 = cur.getString(30);
				_referenceId4 = cur.getString(31);
				_referenceId5 = cur.getString(32);
				_dynamicValue = cur.getString(33);
				_attachmentLink = cur.getString(34);
				_isReadOnly = cur.getInt(35) == 1;
				_validationMessage = cur.getString(36) != null ? cur.getString(36) : "";
				_smartTblSearch = cur.getString(37) != null ? cur.getString(37) : "";
				_smartTblSearchCol = cur.getString(38) != null ? cur.getString(38) : "";
				byte[] blob = cur.getBlob(39);
				if (blob != null) {
					_labelIcon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				}
				_keyboardType = cur.getInt(40);
				_dynamicLabel = cur.getString(41);
			}

			if (displayCur.moveToFirst()) {
				int hideTyping = displayCur.getInt(displayCur.getColumnIndex("IS_HIDE_TYPING"));
				int encrypt = displayCur.getInt(displayCur.getColumnIndex("IS_ENCRYPT"));
				if(hideTyping == 1) {
					mShouldHideTyping = true;
				} else {
					mShouldHideTyping = false;
				}

				if(encrypt == 1) {
					mIsEncrypt = true;
				} else {
					mIsEncrypt = false;
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (displayCur != null) {
				displayCur.close();
			}
		}


		// Runs after the cursors close and needs _pageId from cur.
		loadNotifyElementList();

		List<DynamicAttribute> dynamicAttributes = ZCElementAttribute
				.getAttributeArrayForElement(_pageId, _primaryKey);
		AttributeValidator mAttributeValidator = new AttributeValidator(dynamicAttributes);
		mDynamicAttributesMap = mAttributeValidator.validateAttributes();

		_loaded = true;

		// determine display format for counter (46) and range (10) number data types
		if (_dataType == 46 || _dataType == 10) {
			// Same step-value rule as in load(): a step of 0.5 gives one decimal place through the
			// "0.0" pattern.
			if (_referenceId1 != null && _referenceId1.length() > 0) {
				String regex = (_dataType == 46)
						? "COUNTER_STEPVALUE=([0-9]+(\\.[0-9]+)?)"
						: "RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)";
				Matcher m = Pattern.compile(regex).matcher(_referenceId1);
				if (m.find()) {
					try {
						String s = m.group(1);
						int dotIndex = s.indexOf(".");
						if (dotIndex >= 0) {
							mNumberDecimalFormat = new DecimalFormat("0." + StringUtils.repeat("0", s.substring(dotIndex + 1).length()), new DecimalFormatSymbols(Locale.US));
							mLocalizedNumberDecimalFormat = new DecimalFormat("0." + StringUtils.repeat("0", s.substring(dotIndex + 1).length()));
						}
					} catch (NumberFormatException ex) {

					}
				}
			}
		}
	}

	/**
	 * Writes "-1" into every ZCDataFieldBlob row whose MEDIA_FILE equals the name, for any element
	 * rather than only this one, and returns how many rows changed.
	 */
	public int removeMediaFileFromBlob(String mediaFileName) {
		SQLiteDatabase db = EMApplication.getDatabase();
		ContentValues values = new ContentValues();

		values.put("MEDIA_FILE", "-1");

		return db.update("ZCDataFieldBlob", values, "MEDIA_FILE=?", new String[] {mediaFileName});
	}

	/**
	 * Null or an unchanged value is ignored; otherwise the field and the ZCElement row are both
	 * updated at once, unlike the other setters.
	 */
	public void setAttachmentLink(String attachmentLink) {
		if(attachmentLink == null || attachmentLink.equals(_attachmentLink))
			return;

		_attachmentLink = attachmentLink;
		ContentValues values=new ContentValues();
		values.put("ATTACHMENT_LINK",_attachmentLink);

		SQLiteDatabase db = EMApplication.getDatabase();
		db.update("ZCElement", values, "ID=?", new String[] {String.valueOf(_primaryKey)});

	}

	/**
	 * Changes the field only; nothing is written to the database.
	 */
	public void setClientValidation(String clientValidation) {
		if ((_clientValidation == null && clientValidation == null) || clientValidation.equals(_clientValidation))
			return;

		_clientValidation = clientValidation;
	}

	public void setColumnName(String columnName) {
		if ((_columnName == null && columnName == null) || columnName.equals(_columnName))
			return;

		_columnName = columnName;
	}

	public void setConditionalValue(String conditionalValue) {
		if ((_conditionalValue == null && conditionalValue == null) || conditionalValue.equals
				(_conditionalValue))
			return;

		_conditionalValue = conditionalValue;
	}

	public void setCreatedBy(String created) {
		if ((_createdBy == null && created == null) || created.equals(_createdBy))
			return;

		_createdBy = created;
	}

	public void setCreatedDate(Date createdDate) {
		if ((_createdDate == null && createdDate == null) || createdDate.equals(_createdDate))
			return;

		_createdDate = createdDate;
	}

	public void setDataSize(int dataSize) {
		if(_dataSize == dataSize)
			return;

		_dataSize = dataSize;
	}

	public void setDataType(int dataType) {
		if(_dataType == dataType)
			return;

		_dataType = dataType;
	}

	public void setDefaultValue(String defaultValue) {
		if ((_defaultValue == null && defaultValue == null) ||defaultValue.equals(_defaultValue))
			return;

		_defaultValue = defaultValue;
	}

	public void setDescription(String description) {
		if ((_description == null && description == null) || description.equals(_description))
			return;

		_description = description;
	}
	/**
	 * load() and processData() overwrite whatever map is set here.
	 */
	public void setDynamicAttributesMap(Map<String, String> dynamicAttributesMap) {
		this.mDynamicAttributesMap = dynamicAttributesMap;
	}
	public void setDynamicLabel(String dynamicLabel) {
		_dynamicLabel = dynamicLabel;
	}

	public void setDynamicValue(String dynamicValue) {
		_dynamicValue = dynamicValue;
	}

	public void setEncrypt(boolean encrypt) {
		mIsEncrypt = encrypt;
	}

	public void setHighValue(String highValue) {
		_highValue = highValue;
	}

	public void setInternalIndex(int idx)
	{

	}

	public void setIsDisabled(Boolean isDisabled) {
		if(_isDisabled == isDisabled)
			return;

		_isDisabled = isDisabled;
	}

	public void setIsReadOnly(Boolean isReadOnly) {
		if(_isReadOnly == isReadOnly)
			return;

		_isReadOnly = isReadOnly;
	}

	public void setIsRequired(Boolean isRequired) {
		if(_isRequired == isRequired)
			return;

		_isRequired = isRequired;
	}

	public void setIsShowing(Boolean isShowing) {
		if(_isShowing == isShowing)
			return;

		_isShowing = isShowing;
	}

	public void setIsUpdated(Boolean isUpdated) {
		if(_isUpdated == isUpdated)
			return;

		_isUpdated = isUpdated;
	}

	public void setKeyboardType(int keyboardType) {
		if(_keyboardType == keyboardType)
			return;

		_keyboardType = keyboardType;
	}

	public void setLabel(String label) {
		if ((_label == null && label == null) || label.equals(_label))
			return;

		_label = label;
	}

	/**
	 * An equal icon is skipped only when one is already set; setting null always goes through.
	 */
	public void setLabelIcon(Bitmap icon) {
		if (_labelIcon != null && _labelIcon.equals(icon))
			return;
		_labelIcon = icon;
	}

	public void setLowValue(String lowValue) {
		_lowValue = lowValue;
	}

	public void setModifiedBy(String modifiedBy) {
		if ((_modifiedBy == null && modifiedBy == null) || modifiedBy.equals(_modifiedBy))
			return;

		_modifiedBy = modifiedBy;
	}

	public void setModifiedDate(Date modifiedDate) {
		if ((_modifiedDate == null && modifiedDate == null) ||modifiedDate.equals(_modifiedDate))
			return;

		_modifiedDate = modifiedDate;
	}

	/**
	 * A null name is ignored, so the name cannot be cleared this way; setSmartTblSearch behaves
	 * the same.
	 */
	public void setName(String name) {
		if(name == null || name.equals(_name))
			return;

		_name = name;
	}

	public void setOptionList(ZCOptionList optionList) {
		_optionList = optionList;
	}

	public void setOptionListId(long optionListId) {
		if(_optionListId == optionListId)
			return;

		_optionListId = optionListId;
	}

	public void setPageId(int pageId) {
		if (_pageId == pageId)
			return;

		_pageId = pageId;
	}

	public void setReferenceId1(String referenceId1) {
		_referenceId1 = referenceId1;
	}
	public void setReferenceId2(String referenceId2) {
		_referenceId2 = referenceId2;
	}
	public void setReferenceId3(String referenceId3) {
		_referenceId3 = referenceId3;
	}
	public void setReferenceId4(String referenceId4) {
		_referenceId4 = referenceId4;
	}
	public void setReferenceId5(String referenceId5) {
		_referenceId5 = referenceId5;
	}

	public void setShouldHideTyping(boolean shouldHideTyping) {
		mShouldHideTyping = shouldHideTyping;
	}
	public void setSmartTblSearch(String smartTblSearch) {
		if(smartTblSearch == null || smartTblSearch.equals(_smartTblSearch))
			return;

		_smartTblSearch = smartTblSearch;
	}
	public void setSmartTblSearchCol(String smartTblSearchCol) {
		if ((_smartTblSearchCol == null && smartTblSearchCol == null) || smartTblSearchCol.equals(_smartTblSearchCol))
			return;

		_smartTblSearchCol = smartTblSearchCol;
	}

	public void setSortOrder(int sortOrder) {
		if (_sortOrder == sortOrder)
			return;

		_sortOrder = sortOrder;
	}
	public void setUnitOfMeasurement(String unit) {
		if ((_unitOfMeasurement == null && unit == null) || unit.equals(_unitOfMeasurement))
			return;

		_unitOfMeasurement = unit;
	}

	public void setValidationMessage(String validationMessage) {
		if ((_validationMessage == null && validationMessage == null) || validationMessage.equals(_validationMessage))
			return;

		_validationMessage = validationMessage;
	}

	public void setVersion(int version) {
		if (_version == version)
			return;

		_version = version;
	}

	public void setWidgetType(String widgetType) {
		if ((_widgetType == null && widgetType == null) || widgetType.equals(_widgetType))
			return;

		_widgetType = widgetType;
	}

	public boolean shouldHideTyping() {
		return mShouldHideTyping;
	}

	/**
	 * True gives the device-locale symbols and false US symbols; both share the pattern load()
	 * chose. The instance itself is returned, so changing its pattern changes it for this element.
	 */
	public DecimalFormat getNumberDecimalFormat(boolean localized) {
		return localized ? mLocalizedNumberDecimalFormat : mNumberDecimalFormat;
	}
}
