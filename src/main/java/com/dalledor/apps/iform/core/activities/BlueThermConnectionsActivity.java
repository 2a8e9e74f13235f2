/*
 * Lists BlueTherm thermometers found through ThermaLib. The user can rescan by pulling down or
 * from the menu, and can swipe a row left to remove it, with an undo snackbar. onCreate checks
 * Bluetooth and then does one of four things: scans at once when location permission is held and
 * the list is empty, shows a rationale dialog whose OK leads through checkLocationSettings to the
 * permission request, calls checkLocationSettings directly when no rationale is due, or finishes
 * unless it has asked to turn Bluetooth on. The ThermaLib callbacks
 * are built on the first scan, registered on resume and deregistered on pause; they refill or
 * update the adapter and save the identifier of a device that connects. mIsRefreshing is set by
 * findDevices and cleared by onScanComplete, and it stops a second scan from starting while one
 * runs.
 */
package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.BlueThermDevicesAdapter;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

import static com.dalledor.apps.iform.core.util.Util.prepareSupportActionBar;
import static com.dalledor.apps.iform.core.util.Util.setToolBar;

public class BlueThermConnectionsActivity extends AppCompatActivity implements AlertDialogCallback {
    private static final String TAG = "BlueThermConnectionsAct";
    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which request is
     * answering.
     */
    private static final int REQUEST_ENABLE_BTOOTH = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    private static final int REQUEST_CHECK_SETTINGS = 3;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written only by hasBluetooth and by the enable-Bluetooth result; onCreate finishes the
     * activity when it is false.
     */
    private boolean mBluttoothIsAvailable = false;

    private boolean mIsRefreshing;
    private Toolbar mToolbar;
    private LinearLayout mLayoutParent;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BlueThermDevicesAdapter mAdapter;
    /**
     * Holds the device passed to the latest device callback; each callback overwrites it.
     */
    private Device mConnectedDevice;

    private ThermaLib mThermaLib;
    /**
     * Handle returned by registerCallbacks and needed by deregisterCallbacks; null means no
     * registration is active.
     */
    private Object mCallbackHandler;
    /**
     * Built lazily by the first findDevices call; once non-null, onResume re-registers it after
     * every pause.
     */
    private ThermaLib.ClientCallbacksBase mClientCallbacks;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_blue_therm_connections);

        mToolbar = findViewById(R.id.toolbar);
        // The application context is passed, not the activity.
        mThermaLib = ThermaLib.instance(this.getApplicationContext());

        setToolBar(BlueThermConnectionsActivity.this, mToolbar);
        prepareSupportActionBar(BlueThermConnectionsActivity.this, getString(R.string.bluetherm_devices), true);
        mLayoutParent = findViewById(R.id.ll_parent);
        mRecyclerView = findViewById(R.id.rv_bluetherm_devices);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mAdapter = new BlueThermDevicesAdapter(this);

        // Shows devices ThermaLib already knows before any scan, copied into a new list for the
        // adapter. A non-empty list here also stops the automatic scan further down.
        if(mThermaLib != null && mThermaLib.getDeviceList() != null) {
            List<Device> deviceList = new ArrayList<>();
            for(Device device: mThermaLib.getDeviceList()){
                deviceList.add(device);
            }
            mAdapter.setDeviceList(deviceList);
        }

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                this,
                ((LinearLayoutManager) linearLayoutManager).getOrientation()
        );
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_bluetherm);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running scan is ignored; the spinner stays until onScanComplete
                // clears it.
                if (!mIsRefreshing) {
                    findDevices();
                }
            }
        });

        // Zero drag flags and LEFT as the only swipe direction, so rows can be swiped away but
        // never reordered; onMove therefore always refuses.
        ItemTouchHelper.SimpleCallback mItemTouchHelper = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only the holder's foreground layout is moved and drawn, not the whole item view.
                // The cast assumes every holder in this list is a BlueThermDevicesViewHolder.
                LinearLayout foreground = ((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground;
                getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY,
                        actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
                LinearLayout foreground = ((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground;
                getDefaultUIUtil().onDrawOver(c, recyclerView, foreground, dX, dY,
                        actionState, isCurrentlyActive);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // viewHolder is null when the selection ends, so only a real selection is passed
                // on.
                if (viewHolder != null) {
                    LinearLayout foreground = ((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground;
                    getDefaultUIUtil().onSelected(foreground);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                LinearLayout foreground = ((BlueThermDevicesAdapter.BlueThermDevicesViewHolder) viewHolder).foreground;
                getDefaultUIUtil().clearView(foreground);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.LEFT) {
                    // The position is captured before removal so the undo action can put the
                    // device back at the same index.
                    int index = viewHolder.getAdapterPosition();
                    Device selectedDevice = mAdapter.getDevice(index);
                    String name = selectedDevice.getDeviceName();
                    // Removal changes only the adapter; ThermaLib's device list is not touched
                    // here.
                    mAdapter.removeDevice(index);
                    String msg = name + getString(R.string.was_removed);
                    showSnackBar(mLayoutParent, msg, index, selectedDevice);
                }
            }
        };

        new ItemTouchHelper(mItemTouchHelper).attachToRecyclerView(mRecyclerView);

        // When Bluetooth is off, hasBluetooth only launches the enable request and leaves the flag
        // false, and the activity stays open for the answer in onActivityResult.
        hasBluetooth();
        if (mBluttoothIsAvailable) {
            // Scanning is gated on fine location permission.
            if (ContextCompat.checkSelfPermission(BlueThermConnectionsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due and permission is missing, the location settings check
                // leads straight to the permission request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(BlueThermConnectionsActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // The dialog has no cancel button and cannot be cancelled, so it closes only
                    // through OK, which calls onAlertDialogOk and then checkLocationSettings.
                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                    Bundle args = new Bundle();
                    args.putCharSequence("alert_fragment_message_key", getText(R.string.bluetooth_location_rationale));
                    args.putBoolean("show_cancel_button_key", false);
                    alertDialogFragment.setArguments(args);
                    alertDialogFragment.setCancelable(false);
                    alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
                } else {
                    checkLocationSettings(BlueThermConnectionsActivity.this);
                }
            } else if (mAdapter.getItemCount() == 0) {
                findDevices();
            }
        }else if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
            finish();
        }
    }

    /**
     * Asks Play services whether the device location settings satisfy the LocationHelper request.
     * On success it requests fine location. On a resolvable failure it shows the system dialog to change
     * settings, whose answer returns to onActivityResult under REQUEST_CHECK_SETTINGS. Both
     * callbacks run asynchronously after this method returns.
     */
    public void checkLocationSettings(Activity activity){
        final Activity thisActivity = activity;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationHelper.getInstance().createLocationRequest());

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                ActivityCompat.requestPermissions(thisActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_BLUETOOTH_PERMISSIONS);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    // A resolvable failure shows the system dialog and any other closes the screen;
                    // only a failure to send the resolution intent is caught and logged.
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(thisActivity, REQUEST_CHECK_SETTINGS);
                    } else {
                        thisActivity.finish();
                    }
                } catch (IntentSender.SendIntentException sendEx) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Sets the flag true only when the manager exists, the adapter is enabled and the device has
     * Bluetooth LE. An enabled adapter without LE leaves the flag false and shows no message, and
     * a missing manager shows a toast.
     */
    private void hasBluetooth(){
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (mBluetoothManager == null) {
            Toast.makeText(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            mBluttoothIsAvailable = false;
        }else{
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    mBluttoothIsAvailable = true;
                }
            }else{
                // Asks the user to turn Bluetooth on; the answer arrives in onActivityResult as
                // REQUEST_ENABLE_BTOOTH.
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BTOOTH);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void findDevices() {
        // Shows the spinner for menu-started scans too; onScanComplete hides it.
        mSwipeRefreshLayout.setRefreshing(true);

        // Callbacks must exist and be registered before the scan starts, or its results would have
        // no listener.
        if (mClientCallbacks == null) {
            createThermaLibCallbacks();
        }

        // The scan runs asynchronously and reports through onScanComplete.
        mThermaLib.startScanForDevices(1, 5);

        mIsRefreshing = true;
    }


    /**
     * Creates and registers the ThermaLib callbacks
     */
    private void createThermaLibCallbacks() {
        mClientCallbacks = new ThermaLib.ClientCallbacksBase() {
            @Override
            public void onScanComplete(int devicesFound, int state) {
                mIsRefreshing = false;
                mSwipeRefreshLayout.setRefreshing(false);

                // A null or empty result keeps the list already shown, including devices swiped
                // away.
                if ((mThermaLib.getDeviceList() != null) && (mThermaLib.getDeviceList().size() > 0)) {
                    mAdapter.setDeviceList(mThermaLib.getDeviceList());
                }
            }

            @Override
            public void onDeviceUpdated(Device device, long uptime) {
                // Each device callback hands the device to the adapter so that its row redraws
                // with the new state.
                mConnectedDevice = device;
                mAdapter.updateDevice(mConnectedDevice);
            }

            @Override
            public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long uptime) {
                // Only a change to CONNECTED saves the identifier; every other state still
                // refreshes the row.
                if (state == Device.ConnectionState.CONNECTED) {
                    saveDeviceIdentifier(device);
                }

                mConnectedDevice = device;
                mAdapter.updateDevice(mConnectedDevice);
            }

            @Override
            public void onDeviceNotificationReceived(Device device, int eventType, byte[] data, long uptime){
                mConnectedDevice = device;
                mAdapter.updateDevice(mConnectedDevice);
            }
        };
        // Keeps the handle so that onPause can deregister these callbacks; a handle from an
        // earlier scan is given back first.
        if (mCallbackHandler != null) {
            mThermaLib.deregisterCallbacks(mCallbackHandler);
        }
        mCallbackHandler = mThermaLib.registerCallbacks(mClientCallbacks, TAG);
    }

    /**
     * Stores the connected device's identifier under "bluetherm_device_id" in the default shared
     * preferences, replacing any earlier one; apply writes it without blocking.
     */
    private void saveDeviceIdentifier(Device device) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("bluetherm_device_id", device.getIdentifier());
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bluetooth_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Uses the same guard as pull-to-refresh, so a running scan is never restarted from the
        // menu.
        if (id == R.id.scan_bluetooth) {
            if (!mIsRefreshing) {
                findDevices();
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops ThermaLib callbacks from reaching the views while the activity is paused; clearing
        // the handle prevents a second deregistration.
        if (mCallbackHandler != null) {
            mThermaLib.deregisterCallbacks(mCallbackHandler);
            mCallbackHandler = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            // An accepted enable-Bluetooth answer continues to the permission check or a scan; a
            // refusal closes the screen.
            case REQUEST_ENABLE_BTOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    mBluttoothIsAvailable = true;
                    if (ContextCompat.checkSelfPermission(BlueThermConnectionsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        checkLocationSettings(BlueThermConnectionsActivity.this);
                    } else if (mAdapter.getItemCount() == 0) {
                        findDevices();
                    }
                    break;
                } else {
                    mBluttoothIsAvailable = false;
                    finish();
                    break;
                }
            case REQUEST_CHECK_SETTINGS:
                // Any settings result other than RESULT_OK, including RESULT_CANCELED, leaves this
                // false and finishes the activity.
                boolean permissionGranted = false;
                if (resultCode == Activity.RESULT_OK) {
                    permissionGranted = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    permissionGranted = false;
                }

                if (permissionGranted) {
                    ActivityCompat.requestPermissions(BlueThermConnectionsActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_BLUETOOTH_PERMISSIONS);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_BLUETOOTH_PERMISSIONS: {
                // Granting the permission starts a scan; refusing it closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findDevices();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers callbacks that onPause removed; before the first scan there is nothing to
        // register, and callbacks still registered from onCreate are not registered twice. A scan
        // whose completion may have been missed while paused is started again.
        if (mClientCallbacks != null && mCallbackHandler == null) {
            mCallbackHandler = mThermaLib.registerCallbacks(mClientCallbacks, TAG);
            if (mIsRefreshing) {
                findDevices();
            }
        }
    }

    @Override
    public void onAlertDialogOk() {
        checkLocationSettings(BlueThermConnectionsActivity.this);
    }

    /**
     * Left empty; the rationale dialog is created without a cancel button.
     */
    @Override
    public void onAlertDialogCancel() {

    }

    /**
     * Shows a long snackbar whose undo action puts the removed device back at its original
     * position in the adapter.
     */
    public void showSnackBar(View view, String mesaage, final int position, final Device device) {
        final Snackbar snackbar = Snackbar.make(view, mesaage, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.restoreDevice(position, device);
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }
}
