package com.dalledor.apps.iform.core.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.LookupHelper;
import com.dalledor.apps.iform.core.PageEditControllerIdlingResource;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.ScriptableObjects.option;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.activities.editors.DateEditor;
import com.dalledor.apps.iform.core.activities.editors.DrawingEditor;
import com.dalledor.apps.iform.core.activities.editors.EditorHostActivity;
import com.dalledor.apps.iform.core.activities.editors.EmailEditor;
import com.dalledor.apps.iform.core.activities.editors.FileUploadEditor;
import com.dalledor.apps.iform.core.activities.editors.ImageEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationMapEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationMapEditorMapbox;
import com.dalledor.apps.iform.core.activities.editors.LookupEditor;
import com.dalledor.apps.iform.core.activities.editors.ManateeScannerEditor;
import com.dalledor.apps.iform.core.activities.editors.MultiPhotoEditor;
import com.dalledor.apps.iform.core.activities.editors.PhoneEditor;
import com.dalledor.apps.iform.core.activities.editors.SSNEditor;
import com.dalledor.apps.iform.core.activities.editors.SelectableListEditor;
import com.dalledor.apps.iform.core.activities.editors.SignatureEditor;
import com.dalledor.apps.iform.core.activities.editors.TextEditor;
import com.dalledor.apps.iform.core.activities.editors.TimeEditor;
import com.dalledor.apps.iform.core.activities.editors.TimeSpanEditor;
import com.dalledor.apps.iform.core.activities.editors.ZipCodeEditor;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDaoImpl;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCTypes;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.interfaces.BlueThermHelperCallback;
import com.dalledor.apps.iform.core.interfaces.DownloadMediaListener;
import com.dalledor.apps.iform.core.interfaces.PermissionsNeededCallback;
import com.dalledor.apps.iform.core.interfaces.TimerCallbacks;
import com.dalledor.apps.iform.core.lookup.AutoFilterViewModel;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.settings.ApiAppSettings;
import com.dalledor.apps.iform.core.thirdparty.ThirdPartyElement;
import com.dalledor.apps.iform.core.util.BlueThermHelper;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.evnevia.iform.apps.commonresources.FormData;
import com.evnevia.iform.apps.elements.EditorArgs;
import com.evnevia.iform.apps.elements.drawing.DrawingFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import timber.log.Timber;

/**
 * One instance serves one page opened on one record. The constructor already loads the page and
 * the record and writes to the shared formula engine, but the element, view and display structures
 * exist only after loadPageData, so every list method (getCount, getItem, createView, and so on)
 * must wait for it.
 */
public class PageEditController {
    /**
     * One object shared by every controller. getItemEditIntent overwrites its three fields on each
     * call, so it only ever describes the element most recently opened for editing.
     */
    private static final PageEditController.EditingInfo sEditingInfo = new PageEditController.EditingInfo();
    private AutoFilterViewModel mAutoFilterViewModel;
    private FilterStartCallback mFilterStartCallback;
    /**
     * Values to prefill, keyed either by Long element id or by a String location key;
     * setURLValueMap saves the entries and clears the map, while createView and updateView read
     * whatever entries it still holds.
     */
    private HashMap<Object, String> URLValueMap;
    private final long mPageId;
    private final ZCPage mPage;
    /**
     * Not final: savePageData replaces a negative id with the key of the record it inserts, and
     * loadPageData treats the value -999 as a special case.
     */
    private long mRecordId;
    private final ZCDataRecord mDataRecord;
    private DataChangedListener mDataChangedListener;
    /**
     * Ids of the visible elements, ordered by sort order; a list position is an index into it,
     * which is how getCount, getItem, getItemId and getPosition translate between rows and
     * elements.
     */
    private List<Long> mDisplayIndexArray;
    /**
     * Kept the same length as mDisplayIndexArray: setDisplay inserts and removes at the same index
     * in both lists, and setSectionChanged sets every flag from a given index to the end.
     */
    private List<Boolean> mSectionChangedArray;
    /**
     * Every element of the page, keyed by element id and filled by loadPageData, whether or not
     * the element is visible.
     */
    private HashMap<Long, ZCElement> mElementDictionary;
    /**
     * Current answer per element id. A missing key means no answer: saveObject removes the key
     * when it is given null.
     */
    private HashMap<Long, Object> mDataValueDictionary;
    /**
     * Row view last bound for each list position, written by both createView and updateView.
     */
    private HashMap<Integer, View> mViewDictionary;
    private DownloadMediaListener mDownloadMediaListener;
    private TimerCallbacks mTimerCallbacks;
    private PageLoadCallback mPageLoadCallback;
    /**
     * List positions of audio rows, appended each time createView builds an audio row.
     */
    private ArrayList<Integer> mAudioElementPositions = new ArrayList<>();
    private boolean mShouldDisableAllAudioElements = false;
    private boolean mShouldDownloadAttachment = false;
    /**
     * Set by every saveObject call and cleared at the end of loadPageData and of savePageData, so
     * it reports edits made since the last load or save.
     */
    private boolean mPageDirty = false;
    private boolean mSavedAsDraft;
    /**
     * Starts as the record's draft flag, so drafts open editable; a finished record becomes
     * editable only through setEditing.
     */
    private boolean mIsEditing = false;
    private ZCLocation mSelectedLocation = null;
    private PermissionsNeededCallback mCallback;
    /**
     * Element id of the data type 41 row, recorded by createView; saveTempData writes probe
     * readings to this element.
     */
    private Long btConnectionElementId;
    private BlueThermHelperCallback mCreateBlueThermHelperCallback;
    /**
     * Set while createView handles a data type 41 row and cleared after the row is bound, once the
     * BlueTherm helper has been requested.
     */
    private Boolean tempProbeElementStatus = false;
    private int btConnectionElementPosition;
    /**
     * Set by loadPageData when a dynamic value calls getNextSequence().
     */
    private boolean mTrackSequence;
    /**
     * Timer state per element id; savePageData stores the timer from here, not from the value map,
     * for data type 47.
     */
    private HashMap<Long, ZCTimer> mTimers = new HashMap<Long, ZCTimer>();
    /**
     * Set by loadPageData when a dynamic value reads iformbuilder.location.
     */
    private boolean mIsDynamicLocation = false;
    boolean mIsSubform;
    /**
     * Media elements changed on a record that already has a server id; savePageData writes media
     * fields of such a record only for ids in this set.
     */
    public Set<Long> assignedMediaChanges = new HashSet<>();
    public Map<Long, String> cachedDrawingFiles = new HashMap<>();
    /**
     * Counts audio rows created so far, so the audio permission is requested only for the first
     * one.
     */
    int soundElementsCount = 0;

    /**
     * Zero for a top-level page. The constructor tests parentRecordId > 0 and parentElementId > 0
     * to detect a child page, and savePageData saves the engine state only when mParentRecordId is
     * 0.
     */
    private final long mParentRecordId;
    private final long mParentElementId;
    /**
     * Engine path under which this page's answers are mirrored, besides the global variable of the
     * same name; a child page opened from getItemEditIntent receives the parent path with the
     * element name appended.
     */
    private String mParentNamePath;
    private ZCFormula zcFormula;
    private LookupHelper mLookupHelper;

    /**
     * Loads the page definition and the record, then publishes the page's identity to the formula
     * engine under iformbuilder. For a top-level page it then runs the page's JavaScript and, if
     * the record holds saved engine state, assigns that state to the parent name path, so earlier
     * answers are available to formulas before loadPageData runs.
     */
    public PageEditController(long pageId, long recordId, long parentRecordId, long parentElementId, String parentNamePath) {
        mPageId = pageId;
        mPage = new ZCPage(pageId);
        mPage.load();
        mRecordId = recordId;

        mDataRecord = new ZCDataRecord(recordId);
        mDataRecord.load();
        mParentRecordId = parentRecordId;
        mParentElementId = parentElementId;
        // A draft record opens in editing mode; any other record needs setEditing first.
        mIsEditing = mDataRecord.isDraft();
        mParentNamePath = parentNamePath;

        zcFormula = ZCFormula.getInstance();
        mLookupHelper = new LookupHelper(zcFormula, new ZCDaoImpl());

        try {
            // Each value is escaped and placed inside single quotes, so a name containing a quote
            // still yields a valid JavaScript string literal.
            zcFormula.eval("iformbuilder.pageID = '" + Util.escapeForJavascript(String.valueOf(mPageId)) + "';");
            zcFormula.eval("iformbuilder.formName = '" + Util.escapeForJavascript(mPage.getName()) + "';");
            zcFormula.eval("iformbuilder.formLabel = '" + Util.escapeForJavascript(mPage.getLabel()) + "';");

            // Only when both parent ids are positive is the page treated as a child. The parent
            // page and element are loaded to publish their names; otherwise the three parent
            // fields are set to null, so formulas never read a value left in the engine by an
            // earlier page.
            if (parentRecordId > 0 && parentElementId > 0) {
                long parentPageId = ZCDataRecord.getPageIdFromRecordId(parentRecordId);

                ZCPage parentPage = new ZCPage(parentPageId);
                parentPage.load();

                ZCElement parentElement = new ZCElement(parentElementId);
                parentElement.load();

                zcFormula.eval("iformbuilder.parentFormName = '" + Util.escapeForJavascript(parentPage.getName()) + "';");
                zcFormula.eval("iformbuilder.parentFormLabel = '" + Util.escapeForJavascript(parentPage.getLabel()) + "';");
                zcFormula.eval("iformbuilder.parentElementName = '" + Util.escapeForJavascript(parentElement.getName()) + "';");
            }
            else {
                zcFormula.eval("iformbuilder.parentFormName = null;");
                zcFormula.eval("iformbuilder.parentFormLabel = null");
                zcFormula.eval("iformbuilder.parentElementName = null");
            }

            // The option object is created under iformbuilder only when that name resolves to a
            // Scriptable, and it receives this page's id and parent name path.
            Object iformbuilderObject = zcFormula.getObject("iformbuilder", zcFormula.getGlobalScope());
            if (iformbuilderObject instanceof Scriptable) {
                Scriptable iformbuilder = (Scriptable) iformbuilderObject;
                zcFormula.createNewObject(option.class, "option", iformbuilder, new Object[]{mPageId, mParentNamePath});
            }
        }
        catch (Exception e)
        {
            // Any failure while seeding iformbuilder is only logged, so construction continues and
            // the page opens without those engine fields.
            Log.e("PageEditController", e.getMessage(), e);
        }

        // Page JavaScript and saved state belong only to top-level pages (parent element 0). The
        // page script runs first, so the saved state assigned next replaces anything that script
        // gave to the same path.
        if (mParentElementId == 0) {
            if (mPage.getPageJavascript() != null) {
                try {
                    Timber.i("js: " + mPage.getPageJavascript());
                    zcFormula.eval(mPage.getPageJavascript());
                } catch (Exception e) {
                    // Errors from the formula engine are printed and ignored; any other exception
                    // is rethrown to the caller. The same pattern is used throughout the file.
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            }

            String postedJS = mDataRecord.getJavascriptState();
            if (postedJS != null && !postedJS.equals("")) {
                try {
                    Timber.i("mParentNamePath: " + mParentNamePath + "\tjavascriptState: " + postedJS);
                    // Assigns the JSON text that savePageData stored earlier. For example, with
                    // path inspection and stored text {"rooms":3}, the engine evaluates
                    // inspection={"rooms":3}.
                    zcFormula.eval(mParentNamePath + "=" + postedJS);
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            }
        }
    }

    private Intent createIntentForExistingFile(File file, Context context, String extension)
    {
        // Wraps the local file in a content URI from FileProvider under the app's provider
        // authority and chooses the MIME type from the extension, which getAttachmentIntent has
        // already lowercased; any other extension gets the URI without a type.
        Uri fileUri = FileProvider.getUriForFile(context,
                Constants.PROVIDER_AUTHORITY,
                file);
        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (extension)
        {
            case "pdf":
                mediaIntent.setDataAndType(fileUri, "application/pdf");
                break;
            case "mp4":
            case "mov":
                mediaIntent.setDataAndType(fileUri, "video/*");
                break;
            case "png":
            case "jpg":
            case "jpeg":
                mediaIntent.setDataAndType(fileUri, "image/*");
                break;
            default:
                mediaIntent.setData(fileUri);
        }

        // Gives the app that receives the intent read access to the content URI.
        mediaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return mediaIntent;
    }

    //Create java script object with name for every element on this page
    private void createJavascriptObjectForElement(ZCElement element, Object dataObject) {
        // Writes one element's answer into the formula engine twice, as a global named after the
        // element and as a property under the parent name path, so a formula can use either form.
        // The JavaScript form depends on the data type and on the Java class of the value.
        // Elements with an option list also get display value and key variables.
        Timber.e("createJavascriptObjectForElement(): " + element.getName() + "\ttype: " + element.getDataType());
        // The element is reloaded so the data type and option list checked below are current.
        element.load();
        // Data type 18 gets no engine value at all; this if, without braces, covers the whole try
        // block.
        if (element.getDataType() != 18)
            try {
                // Types 7, 8 and 9 go to the option-list branch at the bottom, which converts
                // selected keys to sort-order numbers; every other type is handled by value class
                // here.
                if (element.getDataType() != 9 && element.getDataType() != 8 && element.getDataType() != 7) {
                    //Just setting it to null should work.
                    if (dataObject == null) {
                        // A null answer becomes JavaScript null in both places, whatever the type.
                        zcFormula.set(String.format(Locale.US, "%s=null", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=null", getParentNamePath(), element.getName()), true);
                    }
                    else if (element.getDataType() == 37) {
                        // Data type 37 stores a location as one string, and each part is read with
                        // its own regex. A value that is not a string leaves the engine unchanged
                        // for this element.
                        if (dataObject instanceof String) {
                            String location = (String) dataObject;
                            //Format: Latitude: <value>, Longitude: <value>, Altitude: <value>, Speed: <value>, Accuracy: <value>, Time: <value>
                            zcFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), true);

                            // Each regex captures everything after the label up to the next comma.
                            // A part that is missing or empty becomes "0". For "Latitude: 12.5,
                            // Longitude: -3" the latitude capture is " 12.5", which
                            // toJavascriptNumber trims to 12.5, while a missing Altitude becomes
                            // 0.0.
                            Pattern pattern = Pattern.compile("Latitude:([^,]*)");
                            Matcher matcher = pattern.matcher(location);
                            String value = "0";
                            if (matcher.find()) {
                                if (matcher.group(1).length() != 0) value = matcher.group(1);
                            }
                            value = toJavascriptNumber(value);
                            zcFormula.set(String.format(Locale.US, "%s.latitude=%s", element.getName(), value), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", getParentNamePath(), element.getName(), value), true);

                            pattern = Pattern.compile("Longitude:([^,]*)");
                            matcher = pattern.matcher(location);
                            value = "0";
                            if (matcher.find()) {
                                if (matcher.group(1).length() != 0) value = matcher.group(1);
                            }
                            value = toJavascriptNumber(value);
                            zcFormula.set(String.format(Locale.US, "%s.longitude=%s", element.getName(), value), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", getParentNamePath(), element.getName(), value), true);

                            pattern = Pattern.compile("Altitude:([^,]*)");
                            matcher = pattern.matcher(location);
                            value = "0";
                            if (matcher.find()) {
                                if (matcher.group(1).length() != 0) value = matcher.group(1);
                            }
                            value = toJavascriptNumber(value);
                            zcFormula.set(String.format(Locale.US, "%s.altitude=%s", element.getName(), value), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.altitude=%s", getParentNamePath(), element.getName(), value), true);

                            pattern = Pattern.compile("Speed:([^,]*)");
                            matcher = pattern.matcher(location);
                            value = "0";
                            if (matcher.find()) {
                                if (matcher.group(1).length() != 0) value = matcher.group(1);
                            }
                            value = toJavascriptNumber(value);
                            zcFormula.set(String.format(Locale.US, "%s.speed=%s", element.getName(), value), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.speed=%s", getParentNamePath(), element.getName(), value), true);

                            pattern = Pattern.compile("Accuracy:([^,]*)");
                            matcher = pattern.matcher(location);
                            value = "0";
                            if (matcher.find()) {
                                if (matcher.group(1).length() != 0) value = matcher.group(1);
                            }
                            value = toJavascriptNumber(value);
                            zcFormula.set(String.format(Locale.US, "%s.accuracy=%s", element.getName(), value), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.accuracy=%s", getParentNamePath(), element.getName(), value), true);

                            pattern = Pattern.compile("Time:([^,]*)");
                            matcher = pattern.matcher(location);
                            value = "0";
                            if (matcher.find()) {
                                if (matcher.group(1).length() != 0) value = matcher.group(1);
                            }
                            // Time is kept as a string: it is escaped and quoted, not converted to
                            // a number. Its capture is not trimmed, so a leading space after the
                            // colon stays in the value.
                            value = Util.escapeForJavascript(value);
                            zcFormula.set(String.format(Locale.US, "%s.time=\"%s\"", element.getName(), value), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.time=\"%s\"", getParentNamePath(), element.getName(), value), true);
                        }
                    } else if (element.getDataType() == 47) {
                        // A NativeObject here comes from the formula engine. Only its first entry
                        // is examined. If that entry is isTimerActive with the Boolean true, an
                        // active timer set to start on open is registered and the timer thread is
                        // started through mTimerCallbacks, which setExtraCallbacks must have set.
                        if (dataObject instanceof NativeObject) {
                            Set entrySet = ((NativeObject) dataObject).entrySet();
                            Iterator iterator = entrySet.iterator();
                            Map.Entry mapping = (Map.Entry) iterator.next();
                            if (mapping.getKey().equals("isTimerActive")) {
                                if (mapping.getValue() instanceof Boolean) {
                                    if ((Boolean) mapping.getValue()) {
                                        ZCTimer timerObject = new ZCTimer(element.getPrimaryKey());
                                        timerObject.setStartTimerOnOpen(true);
                                        timerObject.setActive(true);
                                        mTimers.put(element.getPrimaryKey(), timerObject);
                                        mTimerCallbacks.startTimerThread();
                                    }
                                }
                            }
                            // Both objects are created before their properties are set.
                            // timeInSeconds is always 0.0 in this branch, because the script value
                            // has no elapsed time.
                            zcFormula.set(String.format(Locale.US, "%s.%s = new Object();", getParentNamePath(), element.getName()), true);
                            zcFormula.set(String.format(Locale.US, "%s = new Object();", element.getName()), true);
                            zcFormula.set(String.format(Locale.US, "%s.isTimerActive=%s", element.getName(), mapping.getValue()), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.isTimerActive=%s", getParentNamePath(), element.getName(), mapping.getValue()), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.timeInSeconds=%f", getParentNamePath(), element.getName(), 0.0), true);
                            zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), 0.0), true);
                        } else if (dataObject instanceof ZCTimer) {
                            // For a ZCTimer, isTimerActive mirrors the start-on-open flag.
                            // timeInSeconds is first written as 0.0 globally and then overwritten
                            // with the timer's real value.
                            zcFormula.set(String.format(Locale.US, "%s.%s = new Object();", getParentNamePath(), element.getName()), true);
                            zcFormula.set(String.format(Locale.US, "%s = new Object();", element.getName()), true);
                            zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), 0.0), true);
                            zcFormula.set(String.format(Locale.US, "%s.isTimerActive=%s", element.getName(), ((ZCTimer) dataObject).getStartTimerOnOpen()), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.isTimerActive=%s", getParentNamePath(), element.getName(), ((ZCTimer) dataObject).getStartTimerOnOpen()), true);
                            zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), ((ZCTimer) dataObject).getTimeInSeconds()), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.timeInSeconds=%f", getParentNamePath(), element.getName(), ((ZCTimer) dataObject).getTimeInSeconds()), true);
                        }
                    } else if (element.getDataType() == 50) {
                        // For data type 50, LookupHelper builds the whole assignment script from
                        // the JSON object, so it is passed to set without the second argument the
                        // other calls use.
                        if (dataObject instanceof JsonObject) {
                            String javascriptLookupString = mLookupHelper.createJavascriptStringForLookupElement(getParentNamePath(), element, (JsonObject) dataObject);
                            zcFormula.set(javascriptLookupString);
                        }
                    } else if (dataObject instanceof JsonObject) {
                        // Any other JSON value is serialized with Gson and assigned as an object
                        // literal under both names.
                        String jsonDataObject = new Gson().toJson(dataObject);
                        zcFormula.set(String.format(Locale.US, "%s=%s", element.getName(), jsonDataObject), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), jsonDataObject), true);

                        //check if the element has a new scope
                        String elementName = getParentNamePath() + "." + element.getName();
                        // The lookup result is only written to the log.
                        Object scope = zcFormula.getObject(elementName, zcFormula.getGlobalScope());
                        Timber.i("Has Scope? " + elementName + "=>" + scope);
                    } else if (dataObject instanceof String) {
                        // Numeric strings for data type 2 go through toJavascriptNumber: "7"
                        // becomes 7.0, while "abc" stays a quoted string.
                        if (element.getDataType() == 2) {
                            String numberValue = toJavascriptNumber((String) dataObject);
                            zcFormula.set(String.format(Locale.US, "%s=%s", element.getName(), numberValue), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), numberValue), true);
                        } else if (element.getDataType() == 28) {
                            // For data type 28 a string answer is exposed only as 1, meaning an
                            // answer exists; the text itself is not mirrored.
                            zcFormula.set(String.format(Locale.US, "%s=1", element.getName()), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s=1", getParentNamePath(), element.getName()), true);
                        } else {
                            zcFormula.set(String.format(Locale.US, "%s=\"%s\"", element.getName(), Util.escapeForJavascript((String) dataObject)), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", getParentNamePath(), element.getName(), Util.escapeForJavascript((String) dataObject)), true);
                        }
                    } else if (dataObject instanceof Date) {
                        Timber.e("Executing Date for " + element.getName() + "\ttype:" + element.getDataType() + "\tclass: " + dataObject.getClass().getName());

                        Date date = (Date) dataObject;

                        // Date.getYear counts from 1900, so 1900 is added back. Both Java and
                        // JavaScript count months from 0, so the month is passed unchanged: 5
                        // March 2021 10:00:00 becomes new Date(2021,2,5,10,0,0,0).
                        zcFormula.set(String.format(Locale.US, "%s=new Date(%d,%d,%d,%d,%d,%d,0)", element.getName(), date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Date(%d,%d,%d,%d,%d,%d,0)", getParentNamePath(), element.getName(), date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds()), true);
                    } else if (dataObject instanceof Number) {
                        // Numbers are written with their toString form, and Booleans below become
                        // 1 or 0.
                        zcFormula.set(String.format(Locale.US, "%s=%s", element.getName(), dataObject), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), dataObject), true);
                    } else if (dataObject instanceof Boolean) {
                        zcFormula.set(String.format(Locale.US, "%s=%d", element.getName(), (Boolean) dataObject ? 1 : 0), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), (Boolean) dataObject ? 1 : 0), true);
                    } else if (dataObject instanceof Map) {
                        // For a Map, each key becomes a property holding the escaped string value.
                        // Entries with null values are skipped, so those properties remain
                        // undefined in the engine.
                        zcFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), true);

                        Map<String, String> map = (Map<String, String>) dataObject;
                        Set entrySet = map.entrySet();
                        Iterator iterator = entrySet.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry mapping = (Map.Entry) iterator.next();
                            String key = (String) mapping.getKey();
                            String value = (String) mapping.getValue();
                            if (value != null) {
                                zcFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", element.getName(), key, Util.escapeForJavascript(value)), true);
                                zcFormula.set(String.format(Locale.US, "%s.%s.%s=\"%s\"", getParentNamePath(), element.getName(), key, Util.escapeForJavascript(value)), true);
                            }
                        }
                    } else if (dataObject instanceof ZCMap) {
                        // A ZCMap becomes an object with latitude, longitude, objectId and
                        // globalId. The coordinates are quoted strings with six decimals (for
                        // example "45.500000"), and any missing part is JavaScript null.
                        zcFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), true);

                        ZCMap map = (ZCMap) dataObject;
                        Location location = map.getLocation();
                        String latitude = "null";
                        String longitude = "null";
                        String objectId = "null";
                        String globalId = "null";
                        if (location != null) {
                            latitude = String.format(Locale.US, "\"%f\"", location.getLatitude());
                            longitude = String.format(Locale.US, "\"%f\"", location.getLongitude());
                        }
                        if (map.getObjectId() != null) {
                            objectId = "\"" + Util.escapeForJavascript(map.getObjectId()) + "\"";
                        }
                        if (map.getGlobalId() != null) {
                            globalId = "\"" + Util.escapeForJavascript(map.getGlobalId()) + "\"";
                        }

                        zcFormula.set(String.format(Locale.US, "%s.latitude=%s", element.getName(), latitude), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", getParentNamePath(), element.getName(), latitude), true);
                        zcFormula.set(String.format(Locale.US, "%s.longitude=%s", element.getName(), longitude), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", getParentNamePath(), element.getName(), longitude), true);
                        zcFormula.set(String.format(Locale.US, "%s.objectId=%s", element.getName(), objectId), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.objectId=%s", getParentNamePath(), element.getName(), objectId), true);
                        zcFormula.set(String.format(Locale.US, "%s.globalId=%s", element.getName(), globalId), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.globalId=%s", getParentNamePath(), element.getName(), globalId), true);
                    } else if (dataObject instanceof Bitmap || dataObject instanceof ZCBitmap) {
                        // Image data is exposed only as 1, showing that an image exists.
                        zcFormula.set(String.format(Locale.US, "%s=1", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=1", getParentNamePath(), element.getName()), true);
                    } else if (dataObject instanceof BlueThermDataScriptableObject) {
                        // A BlueTherm value leaves this method here, before the display-value step
                        // at the end.
                        return;
                    } else {
                        // Any other value class is exposed as 1.
                        zcFormula.set(String.format(Locale.US, "%s=1", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=1", getParentNamePath(), element.getName()), true);
                    }
                } else {
                    //Check if optionList is initialized.
                    if (element.getOptionList() == null && element.getOptionListId() > 0)
                        element.setOptionList(new ZCOptionList(element.getOptionListId()));
                    // For multi-select (type 9) the answer is a HashMap whose keys are the
                    // selected option keys. The element gets a number, and the parent object gets
                    // a ZCMultiSelections_ array holding the keys as strings.
                    if (element.getDataType() == 9) {
                        StringBuilder multiSelectionsValueBuilder = new StringBuilder("[");
                        int value = 0;
                        //Check if optionList is available.
                        if (dataObject instanceof HashMap && element.getOptionList() != null) {
                            HashMap selectedKeyValue1 = (HashMap) dataObject;
                            Set e = selectedKeyValue1.keySet();
                            Iterator index = e.iterator();
                            while (index.hasNext()) {
                                String position = (String) index.next();
                                multiSelectionsValueBuilder.append("\"");
                                multiSelectionsValueBuilder.append(position);
                                multiSelectionsValueBuilder.append("\"");
                                multiSelectionsValueBuilder.append(",");
                            }
                            // Drops the trailing comma, so {a, b} builds ["a","b"] rather than
                            // ["a","b",].
                            if (multiSelectionsValueBuilder.lastIndexOf(",") > -1) {
                                multiSelectionsValueBuilder.deleteCharAt(multiSelectionsValueBuilder.toString().length() - 1);
                            }
                            //also create single value as a bit mask of the selected sort orders
                            int position1 = element.getOptionList().size();
                            value = position1;
                            // The number is a bit mask in which sort order 0 is the highest bit.
                            // With 4 options and sort orders 0 and 3 selected, the sum is 2^3 +
                            // 2^0 = 9. With 31 or more options no mask is built, and the number is
                            // just the option count. Without a HashMap or option list it stays 0.
                            if (position1 < 31) {
                                int sum = 0;
                                Iterator iterator = e.iterator();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    int keyIndex = element.getOptionList().getSortOrderForKey(key);
                                    // Keys that are no longer in the option list return a negative
                                    // sort order and add nothing to the mask.
                                    if (keyIndex >= 0) {
                                        sum = (int) (sum + Math.pow(2.0D, (double) (position1 - 1 - keyIndex)));
                                    }
                                }
                                value = sum;
                            }
                        }
                        zcFormula.set(String.format(Locale.US, "%s=%d", element.getName(), value), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), value), true);

                        multiSelectionsValueBuilder.append("]");
                        zcFormula.set(String.format(Locale.US, "%s.ZCMultiSelections_%s=%s", getParentNamePath(), element.getName(), multiSelectionsValueBuilder.toString()), true);
                    } else {
                        //Find the index of the selected key. dataObject in this case is the key.
                        int index = -1;
                        // For a single choice the number is the sort order of the selected key. It
                        // stays -1 when there is no answer, the answer is not a string, there is
                        // no option list, or the key is not found.
                        if (dataObject instanceof String) {
                            if (element.getOptionList() != null) {
                                String selectedKeyValue = (String) dataObject;
                                index = element.getOptionList().getSortOrderForKey(selectedKeyValue);
                            }
                        }
                        zcFormula.set(String.format(Locale.US, "%s=%d", element.getName(), index), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), index), true);
                    }
                }
                //if element has optionList on it then save the display value
                //as an additional column
                // "ZCDisplayValue_" + elementName
                if (element.getOptionListId() > 0) {
                    String displayValue = "\"\"";
                    String displayKey = "\"\"";
                    if (dataObject != null) {
                        displayValue = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(dataObject, false, false, null)));
                        displayKey = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(dataObject, true, false, null)));
                    }
                    zcFormula.set(String.format(Locale.US, "ZCDisplayValue_%s = %s", element.getName(), displayValue), true);
                    zcFormula.set(String.format(Locale.US, "%s.ZCDisplayValue_%s = %s", getParentNamePath(), element.getName(), displayValue), true);

                    zcFormula.set(String.format(Locale.US, "ZCDisplayKey_%s = %s", element.getName(), displayKey), true);
                    zcFormula.set(String.format(Locale.US, "%s.ZCDisplayKey_%s = %s", getParentNamePath(), element.getName(), displayKey), true);
                }
            } catch (Exception e) {
                // Errors raised inside the engine are printed and ignored; any other exception
                // reaches the caller of this mirroring step.
                if (!(e instanceof ZCFormulaException)) throw e;
                e.printStackTrace();
            }
    }

    public static PageEditController.EditingInfo getEditingInfo() {
        return sEditingInfo;
    }

    /**
     * Returns the JavaScript text for a number, or a quoted string when the text does not parse: "
     * 3.5 " gives 3.5, "12" gives 12.0, "abc" gives "\"abc\"". Double.parseDouble also accepts
     * "NaN" and "Infinity", which pass through unquoted.
     */
    private static String toJavascriptNumber(String value) {
        try {
            return String.valueOf(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return "\"" + Util.escapeForJavascript(value) + "\"";
        }
    }

    /**
     * Spreads a change in one element to the elements in its notify list. For each dependent it
     * recomputes the dynamic value, re-evaluates the show condition, refreshes or clears dependent
     * option lists and clears lookups, and then reports either a full refresh or the rows that
     * changed. Values are saved through saveObject, which can call this method again for the
     * dependent, so changes cascade along the notify lists.
     */
    private void notifyElementsOnDataChange(long elementId) {
        Timber.d("PageEditController Element " + elementId + " has changed. Notifying dependent elements.");
        // Collects the ids of rows that need a refresh.
        ArrayList elementsUpdated = new ArrayList();
        ZCElement changedElement = (ZCElement) this.mElementDictionary.get(Long.valueOf(elementId));
        if (changedElement != null) {
            changedElement.load();
            List notifyElementList = changedElement.getNotifyElementList();
            String clientValidation = changedElement.getClientValidation();
            StringBuilder builder = new StringBuilder();
            builder.append("PageEditController Dependent elements: ");
            builder.append(notifyElementList == null ? "null" : notifyElementList.toString());
            Timber.d(builder.toString());

            // With no dependents and no client validation there is nothing to do, and the engine
            // copy of the value is not refreshed either.
            if (notifyElementList == null || notifyElementList.size() == 0) {
                if (clientValidation == null || clientValidation.isEmpty()) {
                    return;
                }
            }

            Object fragmentArray = this.mDataValueDictionary.get(Long.valueOf(elementId));
            // The value is mirrored again before any formula runs, so validations and dependent
            // formulas see the answer just saved.
            createJavascriptObjectForElement(changedElement, fragmentArray);
            // When the client validation evaluates to false, the validation message is run as a
            // script and its result is discarded.
            if (clientValidation != null && !clientValidation.isEmpty())
                try {
                    boolean isValid = Boolean.valueOf(this.zcFormula.evalBoolean(clientValidation));
                    if (!isValid && changedElement.getValidationMessage() != null && !changedElement.getValidationMessage().isEmpty()) {
                        this.zcFormula.eval(changedElement.getValidationMessage());
                    }
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            // Set when any dependent's visibility changes, which asks the listener for a full
            // refresh instead of row refreshes.
            boolean newValue = false;
            Object newValue2;
            if (notifyElementList != null) {
                for (int index = 0; index < notifyElementList.size(); ++index) {
                    long loadSubformPagearray = ((Long) notifyElementList.get(index)).longValue();
                    // An element listed as its own dependent is skipped; only this direct
                    // self-reference is excluded.
                    if (loadSubformPagearray != elementId) {
                        ZCElement element = (ZCElement) this.mElementDictionary.get(Long.valueOf(loadSubformPagearray));
                        if (element != null) {
                            element.load();
                            if (element.hasDynamicValue()) {
                                newValue2 = null;

                                try {
                                    String text = element.getDynamicValue();
                                    // When the changed element is data type 41, every dependent's
                                    // dynamic value is evaluated with evalThermProbe, which also
                                    // receives the parent path and the subform flag.
                                    if (changedElement.getDataType() == 41) {
                                        newValue2 = this.zcFormula.evalThermProbe(text, this.getParentNamePath(), mIsSubform);
                                    } else {
                                        newValue2 = this.zcFormula.eval(text, element);
                                    }

                                    StringBuilder builder1 = new StringBuilder();
                                    builder1.append("dynamicValue: ");
                                    builder1.append(text);
                                    builder1.append("\tnewValue:");
                                    builder1.append(newValue2);
                                    Timber.d(builder1.toString());
                                } catch (Exception e) {
                                    if (!(e instanceof ZCFormulaException)) throw e;
                                    e.printStackTrace();
                                }
                                StringBuilder builder2 = new StringBuilder();
                                builder2.append("newValue: ");
                                builder2.append(newValue2);
                                Timber.e(builder2.toString());
                                // A result is used only if it is not null, not an empty string and
                                // not the text "ZCNull", and only if its class is one of those
                                // listed next; a result of another class is neither saved nor
                                // marked for refresh. Any rejected result clears the dependent,
                                // except data type 52.
                                if (newValue2 != null && (!(newValue2 instanceof String) || ((String) newValue2).length() != 0 && !newValue2.equals("ZCNull"))) {
                                    if (newValue2 instanceof Date || newValue2 instanceof Number || newValue2 instanceof ArrayList || newValue2 instanceof String || newValue2 instanceof HashMap || newValue2 instanceof Bitmap || newValue2 instanceof Boolean || newValue2 instanceof FormData) {
                                        this.saveObject(newValue2, loadSubformPagearray);
                                        // saveObject skips mirroring when the new value equals the
                                        // stored one, so an element without dependents is mirrored
                                        // here anyway.
                                        if (element.getNotifyElementList() == null || element.getNotifyElementList().isEmpty()) {
                                            this.createJavascriptObjectForElement(element, newValue2);
                                        }

                                        if (!elementsUpdated.contains(Long.valueOf(loadSubformPagearray))) {
                                            elementsUpdated.add(Long.valueOf(loadSubformPagearray));
                                        }
                                    }
                                } else {
                                    // For data type 52 an empty result keeps the current answer:
                                    // it is read back and saved again instead of being cleared.
                                    if (element.getDataType() == 52) {
                                        newValue2 = this.mDataValueDictionary.get(element.getPrimaryKey());
                                        StringBuilder hasDataObject = new StringBuilder();
                                        hasDataObject.append("newValue is null so check for existing obj for MULTI_PHOTO: ");
                                        hasDataObject.append(newValue2);
                                        Timber.e(hasDataObject.toString());
                                        this.saveObject(newValue2, loadSubformPagearray);
                                    } else {
                                        this.saveObject(null, loadSubformPagearray);
                                    }

                                    if (!elementsUpdated.contains(Long.valueOf(loadSubformPagearray))) {
                                        elementsUpdated.add(Long.valueOf(loadSubformPagearray));
                                    }
                                }
                            }

                            // A dependent with a dynamic label needs its row redrawn even when its
                            // value did not change.
                            if (element.hasDynamicLabel()) {
                                if (!elementsUpdated.contains(Long.valueOf(loadSubformPagearray))) {
                                    elementsUpdated.add(Long.valueOf(loadSubformPagearray));
                                }
                            }

                            // Without a condition the dependent is shown. A condition that fails
                            // to evaluate also leaves it shown, because the default true is kept.
                            boolean hasDataObject1 = true;
                            String conditionalValue = element.getConditionalValue();
                            if (conditionalValue != null && conditionalValue.length() > 0) {
                                try {
                                    hasDataObject1 = this.zcFormula.evalBoolean(conditionalValue);
                                } catch (EvaluatorException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    if (!(e instanceof ZCFormulaException)) throw e;
                                    e.printStackTrace();
                                }
                            }
                            StringBuilder builder3 = new StringBuilder();
                            builder3.append("Index=");
                            builder3.append(index);
                            builder3.append(" isShowing=");
                            builder3.append(element.isShowing());
                            builder3.append(", shouldShow=");
                            builder3.append(hasDataObject1);
                            Timber.d(builder3.toString());
                            // setDisplay is called only when the computed state differs from the
                            // current one.
                            if (element.isShowing() != hasDataObject1) {
                                this.setDisplay(hasDataObject1, loadSubformPagearray);
                                newValue = true;
                            }

                            // A visible choice dependent (types 7, 8, 9) may filter its options by
                            // the changed answer, so its option list is initialized or reloaded.
                            // When the changed element has no answer, the dependent's answer is
                            // cleared.
                            if (hasDataObject1) {
                                if (element.getDataType() == 7 || element.getDataType() == 8 || element.getDataType() == 9) {
                                    if (element.getDataType() == 7) {
                                        // Type 7 rows are always marked for refresh here, because
                                        // their options are drawn inside the row.
                                        element.setIsUpdated(true);
                                        if (!elementsUpdated.contains(element.getPrimaryKey())) {
                                            elementsUpdated.add(element.getPrimaryKey());
                                        }
                                    }

                                    StringBuilder shouldShowBuilder = new StringBuilder();
                                    shouldShowBuilder.append("shouldShow: ");
                                    shouldShowBuilder.append(changedElement.getName());
                                    shouldShowBuilder.append("\tdataObject: ");
                                    shouldShowBuilder.append(fragmentArray);
                                    Timber.e(shouldShowBuilder.toString());
                                    String[] obj;
                                    if (fragmentArray != null) {
                                        ZCOptionList optionList = null;
                                        //modify the optionList of dependent elements.
                                        if (element.getOptionList() == null) {
                                            element.initializeOptionList();
                                            optionList = element.getOptionList();
                                        } else {
                                            optionList = element.getOptionList();
                                            optionList.invalidate();
                                            optionList.load();
                                        }
                                        if (optionList != null) {
                                            obj = optionList.getKeyValueArray();
                                            // When the reloaded list has exactly one option, that
                                            // option is selected: as a one-key map for
                                            // multi-select, otherwise as the key string.
                                            if (obj.length == 1) {
                                                //if there is only one value in the list
                                                //then set value and don't clear selections.
                                                if (element.getDataType() == 9) {
                                                    HashMap value = new HashMap();
                                                    value.put(obj[0], true);
                                                    saveObject(value, element.getPrimaryKey());
                                                } else {
                                                    saveObject(obj[0], element.getPrimaryKey());
                                                }
                                            } else {
                                                //verify if the original value is still available in the list
                                                //if not clear selection.
                                                Object originalVal = this.mDataValueDictionary.get(element.getPrimaryKey());
                                                // With more than one option, current answers that no
                                                // longer appear in the key list are dropped. For a
                                                // multi-select a copy of the map is filtered and
                                                // saved only when something was removed; a single
                                                // key not in the list clears the answer.
                                                Timber.e("@@@ obj: " + originalVal);
                                                List valueList = Arrays.asList(obj);
                                                if (element.getDataType() == 9) {
                                                    if (originalVal instanceof HashMap) {
                                                        HashMap newSelections = new HashMap((HashMap) originalVal);
                                                        HashSet keys = new HashSet(newSelections.keySet());
                                                        boolean removed = false;
                                                        Iterator keyIterator = keys.iterator();
                                                        while (keyIterator.hasNext()) {
                                                            String key = (String) keyIterator.next();
                                                            if (!valueList.contains(key)) {
                                                                newSelections.remove(key);
                                                                removed = true;
                                                            }
                                                        }
                                                        if (removed) {
                                                            saveObject(newSelections, element.getPrimaryKey());
                                                        }
                                                    }
                                                } else {
                                                    if (originalVal instanceof String) {
                                                        if (!valueList.contains(originalVal)) {
                                                            saveObject(null, element.getPrimaryKey());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        saveObject(null, element.getPrimaryKey());
                                    }
                                }
                            }

                            // A lookup dependent (data type 50) is always cleared and refreshed.
                            // If its lookup_auto_select attribute is "true", the filter start
                            // callback runs and the view model auto-filters it; both objects must
                            // already be set.
                            if (element.getDataType() == 50) {
                                saveObject(null, element.getPrimaryKey());
                                elementsUpdated.add(element.getPrimaryKey());

                                if (element.getDynamicAttributesMap().containsKey("lookup_auto_select")
                                        && Boolean.parseBoolean((String) element.getDynamicAttributesMap().get("lookup_auto_select"))) {
                                    mFilterStartCallback.onFilterStart();
                                    mAutoFilterViewModel.autoFilter(element, mLookupHelper, RepositoriesObject.INSTANCE);
                                }
                            }
                        }
                    }
                }
            }

            // A visibility change triggers one full refresh; otherwise each updated element's row
            // position is sent. getPosition returns -1 for an element that is not visible, and
            // that value is passed on unchanged.
            if (mDataChangedListener != null) {
                if (newValue) {
                    mDataChangedListener.onDataChanged();
                } else if (!elementsUpdated.isEmpty()) {
                    Iterator iter = elementsUpdated.iterator();

                    while (iter.hasNext()) {
                        long elementUpdated = ((Long) iter.next()).longValue();
                        mDataChangedListener.onDataChanged(getPosition(elementUpdated));
                    }
                }
            }

        }
    }

    /**
     * Moves the jump index of the element's option list to match the selection. A null,
     * empty-string or empty-map answer passes index 0 with the flag true. A key passes its sort
     * order with false. A map passes the highest selected sort order, so sort orders 1 and 4 give
     * 4. Keys not found in the list make no call.
     */
    private void saveOptionLists(Object obj, long elementId) {
        ZCElement selectedElement = (ZCElement)this.mElementDictionary.get(Long.valueOf(elementId));
        selectedElement.load();
        if(obj == null) {
            ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(selectedElement.getOptionListId(), 0, true);
        } else if(obj instanceof String) {
            String selectedKeyValue = (String)obj;
            if(selectedKeyValue.isEmpty()) {
                ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(selectedElement.getOptionListId(), 0, true);
            } else {
                if(selectedElement.getOptionList() == null && selectedElement.getOptionListId() > 0L) {
                    selectedElement.setOptionList(new ZCOptionList(selectedElement.getOptionListId()));
                }

                if(selectedElement.getOptionList() != null) {
                    int index = selectedElement.getOptionList().getSortOrderForKey(selectedKeyValue);
                    if(index >= 0) {
                        ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(selectedElement.getOptionListId(), index, false);
                    }
                }
            }
        } else if(obj instanceof HashMap) {
            HashMap selectedKeyValueList = (HashMap)obj;
            if(selectedKeyValueList.size() == 0) {
                ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(selectedElement.getOptionListId(), 0, true);
            } else {
                if(selectedElement.getOptionList() == null && selectedElement.getOptionListId() > 0L) {
                    selectedElement.setOptionList(new ZCOptionList(selectedElement.getOptionListId()));
                }

                if(selectedElement.getOptionList() != null) {
                    int maxIndex = -1;
                    Set keys = selectedKeyValueList.keySet();
                    Iterator keyIterator = keys.iterator();

                    while(keyIterator.hasNext()) {
                        String key = (String)keyIterator.next();
                        int index1 = selectedElement.getOptionList().getSortOrderForKey(key);
                        if(index1 > maxIndex) {
                            maxIndex = index1;
                        }
                    }

                    if(maxIndex >= 0) {
                        ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(selectedElement.getOptionListId(), maxIndex, false);
                    }
                }
            }
        }

    }

    /**
     * Adds an element to the visible list or removes it, keeping the list ordered by sort order
     * and the section flags aligned with it. A call that would not change the visibility does
     * nothing.
     */
    private void setDisplay(boolean toShow, long elementId) {
        Timber.d("ShouldShow %d %s", elementId, Boolean.valueOf(toShow));
        ZCElement element = (ZCElement)this.mElementDictionary.get(Long.valueOf(elementId));
        int sortOrder = element.getSortOrder();
        if(element.isShowing().booleanValue() == toShow) {
            return;
        }

        int i;
        if(!toShow) {
            // Hiding searches backward from the element's sort order, clamped to the last index,
            // so it finds the element only when its position in the list is not above its sort
            // order.
            if(sortOrder >= this.mDisplayIndexArray.size()) {
                sortOrder = this.mDisplayIndexArray.size() - 1;
            }

            i = sortOrder;

            while(i >= 0) {
                if(((Long)this.mDisplayIndexArray.get(i)).longValue() == elementId) {
                    this.mDisplayIndexArray.remove(i);
                    this.mSectionChangedArray.remove(i);
                    // Every flag from the removed position on is set, because all later rows moved
                    // up by one.
                    this.setSectionChanged(i);
                    break;
                }

                --i;
            }
        } else {
            // Showing searches back for the last visible element whose sort order is lower and
            // inserts after it. With visible sort orders [0,2,5] and a new sort order 3, the
            // search starts at index 2, passes 5, stops at 2, and inserts at index 2, giving
            // [0,2,3,5].
            Timber.d("displayIndexArray count=%d", new Object[]{Integer.valueOf(this.mDisplayIndexArray.size())});
            if(sortOrder >= this.mDisplayIndexArray.size()) {
                i = this.mDisplayIndexArray.size() - 1;
            } else {
                i = sortOrder;
            }

            while(i >= 0 && ((ZCElement)this.mElementDictionary.get(this.mDisplayIndexArray.get(i))).getSortOrder() >= sortOrder) {
                --i;
            }

            int insertIndex = i + 1;
            ZLog.v("PageEditController", String.format(Locale.US, "i=%d", new Object[]{Integer.valueOf(insertIndex)}));
            this.mDisplayIndexArray.add(insertIndex, Long.valueOf(elementId));
            this.mSectionChangedArray.add(insertIndex, Boolean.valueOf(true));
            this.setSectionChanged(insertIndex);
        }

        // isShowing is updated last; notifyElementsOnDataChange compares against it to decide
        // whether to call this method.
        element.setIsShowing(toShow);
        Timber.d("In setDisplay forId=%d, count=%d", new Object[]{Long.valueOf(elementId), Integer.valueOf(this.mDisplayIndexArray.size())});
    }

    /**
     * Sets every flag from idx to the end of the list.
     */
    private void setSectionChanged(int idx) {
        for(int i = idx; i < this.mSectionChangedArray.size(); ++i) {
            ZLog.v("PageEditController", String.format(Locale.US, "Setting section %d to YES", new Object[]{Integer.valueOf(i)}));
            this.mSectionChangedArray.set(i, Boolean.valueOf(true));
        }

    }

    /**
     * True when no timer is active, including when there are no timers.
     */
    public boolean allTimersAreStopped() {
        boolean timersAreStopped = true;
        List timersList = this.getTimersList();
        Iterator paramTimers = timersList.iterator();

        while(paramTimers.hasNext()) {
            ZCTimer viewId = (ZCTimer)paramTimers.next();
            if(viewId.isActive()) {
                timersAreStopped = false;
            }
        }

        return timersAreStopped;
    }

    /**
     * Builds a row for a list position. Editable elements get a layout chosen by data type, and
     * types not listed keep the default layout; every read-only element uses the label layout. The
     * row is bound to the URL prefill value, if there is one, or else to the stored answer. Audio,
     * probe and timer rows also update the controller's state.
     */
    public View createView(int position, LayoutInflater inflater, ViewGroup parent) {
        int layoutId = R.layout.list_item_element_default;
        ZCElement element = (ZCElement)this.getItem(position);
        boolean isTimer = false;
        if(!element.isReadOnly().booleanValue()) {
            Timber.e("createView()1 data type: " + element.getDataType() + "@" + position);
            switch(element.getDataType()) {
                case 6:
                    layoutId = R.layout.list_item_element_toggle;
                    break;
                case 7:
                    layoutId = R.layout.list_item_element_choice;
                    break;
                case 11:
                case 28:
                    layoutId = R.layout.list_item_element_image;
                    break;
                case 35:
                    layoutId = R.layout.list_item_element_image_label;
                    break;
                case 12:
                    layoutId = R.layout.list_item_element_signature;
                    break;
                case 13:
                    // The count grows with every audio row created, so the record-audio permission
                    // is requested through mCallback only for the first one.
                    ++this.soundElementsCount;
                    layoutId = R.layout.list_item_element_audio;
                    this.mAudioElementPositions.add(Integer.valueOf(position));
                    if(this.soundElementsCount <= 1) {
                        this.mCallback.needToRequestPermissions(new String[]{"android.permission.RECORD_AUDIO"});
                    }
                    break;
                case 41:
                    layoutId = R.layout.list_item_element_eti;
                    // The probe's position is recorded now; its element id is recorded after
                    // binding, below.
                    this.tempProbeElementStatus = true;
                    this.btConnectionElementPosition = position;
                    break;
                case 16:
                    layoutId = R.layout.list_item_element_label;
                    break;
                case 15:
                    layoutId = R.layout.list_item_element_manatee;
                    break;
                case 17:
                    layoutId = R.layout.list_item_divider;
                    break;
                case 19:
                case 37:
                    layoutId = R.layout.list_item_element_text_area;
                    break;
                case 18:
                    layoutId = R.layout.list_item_element_subform;
                    break;
                case 10:
                    layoutId = R.layout.list_item_element_range;
                    break;
                case 46:
                    layoutId = R.layout.list_item_element_counter;
                    break;
                case 47:
                    layoutId = R.layout.list_item_element_timer;
                    isTimer = true;
                    break;
                case 44:
                    layoutId = R.layout.list_item_element_map;
                    break;
                case 32:
                    layoutId = R.layout.list_item_element_attachment;
                    break;
                case 33:
                    layoutId = R.layout.list_item_element_default;
                    break;
                case 53:
                    layoutId = R.layout.list_item_element_http_req;
                    break;
                case 52:
                    layoutId = R.layout.list_item_element_multiphoto;
            }
        } else {
            Timber.e("createView()2 data type: " + element.getDataType() + "@" + position + "=>" + "isReadOnly: " + element.isReadOnly());
            layoutId = R.layout.list_item_element_label;
        }

        ZCListViewItem row = (ZCListViewItem)inflater.inflate(layoutId, parent, false);
        row.setController(this);
        row.setTag(element.getLabel());
        // The row is read-only when the record's upload status makes it read-only, when the page
        // is not in editing mode, or for data type 33.
        row.setReadOnly(this.isReadOnly() || !this.isEditing() || element.getDataType() == 33);
        Object val;
        // While prefill values remain, a map row takes a ZCMap built from the location keys, with
        // "featureId" stored as globalId. Other rows take their entry by element id, if there is
        // one. Each prefilled value is saved as the element's answer.
        if(this.URLValueMap != null && this.URLValueMap.size() > 0) {
            if(layoutId == R.layout.list_item_element_map && element.getDataType() == 44) {
                JSONObject mapJson = new JSONObject();

                try {
                    if(this.URLValueMap.containsKey("objectId")) {
                        mapJson.put("objectId", this.URLValueMap.get("objectId"));
                    }

                    if(this.URLValueMap.containsKey("featureId")) {
                        mapJson.put("globalId", this.URLValueMap.get("featureId"));
                    }

                    if(this.URLValueMap.containsKey("latitude")) {
                        mapJson.put("latitude", this.URLValueMap.get("latitude"));
                    }

                    if(this.URLValueMap.containsKey("longitude")) {
                        mapJson.put("longitude", this.URLValueMap.get("longitude"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringBuilder builder = new StringBuilder();
                builder.append("map json data = ");
                builder.append(mapJson.toString());
                Timber.d(builder.toString());
                val = new ZCMap(mapJson.toString());
                this.saveObject(val, element.getPrimaryKey());
            } else if(this.URLValueMap.containsKey(element.getPrimaryKey())) {
                // Prefill text arrives URL-encoded and is decoded before saving: "a%20b" becomes
                // "a b".
                val = this.URLValueMap.get(element.getPrimaryKey());

                try {
                    val = URLDecoder.decode(val.toString(), "UTF-8");
                    this.saveObject(val, element.getPrimaryKey());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                val = this.getDataValue(element.getPrimaryKey());
            }
        } else {
            val = this.getDataValue(element.getPrimaryKey());
            if (val != null) {
                Timber.d("dataObject from create view = " + val.toString());
            }
        }

        // An existing timer is reused, so its running state and elapsed time survive a rebuilt
        // row. A new timer starts inactive and does not start on open. In both cases the ZCTimer,
        // not the stored answer, is bound to the row.
        if (isTimer) {
            ZCTimer viewId;
            if (this.mTimers.get(element.getPrimaryKey()) != null) {
                viewId = this.mTimers.get(element.getPrimaryKey());
                viewId.setListViewPosition(position);
            } else {
                viewId = new ZCTimer(element.getPrimaryKey());
                viewId.setListViewPosition(position);
                viewId.setStartTimerOnOpen(false);
                viewId.setActive(false);
            }

            val = viewId;
            this.mTimers.put(element.getPrimaryKey(), viewId);
        }

        row.setElementAndDataObject(element, val);
        Timber.d("createView: position: " + position + " dataType: " + element.getDataType() + " viewType: " + String.valueOf(row.getClass()) + " dataObject:" + val);
        this.mViewDictionary.put(position, row);

        // Runs once for each probe row created. The element id is recorded for saveTempData, and
        // the activity is asked to create the BlueTherm helper.
        if (tempProbeElementStatus) {
            EMApplication.getInstance().getApplicationContext();
            btConnectionElementId = element.getPrimaryKey();
            tempProbeElementStatus = false;
            mCreateBlueThermHelperCallback.createBlueThermHelper();
            BlueThermHelper.getInstance();
        }
        return row;
    }

    /**
     * Resolves an element's attachment link into an intent. Each ${expression} is evaluated in the
     * formula engine and replaced with its URL-encoded result, so "files/${room}.pdf" with room
     * evaluating to "A B" becomes "files/A+B.pdf". Known media extensions open a local file or
     * start a download; any other link opens as a web URL when it looks like one. Returns null
     * when none applies.
     */
    public Intent getAttachmentIntent(Context context, ZCElement element) {
        String attachLinkString = element.getAttachmentLink();
        // After splitting on "${", each piece starts with an expression that ends at the first
        // "}".
        String[] strArray = attachLinkString.split("\\$\\{");
        String[] attrs = strArray;
        int attachmentLink = strArray.length;

        String val;
        String attachmentLink1;
        for(int fileUri = 0; fileUri < attachmentLink; ++fileUri) {
            val = attrs[fileUri];
            int extension = val.indexOf("}");
            if(extension != -1) {
                attachmentLink1 = val.substring(0, extension);

                try {
                    Object evalResult = this.zcFormula.eval(attachmentLink1);
                    val = evalResult != null ? evalResult.toString() : null;
                    // A null or empty result leaves the placeholder in the link unchanged.
                    if(val != null && !val.equals("")) {
                        attachLinkString = attachLinkString.replace("${" + attachmentLink1 + "}", URLEncoder.encode(val, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("PageEditController", e.getMessage());
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    Log.e("PageEditController", e.getMessage());
                }
            }
        }

        Intent intent = null;
        if(attachLinkString != null) {
            // The extension is everything after the last dot, lowercased; a link without a dot
            // yields the whole lowercased string.
            attachmentLink1 = attachLinkString.substring(attachLinkString.lastIndexOf('.') + 1).toLowerCase();
            StringBuilder builder4 = new StringBuilder();
            builder4.append("url: ");
            builder4.append(attachLinkString);
            builder4.append("\tfileType: ");
            builder4.append(attachmentLink1);
            Timber.e(builder4.toString());
            int typeIndex = -1;
            switch(attachmentLink1) {
                case "pdf":
                    typeIndex = 0;
                    break;
                case "html":
                    typeIndex = 1;
                    break;
                case "mov":
                    typeIndex = 2;
                    break;
                case "mp4":
                    typeIndex = 3;
                    break;
                case "jpeg":
                    typeIndex = 4;
                    break;
                case "jpg":
                    typeIndex = 5;
                    break;
                case "png":
                    typeIndex = 6;
                    break;
            }

            switch(typeIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    File mediaFile = new File(attachLinkString);
                    // An existing local file opens in a viewer. Otherwise a valid URL is passed to
                    // the download listener, which must be set, and an empty intent is returned
                    // with the download flag set. Any other text becomes a VIEW intent as it
                    // stands.
                    if(mediaFile.exists()) {
                        intent = createIntentForExistingFile(mediaFile, context, attachmentLink1);
                        mShouldDownloadAttachment = false;
                    }
                    else {
                        if (URLUtil.isValidUrl(attachLinkString)) {
                            intent = new Intent();
                            mShouldDownloadAttachment = true;
                            this.mDownloadMediaListener.shouldDownloadMedia(attachLinkString, element.getReferenceId1(), element.getPrimaryKey());
                        } else {
                            Timber.e("else? " + attachLinkString);
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(attachLinkString));
                        }
                    }
                    break;
                default:
                    if(attachLinkString.startsWith("www") && Patterns.WEB_URL.matcher(attachLinkString).matches()) {
                        attachmentLink1 = "http://" + attachLinkString;
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(attachmentLink1));
                    } else if(Patterns.WEB_URL.matcher(attachLinkString).matches()) {
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(attachLinkString));
                    }

                    mShouldDownloadAttachment = false;
            }
        }

        return intent;
    }

    public ArrayList<Integer> getAudioElementPositions() {
        return this.mAudioElementPositions;
    }

    /**
     * Counts visible elements only, not all elements of the page.
     */
    public int getCount() {
        return this.mDisplayIndexArray.size();
    }

    public ZCDataRecord getDataRecord() {
        return this.mDataRecord;
    }

    /**
     * Returns null both for an element without an answer and for an unknown id.
     */
    public Object getDataValue(long elementId) {
        return this.mDataValueDictionary.get(Long.valueOf(elementId));
    }

    /**
     * The position indexes the visible list, so positions move whenever setDisplay changes that
     * list.
     */
    public ZCElement getItem(int position) {
        return (ZCElement)this.mElementDictionary.get(this.mDisplayIndexArray.get(position));
    }

    /**
     * Chooses the editor screen for the tapped element by data type and fills its extras. Lookups
     * and subforms first save a draft while editing. Every call records the controller, the
     * element and its current answer in the shared EditingInfo, even when no intent results. Types
     * not listed, and subforms while not editing, return null.
     */
    public Intent getItemEditIntent(Context context, int position) {

        ZCElement element = this.getItem(position);
        element.load();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Intent editIntent = null;
        Timber.e("Clicking..." + element.getDataType());

        switch (element.getDataType()) {
            case 1:
                String smartTblSearch = element.getSmartTblSearch();
                String columnName = element.getSmartTblSearchCol();
                String referenceId = element.getReferenceId1();
                // A text element uses the searchable list editor only when both smart table
                // settings are present and the reference id is not "DISABLE_LIST".
                if (smartTblSearch == null || smartTblSearch.equals("") || columnName == null || columnName.equals("") || referenceId != null && referenceId.equals("DISABLE_LIST")) {
                    editIntent = new Intent(context, TextEditor.class);
                } else {
                    editIntent = new Intent(context, SelectableListEditor.class);
                    editIntent.putExtra("tableName", element.getSmartTblSearch());
                    editIntent.putExtra("columnName", element.getSmartTblSearchCol());
                    editIntent.putExtra("referenceId", element.getReferenceId1());
                    editIntent.putExtra("select_type", "lookup");
                }
                break;
            case 2:
                editIntent = new Intent(context, TextEditor.class);
                editIntent.putExtra("number", true);
                editIntent.putExtra("size", element.getDataSize());
                break;
            case 3:
                editIntent = new Intent(context, DateEditor.class);
                break;
            case 4:
                editIntent = new Intent(context, TimeEditor.class);
                break;
            case 5:
                editIntent = new Intent(context, TimeSpanEditor.class);
                break;
            case 8:
                editIntent = new Intent(context, SelectableListEditor.class);
                editIntent.putExtra("select_type", "picklist");
                break;
            case 9:
                editIntent = new Intent(context, SelectableListEditor.class);
                editIntent.putExtra("select_type", "multiselect");
                break;
            case 11:
                editIntent = new Intent(context, ImageEditor.class);
                break;
            case 12:
                editIntent = new Intent(context, SignatureEditor.class);
                break;
            case 14:
                editIntent = new Intent(context, LocationEditor.class);
                break;
            case 15:
                editIntent = new Intent(context, ManateeScannerEditor.class);
                break;
            case 28:
                // The newer drawing editor is used when its API setting is enabled. Its files go
                // in the media folder under pageId/elementId, and an existing drawing's path is
                // passed only when the answer is a MediaData.
                if (ApiAppSettings.INSTANCE.apiIsEnabled(context.getString(R.string.prefs_key_new_drawing))) {
                    editIntent = new Intent(context, EditorHostActivity.class);
                    ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
                    File directory = new File(EMApplication.getMediaFolder(), String.format("%s/%s", mPageId, element.getPrimaryKey()));
                    Object value = mDataValueDictionary.get(element.getPrimaryKey());
                    String path = value instanceof FormData.MediaData ? ((FormData.MediaData) value).getData().getAbsolutePath() : null;
                    boolean shouldCopy = prefs.getBoolean(context.getString(R.string.prefs_key_drawing_element_save_copy), false);
                    EditorArgs editorArgs = new EditorArgs(companyInfo.getBaseColorInt(), companyInfo.getTopTextColorInt(), element.getLabel());
                    editIntent.putExtra("key_drawing_args", DrawingFragment.Companion.createArgs(element.getDynamicAttributesMap(), element.getReferenceId1(), directory, path, shouldCopy, editorArgs));

                } else
                    editIntent = new Intent(context, DrawingEditor.class);
                break;
            case 32:
                editIntent = getAttachmentIntent(context, element);
                // The toast appears only when no intent was built and no download was started.
                if (editIntent == null && !shouldDownloadAttachment())
                    Toast.makeText(context, "Invalid URL or file does not exist", Toast.LENGTH_LONG).show();
                break;
            case 37:
                // The Mapbox map editor is used when the preference is on; the default for the
                // preference comes from a resource.
                if (prefs.getBoolean(context.getString(R.string.prefs_key_new_feature_mapbox), context.getResources().getBoolean(R.bool.prefs_default_use_location_element_mapbox))) {
                    editIntent = new Intent(context, LocationMapEditorMapbox.class);
                }
                else {
                    editIntent = new Intent(context, LocationMapEditor.class);
                }
                break;
            case 45:
                editIntent = new ThirdPartyElement(element, zcFormula).getEditorIntent(context);
                break;
            case 52:
                editIntent = new Intent(context, MultiPhotoEditor.class);
                break;
            case 49:
                editIntent = new Intent(context, FileUploadEditor.class);
                break;
            case 50:
                // The draft is saved first, so a new record gets its id from savePageData, and the
                // answers are stored before the editor opens. Informative pages are not saved.
                if (isEditing() && !mPage.isInformative()) {
                    savePageData(true);
                }
                editIntent = new Intent(context, LookupEditor.class);
                break;
            case 18:
                if (isEditing()) {
                    if (!mPage.isInformative()) {
                        savePageData(true);
                    }
                    editIntent = new Intent(context, PagesActivity.class);
                    // The child page id is stored in the subform element's data size.
                    // ParentRecordId reads mRecordId after the draft save above, so a new record
                    // passes its new id.
                    editIntent.putExtra("PageId", (long) element.getDataSize());
                    editIntent.putExtra("ParentPageId", mPageId);
                    editIntent.putExtra("ParentRecordId", mRecordId);
                    editIntent.putExtra("ParentElementId", element.getPrimaryKey());
                    editIntent.putExtra("IsEditor", true);
                    // The child path appends the element name to the parent path, or to the page
                    // name when there is no parent path: inspection becomes inspection.rooms.
                    editIntent.putExtra("ParentNamePath", getParentNamePath() == null ? mPage.getName() + "." + element.getName() : getParentNamePath() + "." + element.getName());

                    boolean isSubformMany = false;
                    // A widget type starting with 'M' marks a repeating subform. Batch mode is
                    // possible only for those, and only when the reference id contains
                    // SUBFORM_BATCH_MODE.
                    if (element.getWidgetType().length() != 0 && element.getWidgetType().charAt(0) == 'M')
                        isSubformMany = true;
                    editIntent.putExtra("IsSubFormMany", isSubformMany);
                    boolean isBatchMode = false;
                    if (isSubformMany && element.getReferenceId1() != null && element.getReferenceId1().contains("SUBFORM_BATCH_MODE"))
                        isBatchMode = true;
                    editIntent.putExtra("IsBatchMode", isBatchMode);
                    editIntent.putExtra("isSubform", true);

                }
                break;
            case 19:
                editIntent = new Intent(context, TextEditor.class);
                editIntent.putExtra("tableName", element.getSmartTblSearch());
                editIntent.putExtra("columnName", element.getSmartTblSearchCol());
                editIntent.putExtra("referenceId", element.getReferenceId1());
                editIntent.putExtra("multiline", true);
                break;
            case 20:
                editIntent = new Intent(context, PhoneEditor.class);
                editIntent.putExtra("mask", element.getWidgetType());
                break;
            case 21:
                editIntent = new Intent(context, SSNEditor.class);
                editIntent.putExtra("mask", element.getWidgetType());
                break;
            case 22:
                editIntent = new Intent(context, EmailEditor.class);
                break;
            case 23:
                editIntent = new Intent(context, ZipCodeEditor.class);
                editIntent.putExtra("mask", element.getWidgetType());
                break;
            case 24:
                editIntent = new Intent(context, SelectableListEditor.class);
                editIntent.putExtra("select_type", "assign_to");
                break;
        }

        PageEditController.sEditingInfo.controller = this;
        PageEditController.sEditingInfo.dataObject = this.getDataValue(element.getPrimaryKey());
        PageEditController.sEditingInfo.element = element;

        // Descriptions containing the text "My description" are not passed to the editor.
        if (editIntent != null && element.getDescription() != null && element.getDescription().contains("My description") == false) {
            editIntent.putExtra("description", element.getDescription());
        }

        return editIntent;
    }

    /**
     * Returns the element id at a visible position, which stays stable even when positions shift.
     */
    public long getItemId(int position) {
        return ((ZCElement)this.mElementDictionary.get(this.mDisplayIndexArray.get(position))).getPrimaryKey();
    }

    /**
     * Read-only elements share type 16, the label layout that createView uses for them. Types of
     * 1000 or more are clamped to 1 to stay below getViewTypeCount.
     */
    public int getItemViewType(int position) {
        ZCElement element = (ZCElement)this.mElementDictionary.get(this.mDisplayIndexArray.get(position));
        int type = element.getDataType();
        if(element.isReadOnly().booleanValue()) {
            type = 16;
        }

        if(type >= 1000) {
            type = 1;
        }

        ZLog.v("PageEditController", "getItemViewType: pos: " + position + " type: " + type);
        return type;
    }

    public ZCPage getPage() {
        return this.mPage;
    }

    public long getPageId() {
        return this.mPageId;
    }

    public String getParentNamePath() {
        return this.mParentNamePath;
    }

    public int getPosition(long elementId) {
        return this.mDisplayIndexArray.indexOf(Long.valueOf(elementId));
    }

    public long getRecordId() {
        return this.mRecordId;
    }

    public int getTempPosition() {
        return btConnectionElementPosition;
    }

    public TimerCallbacks getTimerCallbacks() {
        return this.mTimerCallbacks;
    }

    public HashMap<Long, ZCTimer> getTimers() {
        return this.mTimers;
    }

    public List<ZCTimer> getTimersList() {
        return new ArrayList(this.mTimers.values());
    }

    public HashMap<Integer, View> getViewDictionary() {
        return this.mViewDictionary;
    }

    /**
     * Every value getItemViewType returns must be below this number.
     */
    public int getViewTypeCount() {
        return 1000;
    }

    public boolean isDynamicLocation() {
        return this.mIsDynamicLocation;
    }

    public boolean isEditing() {
        return this.mIsEditing;
    }

    /**
     * Data types 33, 44, 16 and 17 can never be tapped. Audio rows are disabled while the audio
     * flag is set; otherwise control falls through to the default rule, which disables read-only
     * and disabled elements.
     */
    public boolean isEnabled(int position) {
        ZCElement element = (ZCElement)this.mElementDictionary.get(this.mDisplayIndexArray.get(position));
        switch(element.getDataType()) {
            case 33:
            case 44:
            case 16:
            case 17:
                return false;
            case 13:
                if(this.mShouldDisableAllAudioElements) {
                    return false;
                }
            default:
                return !element.isReadOnly().booleanValue() && !element.isDisabled().booleanValue();
        }
    }

    public boolean isPageDirty() {
        return this.mPageDirty;
    }

    /**
     * Upload statuses 100, 200 and 1 make the whole record read-only.
     */
    public boolean isReadOnly() {
        return this.mDataRecord.getUploadStatus() == 100 || this.mDataRecord.getUploadStatus() == 200 || this.mDataRecord.getUploadStatus() == 1;
    }

    public boolean isSavedAsDraft() {
        return this.mSavedAsDraft;
    }

    public boolean isSubform() {
        return this.mIsSubform;
    }

    public boolean isTrackSequence() {
        return this.mTrackSequence;
    }

    /**
     * Builds the element, view and display structures, then loads each element's stored answer and
     * normalizes it, or computes the dynamic value when there is no stored answer, saving each one
     * through saveObject. It needs setDataValueDictionary, the callbacks and the view model to be
     * set first, and it ends by reporting completion or starting the auto-filter.
     */
    public void loadPageData() {
        // The idling resource is raised here and lowered at the end, so the load is tracked while
        // it runs.
        PageEditControllerIdlingResource.increase();
        this.mElementDictionary = ZCElement.getElementsForPage(this.mPageId);
        this.mViewDictionary = new HashMap();
        this.mDisplayIndexArray = new ArrayList(this.mElementDictionary.size());
        // Starts empty and grows in step with mDisplayIndexArray as setDisplay inserts elements.
        this.mSectionChangedArray = new ArrayList(1);
        ZCPage pageForElement = new ZCPage(this.mPageId);
        pageForElement.load();
        // A page whose reference id contains PAGETYPE_NEWFROMLASTRECORD fills a new record with
        // the answers of the latest saved record.
        String pageType = pageForElement.getReferenceId1();
        boolean loadPrevious = false;
        if(pageType != null) {
            int subformPageItem = pageType.indexOf("PAGETYPE_NEWFROMLASTRECORD");
            if(subformPageItem != -1) {
                loadPrevious = true;
            }
        }

        Collection elements = this.mElementDictionary.values();
        Timber.e("mRecordId: " + this.mRecordId);
        String previousValue;
        String val;
        // For record id -999, every smart table variable (except on lookups) is set to null in the
        // engine and its dependents are notified, before any answer is loaded.
        if(this.mRecordId == -999L) {
            Iterator field = elements.iterator();

            while (field.hasNext()) {
                ZCElement smartElement = (ZCElement) field.next();
                smartElement.load();
                if (smartElement.getSmartTblSearch() != null && smartElement.getSmartTblSearch().length() > 0 && smartElement.getDataType() != 50) {
                    try {
                        previousValue = smartElement.getSmartTblSearch();
                        val = "var " + previousValue + " = null;";
                        this.zcFormula.set(val);
                        this.notifyElementsOnDataChange(smartElement.getPrimaryKey());
                    } catch (Exception e) {
                        if (!(e instanceof ZCFormulaException)) throw e;
                        e.printStackTrace();
                    }
                }
            }
        }
        List autoFilterableElements = null;
        Iterator elementIterator = elements.iterator();
        while(elementIterator.hasNext()) {
            ZCElement element = (ZCElement)elementIterator.next();
            element.load();
            Timber.e("element2: " + element.getName());
            long key = element.getPrimaryKey();
            String condition = element.getConditionalValue();
            // Conditions that read the user's name, e-mail or location are evaluated now; elements
            // without a condition are shown. Elements with other conditions are not placed in the
            // visible list by this loop.
            if(condition != null && condition.length() != 0) {
                if(condition.contains("iformbuilder.username") || condition.contains("iformbuilder.firstName") || condition.contains("iformbuilder.lastName") || condition.contains("iformbuilder.email") || condition.contains("iformbuilder.location")) {
                    try {
                        boolean shown = this.zcFormula.evalBoolean(condition);
                        this.setDisplay(shown, key);
                    } catch (Exception e) {
                        if (!(e instanceof ZCFormulaException)) throw e;
                        Log.e("PageEditController", e.getMessage(), e);
                    }
                }
            } else {
                this.setDisplay(true, key);
            }
            ZCDataField myDataField = null;
            Object myDataFieldValue;
            // Copying from the latest record applies only to a record not yet saved (negative id)
            // and never to data type 18.
            if(loadPrevious && this.mRecordId < 0L && element.getDataType() != 18) {
                myDataField = ZCDataField.getDataFieldFromLatestRecord(this.mPageId, key);
            } else {
                myDataField = ZCDataField.getDataFieldForRecord(this.mRecordId, key);
            }

            if(myDataField != null) {
                myDataField.load();
                myDataFieldValue = myDataField.getValue();
            } else {
                myDataFieldValue = null;
            }

            StringBuilder builder6 = new StringBuilder();
            builder6.append("element2.getDataType(): ");
            builder6.append(element.getDataType());
            Timber.e(builder6.toString());
            StringBuilder builder7 = new StringBuilder();
            builder7.append("myDataFieldValue: ");
            builder7.append(myDataFieldValue);
            builder7.append("\ttypeOf: ");
            previousValue = myDataFieldValue != null?myDataFieldValue.getClass().getName():"null";
            builder7.append(previousValue);
            Timber.e(builder7.toString());
            // Stored values are converted to the form the rest of the controller expects: an empty
            // list for data type 52, MediaData for a drawing file, a ZCTimer registered in
            // mTimers, a ZCMap carrying the selected location, a user id instead of a user name, a
            // map of selected keys for multi-select, and a key instead of a sort order for
            // choices.
            switch(element.getDataType()) {
                case 52:
                    if(!(myDataFieldValue instanceof ArrayList)) {
                        myDataFieldValue = new ArrayList();
                    }
                    break;
                case 28:
                    if(myDataField != null && myDataField.getMediaFilePath() != null) {
                        myDataFieldValue = new FormData.MediaData(new File(myDataField.getMediaFilePath()));
                    }
                    break;
                case 47:
                    if(myDataFieldValue != null) {
                        ZCTimer subformPageItem2 = (ZCTimer)myDataFieldValue;
                        this.mTimers.put(element.getPrimaryKey(), subformPageItem2);
                    }
                    break;
                case 50:
                    // Lookups with lookup_auto_select set to "true" are collected and
                    // auto-filtered after every element has loaded.
                    if(element.getDynamicAttributesMap().containsKey("lookup_auto_select")
                            && Boolean.parseBoolean((String) element.getDynamicAttributesMap().get("lookup_auto_select"))) {
                        if (autoFilterableElements == null)
                            autoFilterableElements = new ArrayList(1);
                        autoFilterableElements.add(element);
                    }
                    break;
                case 44:
                    if(this.mSelectedLocation != null) {
                        if(myDataFieldValue != null && myDataFieldValue instanceof ZCMap) {
                            ZCMap zcMap = (ZCMap)myDataFieldValue;
                            zcMap.setLocation(this.mSelectedLocation.getLocation());
                            myDataFieldValue = zcMap;
                        } else {
                            myDataFieldValue = new ZCMap(this.mSelectedLocation.getLocation());
                        }
                    }
                    break;
                case 24:
                    //stored user names are converted to user ids
                    if(myDataFieldValue instanceof String) {
                        // A stored user name is replaced by its user id; a name with no match
                        // gives null.
                        long userId = ZCUser.getUserIdByUserName((String)myDataFieldValue);
                        if(userId > 0L) {
                            myDataFieldValue = userId;
                        } else {
                            myDataFieldValue = null;
                        }
                    }
                    break;
                case 9:
                    // Stored flags are indexed by sort order, and a flag above 0 marks the option
                    // as selected: [0,1,1] selects the keys at sort orders 1 and 2. Without an
                    // option list the result is an empty map.
                    if(myDataFieldValue instanceof Integer[]) {
                        Integer[] selectedFlags = (Integer[])myDataFieldValue;
                        HashMap selectedKeysMap = new HashMap();
                        if(element.getOptionList() == null && element.getOptionListId() > 0L) {
                            element.setOptionList(new ZCOptionList(element.getOptionListId()));
                        }

                        if(element.getOptionList() != null) {
                            for(int i = 0; i < selectedFlags.length; ++i) {
                                boolean selectedFlag = selectedFlags[i].intValue() > 0;
                                if(selectedFlag) {
                                    selectedKeysMap.put(element.getOptionList().getKeyForSortOrder(i), true);
                                }
                            }
                        }

                        myDataFieldValue = selectedKeysMap;
                    }
                    break;
                case 7:
                case 8:
                    if(myDataFieldValue instanceof Integer) {
                        String keyForSortOrder = null;
                        if(element.getOptionList() == null && element.getOptionListId() > 0L) {
                            element.setOptionList(new ZCOptionList(element.getOptionListId()));
                        }

                        if(element.getOptionList() != null) {
                            // A stored sort order becomes the option's key; without an option list
                            // the answer becomes null.
                            keyForSortOrder = element.getOptionList().getKeyForSortOrder(((Integer)myDataFieldValue).intValue());
                            myDataFieldValue = keyForSortOrder;
                        } else {
                            myDataFieldValue = null;
                        }

                        StringBuilder previousValue1 = new StringBuilder();
                        previousValue1.append("getOptionList selectedKeyValuel: ");
                        previousValue1.append(keyForSortOrder);
                        Timber.e(previousValue1.toString());
                    }
                    break;
            }

            // A dynamic value is computed only when nothing is stored, so a saved answer always
            // takes precedence over the formula.
            if(myDataFieldValue == null && element.hasDynamicValue()) {

                StringBuilder e4 = new StringBuilder();
                e4.append("hasDynamicValue? ");
                e4.append(element.getDynamicValue());
                Timber.e(e4.toString());
                if(element.getDynamicValue().contains("getNextSequence()")) {
                    this.mTrackSequence = true;
                } else if(element.getDynamicValue().contains("iformbuilder.location")) {
                    this.mIsDynamicLocation = true;
                }

                try {
                    myDataFieldValue = this.zcFormula.eval(element.getDynamicValue(), element);
                    StringBuilder builder8 = new StringBuilder();
                    builder8.append("newValue@: ");
                    builder8.append(myDataFieldValue);
                    builder8.append(" for ");
                    builder8.append(element.getName());
                    Timber.e(builder8.toString());
                    // saveObject may skip mirroring, so an element without dependents is mirrored
                    // here directly.
                    if(element.getNotifyElementList() == null || element.getNotifyElementList().isEmpty()) {
                        this.createJavascriptObjectForElement(element, myDataFieldValue);
                    }

                    this.saveObject(myDataFieldValue, key);
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            } else {
                this.saveObject(myDataFieldValue, key);
            }
        }

        // Loading saved every answer through saveObject, which marks the page dirty, so the flag
        // is cleared here.
        this.mPageDirty = false;
        // Completion is reported at once unless some lookups need auto-filtering, in which case
        // the view model receives them all together.
        if (autoFilterableElements == null || autoFilterableElements.size() <= 0)
            mPageLoadCallback.onPageLoadCompleted();
        else mAutoFilterViewModel.autoFilter(autoFilterableElements, mLookupHelper, RepositoriesObject.INSTANCE);

        PageEditControllerIdlingResource.decrease();
    }

    /**
     * Stores an element's answer and carries out its side effects. Null removes the answer and,
     * while editing an element with an option list, resets the jump index and notifies dependents.
     * For any other value the map is updated, the value mirrored and dependents notified, but only
     * when the value changed or its class is one of those always treated as changed. Smart table
     * elements also load the matching record into the engine.
     */
    public void saveObject(Object dataObject, long elementId) {
        // Every call marks the page dirty, even when the value is unchanged.
        this.mPageDirty = true;
        ZCElement element = (ZCElement)this.mElementDictionary.get(Long.valueOf(elementId));
        element.load();
        EMApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.prefs_number_element_js);
        if(dataObject != null) {
            Timber.d("Saving object for [element ID]: " + elementId + "\t[name]: " + element.getName() + " [dataObject]: " + dataObject);
            Object d = this.mDataValueDictionary.get(Long.valueOf(elementId));
            StringBuilder s2;
            s2 = new StringBuilder();
            s2.append("saveObject dataObject: ");
            s2.append(dataObject != null?dataObject.getClass().getName():"null");
            Timber.e(s2.toString());
            s2 = new StringBuilder();
            s2.append("saveObject d: ");
            s2.append(d != null?d.getClass().getName():"null");
            Timber.e(s2.toString());

            StringBuilder mismatchBuilder = new StringBuilder();
            mismatchBuilder.append("Testing class mismatch = ");
            mismatchBuilder.append(Boolean.toString(d == null || dataObject == null || !dataObject.getClass().equals(d.getClass())));
            Timber.d(mismatchBuilder.toString());
            // Saving the string "5" over "5" does nothing here, because the class and the value
            // are equal. A HashMap, Bitmap, timer, JSON element or FormData is always processed,
            // even when it is equal to the stored value.
            if(d == null || !dataObject.getClass().equals(d.getClass()) || !dataObject.equals(d) || dataObject instanceof Array || dataObject instanceof HashMap || dataObject instanceof Bitmap || dataObject instanceof Byte[] || dataObject instanceof ZCTimer || dataObject instanceof BlueThermDataScriptableObject || dataObject instanceof JsonElement || dataObject instanceof FormData) {
                this.mDataValueDictionary.put(Long.valueOf(elementId), dataObject);
                this.createJavascriptObjectForElement(element, dataObject);
                // The jump index follows the selection only in editing mode.
                if(this.isEditing() && element.getOptionListId() != 0L) {
                    saveOptionLists(dataObject, elementId);
                }

                // Elements with a smart table search notify here only for types 50 and 53; the
                // others notify after the lookup below has set the table variable.
                if(element.getSmartTblSearch() != null && element.getSmartTblSearch().length() != 0) {
                    if(element.getDataType() == 50 || element.getDataType() == 53) {
                        this.notifyElementsOnDataChange(elementId);
                    }
                } else {
                    this.notifyElementsOnDataChange(elementId);
                }
            }

            // While editing, every non-null save for a subform element notifies dependents and
            // saves a draft, even when the value is unchanged.
            if(this.isEditing() && element.getDataType() == 18) {
                this.notifyElementsOnDataChange(elementId);
                this.savePageData(true);
            }

            StringBuilder searchBuilder = new StringBuilder();
            searchBuilder.append("getSmartTblSearch(): ");
            searchBuilder.append(element.getSmartTblSearch());
            Timber.e(searchBuilder.toString());
            searchBuilder = new StringBuilder();
            searchBuilder.append("getSmartTblSearch() name: ");
            searchBuilder.append(element.getName());
            searchBuilder.append("\ttype:");
            searchBuilder.append(element.getDataType());
            Timber.e(searchBuilder.toString());
            // Looks up the record in the named page whose search column holds this answer and
            // builds a script that defines a variable named after the table, with one property per
            // field of that record. When no record matches, the variable is null.
            if(element.getSmartTblSearch() != null && element.getSmartTblSearch().length() > 0 && element.getDataType() != 50 && element.getSmartTblSearchCol() != null && element.getSmartTblSearchCol().length() > 0) {
                String selectBuilder1 = element.getSmartTblSearch();
                StringBuilder field = new StringBuilder("var ");
                field.append(selectBuilder1);
                field.append("= new Object();");
                long searchPageId = ZCPage.getPageIdFromPageName(selectBuilder1);
                long j = ZCElement.getElementIdFromElementName(element.getSmartTblSearchCol(), searchPageId);
                long rid = ZCDataField.getRecordIdWithLookupData(dataObject, searchPageId, j);
                if(rid > 0L) {
                    ZCDataField[] fields = ZCDataField.getDataFieldsForRecord(rid);

                    for (int fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
                        ZCDataField lookupField = fields[fieldIndex];
                        lookupField.load();
                        Object valString = lookupField.getValue();
                        ZCElement dataField = new ZCElement(lookupField.getElementId());
                        dataField.load();
                        // Numbers are cut to whole ints, so 3.7 becomes 3.
                        if (valString instanceof Number) {
                            Number value1 = (Number) valString;
                            field.append(selectBuilder1);
                            field.append(".");
                            field.append(dataField.getName());
                            field.append("=");
                            field.append(value1.intValue());
                            field.append(";");
                        } else if (valString instanceof Date) {
                            // Calendar field numbers 1, 2, 5, 11, 12 and 13 are YEAR, MONTH,
                            // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND; MONTH counts from 0,
                            // matching JavaScript Date.
                            GregorianCalendar selectBuilder = new GregorianCalendar();
                            selectBuilder.setTime((Date)valString);
                            int year = selectBuilder.get(1);
                            int month = selectBuilder.get(2);
                            int day = selectBuilder.get(5);
                            int hour = selectBuilder.get(11);
                            int minute = selectBuilder.get(12);
                            int second = selectBuilder.get(13);
                            field.append(selectBuilder1);
                            field.append(".");
                            field.append(dataField.getName());
                            field.append("=");
                            field.append("new Date(");
                            field.append(year);
                            field.append(",");
                            field.append(month);
                            field.append(",");
                            field.append(day);
                            field.append(",");
                            field.append(hour);
                            field.append(",");
                            field.append(minute);
                            field.append(",");
                            field.append(second);
                            field.append(");");
                        } else if (valString == null) {
                            // A field with no value becomes the empty string.
                            field.append(selectBuilder1);
                            field.append(".");
                            field.append(dataField.getName());
                            field.append("=");
                            field.append("\"");
                            field.append("");
                            field.append("\"");
                            field.append(";");
                        } else if (dataField.getDataType() == 9) {
                            Map multiSelectionsValue = (Map) valString;
                            // Multi-select keys are joined by Arrays.toString with the brackets
                            // removed, so the keys a and b give "a, b".
                            String multiSelectionsValueString = Arrays.toString(multiSelectionsValue.keySet().toArray());
                            multiSelectionsValueString = multiSelectionsValueString.substring(1, multiSelectionsValueString.length() - 1);
                            field.append(selectBuilder1);
                            field.append(".");
                            field.append(dataField.getName());
                            field.append("=");
                            field.append("\"");
                            field.append(Util.escapeForJavascript(multiSelectionsValueString));
                            field.append("\"");
                            field.append(";");
                        } else if (dataField.getDataType() != 11 && dataField.getDataType() != 28) {
                            // Any type other than the image types (11 and 28) is exposed as its
                            // escaped toString text.
                            field.append(selectBuilder1);
                            field.append(".");
                            field.append(dataField.getName());
                            field.append("=");
                            field.append("\"");
                            field.append(Util.escapeForJavascript(valString.toString()));
                            field.append("\"");
                            field.append(";");
                        } else {
                            // Image fields expose the name of their media file.
                            String value2 = lookupField.getMediaFile().getName();
                            field.append(selectBuilder1);
                            field.append(".");
                            field.append(dataField.getName());
                            field.append("=");
                            field.append("\"");
                            field.append(Util.escapeForJavascript(value2));
                            field.append("\"");
                            field.append(";");
                        }
                    }
                } else {
                    field.append(selectBuilder1);
                    field.append(" = null;");
                }

                try {
                    // Dependents are notified only after the lookup variable exists, so their
                    // formulas can read it.
                    this.zcFormula.set(field.toString());
                    this.notifyElementsOnDataChange(elementId);
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            }
        } else {
            // A null answer removes the key, so getDataValue returns null afterwards.
            Timber.d("Unsetting object: " + elementId);
            this.mDataValueDictionary.remove(Long.valueOf(elementId));
            if(this.isEditing() && element.getOptionListId() != 0L) {
                saveOptionLists(null, elementId);
                this.notifyElementsOnDataChange(elementId);
            }
        }
    }

    /**
     * Saves the page's answers to its record, creating the record first when the id is negative.
     * Returns the list of error messages, or null when there are none. The record stays a draft
     * when there are errors or when saveDraft is true. A top-level page also stores its engine
     * state for the next open.
     */
    public String[] savePageData(boolean saveDraft) {
        ZLog.v("PageEditController", "SavingPageData. PageId=" + this.mPageId);
        ZCElement[] elementArray = (ZCElement[])this.mElementDictionary.values().toArray(new ZCElement[this.mElementDictionary.size()]);
        ArrayList errors = new ArrayList();
        // A page without elements saves nothing and reports no errors.
        if(elementArray.length == 0) {
            return null;
        } else {
            boolean isNew = false;
            ZCDataRecord sharedContext;
            // A new record is inserted first, so its id can be used for the fields, and linked to
            // the parent record and element; the current location is recorded as its created
            // location, and a failure to read it is only printed.
            if(this.mRecordId < 0L) {
                sharedContext = new ZCDataRecord(-1L);
                sharedContext.insertIntoDatabase();
                this.mRecordId = sharedContext.getPrimaryKey();
                sharedContext.setPageId(this.mPageId);
                sharedContext.setParentId(this.mParentRecordId);
                sharedContext.setParentElementId(this.mParentElementId);
                ZCLocation val = new ZCLocation();

                try {
                    val.setLocation(LocationHelper.getInstance().getLocation());
                } catch(Exception e) {
                    e.printStackTrace();
                }

                sharedContext.setCreatedLocation(val);
                isNew = true;
            } else {
                sharedContext = new ZCDataRecord(this.mRecordId);
            }
            sharedContext.save();
            sharedContext.load();
            // Resource flag: when it is on, an answer whose text is "NaN" is treated as missing,
            // both for the required check and when the field is written.
            boolean val1 = EMApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.prefs_number_element_js);
            Context val2 = EMApplication.getInstance().getApplicationContext();
            for(int i = 0; i < elementArray.length; ++i) {
                ZCElement element = elementArray[i];
                element.load();
                // Timers are stored from mTimers, because the value map does not hold them.
                Object dataObject = element.getDataType() == 47?this.mTimers.get(element.getPrimaryKey()):this.mDataValueDictionary.get(Long.valueOf(element.getPrimaryKey()));
                // Only visible required elements are checked, so a required element hidden by its
                // condition never blocks the save.
                if(element.isRequired() && this.mDisplayIndexArray.contains(element.getPrimaryKey())) {
                    if(val1 && dataObject != null && dataObject.toString().equals("NaN")) {
                        dataObject = null;
                    }

                    // Despite its name, this flag means the answer is missing: null, a subform
                    // count of 0 or below, an empty multi-select, or an empty string. A missing
                    // answer adds the element label followed by the required-element string.
                    boolean shouldUpload = dataObject == null || element.getDataType() == 18 && dataObject instanceof Number && ((Number)dataObject).intValue() <= 0 || element.getDataType() == 9 && dataObject instanceof HashMap && ((HashMap)dataObject).size() == 0 || dataObject instanceof String && ((String)dataObject).length() == 0;
                    if(shouldUpload) {
                        errors.add(element.getLabel() + val2.getString(R.string.element_required));
                    }

                    // A required element is validated only once it has an answer. A failing
                    // validation adds the result of evaluating its message script, or the label
                    // with the failed-validation string when there is no message.
                    if(element.getClientValidation() != null && element.getClientValidation().length() > 0 && !shouldUpload) {
                        try {
                            boolean isValid = this.zcFormula.evalBoolean(element.getClientValidation());
                            if(!isValid) {
                                if(element.getValidationMessage() != null && element.getValidationMessage().length() > 0) {
                                    errors.add((String)this.zcFormula.eval(element.getValidationMessage()));
                                } else {
                                    errors.add(element.getLabel() + val2.getString(R.string.failed_validation));
                                }
                            }
                        } catch (Exception e) {
                            if (!(e instanceof ZCFormulaException)) throw e;
                            e.printStackTrace();
                            // When the engine throws, the message of the error's cause is reported
                            // as a validation error.
                            if(e.getCause() != null) {
                                errors.add(e.getCause().getMessage());
                            }
                        }
                    }
                } else if(element.getClientValidation() != null && element.getClientValidation().length() > 0) {
                    // Optional elements are validated even when they have no answer.
                    try {   //validate even though the element isn't required.
                        boolean isValid = this.zcFormula.evalBoolean(element.getClientValidation());
                        if(!isValid) {
                            if(element.getValidationMessage() != null && element.getValidationMessage().length() > 0) {
                                errors.add((String)this.zcFormula.eval(element.getValidationMessage()));
                            } else {
                                errors.add(element.getLabel() + val2.getString(R.string.failed_validation));
                            }
                        }
                    } catch (Exception e) {
                        if (!(e instanceof ZCFormulaException)) throw e;
                        e.printStackTrace();
                        if(e.getCause() != null) {
                            errors.add(e.getCause().getMessage());
                        }
                    }
                }

                // A field is written for a record without a server id, for any non-media type, or
                // for a media element listed in assignedMediaChanges; media answers on a record
                // that came from the server are otherwise left as they are.
                if(this.mDataRecord.getServerId() <= 0L || !ZCTypes.mediaTypes.contains(Integer.valueOf(element.getDataType())) || this.assignedMediaChanges.contains(Long.valueOf(element.getPrimaryKey()))) {
                    if(dataObject != null) {
                        ZCDataField field = ZCDataField.getDataFieldForRecord(sharedContext.getPrimaryKey(), element.getPrimaryKey());
                        if(field == null) {
                            field = new ZCDataField();
                            field.insertIntoDatabase();
                            field.setPageId(element.getPageId());
                            field.setElementId(element.getPrimaryKey());
                            field.setElementType(element.getDataType());
                            field.setRecordId(sharedContext.getPrimaryKey());
                            // A new field on a record from the server that is not a lookup record
                            // is marked as part of an assigned record.
                            if(sharedContext.getServerId() > 0L && !sharedContext.isLookup()) {
                                field.setBelongsToAssignedRecord(true);
                            }
                        } else {
                            field.load();
                        }

                        if(dataObject != null && val1 && dataObject.toString().equals("NaN")) {
                            dataObject = null;
                        }

                        field.setValue(dataObject);
                        field.save();
                    } else {
                        // A cleared answer removes the value stored before.
                        ZCDataField field = ZCDataField.getDataFieldForRecord(sharedContext.getPrimaryKey(), element.getPrimaryKey());
                        if(field != null) {
                            field.deleteFromDatabase();
                        }
                    }

                    // Each child record of a subform that is still a draft and was not downloaded
                    // from the server adds "<label> incomplete."
                    if(element.getDataType() == 18) {
                        List childRecords = Arrays.asList(ZCDataRecord.getChildDataRecordsForRecord(this.mRecordId, element.getDataSize(), element.getPrimaryKey(), false));
                        Iterator iter = childRecords.iterator();

                        while(iter.hasNext()) {
                            ZCDataRecord child = (ZCDataRecord)iter.next();
                            child.load();
                            if(child.isDraft() && !child.isDownloadedFromServer()) {
                                errors.add(element.getLabel() + " incomplete.");
                            }
                        }
                    }
                }
            }

            // The modified location is saved even when reading it fails; the ZCLocation then stays
            // as it was constructed.
            ZCLocation val3 = new ZCLocation();

            try {
                val3.setLocation(LocationHelper.getInstance().getLocation());
            } catch(Exception e) {
            }

            sharedContext.setModifiedLocation(val3);
            String[] result = null;
            if(errors.size() > 0) {
                sharedContext.setIsDraft(true);
                result = (String[])errors.toArray(new String[errors.size()]);
            } else {
                // A new record saved without errors triggers a full refresh.
                if(isNew) {
                    this.updateAll();
                }

                sharedContext.setIsDraft(false);
            }

            // A draft save keeps the record a draft even when there are no errors, and any errors
            // are still returned.
            if(saveDraft) {
                sharedContext.setIsDraft(true);
                this.mSavedAsDraft = true;
            }

            sharedContext.setIsDownloadedFromServer(false);
            // Only a top-level record stores JSON.stringify of its parent name path, which the
            // constructor assigns back on the next open.
            if(this.mParentRecordId == 0L) {
                try {
                    String javascriptState = (String)this.zcFormula.eval("JSON.stringify(" + this.mParentNamePath + ")");
                    sharedContext.setJavascriptState(javascriptState);
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            }

            sharedContext.save();
            this.mPageDirty = false;
            return result;
        }
    }

    /**
     * Precondition: createView has bound a data type 41 row, which sets btConnectionElementId and
     * its position; the data change listener must also be set.
     */
    public void saveTempData(Object tempData) {
        this.saveObject(tempData, btConnectionElementId);
        // the probe's row shows the new reading
        this.mDataChangedListener.onDataChanged(getTempPosition());
    }

    public void setAutoFilterViewModel(AutoFilterViewModel viewModel) {
        mAutoFilterViewModel = viewModel;
    }

    /**
     * The map is stored as given and used as the live answer store, so the caller's map is changed
     * by every save.
     */
    public void setDataValueDictionary(HashMap<Long,Object> mDataValueDictionary) {
        this.mDataValueDictionary = mDataValueDictionary;
    }

    /**
     * Turns on editing only for a finished record whose upload status is not 100, and then asks
     * for a full refresh; a draft is already editable from the constructor.
     */
    public void setEditing() {
        if(!this.mDataRecord.isDraft() && this.mDataRecord.getUploadStatus() != 100) {
            this.mIsEditing = true;
            this.mDataChangedListener.onDataChanged();
        }

    }

    /**
     * The activity must implement all five callback interfaces, or the casts throw
     * ClassCastException.
     */
    public void setExtraCallbacks(Activity activity) {
            this.mCreateBlueThermHelperCallback = (BlueThermHelperCallback)activity;
            this.mDownloadMediaListener = (DownloadMediaListener)activity;
            this.mTimerCallbacks = (TimerCallbacks)activity;
            this.mPageLoadCallback = (PageLoadCallback)activity;
            mFilterStartCallback = (FilterStartCallback)activity;
    }

    public void setIsSubform(boolean isSubform) {
        this.mIsSubform = isSubform;
    }

    public void setOnDataChangedListener(DataChangedListener listener) {
        this.mDataChangedListener = listener;
    }

    public void setPermissionsCallback(PermissionsNeededCallback callback)
    {
        this.mCallback = callback;
    }

    /**
     * Takes effect only in loadPageData, where map elements (data type 44) receive this location,
     * so it must be set before that call.
     */
    public void setSelectedLocation(ZCLocation selectedLocation) {
        this.mSelectedLocation = selectedLocation;
    }

    /**
     * Read by isEnabled and updateView to lock every audio row.
     */
    public void setShouldDisableAllAudioElements(boolean shouldDisableAllAudioElements) {
        this.mShouldDisableAllAudioElements = shouldDisableAllAudioElements;
    }

    /**
     * Saves prefill values from the given map. Entries keyed by a Long element id are saved as
     * they are, without URL decoding. The lowercase keys objectid, globalid, latitude and
     * longitude are collected into one JSON object, which is saved as a ZCMap in every map
     * element. The map is then cleared.
     */
    public void setURLValueMap(HashMap<Object, String> URLValueMap1) {
        this.URLValueMap = URLValueMap1;
        JsonObject locationJson = new JsonObject();
        Iterator entries = this.URLValueMap.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            // The key is read back as a long through its text form.
            if(entry.getKey() instanceof Long) {
                this.saveObject(entry.getValue(), Long.valueOf(entry.getKey().toString()).longValue());
            } else if(entry.getKey() instanceof String) {
                String field = (String)entry.getKey();
                int keyIndex = -1;
                switch(field) {
                    case "objectid":
                        keyIndex = 0;
                        break;
                    case "longitude":
                        keyIndex = 3;
                        break;
                    case "globalid":
                        keyIndex = 1;
                        break;
                    case "latitude":
                        keyIndex = 2;
                        break;
                }

                switch(keyIndex) {
                    case 0:
                        locationJson.addProperty("objectId", (String)entry.getValue());
                        break;
                    case 1:
                        locationJson.addProperty("globalId", (String)entry.getValue());
                        break;
                    case 2:
                        locationJson.addProperty("latitude", (String)entry.getValue());
                        break;
                    case 3:
                        locationJson.addProperty("longitude", (String)entry.getValue());
                }
            }
        }

        // The location is applied only when at least one of the four keys was present; otherwise
        // map elements keep their answers.
        if(locationJson.entrySet().size() > 0) {
            for (ZCElement mapElement : this.mElementDictionary.values()) {
                if(mapElement.getDataType() == 44) {
                    this.saveObject(new ZCMap(locationJson.toString()), mapElement.getPrimaryKey());
                }
            }
        }

        // Clears the caller's own map, because it is the same instance.
        this.URLValueMap.clear();
    }

    public boolean shouldDisableAllAudioElements() {
        return this.mShouldDisableAllAudioElements;
    }

    /**
     * Set by getAttachmentIntent when the last attachment needed a download, which
     * getItemEditIntent checks before showing its error toast.
     */
    public boolean shouldDownloadAttachment() {
        return this.mShouldDownloadAttachment;
    }

    /**
     * A full refresh when a listener is set; otherwise nothing happens.
     */
    public void updateAll() {
        if(this.mDataChangedListener != null) {
            this.mDataChangedListener.onDataChanged();
        }

    }

    /**
     * Rebinds a reused row to the element now at this position. Unlike createView, it removes each
     * prefill entry after using it, so a value is applied once. It also disables audio rows when
     * asked, binds timers to their ZCTimer and stores the row for the position.
     */
    public void updateView(int position, View view, ViewGroup parent) {
        ZCElement element = (ZCElement)this.getItem(position);
        Timber.i("updateView@" + position + "\telement : " + element.getName() + "\ttype: " + element.getDataType());
        ZCListViewItem row = (ZCListViewItem)view;
        row.setController(this);
        row.setTag(element.getLabel());
        Object val;
        // Map rows take every remaining location key, removing each one, and save the result as a
        // ZCMap.
        if(this.URLValueMap != null && this.URLValueMap.size() > 0) {
            if(element.getDataType() == 44) {
                JSONObject mapJson = new JSONObject();

                try {
                    if(this.URLValueMap.containsKey("objectId")) {
                        mapJson.put("objectId", this.URLValueMap.get("objectId"));
                        this.URLValueMap.remove("objectId");
                    }

                    if(this.URLValueMap.containsKey("featureId")) {
                        mapJson.put("globalId", this.URLValueMap.get("featureId"));
                        this.URLValueMap.remove("featureId");
                    }

                    if(this.URLValueMap.containsKey("latitude")) {
                        mapJson.put("latitude", this.URLValueMap.get("latitude"));
                        this.URLValueMap.remove("latitude");
                    }

                    if(this.URLValueMap.containsKey("longitude")) {
                        mapJson.put("longitude", this.URLValueMap.get("longitude"));
                        this.URLValueMap.remove("longitude");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringBuilder builder = new StringBuilder();
                builder.append("map json data = ");
                builder.append(mapJson.toString());
                Timber.d(builder.toString());
                val = new ZCMap(mapJson.toString());
                this.saveObject(val, element.getPrimaryKey());
            } else if(this.URLValueMap.containsKey(element.getPrimaryKey())) {
                val = this.URLValueMap.get(element.getPrimaryKey());

                try {
                    val = URLDecoder.decode(val.toString(), "UTF-8");
                    this.saveObject(val, element.getPrimaryKey());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The entry is removed even when decoding failed and nothing was saved.
                this.URLValueMap.remove(Long.valueOf(element.getPrimaryKey()));
            } else {
                val = this.getDataValue(element.getPrimaryKey());
            }
        } else {
            val = this.getDataValue(element.getPrimaryKey());
        }

        // When audio is locked, the row is disabled and the lookup of timer rows is skipped, since
        // an audio row is not a timer row.
        if(view instanceof AudioListViewItem && this.mShouldDisableAllAudioElements) {
            ((AudioListViewItem)view).disable();
        } else if(view instanceof TimerListViewItem) {

            ZCTimer viewId;
            if (this.mTimers.get(element.getPrimaryKey()) != null) {
                viewId = this.mTimers.get(element.getPrimaryKey());
                viewId.setListViewPosition(position);
            } else {
                viewId = new ZCTimer(element.getPrimaryKey());
                viewId.setListViewPosition(position);
                viewId.setActive(false);
                viewId.setStartTimerOnOpen(false);
            }

            val = viewId;
            this.mTimers.put(element.getPrimaryKey(), viewId);
        }

        row.setReadOnly(this.isReadOnly() || !this.isEditing() || element.getDataType() == 33);
        row.setElementAndDataObject(element, val);
        Timber.d("updateView: position: " + position + " elementId: " + element.getPrimaryKey() + " dataObject: " + val);

        this.mViewDictionary.put(position, row);
    }

    /**
     * The no-argument form asks for a full refresh; the int form asks for a refresh of one list
     * position.
     */
    public interface DataChangedListener {
        void onDataChanged();
        void onDataChanged(int position);
    }

    /**
     * Called at the end of loadPageData only when no lookup needs auto-filtering.
     */
    public interface PageLoadCallback {
        void onPageLoadCompleted();
    }

    /**
     * The fields that getItemEditIntent writes into the shared static instance: the controller,
     * the answer when the editor opened, and the element being edited.
     */
    public static class EditingInfo {
        public PageEditController controller;
        public Object dataObject;
        public ZCElement element;

        public EditingInfo() {
        }
    }

    /**
     * Called just before the view model auto-filters a lookup that depends on a changed answer.
     */
    public interface FilterStartCallback {
        void onFilterStart();
    }
}
