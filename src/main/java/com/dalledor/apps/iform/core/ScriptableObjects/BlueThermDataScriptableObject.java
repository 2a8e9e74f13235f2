/*
 * Holds one set of thermometer readings as a Rhino scriptable object: temperatures, device name,
 * model, battery level, capture date and setting. Its annotated getters and setters become script
 * properties. Temperatures are stored as floats but read back as strings formatted by
 * Util.formatTempReading with the application context. createJson gathers every reading into one
 * JSON object nested under the object's name. getProperties lists the same nine keys that
 * createJson writes.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class BlueThermDataScriptableObject extends ScriptableObject {
    public static final String DEVICE_NAME = "deviceName";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String BATTERY_LEVEL = "batteryLevel";
    public static final String CELSIUS = "celsius";
    public static final String FAHRENHEIT = "fahrenheit";
    public static final String CELSIUS_W_UNIT = "celsiusWithUnit";
    public static final String FAHRENHEIT_W_UNIT = "fahrenheitWithUnit";
    public static final String DATE_OF_CAPTURE = "dateOfCapture";
    public static final String TEMP_SETTING = "tempSetting";
    /**
     * Appended after the formatted temperature for the ...WithUnit keys; the leading space
     * separates the number from the symbol.
     */
    public static final String CELSIUS_UNIT = " ℃";
    public static final String FAHRENHEIT_UNIT = " ℉";
    public static final String CLASS_NAME = "BlueThermDataScriptableObject";
    private static final String TAG = "BlueThermDataScriptObj";
    private static final long serialVersionUID = 234234213042340L;
    private String mDeviceName;
    private String mModelNumber;
    private int mBatteryLevel;
    private float mCelsius;
    private float mFahrenheit;
    private String mDate;
    /**
     * Set by the annotated construction method; used as the single top-level key in createJson and
     * returned by toString and getObjectName.
     */
    private String mObjectName;
    private String mTempSetting;

    /**
     * Same nine key names that createJson writes, so callers can iterate the properties they
     * should expect in its output.
     */
    public static String[] getProperties() {
        return new String[]{CELSIUS, CELSIUS_W_UNIT, FAHRENHEIT, FAHRENHEIT_W_UNIT, MODEL_NUMBER,
                DEVICE_NAME, DATE_OF_CAPTURE, BATTERY_LEVEL, TEMP_SETTING};
    }

    @JSConstructor
    public void BlueThermDataScriptableObject(String objectName) {
        mObjectName = objectName;
    }

    /**
     * A JSONException is only logged and the result is still returned; because the name key is
     * added last, a failure before it leaves an empty object.
     */
    public JSONObject createJson() {
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put(CELSIUS, getCelsius());
            obj.put(CELSIUS_W_UNIT, getCelsius() + CELSIUS_UNIT);
            obj.put(FAHRENHEIT, getFahrenheit());
            obj.put(FAHRENHEIT_W_UNIT, getFahrenheit() + FAHRENHEIT_UNIT);
            obj.put(MODEL_NUMBER, mModelNumber);
            obj.put(DEVICE_NAME, mDeviceName);
            obj.put(BATTERY_LEVEL, mBatteryLevel);
            obj.put(DATE_OF_CAPTURE, mDate);
            obj.put(TEMP_SETTING, mTempSetting);
            resultObj.put(mObjectName, obj);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return resultObj;
    }

    @JSGetter
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @JSSetter
    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    @JSGetter
    public String getCelsius() {
        // The setter takes a float but this getter returns text, so a script that reads celsius
        // gets the formatted string, not the number it stored.
        return Util.formatTempReading(EMApplication.getInstance().getApplicationContext(), mCelsius);
    }

    @JSSetter
    public void setCelsius(float celsius) {
        mCelsius = celsius;
    }

    @JSGetter
    public String getDate() {
        return mDate;
    }

    @JSSetter
    public void setDate(String date) {
        mDate = date;
    }

    @JSGetter
    public String getDeviceName() {
        return mDeviceName;
    }

    @JSSetter
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    @JSGetter
    public String getFahrenheit() {
        return Util.formatTempReading(EMApplication.getInstance().getApplicationContext(), mFahrenheit);
    }

    @JSSetter
    public void setFahrenheit(float fahrenheit) {
        mFahrenheit = fahrenheit;
    }

    @JSGetter
    public String getModelNumber() {
        return mModelNumber;
    }

    @JSSetter
    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }

    /**
     * Exposed to script as read-only; no setter for the name exists in this class, so it only
     * comes from construction.
     */
    @JSGetter
    public String getObjectName() {
        return mObjectName;
    }

    @JSGetter
    public String getTempSetting() {
        return mTempSetting;
    }

    @JSSetter
    public void setTempSetting(String tempSetting) {
        mTempSetting = tempSetting;
    }

    @Override
    public String toString() {
        return mObjectName;
    }

    /**
     * Rhino uses this as the class name visible to scripts.
     */
    @Override
    public String getClassName() {
        return CLASS_NAME;
    }
}
