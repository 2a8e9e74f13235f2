package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.LocationChangedListener;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Editor that shows a location's values as text and on a map. The values come either from the
 * stored data object or from live updates delivered by LocationHelper.
 */
public class LocationMapEditor extends EditorBase implements OnMapReadyCallback, LocationChangedListener {

    // String array with the permissions needed by the editor
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    // Location object representing refreshed Geolocated location
    private Location mLocation;

    // Reference to a GoogleMap instance
    private GoogleMap googleMapInstance;

    private ProgressBar mProgressBar;
    private Button mRefreshButton;

    // Returns the id representing the layout for this editor
    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_locationmap;
    }

    // Handles the initialization behavior for this editor
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressBar = findViewById(R.id.pg_location);
        mProgressBar.setVisibility(View.VISIBLE); // Progress bar for location init
        // Variables to reference labels for location data on the screen
        mLocationLatTxt = findViewById(R.id.locationLatTxt);
        mLocationLongTxt = findViewById(R.id.locationLongTxt);
        mLocationAltTxt = findViewById(R.id.locationAltTxt);
        mLocationSpdTxt = findViewById(R.id.locationSpdTxt);
        mLocationAccTxt = findViewById(R.id.locationAccTxt);
        mLocationProvTxt = findViewById(R.id.locationProvTxt);
        mLocationTimeTxt = findViewById(R.id.locationTimeTxt);
        // Initializes a reference to refresh button
        mRefreshButton = findViewById(R.id.locationRefreshButton);
        // Attach click listener to the refresh button
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The refresh button does not request a location itself. It only disables itself
                // and shows the progress bar. onLocationChange treats a disabled button as the
                // signal to accept the next fix.
                mShouldUpdateMapFromDataObject = false; // We want to set location from device, not data object
                mProgressBar.setVisibility(View.VISIBLE); // Progress bar for location update
                mRefreshButton.setEnabled(false); // Disables the refresh button until fresh location obtained
            }
        });
        mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.loc_googlemap);
        // Initializes boolean field based on whether the activity started a fresh instance
        // On first load it loads from the datastore
        // On fresh load later (like after orientation change etc.) it loads current instance location
        if (savedInstanceState != null) {
            // After a restart such as a rotation, the saved flag and fix take priority over the
            // stored data object and over the helper's cached fix.
            mShouldUpdateMapFromDataObject = savedInstanceState.getBoolean("should_update_from_data");
            mLocation = savedInstanceState.getParcelable("location");
        } else {
            // Only a non-empty stored value is shown instead of a device fix.
            mShouldUpdateMapFromDataObject = _dataObject != null && !_dataObject.equals("");
            // Loads last known good instance of Location from Singleton LocationHelper
            mLocation = LocationHelper.getInstance().getLocation();
        }
        // Checks if system location service is enabled on the device, if not shows a dialog
        // to ask user to enable it.
        if (!LocationHelper.isLocationEnabled(this)) {
            showEnableLocationDialog();
        }

        // Only the first entry of PERMISSIONS is checked, and the request is sent with the same
        // permission. The request code 3 must match the one checked in onRequestPermissionsResult.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            //if permission not granted, request for them again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
            // The spinner is hidden while the permission dialog is up. Loading continues in
            // onRequestPermissionsResult.
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            if (!mShouldUpdateMapFromDataObject) {
                updateLocation(mLocation);
            } else {
                updateLocationFromDataObject();
            }
            // getMapAsync is only called when a network is up. Otherwise the map container is
            // replaced by a text label, googleMapInstance stays null, and the map buttons must not
            // be used.
            if (isNetworkAvailable()) {
                mSupportMapFragment.getMapAsync(this);
            } else {
                FrameLayout frameLayout = findViewById(R.id.frameLayout);
                frameLayout.removeAllViews();
                TextView tv = new TextView(this);
                tv.setText("Map not available while offline");
                frameLayout.addView(tv);
            }
        }
    }

    // Reaction for use of permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // This repeats the granted branch of onCreate. If permission is denied, the editor is
        // closed.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //if permission granted, then re do whatever we do to initiate...
                if (!mShouldUpdateMapFromDataObject) {
                    updateLocation(mLocation);
                } else {
                    updateLocationFromDataObject();
                }
                if (isNetworkAvailable()) {
                    mSupportMapFragment.getMapAsync(this);
                } else {
                    FrameLayout frameLayout = findViewById(R.id.frameLayout);
                    frameLayout.removeAllViews();
                    TextView tv = new TextView(this);
                    tv.setText("Map not available while offline");
                    frameLayout.addView(tv);
                }
            } else {
                Toast.makeText(this, R.string.permissions_denied,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    // Toggles the map between normal and satellite view
    public void onBasemapClick(View v) {
        // Does nothing until onMapReady has run. googleMapInstance is null before that and stays
        // null when offline.
        GoogleMap googleView = googleMapInstance;
        if (googleView == null) {
            return;
        }

        if (googleView.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            googleView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    // Gets the whether data was updated fresh from device or retrieved from previous input
    private boolean mShouldUpdateMapFromDataObject;

    // Reference to the supportMapFragment representing map component in UI
    private SupportMapFragment mSupportMapFragment;

    // Method handles user action to zoom to the user's current location on map
    public void onCurrentLocationClick(View v) {
        // This reads the helper's latest fix, not the fix shown in the fields. It needs
        // googleMapInstance to be set.
        mLocation = LocationHelper.getInstance().getLocation();
        // If location has not been obtained yet, the onclick listener does nothing
        if (mLocation == null || googleMapInstance == null) {
            return;
        }
        LatLng location = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 18.0f);
        googleMapInstance.animateCamera(mCameraUpdate);
    }

    // Updates the editor and map details based on the location data saved in data object
    private void updateLocationFromDataObject() {
        mProgressBar.setVisibility(View.INVISIBLE);
        try {
            if (_dataObject instanceof String) {
                String[] dataObject = ((String) _dataObject).split(",\n");
                for (int i = 0; i < dataObject.length; i++) {
                    String[] subObject = dataObject[i].split("[:=]", 2);
                    // Only the first ':' or '=' splits a line, so time values keep their colons.
                    // Lines without either character are skipped.
                    if (subObject.length != 2) continue;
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
            }else if(_dataObject instanceof JsonObject) {
                JsonObject dataObject = (JsonObject) _dataObject;
                // The instanceof check above already excludes null, so this test is always true.
                if(dataObject != null) {
                    if (dataObject.has("latitude")) {
                        mLocationLatTxt.setText(dataObject.get("latitude").getAsString());
                    }
                    if (dataObject.has("longitude")) {
                        mLocationLongTxt.setText(dataObject.get("longitude").getAsString());
                    }
                    if (dataObject.has("altitude")) {
                        mLocationAltTxt.setText(dataObject.get("altitude").getAsString());
                    }
                    if (dataObject.has("speed")) {
                        mLocationSpdTxt.setText(dataObject.get("speed").getAsString());
                    }
                    if (dataObject.has("accuracy")) {
                        mLocationAccTxt.setText(dataObject.get("accuracy").getAsString());
                    }
                    if (dataObject.has("provider")) {
                        mLocationProvTxt.setText(dataObject.get("provider").getAsString());
                    }
                    if (dataObject.has("time")) {
                        mLocationTimeTxt.setText(dataObject.get("time").getAsString());
                    }
                }
            }
            // getText() returns a CharSequence. Comparing it with "" through equals is not a
            // content comparison for every CharSequence type. Time is not part of this check.
            if (!mLocationLatTxt.getText().equals("") &&
                    !mLocationLongTxt.getText().equals("") &&
                    !mLocationAltTxt.getText().equals("") &&
                    !mLocationSpdTxt.getText().equals("") &&
                    !mLocationAccTxt.getText().equals("") &&
                    !mLocationProvTxt.getText().equals("")) {
                // A Location is rebuilt from the shown text so onMapReady can place the marker.
                // Its time is not set. A value that does not parse lands in the catch below and
                // leaves mLocation as it was.
                mLocation = new Location("");
                mLocation.setLatitude(Double.valueOf(mLocationLatTxt.getText().toString()));
                mLocation.setLongitude(Double.valueOf(mLocationLongTxt.getText().toString()));
                mLocation.setAltitude(Double.valueOf(mLocationAltTxt.getText().toString()));
                mLocation.setSpeed(Float.valueOf(mLocationSpdTxt.getText().toString()));
                mLocation.setAccuracy(Float.valueOf(mLocationAccTxt.getText().toString()));
                mLocation.setProvider(mLocationProvTxt.getText().toString());
                // This is set only when every required field has text. Otherwise onMapReady falls
                // back to the default view.
                mShouldUpdateMapFromDataObject = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Update editor with the location data and pan/zoom map to the location
    private void updateLocation(Location location) {
        mLocation = location;
        if (mLocation != null) {
            try {
                // Unlike LocationEditor, this uses the 24-hour "HH". Stored Time values from the
                // two editors therefore differ in format.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
                Date date = new Date();
                // Formats the date and sets it to the label view accordingly
                sdf.parse(sdf.format(mLocation.getTime()));
                mLocationTimeTxt.setText(sdf.format(mLocation.getTime()));
                // Set data retrieved from location service to text views
                mLocationLatTxt.setText(String.format(Locale.US, "%f", mLocation.getLatitude()));
                mLocationLongTxt.setText(String.format(Locale.US, "%f", mLocation.getLongitude()));
                mLocationAltTxt.setText(String.format(Locale.US, "%f", mLocation.getAltitude()));
                mLocationSpdTxt.setText(String.format(Locale.US, "%f", mLocation.getSpeed()));
                mLocationAccTxt.setText(String.format(Locale.US, "%f", mLocation.getAccuracy()));
                mLocationProvTxt.setText(mLocation.getProvider());

                // Displays location on Google Map if network connected
                if (googleMapInstance != null && isNetworkAvailable()) {
                    // The map is cleared before the marker is added, so only one marker is ever
                    // shown.
                    googleMapInstance.clear();
                    LatLng currentLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    googleMapInstance.addMarker(new MarkerOptions().position(currentLocation));
                    changeMapPosition(currentLocation);
                }
                // Once a device fix is shown, later restarts and onMapReady use the device fix
                // instead of the stored data.
                mShouldUpdateMapFromDataObject = false;
                mProgressBar.setVisibility(View.INVISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    // Method called when google map initialized
    // Default map type is satellite imagery
    @Override
    public void onMapReady(GoogleMap googleMap) {
        //var to keep map reference...
        googleMapInstance = googleMap;

        // Google settings to set default states
        googleMapInstance.setMyLocationEnabled(true);
        googleMapInstance.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        googleMapInstance.getUiSettings().setMapToolbarEnabled(true);
        googleMapInstance.getUiSettings().setMyLocationButtonEnabled(false); // disabled default location button
        // mLocation is non-null here only if updateLocationFromDataObject managed to build it. The
        // flag can also be restored true from the bundle.
        if (mShouldUpdateMapFromDataObject && mLocation != null) {
            googleMapInstance.clear();
            LatLng currentLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            googleMapInstance.addMarker(new MarkerOptions().position(currentLocation));
            changeMapPosition(currentLocation);
        } else {
            // Initial latitude and longitude values are center of the country.
            double latitude = 37.09024;
            // This is the default camera target when there is no fix. It is shown at zoom 3.3 so
            // that a whole country is in view.
            double longitude = -95.712891;
            LatLng mUSAOrigin = new LatLng(latitude, longitude);

            LatLng currentLocation;
            float zoom;
            // Changes position and zoom to reflect current location instead of country
            if (mLocation != null) {
                currentLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                zoom = 18.0f;
            } else {
                currentLocation = mUSAOrigin;
                zoom = 3.3f;
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLocation, zoom);
            // Unlike the branch above, the map is not cleared first.
            googleMapInstance.addMarker(new MarkerOptions().position(currentLocation));
            googleMapInstance.animateCamera(cameraUpdate);
        }
    }

    // Saves location and boolean flag to the instance state bundle
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones read in onCreate. mLocation may be null.
        super.onSaveInstanceState(outState);
        // Saves the boolean on if data showed is fresh or from data store
        outState.putBoolean("should_update_from_data", mShouldUpdateMapFromDataObject);

        // Saves location object
        outState.putParcelable("location", mLocation);
    }

    // Pans and zooms the googleMap view to a location
    private void changeMapPosition(LatLng location) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 18.0f);
        googleMapInstance.animateCamera(cameraUpdate);
    }

    // Stops location update if application goes in the background
    @Override
    protected void onPause() {
        // The listener is removed so this activity is not called back while paused. It is
        // registered again in onResume.
        super.onPause();
        //stops location updates on pause
        LocationHelper.getInstance().removeLocationChangeListener();
        LocationHelper.getInstance().stopUpdatingLocation();
    }

    // Restarts location update if application resumes from background
    @Override
    protected void onResume() {
        super.onResume();
        //restarts location if the activity went to background.
        LocationHelper.getInstance().setLocationChangeListener(this);
        // Updates restart on every resume, including the first start, which is the path the
        // refresh button relies on.
        LocationHelper.getInstance().locate(true);
    }

    // Handles changed location from the LocationHelper class
    // Ensures that changed location is set to the labels
    @Override
    public void onLocationChange(Location location) {
        // A fix is only taken while a refresh is pending, that is while the button is disabled.
        // Updates that arrive at other times are ignored.
        if (!mRefreshButton.isEnabled()) {
            updateLocation(location);
            mRefreshButton.setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    // Checks if the device is connected to a network
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when no network is active, so it is checked before
        // isConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Shows dialogue prompting user to enable device location update
    private void showEnableLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.map_enable_location));
        builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
    }

    // Handles the data object storage on saving the location to data object
    @Override
    protected void saveToDataObject() {
        // Same format as LocationEditor, plus a fixed "Vertical Accuracy" line. The parser ignores
        // that line because it has no matching key.
        _dataObject = "Latitude:" + mLocationLatTxt.getText().toString() +
                ",\nLongitude:" + mLocationLongTxt.getText().toString() +
                ",\nAltitude:" + mLocationAltTxt.getText().toString() +
                ",\nSpeed:" + mLocationSpdTxt.getText().toString() +
                ",\nAccuracy:" + mLocationAccTxt.getText().toString() +
                ",\nVertical Accuracy:0.000000" +
                ",\nProvider:" + mLocationProvTxt.getText().toString() +
                ",\nTime:" + mLocationTimeTxt.getText().toString();
    }

    // Fields to store id references to text views
    private TextView mLocationLongTxt;
    private TextView mLocationLatTxt;
    private TextView mLocationAltTxt;
    private TextView mLocationSpdTxt;
    private TextView mLocationAccTxt;
    private TextView mLocationProvTxt;
    private TextView mLocationTimeTxt;

}
