/*
 * Keeps a location both as an Android Location and as colon-separated text of eight numbers:
 * latitude, longitude, altitude, accuracy, altitude accuracy, speed, bearing and time. setLocation
 * writes the text from a Location, and setLocationStr parses text into a fresh Location. Equality
 * and hashing use only the text.
 */
package com.dalledor.apps.iform.core.data;

import android.location.Location;

import java.util.Locale;
import java.util.Objects;

public class ZCLocation {
    /**
     * Null until a location or a text is set.
     */
    private Location _location = null;
    private String _locationStr = "";

    public ZCLocation() {
    }

    public ZCLocation(String locationStr) {
        setLocationStr(locationStr);
    }

    public ZCLocation(double latitude, double longitude) {
        // An empty provider name, since this Location only carries coordinates.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        setLocation(location);
    }

    @Override
    public boolean equals(Object o) {
        // Check for reference equality.
        if (this == o) return true;

        // An exact class match is required, so a subclass instance is never equal to a ZCLocation.
        if (o == null || ZCLocation.class != o.getClass()) return false;

        // The class check above makes this cast safe.
        ZCLocation other = (ZCLocation) o;

        return (Objects.equals(_locationStr, other._locationStr));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_locationStr);
    }

    public Location getLocation() {
        return _location;
    }

    public String getLocationStr() {
        return _locationStr;
    }

    public void setLocation(Location location) {
        // A null location is ignored and the previous values stay.
        if (location == null)
            return;

        this._location = location;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double altitude = location.getAltitude();
        float accuracy = location.getAccuracy();
        float altitudeAccuracy = location.getAccuracy();// accuracy stands in for altitude accuracy
        float speed = location.getSpeed();
        float direction = location.getBearing();
        // The format below uses Locale.US so that the decimal separator is always "." and
        // Double.parseDouble can read the text back. Each %f has six decimals, so latitude 51.5
        // becomes "51.500000" and a time of 1000 ms becomes "1000.000000".
        long recordTime = location.getTime();

        // The time is written as a double, which holds millisecond timestamps exactly.
        String toAppend = String.format(Locale.US, "%f:%f:%f:%f:%f:%f:%f:%f", latitude, longitude, altitude, accuracy, altitudeAccuracy, speed, direction, ((double) recordTime));

        this._locationStr = toAppend;
    }

    public void setLocationStr(String locationStr) {
        // The Location is reset before any check, so empty or malformed text leaves an empty
        // Location, not the previous one. The text is still stored as given, and equality follows
        // it.
        _location = new Location("");

        this._locationStr = locationStr;
        if (locationStr == null || locationStr.length() == 0)
            return;

        // A limit of 8 makes the last piece keep any extra colons. Text with fewer than 8 pieces,
        // such as "1:2:3", is left unparsed.
        String[] splitLocationData = locationStr.split(":", 8);

        if (splitLocationData.length != 8)
            return;


        try {
            // Piece 4, the altitude accuracy, is skipped. The time is read as a double and cast
            // back, matching the "%f" written by setLocation.
            double latitude = Double.parseDouble(splitLocationData[0]);
            double longitude = Double.parseDouble(splitLocationData[1]);
            double altitude = Double.parseDouble(splitLocationData[2]);
            float accuracy = Float.parseFloat(splitLocationData[3]);
            float speed = Float.parseFloat(splitLocationData[5]);
            float direction = Float.parseFloat(splitLocationData[6]);
            long recordTime = (long) Double.parseDouble(splitLocationData[7]);

            // All values are parsed before any is set, so a parse failure leaves the Location
            // wholly empty rather than half filled.
            _location.setLatitude(latitude);
            _location.setLongitude(longitude);
            _location.setAltitude(altitude);
            _location.setAccuracy(accuracy);
            _location.setSpeed(speed);
            _location.setBearing(direction);
            _location.setTime(recordTime);
        } catch (Exception ex) {
            // Malformed values leave the location empty
        }
    }

    @Override
    public String toString() {
        // The text and the Location's own description, on separate lines.
        return _locationStr + '\n' + _location;
    }

}
