/*
 * Funnels GATT characteristic reads, characteristic writes and descriptor writes into a
 * CommandQueue by wrapping each request in a command object and submitting it. Each command's
 * execute starts the matching BluetoothGatt call and returns whether it started, and its
 * reportStatus sends the resulting queue status to a shared logger. The logger labels the target
 * using the BleDevice formatter and tags each line with this queue's id and current size. All
 * commands share the one gatt handle given at construction.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.Arrays;

import uk.co.galnorio.thermalib.util.CommandQueue;

class GattCommandQueue extends CommandQueue implements BLEAsyncIO {

	private class ReadCharacteristicCommand extends CommandQueue.AsyncCommand {

		private final BluetoothGattCharacteristic characteristic;

		ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
			this.characteristic = characteristic;
		}

		@Override
		public boolean execute() {
			// Returns only whether the request was started, not the result of the read itself.
			return gatt.readCharacteristic(characteristic);
		}

		@Override
		public void reportStatus(CommandQueue.Status status) {
			reportCharacteristicStatus("read", characteristic, status);
		}
	}

	private class WriteCharacteristicCommand extends CommandQueue.AsyncCommand {

		private final BluetoothGattCharacteristic characteristic;
		private final byte valueCopy[];

		WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
			this.characteristic = characteristic;
			// Copy the bytes now so that later changes to the characteristic's
			// value by the caller do not affect what gets written.
			byte[] valueOrig = characteristic.getValue();
			this.valueCopy = Arrays.copyOf(valueOrig, valueOrig.length);
		}

		@Override
		public boolean execute() {
			// The characteristic object is shared, so the snapshot taken at submit time is put
			// back just before writing.
			characteristic.setValue(valueCopy);
			boolean started = gatt.writeCharacteristic(characteristic);
			if (!started)
				Log.e("BLECommandQueue", "Gatt.writeCharacteristic failed");
			// A false result is passed on to the queue after being logged here.
			return started;
		}

		@Override
		public void reportStatus(CommandQueue.Status status) {
			reportCharacteristicStatus("write", characteristic, status);
		}
	}

	private class WriteDescriptorCommand extends CommandQueue.AsyncCommand {

		private final BluetoothGattDescriptor descriptor;

		WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		@Override
		public boolean execute() {
			return gatt.writeDescriptor(descriptor);
		}

		@Override
		public void reportStatus(CommandQueue.Status status) {
			reportDescriptorStatus("write", descriptor, status);
		}
	}

	// Each queue instance gets a unique ID, used in log messages.
	private static int nextQueueId = 0;
	/**
	 * Synchronized because the static counter is shared by all instances; ids start at 0 and rise
	 * by one per queue.
	 */
	private static synchronized int allocateId() {
		return nextQueueId++;
	}

	private final int queueId;

	private final BluetoothGatt gatt;

	private final BleDevice formatter;

	GattCommandQueue(BluetoothGatt gatt, BleDevice formatter) {
		this.gatt = gatt;
		this.formatter = formatter;
		queueId = allocateId();
	}

	@Override
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		submit(new ReadCharacteristicCommand(characteristic));
	}

	@Override
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		submit(new WriteCharacteristicCommand(characteristic));
	}

	@Override
	public void writeDescriptor(BluetoothGattDescriptor descriptor) {
		submit(new WriteDescriptorCommand(descriptor));
	}

	private void reportCharacteristicStatus(String operation, BluetoothGattCharacteristic characteristic,
			CommandQueue.Status status) {
		// For example, a status reported by a read command is labelled "characteristic read".
		logStatus("characteristic " + operation, describeCharacteristic(characteristic), status);
	}

	private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return formatter.describeCharacteristic(characteristic);
	}

	private void reportDescriptorStatus(String operation, BluetoothGattDescriptor descriptor,
			CommandQueue.Status status) {
		logStatus("descriptor " + operation, describeDescriptor(descriptor), status);

	}

	private String describeDescriptor(BluetoothGattDescriptor descriptor) {
		return formatter.describeDescriptor(descriptor);
	}

	private void logStatus(String operation, String descr, CommandQueue.Status status) {
		// When verbose logging is off, this returns before any description or message is built.
		if (!ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
			return;
		String sts;
		boolean isErr;
		// FAILED and QUEUE_REJECTED are logged as errors, the other listed statuses as debug
		// lines, and any unlisted status as "NONE STATUS" at debug level.
		switch (status) {
		default:
			sts = "NONE STATUS";
			isErr = false;
			break;
		case SUCCEEDED:
			sts = "ACCEPTED";
			isErr = false;
			break;
		case FAILED:
			sts = "REJECTED";
			isErr = true;
			break;
		case QUEUE_ACCEPTED:
			sts = "QUEUED";
			isErr = false;
			break;
		case QUEUE_REJECTED:
			sts = "Q REJECTED";
			isErr = true;
			break;
		}
		// For queue 3 holding 2 commands, a successful characteristic write gives "qid=3, qsiz=2,
		// characteristic write:ACCEPTED:" followed by the formatter's description.
		String msg = String.format("qid=%d, qsiz=%d, %s:%s:%s", queueId, size(), operation, sts, descr);
		if (isErr)
			Log.e("BLECommandQueue", msg);
		else
			Log.d("BLECommandQueue", msg);
	}
}
