/*
 * Manages a thermometer probe through a separately installed Bluetooth service, exchanging Android
 * Messenger messages with it. getInstance returns one shared helper. doBindService creates the
 * incoming handler and its Messenger, then starts and binds the service. Once bound, the helper
 * sends that Messenger to the service and posts code 100 to itself. Code 100 calls connect while
 * the service is bound but no probe is marked connected, and most other codes post 100 again, so
 * attempts repeat until code 50 arrives. Readings update lastReading and temperatureData and may
 * be saved through mController.
 */
package com.dalledor.apps.iform.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.text.DecimalFormat;
import java.util.Set;

import uk.co.galnorio.bluetooth.service.bluethermReport;

public class BlueThermHelper {
    private static BlueThermHelper _instance = null;
    private static Context context;
    public BluetoothDevice currentlyConnectedDevice;
    protected Messenger mService;
    protected boolean mBound;
    protected Messenger mMessenger;
    private PageEditController mController;

    private boolean isConnected;
    private static final String LOG_TAG = "BlueThermHelper";
    public bluethermReport lastReading;
    private IncomingMessageHandler imh;
    /**
     * Starts false and is flipped by code 51; together with pageLevel it decides whether readings
     * are saved through mController.
     */
    private boolean updateTemperature;
    private boolean pageLevel;
    double temperatureData;
    boolean errorConnecting;
    int connectButtonDelay;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Sends mMessenger, which wraps imh, to the service in a code 2 message. A
                // RemoteException is ignored, and the helper still marks itself bound.
                Message msg = Message.obtain(null,
                        2, mMessenger);
                mService.send(msg);
            } catch (RemoteException e) {
            }

            mBound = true;
            mConnection = this;
            ZLog.d(LOG_TAG, "on service connected");

            // Code 100 makes the first connect attempt now that mService is set.
            imh.sendEmptyMessage(100);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
            ZLog.d(LOG_TAG, "on service disconnected");

            // With mBound now false, this code 100 does not try to reconnect.
            imh.sendEmptyMessage(100);
        }
    };

    private void ShowFailedConnect() {
        Toast.makeText(
                context,
                R.string.probe_connection_failure,
                Toast.LENGTH_LONG).show();
    }

    /**
     * A synchronized lazy singleton. The first call also stores the application context used for
     * toasts and for binding, so no Activity context is held.
     */
    public static synchronized BlueThermHelper getInstance() {

        if (_instance == null) {
            _instance = new BlueThermHelper();
            context = EMApplication.getInstance().getApplicationContext();
        }
        return _instance;
    }

    public void connect() {

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth: there is nothing to connect.
        if (bta == null) {
            return;
        }
        Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();


        for (BluetoothDevice device : pairedDevices) {
            // Find the BlueTherm Bluetooth device with its name in the format
            // "ETI S/N with serial number"
            if (device.getName().startsWith("ETI S") ||
                    device.getName().startsWith("BlueTherm") ||
                    device.getName().startsWith("ETI") ||
                    device.getName().contains("BlueTherm")) {
                currentlyConnectedDevice = device;
                ZLog.d("BlueTherm Name", device.getName());
                break;
            }
        }
        // currentlyConnectedDevice is not cleared first, so a device chosen earlier stays in use
        // when no paired name matches.
        if (currentlyConnectedDevice == null) {
            Toast.makeText(context, R.string.no_bounded_devices, Toast.LENGTH_LONG).show();
        } else {
            try {
                // Before binding, mService is null and the request is silently skipped; code 100
                // retries once the service connects.
                if (mService != null) {
                    // Send a message to the ETI Bluetooth Service to connect to the device.
                    // Pass the currentlyConnectedDevice as an extra in the message
                    Message msg = Message.obtain(null, 1, currentlyConnectedDevice);
                    mService.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void disConnect() {
        try {
            if (mService != null) {
                // Send the disconnect message to the ETI Bluetooth Service
                Message msg = Message.obtain(null, 4, null);
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void doBindService() {
        // imh and mMessenger are created here, so this must run before any service callback or
        // handler message. The handler attaches to the calling thread's Looper, which must exist.
        imh = new IncomingMessageHandler();

        mMessenger = new Messenger(imh);
        Intent i = new Intent();
        i.setClassName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm");

        // A started service keeps running after unbinding until stopService is called. Bind errors
        // are swallowed, and mBound then stays false.
        context.startService(i);
        try {
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception se) {
        }
    }

    public void doUnbindService() {
        Intent i = new Intent();
        i.setClassName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm");
        // Stops the service, then unbinds; the exception from unbinding a connection that was
        // never bound is ignored.
        context.stopService(i);
        try {
            context.unbindService(mConnection);
        } catch (Exception se) {
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setPageLevel(boolean pageLevel) {
        this.pageLevel = pageLevel;
    }

    /**
     * Receives messages from the bound service through mMessenger and from this class's own
     * sendEmptyMessage calls.
     */
    class IncomingMessageHandler extends Handler {

        private Handler formHandler;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 50:
                    // Device Connected
                    isConnected = true;
                    sendEmptyMessage(100);
                    break;
                case 51:
                    // Toggle whether temperature readings are saved
                    if (updateTemperature) {
                        updateTemperature = false;
                    } else {
                        updateTemperature = true;

                    }
                    break;
                case 52:
                    currentlyConnectedDevice = null;
                    sendEmptyMessage(100);
                    break;
                case 53:
                    // Readings that arrive while not marked connected are dropped.
                    if (isConnected) {
                        errorConnecting = false;

                        // The bluethermReport can be passed within a Bundle in the Message
                        Bundle b = msg.getData();

                        try {
                            b.setClassLoader(bluethermReport.class.getClassLoader());
                            // The report is stored in the Bundle under the null key; the class
                            // loader is set first so the library's Parcelable type can be rebuilt.
                            lastReading = b.getParcelable(null);

                            if (lastReading != null) {
                                DecimalFormat f = new DecimalFormat("#.#");

                                // The trim is added to the raw reading. For example, 21.4 plus a
                                // trim of 0.1 gives 21.5, saved as "21.50" because the format
                                // keeps two decimals in the default locale.
                                temperatureData = lastReading.Input1Reading + lastReading.Input1Trim;

                                if (updateTemperature && pageLevel) {
                                    //write to the data object that the temperature readings are overwritten to
                                    mController.saveTempData(String.format("%.2f", temperatureData));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sendEmptyMessage(100);
                    break;
                case 54:
                    // Resets the probe state: the connection flag goes off, lastReading becomes an
                    // empty report, formHandler (if set) gets code 61440, and the device is
                    // cleared. The code 100 queued above runs only after this case finishes, so it
                    // sees isConnected false and, if still bound, searches the paired devices
                    // again.
                    connectButtonDelay = 5000;
                    isConnected = false;
                    sendEmptyMessage(100);
                    lastReading = bluethermReport.getEmptyReading();

                    if (formHandler != null) {
                        formHandler.sendEmptyMessage(61440);
                    }

                    if (currentlyConnectedDevice != null) {
                        currentlyConnectedDevice = null;
                    }
                    break;
                case 55:
                    ShowFailedConnect();
                    sendEmptyMessage(100);

                    break;
                case 60:
                    // Code 60 becomes code 55, which shows the failure toast and queues another
                    // reconnect check.
                    imh.sendEmptyMessage(55);
                    break;
                case 64:
                    Bundle c = msg.getData();

                    try {
                        c.setClassLoader(bluethermReport.class.getClassLoader());
                        lastReading = c.getParcelable(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ZLog.v("EmisValue", lastReading.emissivityValue);
                    break;
                case 100:
                    if (mBound && !isConnected) {
                        // connect is posted, not called directly, so it runs after the current
                        // message on this same thread.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        });

                    }
                    break;
                // Codes 240, 241, 243 and 244 let other code drive connect, disconnect, bind and
                // unbind through this handler.
                case 240:
                    connect();
                    break;

                case 241:
                    disConnect();
                    break;
                case 243:
                    doBindService();
                    break;
                case 244:
                    doUnbindService();
                    break;
            }
        }
    }
}
