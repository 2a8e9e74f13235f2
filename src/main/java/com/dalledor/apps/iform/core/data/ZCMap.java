/*
 * Converts a map point to and from a JSON string. The point holds an optional object id, an
 * optional global id and an optional Location. The string constructor reads the keys objectId,
 * globalId, latitude and longitude, and toString writes the same keys back, with the coordinates
 * stored as strings. A string from toString can therefore be fed back into the constructor.
 * compareTo orders points by object id only and ignores location and global id.
 */
package com.dalledor.apps.iform.core.data;

import android.location.Location;

import com.dalledor.apps.iform.core.util.ZLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCMap implements Comparable<ZCMap> {
    private Location mLocation = null;
    private String mObjectId = null;
    private String mGlobalId = null;
    public ZCMap(Location loc) {
        this.mLocation = loc;
    }
    /**
     * A null or empty string leaves every field null. A parse failure part way through keeps the
     * fields already set: a valid objectId followed by a bad latitude still sets mObjectId.
     */
    public ZCMap(String value) {
        if(value == null || value.isEmpty()) {
            return ;
        }
        try {
            JSONObject result = new JSONObject(value);
            if(!result.isNull("objectId")) {
                final String objectId = result.getString("objectId");
                if(objectId != null) {
                    mObjectId = objectId;
                }
            }
            if(!result.isNull("globalId")) {
                mGlobalId = result.getString("globalId");
            }
            // A location is built only when both coordinates are present. A lone latitude or a
            // lone longitude is ignored.
            if(!result.isNull("latitude") && !result.isNull("longitude")){
                String latitude = result.getString("latitude");
                String longitude = result.getString("longitude");
                // A non-numeric value throws NumberFormatException, which is logged below and
                // leaves no location set.
                double lat = Double.parseDouble(latitude);
                double lng = Double.parseDouble(longitude);
                // The Location gets an empty provider name, since only its latitude and longitude
                // are used here.
                mLocation = new Location("");
                mLocation.setLatitude(lat);
                mLocation.setLongitude(lng);
            }
        } catch (JSONException | NumberFormatException e) {
            ZLog.d("ZCMap", "Could not parse ZCMap JSON: "+e.getMessage());
        }
    }

    public String getGlobalId() {
        return mGlobalId;
    }

    public Location getLocation() {
        return mLocation;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    @Override
    public String toString() {
        // Stays the empty string if building the JSON throws. With no fields set, the result is
        // the JSON text of an empty object.
        String value = "";
        JSONObject obj = new JSONObject();
        try {
            if(mLocation != null) {
                // The coordinates are written as strings because the string constructor reads them
                // with getString and parses them with Double.parseDouble.
                obj.put("latitude", Double.toString(mLocation.getLatitude()));
                obj.put("longitude", Double.toString(mLocation.getLongitude()));
            }
            if(mObjectId != null){
                obj.put("objectId", mObjectId);
            }
            if(mGlobalId != null) {
                obj.put("globalId", mGlobalId);
            }
            value = obj.toString();
        } catch (JSONException e) {
            ZLog.d("ZCMap", "Could not form ZCMap JSON: "+e.getMessage());
        }
        return value;
    }

    /**
     * Compares the id string to see which id is greater
     * @param   another the object to be compared to.
     * @return  0 if they are the same, -1 if this object is less than the
     *          given object and 1 if this object is greater than the right
     *          object.
     */
    @Override
    public int compareTo(ZCMap another) {
        // Throws NullPointerException if another is null. A point with a null id sorts before any
        // point with an id, and two null ids compare as equal.
        String thatId = another.getObjectId();

        if(mObjectId == null && thatId != null) {
            return -1;
        } else if(mObjectId != null && thatId == null) {
            return 1;
        } else if(mObjectId == null && thatId == null) {
            return 0;
        } else {
            // The comparison is lexicographic, not numeric, so "10" sorts before "9".
            return mObjectId.compareTo(thatId);
        }
    }
}
