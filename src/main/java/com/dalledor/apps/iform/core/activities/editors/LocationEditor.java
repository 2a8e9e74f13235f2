/*
 * Shows a device location as seven text fields and stores it back as one string. When the layout
 * is inflated, the fields are filled from the stored string if one exists, or otherwise from the
 * location helper's latest fix. The refresh button reads that fix again. saveToDataObject writes
 * name-value pairs joined by ",\n", and updateLocationFromDataObject splits them back apart.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.location.Location;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationEditor extends EditorBase {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_location;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        mLocationLatTxt = findViewById(R.id.locationLatTxt);
        mLocationLongTxt = findViewById(R.id.locationLongTxt);
        mLocationAltTxt = findViewById(R.id.locationAltTxt);
        mLocationSpdTxt = findViewById(R.id.locationSpdTxt);
        mLocationAccTxt = findViewById(R.id.locationAccTxt);
        mLocationProvTxt = findViewById(R.id.locationProvTxt);
        mLocationTimeTxt = findViewById(R.id.locationTimeTxt);
        _editDescription = findViewById(R.id.element_description);
        // The description field is only overwritten when a description was supplied, so the
        // layout's own text stays otherwise.
        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }
        // A saved value takes priority, so reopening a filled element shows what was stored rather
        // than a new fix.
        if (_dataObject == null) {
            updateLocation();
        } else {
            updateLocationFromDataObject();
        }

        Button refreshButton = findViewById(R.id.locationRefreshButton);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLocation();
            }
        });
    }

    private void updateLocationFromDataObject() {
        String[] dataObject = ((String) _dataObject).split(",\n");
        for (int i = 0; i < dataObject.length; i++) {
            // The limit of 2 splits only at the first ':' or '=', so "Time:10:11:12" yields the
            // name "Time" and the value "10:11:12" intact.
            String[] subObject = dataObject[i].split("[:=]", 2);
            // Entries without a separator are skipped. Unknown names are ignored and names match
            // case-insensitively, so "latitude=1.0" still fills the latitude field.
            if (subObject.length == 2) {
                String param = subObject[0];
                String value = subObject[1];
                if (param.equalsIgnoreCase("Latitude")) {
                    mLocationLatTxt.setText(value);
                } else if (param.equalsIgnoreCase("Longitude")) {
                    mLocationLongTxt.setText(value);
                } else if (param.equalsIgnoreCase("Altitude")) {
                    mLocationAltTxt.setText(value);
                } else if (param.equalsIgnoreCase("Speed")) {
                    mLocationSpdTxt.setText(value);
                } else if (param.equalsIgnoreCase("Accuracy")) {
                    mLocationAccTxt.setText(value);
                } else if (param.equalsIgnoreCase("Provider")) {
                    mLocationProvTxt.setText(value);
                } else if (param.equalsIgnoreCase("Time")) {
                    mLocationTimeTxt.setText(value);
                }
            }
        }
    }

    private void updateLocation() {
        try {
            // When the helper has no fix yet, every field keeps its current text. Any exception is
            // swallowed, so a failed read also leaves the fields unchanged.
            Location mLocation = LocationHelper.getInstance().getLocation();
            if (mLocation != null) {
                // Locale.US keeps '.' as the decimal separator, and %f prints six decimals, so
                // 12.5 becomes "12.500000".
                mLocationLatTxt.setText(String.format(Locale.US, "%f", mLocation.getLatitude()));
                mLocationLongTxt.setText(String.format(Locale.US, "%f", mLocation.getLongitude()));
                mLocationAltTxt.setText(String.format(Locale.US, "%f", mLocation.getAltitude()));
                mLocationSpdTxt.setText(String.format(Locale.US, "%f", mLocation.getSpeed()));
                mLocationAccTxt.setText(String.format(Locale.US, "%f", mLocation.getAccuracy()));
                mLocationProvTxt.setText(mLocation.getProvider());
                // This uses the 24-hour "HH", so morning and evening times produce different text.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
                mLocationTimeTxt.setText(sdf.format(mLocation.getTime()));

                // Stops location updates once a value has been obtained
                LocationHelper.getInstance().stopUpdatingLocation();

                // Starts locating again
                LocationHelper.getInstance().locate(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void saveToDataObject() {
        // The keys use the same names the parser matches. A value that itself contains ",\n" would
        // be split apart when read back.
        _dataObject = "Latitude:" + mLocationLatTxt.getText().toString() +
                ",\nLongitude:" + mLocationLongTxt.getText().toString() +
                ",\nAltitude:" + mLocationAltTxt.getText().toString() +
                ",\nSpeed:" + mLocationSpdTxt.getText().toString() +
                ",\nAccuracy:" + mLocationAccTxt.getText().toString() +
                ",\nProvider:" + mLocationProvTxt.getText().toString() +
                ",\nTime:" + mLocationTimeTxt.getText().toString();
    }

    /**
     * These are assigned in onLayoutInflated, so they are null until that runs.
     */
    private TextView mLocationLongTxt;
    private TextView mLocationLatTxt;
    private TextView mLocationAltTxt;
    private TextView mLocationSpdTxt;
    private TextView mLocationAccTxt;
    private TextView mLocationProvTxt;
    private TextView mLocationTimeTxt;

    private TextView _editDescription;

}
