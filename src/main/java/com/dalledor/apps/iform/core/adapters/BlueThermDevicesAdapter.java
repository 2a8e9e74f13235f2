/*
 * Lists thermometer devices from the thermal library in a RecyclerView, one row per device showing
 * its name, state, reading, battery level, unit choice and a connect button. The adapter tracks
 * the row of the connected device in mCurrentConnectedDevice; setDeviceList recomputes it, and
 * removeDevice and restoreDevice shift it. A tap on a row's button disconnects any other tracked
 * device, toggles this one and rebinds the affected rows. setViewHolderValues turns each device's
 * connection state into the row's controls, and updateDevice lets callers rebind a row when a
 * device changes.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.List;
import java.util.Locale;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLibException;

public class BlueThermDevicesAdapter extends RecyclerView.Adapter<BlueThermDevicesAdapter.BlueThermDevicesViewHolder> {

    /**
     * Null until setDeviceList is called. getItemCount treats null as an empty list, but
     * getDevice, removeDevice and restoreDevice need the list to be set.
     */
    private List<Device> mDeviceList;
    private Context mContext;

    /**
     * A value of -1 means no device is known to be connected. Removing or restoring rows shifts
     * this index so it keeps pointing at the same device.
     */
    private int mCurrentConnectedDevice = -1;

    public BlueThermDevicesAdapter(Context ctx) {
        mContext = ctx;
    }

    public Device getDevice(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public int getItemCount() {
        if(mDeviceList == null) {
            return 0;
        } else {
            return mDeviceList.size();
        }
    }

    public void removeDevice(int position) {
        mDeviceList.remove(position);
        // Example: with device 3 connected, removing row 1 moves the index to 2, removing row 3
        // clears it to -1, and removing row 5 leaves it at 3.
        if (position == mCurrentConnectedDevice) {
            mCurrentConnectedDevice = -1;
        } else if (position < mCurrentConnectedDevice) {
            mCurrentConnectedDevice--;
        }
        notifyItemRemoved(position);
    }

    public void restoreDevice(int position, Device device) {
        mDeviceList.add(position, device);
        // Example: with device 2 connected, inserting at 1 or 2 moves the index to 3, and
        // inserting at 4 leaves it at 2. A restored device that is connected then takes the index
        // itself.
        if (mCurrentConnectedDevice != -1 && position <= mCurrentConnectedDevice) {
            mCurrentConnectedDevice++;
        }
        if (device.isConnected()) {
            mCurrentConnectedDevice = position;
        }
        notifyItemInserted(position);
    }

    public void setDeviceList(List<Device> deviceList) {
        mDeviceList = deviceList;

        // If several devices report connected, the last one in the list wins. indexOf returns the
        // first equal element, so duplicates resolve to the earliest position. The index is reset
        // to -1 when none are connected.
        mCurrentConnectedDevice = -1;
        // Iterates the list, so deviceList must not be null.
        for (Device d : mDeviceList) {
            if (d.isConnected()) {
                mCurrentConnectedDevice = mDeviceList.indexOf(d);
            }
        }

        notifyDataSetChanged();
    }

    public void setViewHolderValues(Device device, BlueThermDevicesViewHolder holder) {
        // Only the first sensor is shown. Without one, the unit stays UNKNOWN and the reading
        // stays 0, and an UNKNOWN unit selects Fahrenheit in the ready branch below.
        Sensor s = device.getSensor(0);
        Device.Unit u = Device.Unit.UNKNOWN;
        float tempReading = 0.0f;
        if (s != null) {
            u = s.getDisplayUnit();
            tempReading = s.inCurrentUnits(s.getReading());
        }

        // Views are recycled, so every state must set each field it relies on. The CONNECTING and
        // DISCONNECTING branch sets the button, unit controls, reading and battery level too.
        switch (device.getConnectionState()) {
            case CONNECTED:
                if (device.isReady()) {
                    holder.connect.setText(mContext.getString(R.string.disconnect));
                    holder.celsius.setEnabled(true);
                    holder.fahrenheit.setEnabled(true);
                    if (u.equals(Device.Unit.CELSIUS)) {
                        // RadioGroup.check fires the group's change listener when the selection
                        // changes, and that listener writes the same unit back to the device.
                        holder.unit.check(holder.celsius.getId());
                    } else {
                        holder.unit.check(holder.fahrenheit.getId());
                    }
                    holder.tempReading.setText(Util.formatTempReading(mContext, tempReading));
                    // With Locale.US, "%d%%" turns a level of 87 into "87%".
                    holder.batteryLevel.setText(String.format(Locale.US,"%d%%", device.getBatteryLevel()));
                    holder.connect.setEnabled(true);
                } else {
                    holder.connect.setText(mContext.getString(R.string.wait));
                    holder.connect.setEnabled(false);
                    holder.celsius.setEnabled(false);
                    holder.fahrenheit.setEnabled(false);
                    holder.batteryLevel.setText(mContext.getString(R.string.hyphen));
                    holder.tempReading.setText(mContext.getString(R.string.hyphen));
                }
                break;
            case CONNECTING:
            case DISCONNECTING:
                holder.connect.setText(mContext.getString(R.string.wait));
                holder.connect.setEnabled(false);
                holder.celsius.setEnabled(false);
                holder.fahrenheit.setEnabled(false);
                holder.batteryLevel.setText(mContext.getString(R.string.hyphen));
                holder.tempReading.setText(mContext.getString(R.string.hyphen));
                break;
            // Any other state offers a fresh connect and keeps the unit buttons locked.
            default:
                holder.connect.setText(mContext.getString(R.string.connect));
                holder.connect.setEnabled(true);
                holder.celsius.setEnabled(false);
                holder.fahrenheit.setEnabled(false);
                holder.batteryLevel.setText(mContext.getString(R.string.hyphen));
                holder.tempReading.setText(mContext.getString(R.string.hyphen));
                break;
        }
    }

    public void updateDevice(Device d) {
        // Does nothing when the list is unset or the device is absent. The lookup uses equals, so
        // the row of the first equal entry is rebound.
        if (mDeviceList != null && mDeviceList.contains(d))
            notifyItemChanged(mDeviceList.indexOf(d));
    }

    @Override
    public void onBindViewHolder(BlueThermDevicesViewHolder holder, int position) {
        Device device = mDeviceList.get(position);

        setViewHolderValues(device, holder);
        Device.ConnectionState connectionState = device.getConnectionState();
        // The text is the device-state label, a space and the enum name, such as the label
        // followed by "CONNECTED".
        String textDeviceState = mContext.getString(R.string.device_state) + " " + connectionState.toString();
        holder.connectionState.setText(textDeviceState);
        holder.deviceName.setText(device.getDeviceName());
    }

    @Override
    public BlueThermDevicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_item_bluetherm_device, parent, false);
        BlueThermDevicesViewHolder viewHolder = new BlueThermDevicesViewHolder(view);
        return viewHolder;
    }

    public class BlueThermDevicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

        public LinearLayout foreground;
        TextView deviceName;
        TextView tempReading;
        TextView connectionState;
        TextView batteryLevel;
        RadioButton celsius;
        RadioButton fahrenheit;
        RadioGroup unit;
        Button connect;

        public BlueThermDevicesViewHolder(View itemView) {
            super(itemView);
            RelativeLayout background = (RelativeLayout) itemView.findViewById(R.id.bluetherm_background);
            foreground = (LinearLayout) itemView.findViewById(R.id.bluetherm_foreground);
            deviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
            tempReading = (TextView) itemView.findViewById(R.id.tv_reading);
            connectionState = (TextView) itemView.findViewById(R.id.tv_connection_state);
            batteryLevel = (TextView) itemView.findViewById(R.id.tv_batter_level);
            celsius = (RadioButton) itemView.findViewById(R.id.rb_celsius);
            // The unit buttons start disabled until setViewHolderValues finds a ready connection.
            celsius.setEnabled(false);
            fahrenheit = (RadioButton) itemView.findViewById(R.id.rb_fahrenheit);
            fahrenheit.setEnabled(false);
            unit = (RadioGroup) itemView.findViewById(R.id.rg_unit);
            unit.setOnCheckedChangeListener(this);
            connect = (Button) itemView.findViewById(R.id.btn_connect);
            connect.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // Looks up the device by this holder's current position. Ids other than the two unit
            // buttons change nothing.
            Device device = mDeviceList.get(getAdapterPosition());

            if (id == R.id.rb_celsius) {
                device.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.CELSIUS);
            } else if (id == R.id.rb_fahrenheit) {
                device.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.FAHRENHEIT);
            }
        }

        @Override
        public void onClick(View view) {

            // only one device connected at a time
            // If another device is connected, disconnect it
            if(mCurrentConnectedDevice != -1 && mCurrentConnectedDevice != getAdapterPosition()) {
                mDeviceList.get(mCurrentConnectedDevice).requestDisconnection();
                notifyItemChanged(mCurrentConnectedDevice);
            }

            Device device = mDeviceList.get(getAdapterPosition());
            // The button is disabled at once, so repeat taps do nothing until the rebind sets it
            // from the new state.
            connect.setEnabled(false);
            try {
                if (!device.isConnected()) {
                    device.requestConnection();
                    notifyItemChanged(getAdapterPosition());
                } else {
                    device.requestDisconnection();
                    notifyItemChanged(getAdapterPosition());
                }
            } catch (ThermaLibException t) {
                Log.e("BlueThermDevicesAdapter", t.getMessage(), t);
                notifyItemChanged(getAdapterPosition());
            }

            // Whichever branch ran, this row's position becomes the tracked connected index.
            mCurrentConnectedDevice = getAdapterPosition();
        }
    }
}
