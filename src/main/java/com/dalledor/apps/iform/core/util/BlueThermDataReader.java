/*
 * Exposes a thermometer probe's readings to the form scripting engine as a script object named
 * after a form element. setUpForTempReading stores the form path, element name and subform flag,
 * then creates that object with null properties. The object goes either on the top-level form
 * object or on the subform row the path points to. setJavascriptValues later looks the object up
 * again and fills it from the device's first sensor. The subform row and its array are found once
 * during setup and kept in fields, so setup must run before any values are written.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.util.Log;

import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLibException;

public class BlueThermDataReader {
    /**
     * The subform rows array reached by parseSubformPath; it is the parent scope when subform
     * values are written.
     */
    private NativeArray mSubformArray;
    /**
     * The last subform row reached by parseSubformPath, on which the script object is created.
     */
    private NativeObject mObjectAtSubformArrayIndex;
    private String mFormName;
    private String mElementName;
    private boolean mIsSubform;
    private ZCFormula mFormula;
    private Device mConnectedDevice;

    public BlueThermDataReader(Context ctx, Device device) {
        mFormula = ZCFormula.getInstance();
        mConnectedDevice = device;
        // A null device only skips the connection request; a ThermaLibException is logged, not
        // thrown.
        if (device != null) {
            try {
                if (!device.isConnected())
                    mConnectedDevice.requestConnection();
            } catch (ThermaLibException e) {
                Log.e("BlueThermDataReader", e.getMessage());
            }
        }
    }

    private void createFormDotElementObject() {
        // Holds one null per script property, so the new object starts with every property present
        // but empty.
        Object [] initVals = new Object[BlueThermDataScriptableObject.getProperties().length];
        // if reading value from a subform
        if (mIsSubform) {
            parseSubformPath(mFormName);

            Scriptable ref = mFormula.createNewObject(BlueThermDataScriptableObject.class, mElementName, mObjectAtSubformArrayIndex);
            mFormula.setProperties(ref, mObjectAtSubformArrayIndex, BlueThermDataScriptableObject.getProperties(), initVals);
        }
        else {
            // else get form directly
            NativeObject form = (NativeObject) mFormula.getObject(mFormName, mFormula.getGlobalScope());
            // Passes the element name with a null value to setProperties on the form before the
            // script object is created under that name.
            mFormula.setProperties(form, mFormula.getGlobalScope(), new String[]{mElementName}, new Object[]{null});
            Scriptable ref = mFormula.createNewObject(BlueThermDataScriptableObject.class, mElementName, form);
            mFormula.setProperties(ref, form, BlueThermDataScriptableObject.getProperties(), initVals);
        }
    }

    private void parseSubformPath(String mFormName) {
        // The path is split on dots: the first part names a global object, and each later part is
        // name[index]. For "form.rows[2].items[0]", the walk takes form, then its rows array and
        // row 2, then that row's items array and row 0.
        String[] names = mFormName.split("\\.");

        // get actual parent subform object array from form variables
        mObjectAtSubformArrayIndex = (NativeObject) mFormula.getObject(names[0], mFormula.getGlobalScope());

        // walk to object at index inside array
        for (int i = 1; i < names.length; i++) {
            // the index inside the subform array
            int nestedIndex = Integer.parseInt(names[i].substring(names[i].lastIndexOf('[') + 1, names[i].length() - 1));

            // name of the subform object (also the array name of the subform property / field)
            String subformObjectName = names[i].substring(0, names[i].lastIndexOf('['));

            // get subform object from form
            mSubformArray = (NativeArray) mFormula.getObject(subformObjectName, mObjectAtSubformArrayIndex);

            // get object at index inside subform array
            mObjectAtSubformArrayIndex = (NativeObject) mSubformArray.get(nestedIndex);
        }
    }

    private void setJsData(BlueThermDataScriptableObject ref, Scriptable parentObj, Device device) {
        // Only sensor 0 is read; if it is null, nothing is written and the object keeps its
        // earlier values.
        final Sensor sensor = device.getSensor(0);
        if (sensor != null) {
            final String modelNumber = device.getModelNumber();
            final String name = device.getDeviceName();
            final int batteryLevel = device.getBatteryLevel();
            final String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            final String tempSetting = sensor.getDisplayUnit().getDesc();
            ref.setCelsius(sensor.getReading());
            ref.setFahrenheit(Util.convertCelsiusToFahrenheit(sensor.getReading()));
            ref.setDeviceName(name);
            ref.setModelNumber(modelNumber);
            ref.setBatteryLevel(batteryLevel);
            ref.setDate(date);
            ref.setTempSetting(tempSetting);

            // Values are matched by position to getProperties(), so this order must follow that
            // array. The nine values are Celsius, Celsius text with its unit sign, Fahrenheit,
            // Fahrenheit text with its unit sign, model, name, date, battery and unit description.
            Object[] vals = new Object[]{
                    ref.getCelsius(),
                    ref.getCelsius() + " \u2103",
                    ref.getFahrenheit(),
                    ref.getFahrenheit() + " \u2109",
                    modelNumber,
                    name,
                    date,
                    batteryLevel,
                    tempSetting,
            };

            mFormula.setProperties(ref, parentObj,
                    BlueThermDataScriptableObject.getProperties(), vals);
        }
    }

    public void createJavascriptVariables() {
        // Any exception during setup, such as a bad subform path or a failed cast, is logged with
        // its stack trace and swallowed, so callers are not told that setup failed.
        try {
            createFormDotElementObject();
        }
        catch (Exception e) {
            Log.e("BlueThermDataReader", e.getMessage(), e);
        }
    }

    public BlueThermDataScriptableObject setJavascriptValues(Device device) {
        if (mIsSubform) {
            BlueThermDataScriptableObject ref = (BlueThermDataScriptableObject) mFormula.getObject(mElementName, mObjectAtSubformArrayIndex);
            // The subform array, not the row, is passed as the parent scope here.
            setJsData(ref, mSubformArray, device);
            return ref;
        } else {
            // set values for an element that is not in a subform
            NativeObject form = (NativeObject) mFormula.getObject(mFormName, mFormula.getGlobalScope());
            BlueThermDataScriptableObject ref = (BlueThermDataScriptableObject) mFormula.getObject(mElementName, form);
            setJsData(ref, form, device);

            return ref;
        }
    }

    public void setUpForTempReading(String formName, ZCElement element, boolean isSubform) {
        this.mFormName = formName;
        this.mElementName = element.getName();
        this.mIsSubform = isSubform;

        createJavascriptVariables();
    }
}
