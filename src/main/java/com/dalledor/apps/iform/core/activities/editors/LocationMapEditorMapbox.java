/*
 * Hosts a form-field editor that captures a device location, shows it in seven text fields and,
 * when online, on a Mapbox map with a single marker. On creation it checks location permissions,
 * restores the location from the saved instance state or parses the field's stored value, and only
 * then sets up the map view. Live fixes arrive through onLocationChange while the activity is
 * resumed. Only the first fix is displayed automatically, and the refresh button shows later ones.
 * A long press can place a hand-picked location when the element's reference id enables it.
 * saveToDataObject writes the text fields back in the same "Key:value" format that
 * parseLocationString reads.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ReferenceIdParser;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.LocationChangedListener;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class LocationMapEditorMapbox extends EditorBase implements OnMapReadyCallback,
		LocationChangedListener, MapboxMap.OnMapLongClickListener, AlertDialogCallback,
        EasyPermissions.PermissionCallbacks,
		EasyPermissions.RationaleCallbacks {

	/**
	 * The one marker on the map. updateLocation creates it on first use and moves it afterwards,
	 * and a long press clears the map and replaces it.
	 */
	private Marker mMapMarker;
	private TextView mLocationLatTxt;
	private TextView mLocationLongTxt;
	private TextView mLocationAltTxt;
	private TextView mLocationSpdTxt;
	private TextView mLocationAccTxt;
	private TextView mLocationProvTxt;
	private TextView mLocationTimeTxt;
    private MapView mMapView;
	private ImageView mBaseMapButton;
	private ImageView mCurrentLocationButton;
	/**
	 * Latest fix from the location helper. It changes on every onLocationChange, but the screen
	 * only shows it after a refresh or the first update.
	 */
	private Location mLocation;
	/**
	 * Location currently shown on screen. It is the one saved into the instance state on rotation.
	 */
	private Location mCurrentLocation;
    /**
     * Kept so that checkForPermission, which EasyPermissions may run again after a grant, can
     * still restore state and pass the bundle to the map view.
     */
    private Bundle savedInstanceState;
    private MapboxMap mMapboxMap;
    private String mCurrentMapStyle;
	private boolean mReceivedFirstUpdate = false;
	/**
	 * True while the displayed location came from the stored field value rather than a live fix.
	 * It stops the first live fix from overwriting it, and the refresh button clears it.
	 */
	private boolean mUpdatedFromDataObject;
	private ProgressBar mProgressBar;
	private Button mRefreshButton;
	private Handler mHandler = new Handler();
	/**
	 * Posted one second after each updateLocation call to end the busy state that the refresh
	 * button starts.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			mRefreshButton.setEnabled(true);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	};

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Timber.e("onPermissionsGranted() " +  list.toString());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Timber.e("onPermissionsDenied() " +  list.toString());
        // Without the location permission the editor cannot work, so a denial closes the activity.
        finish();
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
		Timber.e("onRationaleAccepted() " +  requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Timber.e("onRationaleDenied() " + requestCode);
        finish();
    }

    /**
     * Request code 123 links this method to EasyPermissions, which calls it again once the
     * requested permissions are granted. The same code is passed to requestPermissions below.
     */
    @AfterPermissionGranted(123)
    private void checkForPermission() {
        try {
            String[] permissions;
			// Android R and later also ask for READ_PHONE_STATE. Every listed permission must be
			// held before the map is set up.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.READ_PHONE_STATE};
			} else{
				permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
			}

            if (EasyPermissions.hasPermissions(this,
                    permissions)) {
                // After a configuration change the bundle's state wins over the stored field
                // value. The keys read here match those written in onSaveInstanceState.
                if(savedInstanceState != null){
                    mUpdatedFromDataObject = savedInstanceState.getBoolean("should_update_from_data");
                    mReceivedFirstUpdate = savedInstanceState.getBoolean("received_first_update");
                    mLocation = mCurrentLocation = savedInstanceState.getParcelable("location");
                    if(mCurrentLocation != null){
                        updateLocation(mCurrentLocation);
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // With no saved state, the stored value is parsed. A value that yields a
                    // location lets the progress bar be hidden at once instead of waiting for a
                    // live fix.
                    mUpdatedFromDataObject = parseLocationString(_dataObject);
                    if(mUpdatedFromDataObject){
                        updateLocation(mCurrentLocation);
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
                // The map is only created after permissions are held. Offline, mMapView stays
                // null, and every lifecycle forwarder below checks for that.
                initMapView();
                if(mMapView != null){
                    mMapView.onCreate(savedInstanceState);
                }
            } else {
                EasyPermissions.requestPermissions(this,
                        getString(R.string.location_rationale),
                        123, permissions);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    private void initMapView(){
		// only load the map when a network connection is available
		if(isNetworkAvailable()) {
			mMapView = findViewById(R.id.mabbox_mapview);
			mMapView.getMapAsync(this);
		} else {
			// Offline, the map container's contents are replaced by a message. mMapView and
			// mMapboxMap then stay null, so camera moves and markers are skipped.
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			frameLayout.removeAllViews();
			TextView noMapText = new TextView(this);
			noMapText.setText("Map not available while offline");
			frameLayout.addView(noMapText);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null here, which counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Animates over 800 ms to a straight-down view at zoom 18 centred on the location. Nothing
	 * happens before the map is ready or for a null location.
	 */
	private void moveCamera(Location location) {
		if(mMapboxMap != null && location != null){
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(new LatLng(location.getLatitude(), location.getLongitude()));
			builder.zoom(18);
			builder.tilt(0);
			CameraPosition position = builder.build();
			mMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 800);
		}
	}

	/**
	 * Builds a Location from the field's stored value, either a "Key:value" string joined by ",\n"
	 * or a JSON object. It returns true and sets both mLocation and mCurrentLocation only when a
	 * nonzero time was parsed, so a value whose time is missing or unparsable counts as no data.
	 */
	private boolean parseLocationString(Object data){
        boolean validDataExists = false;
        if(data != null) {
            Location location = new Location("");
            if(data instanceof String){
                String mapString = (String) data;
                // For example, "Latitude:12.5,\nLongitude:3.25" gives the items "Latitude:12.5"
                // and "Longitude:3.25".
                String[] items = mapString.split(",\n");
                for(String item: items){
                    // Splitting on the first ':' or '=' only, with a limit of 2, keeps the colons
                    // inside a Time value in the value part. Items without a separator are
                    // skipped.
                    String[] keyValue = item.split("[:=]", 2);
                    if(keyValue.length == 2){
                        String key = keyValue[0];
                        String value = keyValue[1];
                        if(key.equalsIgnoreCase("Latitude")){
                            // Keys are matched without regard to case, and unknown keys such as
                            // "Vertical Accuracy" are ignored. A non-numeric value throws
                            // NumberFormatException out of this method.
                            location.setLatitude(Double.valueOf(value));
                        } else if(key.equalsIgnoreCase("Longitude")){
                            location.setLongitude(Double.valueOf(value));
                        } else if(key.equalsIgnoreCase("Altitude")){
                            location.setAltitude(Double.valueOf(value));
                        } else if(key.equalsIgnoreCase("Speed")){
                            location.setSpeed(Float.valueOf(value));
                        } else if(key.equalsIgnoreCase("Accuracy")){
                            location.setAccuracy(Float.valueOf(value));
                        } else if(key.equalsIgnoreCase("Provider")){
                            location.setProvider(value);
                        } else if(key.equalsIgnoreCase("Time")){
                            // The pattern is the same one updateLocation uses for display, so a
                            // time this editor saved parses back. On a ParseException the time
                            // stays 0.
                            DateFormat formatter = new SimpleDateFormat(
                                    "MM/dd/yyyy HH:mm:ss z", Locale.US);
                            try {
                                Date timeDate = formatter.parse(value);
                                location.setTime(timeDate.getTime());
                            } catch (ParseException e) {
                                Log.e("LocationEditorMapbox", e.getMessage());
                            }
                        }
                    }
                }
            } else if(_dataObject instanceof JsonObject){
                // Unlike the string branch, the JSON branch also writes each present member
                // straight into its text field.
                JsonObject jsonObject = (JsonObject)_dataObject;
				if(jsonObject != null){
					if (jsonObject.has("latitude")) {
						String jsonLatitude = jsonObject.get("latitude").getAsString();
						mLocationLatTxt.setText(jsonLatitude);
						location.setLatitude(jsonObject.get("latitude").getAsDouble());
					}
					if (jsonObject.has("longitude")) {
						String jsonLongitude = jsonObject.get("longitude").getAsString();
						mLocationLongTxt.setText(jsonLongitude);
						location.setLongitude(jsonObject.get("longitude").getAsDouble());
					}
					if (jsonObject.has("altitude")) {
						String jsonAltitude = jsonObject.get("altitude").getAsString();
						mLocationAltTxt.setText(jsonAltitude);
						location.setAltitude(jsonObject.get("altitude").getAsDouble());
					}
					if (jsonObject.has("speed")) {
						String jsonSpeed = jsonObject.get("speed").getAsString();
						mLocationSpdTxt.setText(jsonSpeed);
						location.setSpeed(jsonObject.get("speed").getAsFloat());
					}
					if (jsonObject.has("accuracy")) {
						String jsonAccuracy = jsonObject.get("accuracy").getAsString();
						mLocationAccTxt.setText(jsonAccuracy);
						location.setAccuracy(jsonObject.get("accuracy").getAsFloat());
					}
					if (jsonObject.has("provider")) {
						String jsonProvider = jsonObject.get("provider").getAsString();
						mLocationProvTxt.setText(jsonProvider);
						location.setProvider(jsonProvider);
					}
					if (jsonObject.has("time")) {
						String jsonTime = jsonObject.get("time").getAsString();
						mLocationTimeTxt.setText(jsonTime);
						try {
							location.setTime(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z",
									Locale.US).parse(jsonTime).getTime());
						} catch (ParseException e) {
							Log.e("LocationEditorMapbox", e.getMessage());
						}
					}
				}
            }
            // The time is the only test of validity. Coordinates alone, without a parsable time,
            // leave validDataExists false.
            if(location.getTime() != 0){
                validDataExists = true;
            }
            if(validDataExists){
                mCurrentLocation = location;
                mLocation = location;
            }
        }
        return validDataExists;
	}

	private void showLocationEnableDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		// The dialog has no cancel button, so it can only be closed with OK, which is handled by
		// onAlertDialogOk.
		bundle.putBoolean("show_cancel_button_key", false);
		bundle.putString("alert_fragment_message_key",
				getString(R.string.map_enable_location));
		alertDialogFragment.setArguments(bundle);
		alertDialogFragment.show(fragmentManager, "alert_dialog_fragment");
	}

	/**
	 * Shows a location in the text fields, centres the camera and places the marker. Numbers are
	 * printed with six decimals in the US locale, so 12.5 becomes "12.500000", and
	 * saveToDataObject stores these texts as they are.
	 */
	private void updateLocation(Location location) {
		if (location == null) {
			return;
		}

		SimpleDateFormat formatter = new SimpleDateFormat(
				"MM/dd/yyyy HH:mm:ss z", Locale.US);
		mLocationTimeTxt.setText( formatter.format(location.getTime()) );
		mLocationLatTxt.setText(String.format(Locale.US,"%f", location.getLatitude()));
		mLocationLongTxt.setText(String.format(Locale.US,"%f", location.getLongitude()));
		mLocationAltTxt.setText(String.format(Locale.US,"%f", location.getAltitude()));
		mLocationSpdTxt.setText(String.format(Locale.US,"%f", location.getSpeed()));
		mLocationAccTxt.setText(String.format(Locale.US,"%f", location.getAccuracy()));
		mLocationProvTxt.setText(location.getProvider());
		moveCamera(location);

		// The marker needs a ready map. Until then only the text fields change, and onMapReady
		// displays the location again.
		if (mMapboxMap != null && isNetworkAvailable()) {
          LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            if(mMapMarker == null){
                mMapMarker = mMapboxMap.addMarker(new MarkerOptions().position(position));
            } else {
                mMapMarker.setPosition(position);
            }
        }

		// re-enable refresh button
		mHandler.postDelayed(mRunnable, 1000L);
	}


	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_locationmap_mapbox;
	}

	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {
	}

	/**
	 * True only when all seven fields hold text, which gates the done action in
	 * onOptionsItemSelected.
	 */
	public boolean hasALocationUpdated() {
		return mLocationLatTxt.getText().toString().length() > 0
				&& mLocationLongTxt.getText().toString().length() > 0
				&& mLocationAltTxt.getText().toString().length() > 0
				&& mLocationSpdTxt.getText().toString().length() > 0
				&& mLocationAccTxt.getText().toString().length() > 0
				&& mLocationProvTxt.getText().toString().length() > 0
				&& mLocationTimeTxt.getText().toString().length() > 0;
	}

	@Override
	public void onAlertDialogCancel() {}

	@Override
	public void onAlertDialogOk() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		AlertDialogFragment dialogFragment = (AlertDialogFragment) fragmentManager.
				findFragmentByTag("alert_dialog_fragment");
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
		// Restarts the inherited idle timeout once the location-disabled dialog is acknowledged.
		mIdleTimeoutTimer.startTimer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog warns when device location is off, but the rest of setup still runs.
		if(!LocationHelper.isLocationEnabled(this)){
			showLocationEnableDialog();
		}
		mProgressBar = (ProgressBar) findViewById(R.id.pg_location);
		mProgressBar.setVisibility(View.VISIBLE);
		mLocationLatTxt = findViewById(R.id.locationLatTxt);
		mLocationLongTxt = findViewById(R.id.locationLongTxt);
		mLocationAltTxt = findViewById(R.id.locationAltTxt);
		mLocationSpdTxt = findViewById(R.id.locationSpdTxt);
		mLocationAccTxt = findViewById(R.id.locationAccTxt);
		mLocationProvTxt = findViewById(R.id.locationProvTxt);
		mLocationTimeTxt = findViewById(R.id.locationTimeTxt);
		mRefreshButton = findViewById(R.id.locationRefreshButton);
		// Refresh shows the latest live fix and ends the stored-value mode. The button stays
		// disabled and the progress bar visible until mRunnable runs one second after
		// updateLocation.
		mRefreshButton.setOnClickListener(view -> {
            mUpdatedFromDataObject = false;
			mProgressBar.setVisibility(View.VISIBLE);
			mRefreshButton.setEnabled(false);
			mCurrentLocation = mLocation;
			updateLocation(mCurrentLocation);
		});
		mCurrentLocationButton = findViewById(R.id.loc_map_locate_button);
		// Centres on the latest live fix, not on the location currently displayed.
		mCurrentLocationButton.setOnClickListener(view -> moveCamera(mLocation));
		List<String> supportedMapStyles = new ArrayList<>();
		supportedMapStyles.add("mapbox://styles/mapbox/light-v9");
		supportedMapStyles.add("mapbox://styles/mapbox/streets-v10");
		supportedMapStyles.add("mapbox://styles/mapbox/satellite-streets-v10");
		LocationMapEditorMapbox that = this;
		mBaseMapButton = findViewById(R.id.loc_map_basemap_button);
		mBaseMapButton.setOnClickListener(view -> {
            // Cycles through the three styles in list order. From satellite-streets (index 2, the
            // last) it wraps to index 0. A style not in the list gives -1, which increments to 0,
            // so it also starts at light.
            int index = supportedMapStyles.indexOf(mCurrentMapStyle);
            if(index == (supportedMapStyles.size() -1)){
                index = 0;
            } else {
                index++;
            }
            mCurrentMapStyle = supportedMapStyles.get(index);
            // The choice is stored in preferences so that onMapReady can reapply it next time.
            PreferenceManager.getDefaultSharedPreferences(that)
                    .edit()
                    .putString("mapbox_map_style", mCurrentMapStyle)
                    .apply();
            if (mMapboxMap != null) {
                mMapboxMap.setStyle(mCurrentMapStyle);
            }
        });
        this.savedInstanceState = savedInstanceState;
        checkForPermission();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mMapView != null){
            mMapView.onDestroy();
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
	public void onLocationChange(Location location) {
        // Only the first fix after start or restore updates the screen. If a stored value was
        // shown, that value is kept in its place. Later fixes only refresh mLocation until the
        // refresh button is used.
        if(!mReceivedFirstUpdate){
            if(mLocation != null && mUpdatedFromDataObject){
                updateLocation(mLocation);
                mCurrentLocation = mLocation;
            } else {
                updateLocation(location);
                mCurrentLocation = location;
            }
            mProgressBar.setVisibility(View.INVISIBLE);
            mReceivedFirstUpdate = true;
        }
        mLocation = location;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mMapView != null){
            mMapView.onLowMemory();
        }
	}

	@Override
	public boolean onMapLongClick(LatLng point) {
		// Manual placement is allowed only when the element's first reference id marks
		// LOCATION_CHANGE_ENABLED. Otherwise the long press is left unconsumed.
		if (_element.getReferenceId1() != null
				&& new ReferenceIdParser(_element.getReferenceId1()).isActive("LOCATION_CHANGE_ENABLED")) {
			long currentTs = System.currentTimeMillis();
			// Clearing removes every annotation before the new marker is added. Because mMapMarker
			// is then set, updateLocation moves this marker instead of adding another.
			mMapboxMap.clear();
			mMapMarker = mMapboxMap.addMarker(new MarkerOptions()
                    .position(point));
			// The picked point gets provider "user generated", zero speed and accuracy, and the
			// current time. It is displayed but is not stored in mLocation or mCurrentLocation, so
			// a refresh replaces it with the live fix.
			Location mockLocation = new Location("user generated");
			mockLocation.setLatitude(point.getLatitude());
			mockLocation.setLongitude(point.getLongitude());
			mockLocation.setSpeed(0);
			mockLocation.setAccuracy(0);
			mockLocation.setTime(currentTs);
			updateLocation(mockLocation);
			return true;
		}
		return false;
	}

	@Override
	public void onMapReady(MapboxMap mapboxMap) {
		mMapboxMap = mapboxMap;
		mMapboxMap.addOnMapLongClickListener(this);
		// An empty string means no style was saved yet.
		mCurrentMapStyle = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("mapbox_map_style", "");
		// With no saved style, the SDK's former default style (streets) is used, so the first tap
		// of the basemap button cycles from there.
		if(mCurrentMapStyle.equals("")) {
            mCurrentMapStyle = "mapbox://styles/mapbox/streets-v10";
        }
		// The location component needs the loaded style, so it is activated once the style is in.
		mapboxMap.setStyle(mCurrentMapStyle, style -> {
			LocationComponent locationComponent = mMapboxMap.getLocationComponent();
			locationComponent.activateLocationComponent(this, style);
			// Enable to make the LocationComponent visible
			locationComponent.setLocationComponentEnabled(true);
		});
        // Locations displayed before the map existed could not place a camera or marker, so the
        // stored value, or otherwise the latest fix, is shown again now.
        if(mUpdatedFromDataObject){
            updateLocation(mCurrentLocation);
        } else if(mLocation != null){
            updateLocation(mLocation);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			onBackPressed();
		} else if(id == R.id.activity_element_editor_action_done && hasALocationUpdated()){
			onSaveClick(null);
		}
		return true;
	}

    @Override
    protected void onPause() {
        super.onPause();
        if(mMapView != null){
            mMapView.onPause();
        }
        // The listener registered in onResume is removed here, so fixes are only received while
        // the activity is in the foreground.
        LocationHelper.getInstance().removeLocationChangeListener();
        LocationHelper.getInstance().stopUpdatingLocation();
    }

	@Override
	protected void onResume() {
		super.onResume();
        LocationHelper.getInstance().setLocationChangeListener(this);
        // Resuming restarts location updates, so onLocationChange calls follow from here.
        LocationHelper.getInstance().locate(true);
        if(mMapView != null){
            mMapView.onResume();
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
        // These keys are the ones checkForPermission reads back when the activity is recreated.
        outState.putParcelable("location", mCurrentLocation);
        outState.putBoolean("received_first_update", mReceivedFirstUpdate);
        outState.putBoolean("should_update_from_data", mUpdatedFromDataObject);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mMapView != null){
            mMapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mMapView != null){
            mMapView.onStop();
        }
    }

	@Override
	protected void saveToDataObject() {
		// Writes the displayed texts in the format parseLocationString reads: items joined by
		// ",\n", each "Key:value". Vertical Accuracy is always written as zero, and the parser
		// ignores that key.
		_dataObject = "Latitude:" + mLocationLatTxt.getText().toString() + ",\n"
				+ "Longitude:" + mLocationLongTxt.getText().toString() + ",\n"
				+ "Altitude:" + mLocationAltTxt.getText().toString() + ",\n"
				+ "Speed:" + mLocationSpdTxt.getText().toString() + ",\n"
				+ "Accuracy:" + mLocationAccTxt.getText().toString() + ",\n"
				+ "Vertical Accuracy:" + "0.000000" + ",\n"
				+ "Provider:" + mLocationProvTxt.getText().toString() + ",\n"
				+ "Time:" + mLocationTimeTxt.getText().toString();
	}
}
