/*
 * Runs form scripts in one shared Rhino JavaScript scope, reached through the lazily created
 * singleton. The constructor sets up an iformbuilder helper object and then fills it with user,
 * app and device details. Any variable a script defines stays in the scope for later scripts.
 * eval(script, element) chooses a converter from the element's data type. Each converter runs the
 * script through the private synchronized eval and turns the raw result into an option key, a
 * selection map, a date, a boolean, a number, an image, media or a user id. JavaScript runtime
 * errors produce an empty string, while syntax errors escape as the unchecked ZCFormulaException.
 */
package com.dalledor.apps.iform.core.data;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.SequenceCounter;
import com.dalledor.apps.iform.core.ScriptableObjects.XMLHttpRequest;
import com.dalledor.apps.iform.core.util.Util;
import com.evnevia.iform.apps.commonresources.FormData;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import timber.log.Timber;

public class ZCFormula {
    /**
     * The single global scope that every evaluation reads and writes, holding iformbuilder,
     * getNextSequence and the host objects.
     */
    private ScriptableObject _scope = null;
    /**
     * Entered in the constructor. The private eval enters a new one if this is ever null.
     */
    private Context _context = null;
    private SharedPreferences mSharedPreferences;

    /**
     * Created on the first getInstance call and then reused.
     */
    private static ZCFormula _instance = null;

    public ZCFormula() {
        _context = new ContextFactory().enterContext();
        // Level -1 makes Rhino interpret scripts instead of generating Java bytecode, which cannot
        // be loaded on Android.
        _context.setOptimizationLevel(-1);
        _scope = _context.initStandardObjects();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());

        try {
            // sum skips null entries. avg divides by the full array length, nulls included: for
            // [{a:2}, null, {a:4}] with "a", sum is 6 and avg is 6 / 3 = 2. trim_nulls recurses
            // into nested objects and splices null or undefined entries out of arrays, walking
            // backwards so the removals do not shift entries it has yet to visit.
            eval("var iformbuilder = new Object(); " +
                    "iformbuilder.math = new Object(); " +
                    "iformbuilder.math.sum = function(myArray, myElement) { \tvar total = 0;\tfor (var i = 0; i < myArray.length; i++) {\tif (myArray[i] === null) continue;\ttotal += myArray[i][myElement];\t}\treturn total;}; " +
                    "iformbuilder.math.avg = function(myArray, myElement) { \tvar total = 0;\tfor (var i = 0; i < myArray.length; i++) { if (myArray[i] === null) continue; total += myArray[i][myElement];\t}\treturn total/myArray.length;}; " +
                    "iformbuilder.trim_nulls = function(data) {var y; for (var x in data) { y = data[x]; if (y instanceof Object) y = iformbuilder.trim_nulls(y); } if (data instanceof Array) { for (var c = data.length - 1; c >= 0; c--) { if (data[c] === null || data[c] === undefined) data.splice(c,1); } } return data; };", false);

            // This must run after the script above, because it assigns properties on the
            // iformbuilder object. Any failure is only logged, which leaves the scope partly set
            // up.
            updateIformbuilderVariables();
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Synchronized so that two threads calling first cannot build two engines.
     */
    public synchronized static ZCFormula getInstance() {
        if (_instance == null) {
            _instance = new ZCFormula();
        }

        return _instance;
    }

    /**
     * The class is registered in the scope before use. The object is built with its simple class
     * name as the JavaScript constructor and name as the only argument, then stored under name on
     * parent.
     */
    public Scriptable createNewObject(Class ofClass, String name, Scriptable parent) {
        defineClass(ofClass);
        Scriptable object = _context.newObject(parent, ofClass.getSimpleName(), new Object[]{name});
        parent.put(name, parent, object);
        return object;
    }

    public Object eval(String jsString) throws ZCFormulaException {
        return eval(jsString, false);
    }

    /**
     * Resolves a script result to an id for an assignment element. It returns null when the
     * element has no action option list or nothing matches.
     */
    public Long evalAssignTo(String jsString, ZCElement assignTo) throws ZCFormulaException {
        Object returnValue = eval(jsString, false);
        assignTo.load();
        assignTo.loadActionOptionList();

        if (assignTo.getActionOptionList() == null) {
            return null;
        }
        final boolean isString = returnValue instanceof String;
        // Here && binds tighter than ||, so a result counts as numeric if it is a Number, or a
        // string of digits optionally ending in ".0…" such as "3.00", which gives 3.
        final boolean isValid = isString &&
                ((String) returnValue).matches("\\d+(\\.0+)?") ||
                returnValue instanceof Number;
        long number = -1;
        if (isValid) {
            number = isString ? (long) Double.parseDouble((String) returnValue) : ((Number) returnValue).longValue();
        }
        Long returnLong = null;
        // Zero and negative numbers skip this block. A number below the list length picks that
        // option's primary key, so index 0 is never chosen. With a list of 3, the result "2" picks
        // option 2, while "5" is tried as a user id and kept only if that user has a non-empty
        // name.
        if (number > 0) {
            if (number < assignTo.getActionOptionList().length) {
                returnLong = assignTo.getActionOptionList()[(int) number].getPrimaryKey();
            } else {
                ZCUser user = new ZCUser(number);
                String username = user.getUserName();
                if (!username.isEmpty()) {
                    returnLong = number;
                }
            }
        }

        // Fall back to treating the value as a user name
        if (returnLong == null && (isString || returnValue instanceof Number)) {
            String name = "";
            if (isString) {
                name = (String) returnValue;
            } else {
                name = String.valueOf(returnValue);
            }
            // Any string or number not resolved above is looked up as a user name. For numbers
            // this uses its text form, so 5.0 is looked up as "5.0". An id of 0 or below becomes
            // null.
            returnLong = ZCUser.getUserIdByUserName(name);
            if (returnLong <= 0) {
                returnLong = null;
            }
        }

        return returnLong;
    }

    public boolean evalBoolean(String script) throws ZCFormulaException {
        boolean retVal = false;
        // Only an actual Boolean result counts; anything else, including null and the error value
        // "", gives false.
        Object result = eval(script, false);
        if (result instanceof Boolean) {
            retVal = (Boolean) result;
        }
        return retVal;
    }

    public Date evalDate(String script) throws ZCFormulaException {
        Date retVal = null;
        Object result = eval(script, false);

        try {
            // Converts a JavaScript Date to java.util.Date. When Rhino cannot convert the result,
            // the result is parsed as date text with the legacy Date.parse. A result that is not a
            // string fails that cast and is caught, so the method returns null.
            Object o = Context.jsToJava(result, Date.class);
            if (o instanceof Date) {
                retVal = (Date) o;
            }
        } catch (EvaluatorException e) {
            Timber.e(e.getMessage());
            try {
                long i = Date.parse((String) result);
                retVal = new Date(i);
            } catch (Exception e1) {
                Timber.e("error: " + e1.getMessage());
            }
        }

        return retVal;
    }

    public Scriptable getGlobalScope() {
        return _scope;
    }

    public Object getObject(String key, Scriptable globalScope) {
        // Reads a property straight from the given scope; a missing key gives Rhino's NOT_FOUND
        // marker rather than null.
        return globalScope.get(key, globalScope);
    }

    public Object set(String statementString) throws ZCFormulaException {
        return this.eval(statementString, false);
    }

    /**
     * keys and values are paired by index, so values must be at least as long as keys. Each value
     * is put on parent with globalScope as the start object.
     */
    public void setProperties(Scriptable globalScope, Scriptable parent, String[] keys, Object[] values) {
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = values[i];
            parent.put(key, globalScope, value);
        }
    }

    public void updateIformbuilderVariables() {
        // Takes the stored user name from the default preferences, "" when none.
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        String username = pm.getString("username", "");
        // The function resolves its target by name each time it is called. Defining it before the
        // counter object below exists is therefore fine.
        eval("function getNextSequence() { " +
                "return " + Util.formatUsernameAsJsVariable(username) + ".getNextSequence()" +
                "};", false);

        Scriptable sequenceCounter = createNewObject(SequenceCounter.class, Util.formatUsernameAsJsVariable(username), _scope);
        // Seeds the counter's current value from the next-sequence preferences file under the same
        // formatted name, starting from 0 when none is stored.
        ScriptableObject.putProperty(sequenceCounter, "current", EMApplication.getInstance().getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE, 0).getInt(Util.formatUsernameAsJsVariable(username), 0));

        // Registered under the fully qualified class name.
        createNewObject(XMLHttpRequest.class, XMLHttpRequest.class.getName(), _scope);
        username = username.trim();

        // Every iformbuilder field below is escaped and wrapped in single quotes, so scripts
        // always read strings, even for ids.
        eval("iformbuilder.username = '" + Util.escapeForJavascript(username) + "';", false);

        String serverUrl = pm.getString("serverName", EMApplication.getInstance().getApplicationContext().getString(R.string.default_server_name));

        String appVersion = "";
        try {
            PackageManager pm2 = EMApplication.getInstance().getPackageManager();
            PackageInfo info = pm2.getPackageInfo(EMApplication.getInstance().getPackageName(), 0);
            // If the package lookup fails, the version stays "".
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String deviceLanguage = Locale.getDefault().getDisplayName();
        String deviceModel = Build.MODEL;
        String appName = EMApplication.getInstance().getString(R.string.app_name);
        // The user id is found from the trimmed name, and the loaded user supplies the name,
        // email, profile and id fields below.
        ZCUser user = new ZCUser(ZCUser.getUserIdByUserName(username));
        user.load();

        eval("iformbuilder.firstName = '" + Util.escapeForJavascript(user.getFirstName()) + "';", false);
        eval("iformbuilder.lastName = '" + Util.escapeForJavascript(user.getLastName()) + "';", false);
        eval("iformbuilder.email = '" + Util.escapeForJavascript(user.getEmail()) + "';", false);
        eval("iformbuilder.osType = '" + Util.escapeForJavascript("Android") + "';", false);
        eval("iformbuilder.osVersion = '" + Util.escapeForJavascript(Build.VERSION.RELEASE) + "';", false);
        eval("iformbuilder.appVersion = '" + Util.escapeForJavascript(appVersion) + "';", false);
        eval("iformbuilder.appName = '" + Util.escapeForJavascript(appName) + "';", false);
        eval("iformbuilder.deviceModel = '" + Util.escapeForJavascript(deviceModel) + "';", false);
        eval("iformbuilder.deviceLanguage = '" + Util.escapeForJavascript(deviceLanguage) + "';", false);
        eval("iformbuilder.profileID = '" + Util.escapeForJavascript(String.valueOf(user.getProfileId())) + "';", false);
        eval("iformbuilder.serverName = '" + Util.escapeForJavascript(serverUrl) + "';", false);
        eval("iformbuilder.userID = '" + Util.escapeForJavascript(String.valueOf(user.getPrimaryKey())) + "';", false);
    }

    /**
     * Evaluates a script with a nested object as its scope instead of the global one. The first
     * path segment is looked up in the global scope and must be a NativeObject. Without isArray,
     * later segments are ignored.
     */
    private Object eval(String jsString, String objectPath, boolean isArray) {
        try {
            Object retval = null;
            String[] objectPathList = objectPath.split("\\.");
            Scriptable parentScope = getGlobalScope();
            Scriptable object = (NativeObject) getObject(objectPathList[0], parentScope);

            if (isArray) {
                // Each path segment looks like "name[i]" with a single-digit index
                for (int i = 1; i < objectPathList.length; i++) {
                    // For a segment "readings[2]", the index is the character before the closing
                    // bracket, 2, and the array name is the segment minus its last three
                    // characters, "readings".
                    int arrayIndex = Integer.parseInt(String.valueOf(objectPathList[i].charAt(objectPathList[i].length() - 2)));
                    NativeArray objectArray = (NativeArray) getObject(objectPathList[i].substring(0, objectPathList[i].length() - 3), object);

                    object = (NativeObject) objectArray.get(arrayIndex);
                }
            }

            try {
                retval = _context.evaluateString(object, jsString, "ZCFormula", 1, null);
                if (retval instanceof Undefined) {
                    retval = null;
                }
            } catch (EcmaError e) {
                Log.e("ZCFormula", e.getMessage() + "\n" + jsString);
                // As in the main eval, a runtime error gives "". The outer catch then prints
                // anything else, this ZCFormulaException included, and returns null, so this
                // variant never throws.
                retval = "";
            } catch (EvaluatorException ee) {
                Log.e("ZCFormula", ee.getMessage() + "\n" + jsString);
                throw new ZCFormulaException(ee);
            }

            return retval;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    public static void clearJavascriptState() {
    }

    private String updateJavascriptState(String fixString) {
        // The text is returned unchanged, so evalSaveState and set(..., true) behave exactly like
        // a plain evaluation.
        return fixString;
    }

    public Object set(String statementString, boolean updateVariableSpace) throws ZCFormulaException {
        return this.eval(statementString, updateVariableSpace);
    }

    public Scriptable createNewObject(Class ofClass, String name, Scriptable parent, Object[] parameters) {
        defineClass(ofClass);
        // Unlike the other overload, name is used both as the JavaScript constructor name and as
        // the property name. It must therefore match the class name registered by defineClass.
        Scriptable object = _context.newObject(parent, name, parameters);
        parent.put(name, parent, object);
        return object;
    }

    public Object eval(String script, ZCElement element) throws ZCFormulaException {
        // The result type follows the element's data type. Codes 7 and 8 get an option key, 9 a
        // selection map, 3 to 5 a Date, 6 a boolean, 2 and 10 a Number, 11 a Bitmap and 24 a user
        // or option id. Unlisted codes get the raw script result.
        switch (element.getDataType()) {
            case 7:
            case 8:
                return evalPickList(script, element);
            case 9:
                return evalMultiSelect(script, element);
            case 3:
            case 4:
            case 5:
                return evalDate(script);
            case 6:
                return evalBoolean(script);
            case 2:
            case 10:
                return evalNumber(script);
            case 11:
                return evalImageJs(script);
            // These data types get no value from a script
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 34:
            case 35:
            case 36:
            case 44:
            case 45:
            case 50:
                return null;
            case 24:
                return evalAssignTo(script, element);
            case 28:
                // Code 28 returns media data when the "key_new_drawing" preference is on, and a
                // Bitmap otherwise.
                boolean isNewDrawing = mSharedPreferences.getBoolean("key_new_drawing", false);
                if (isNewDrawing) {
                    return evalMedia(script);
                } else {
                    return evalImageJs(script);
                }
            default:
                return eval(script);
        }
    }

    /**
     * Builds a map from selected option keys to true; an empty map means nothing is selected or
     * the element has no options.
     */
    public HashMap<String, Boolean> evalMultiSelect(String script, ZCElement element) throws ZCFormulaException {
        Object retVal;
        retVal = eval(script, false);

        HashMap<String, Boolean> retMap = new HashMap<>();

        element.load();
        element.initializeOptionList();
        if (element.getOptionList() == null) {
            return retMap;
        }
        element.getOptionList().load();
        // A Java String[] keeps only names found among the option keys.
        if (retVal instanceof String[]) {
            String[] names = (String[]) retVal;
            List possibleValues = Arrays.asList(element.getOptionList().getKeyValueArray());
            for (int i = 0; i < names.length; i++) {
                if (possibleValues.contains(names[i])) {
                    retMap.put(names[i], true);
                }
            }
        } else if (retVal instanceof Number[]) {
            // Numeric ids are cut to int and looked up in the sort-order array. The key at the
            // same index is then selected, so both arrays must line up.
            Number[] ids = (Number[]) retVal;
            List possibleValues = Arrays.asList(element.getOptionList().getSortOrderArray());
            for (int i = 0; i < ids.length; i++) {
                Integer id = ids[i].intValue();
                if (possibleValues.contains(id)) {
                    int index = possibleValues.indexOf(id);
                    retMap.put(element.getOptionList().getKeyValueArray()[index], true);
                }
            }
        } else if (retVal instanceof String) {
            String bitString = (String) retVal;
            int length = element.getOptionList().getKeyValueArray().length;
            // A digit string is read as one flag per option, so "101" selects keys 0 and 2. Extra
            // characters past the option count are ignored.
            if (Util.isInteger(bitString)) {
                for (int i = 0; i < bitString.length() && i < length; i++) {
                    if (bitString.charAt(i) != '0') {
                        retMap.put(element.getOptionList().getKeyValueArray()[i], true);
                    }
                }
            } else {
                // Any other text is split on commas, and each trimmed name is added as given,
                // without being checked against the option keys.
                for (String name : bitString.split(",")) {
                    retMap.put(name.trim(), true);
                }
            }

        } else if (retVal instanceof NativeArray) {
            // JavaScript arrays arrive as NativeArray. Each element's text form is matched against
            // the option keys, for example ["A", "C"].
            NativeArray array = (NativeArray) retVal;
            Object[] names = array.toArray();
            List possibleValues = Arrays.asList(element.getOptionList().getKeyValueArray());
            for (Object name : names) {
                if (possibleValues.contains(name.toString())) {
                    retMap.put(name.toString(), true);
                }
            }
        }

        return retMap;
    }

    public Bitmap evalImageJs(String jsString) throws ZCFormulaException {

        Object filename = eval(jsString);
        Bitmap retBitmap = null;
        // A non-empty string is taken as a file name inside the media folder. decodeFile returns
        // null when the file is missing or cannot be decoded.
        if (filename instanceof String && !"".equals((String) filename)) {
            File fullpath = new File(EMApplication.getMediaFolder(), (String) filename);
            retBitmap = BitmapFactory.decodeFile(fullpath.getPath());
        }
        return retBitmap;

    }

    public FormData.MediaData evalMedia(String jsString) throws ZCFormulaException {

        Object filename = eval(jsString);
        FormData.MediaData media = null;
        // Media data is built only for a file that exists; otherwise the result is null.
        if (filename instanceof String && !"".equals((String) filename)) {
            File fullpath = new File(EMApplication.getMediaFolder(), (String) filename);
            if (fullpath.exists()) {
                media = new FormData.MediaData(fullpath);
            }
        }
        return media;

    }

    public Number evalNumber(String script) throws ZCFormulaException {
        Object numberObject = eval(script, false);
        Timber.i("retval: " + numberObject);
        try {
            // Numbers pass through and non-empty strings are parsed as doubles. "3.5" gives 3.5,
            // while "abc", "", null or any other type give 0.
            if (numberObject instanceof Number) {
                return (Number) numberObject;
            } else if (numberObject instanceof String && !"".equals(numberObject)) {
                return Double.parseDouble(String.valueOf(numberObject));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return 0;
    }

    public String evalPickList(String jsString, ZCElement element) throws ZCFormulaException {
        String retString = null;
        Timber.e("evalPickList script: " + jsString + " element: " + element.getName());
        Object retVal = eval(jsString, false);
        element.load();
        element.initializeOptionList();
        if (element.getOptionList() == null) {
            return null;
        }
        element.getOptionList().load();
        Timber.e("returnValue: " + retVal + " typeof " + (retVal == null ? null : retVal.getClass()));
        final boolean isString = retVal instanceof String;
        // The same numeric test as evalAssignTo: a Number, or a digit string like "2" or "2.0".
        final boolean isNumber = isString && ((String) retVal).matches("\\d+(\\.0+)?") ||
                retVal instanceof Number;
        if (isNumber) {
            int number = isString ? (int) Double.parseDouble((String) retVal) : ((Number) retVal).intValue();

            // The number is matched against option sort orders, not positions. With sort orders
            // [10, 20, 30] and keys [a, b, c], a result of 20 gives "b".
            List possibleValues = Arrays.asList(element.getOptionList().getSortOrderArray());
            if (possibleValues.contains(number)) {
                retString = element.getOptionList().getKeyValueArray()[possibleValues.indexOf(number)];
            }
        }

        // Fall back to matching the value against the option keys
        if (retString == null && (isString || retVal instanceof Number)) {
            String value = "";
            if (isString) {
                value = (String) retVal;
            } else {
                value = String.valueOf(retVal);
            }
            // Text that matches an option key exactly is returned as is. A non-matching value, or
            // the error value "", gives null.
            List possibleValues = Arrays.asList(element.getOptionList().getKeyValueArray());
            if (possibleValues.contains(value)) {
                retString = value;
            }
        }

        return retString;
    }

    public Object evalSaveState(String jsString) throws ZCFormulaException {
        return eval(jsString, true);
    }

    private synchronized Object eval(String str, boolean updateJavascriptState) {
        Object retval = null;

        if (updateJavascriptState)
            str = updateJavascriptState(str);
        Timber.d("Evaluating str in ZCFormula: [" + str + "]");
        try {
            synchronized (this) {
                try {
                    // Rhino ties a Context to the thread that entered it, and it is recreated here
                    // if missing.
                    if (_context == null) {
                        _context = new ContextFactory().enterContext();
                    }
                    // Runs in the shared scope, so variables a script declares stay visible to all
                    // later scripts. "ZCFormula" and 1 are the source name and line used in error
                    // messages.
                    retval = _context.evaluateString(_scope, str, "ZCFormula", 1, null);
                    Timber.i("retval:" + retval);
                    if (retval instanceof Undefined) {
                        retval = null;
                    }
                } catch (EcmaError e) {
                    Timber.d("error1:" + e.getMessage());
                    // EcmaError covers errors thrown by the script at run time, such as a
                    // ReferenceError. These become "" rather than an exception, while syntax
                    // errors, reported as EvaluatorException, throw.
                    retval = "";
                } catch (EvaluatorException ee) {
                    Timber.d("error2:" + ee.getMessage());
                    throw new ZCFormulaException(ee);
                }
            }
        } catch (Throwable thrown) {
            // ZCFormulaException reaches the caller unchecked
            throw sneakyThrow(thrown);
        }

        return retval;
    }

    public Object evalThermProbe(String jsString, String jsStringObjectPath, boolean jsStringIsArray) {
        // Never throws: any failure yields null.
        return eval(jsString, jsStringObjectPath, jsStringIsArray);
    }

    /**
     * Rhino's reflective failures reach the caller unchecked, like the evaluation errors.
     */
    private void defineClass(Class ofClass) {
        try {
            // Defines the class's prototype and constructor in the shared scope. It runs on every
            // createNewObject call.
            ScriptableObject.defineClass(_scope, ofClass);
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where this is called, so any Throwable, checked or
        // not, is rethrown unchanged without a throws clause. The return type lets callers write
        // throw so the compiler sees the path end.
        throw (T) thrown;
    }
}
