/*
 * Simulates a two-sensor thermometer without hardware. getOrCreate keeps every instance in a
 * static list looked up by identifier and numbers new ones SIM00001, SIM00002 and so on.
 * requestConnection marks the device CONNECTED, produces readings at once and then every
 * readingIntervalSeconds on a main-thread Handler, and posts a battery report every ten seconds;
 * requestDisconnection cancels both. Each SimulatedSensor takes its noise and drift settings from
 * sensorParameters by its index and broadcasts every new reading.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class SimulatedDeviceImpl extends BaseDevice implements SimulatedDevice {

	/**
	 * Static, so one list serves the whole process; SimulationTransportAdapter scans by reading
	 * it.
	 */
	private static List<SimulatedDeviceImpl> instances = new ArrayList<SimulatedDeviceImpl>();
	private static int counter = 0;

	private String modelNumber = "SIM-001";
	private int maxSensorCount = 2;

	private int batteryLevel = 100;
	private int rssi = -20;

	private long lastReadingTime;

	/**
	 * Readings and battery reports both run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private SensorParameters[] sensorParameters;

	private Unit displayedUnit = Unit.CELSIUS;

	// seconds between readings; 0 disables them
	private int readingIntervalSeconds = 1;
	private String identifier;
	private String serialNumber;

	SimulatedDeviceImpl(Context context, String identifier,
								String serialNumber) {

		super(context, identifier, TransportUtils.TRANSPORT_SIMULATED);

		this.identifier = identifier;
		this.serialNumber = serialNumber;

		initParameters();

		setReady(false);
		setConnectionState(Device.ConnectionState.AVAILABLE, System.currentTimeMillis());
	}

	/**
	 * Runs one round of readings; generateReadings reposts it, so readings continue until
	 * cancelReadings is called.
	 */
	private Runnable sendReadingsTask = new Runnable() {
		@Override
		public void run() {
			Log.d("SimulatedDevice", "SENDING READINGS");
			SimulatedDeviceImpl.this.generateReadings();
		}
	};

	/**
	 * Reposts itself every 10 000 ms until stopBatteryReports removes it.
	 */
	private Runnable batteryReportTask = new Runnable() {
		@Override
		public void run() {
			broadcastBattery(batteryLevel, System.currentTimeMillis());

			if (handler != null) {
				handler.postDelayed(this, 10 * 1000);
			}
		}
	};

	private void startBatteryReports() {
		handler.post(batteryReportTask);
	}

	private void stopBatteryReports() {
		handler.removeCallbacks(batteryReportTask);
	}

	private void scheduleReadings() {
		// Cancelling first keeps at most one reading task pending, even when this runs twice in a
		// row as it does in requestConnection.
		cancelReadings();

		if (readingIntervalSeconds != 0) {
			// Seconds to milliseconds: an interval of 1 posts after 1000 ms.
			handler.postDelayed(sendReadingsTask, readingIntervalSeconds * 1000);
		}
	}

	private void cancelReadings() {
		handler.removeCallbacks(sendReadingsTask);
	}

	@Override
	public int getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public String getDeviceName() {
		return serialNumber + " Simulated";
	}

	@Override
	public Unit getDisplayedUnitForGenericSensorType(
			Sensor.GenericType genericSensorType) {

		return displayedUnit;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public int getMaxSensorCount() {
		return maxSensorCount;
	}

	@Override
	public String getModelNumber() {
		return modelNumber;
	}

	@Override
	public int getRssi() {
		return rssi;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public int getTransportType() {
		return TransportUtils.TRANSPORT_SIMULATED;
	}

	@Override
	public boolean isAvailable() {
		return getConnectionState() != Device.ConnectionState.UNAVAILABLE;
	}

	@Override
	public void requestConnection() {
		// Sensors are trimmed before the first readings go out, and the device is marked ready
		// only after readings and battery reports have started.
		trimSensors();

		setConnectionState(Device.ConnectionState.CONNECTED, System.currentTimeMillis());

		generateReadings();

		restartReadings();

		startBatteryReports();

		setReady(true);
	}

	@Override
	public void requestDisconnection() {
		cancelReadings();

		stopBatteryReports();

		setReady(false);

		setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
	}

	@Override
	public void setDisplayedUnitForGenericSensorType(
			Sensor.GenericType genericSensorType, Unit unit) {

		displayedUnit = unit;
	}

	@Override
	protected Sensor createSensor(int index) {
		return new SimulatedSensor(index);
	}

	@Override
	protected void setRssi(int rssi) {
		this.rssi = rssi;
	}

	private void generateReadings() {
		// The cast holds for sensors made by createSensor, which builds SimulatedSensor instances.
		for (Sensor sensor : getSensors()) {
			((SimulatedSensor) sensor).generateReading();
		}

		if (readingIntervalSeconds != 0) {
			scheduleReadings();
		}
	}

	private void initParameters() {
		SensorParameters parameters1 = new SensorParameters();

		parameters1.randomVariation = 0.5f;
		parameters1.readingStep = 0.0f;

		SensorParameters parameters2 = new SensorParameters();

		parameters2.randomVariation = 1.5f;
		parameters2.readingStep = 0.0f;

		// Indexed by sensor index, so sensor 0 varies by ±0.5 and sensor 1 by ±1.5. With two
		// entries, matching maxSensorCount of 2, an index of 2 or more makes bindParameters throw
		// ArrayIndexOutOfBoundsException.
		sensorParameters = new SensorParameters[] { parameters1, parameters2 };
	}

	private void restartReadings() {
		scheduleReadings();
	}

	static SimulatedDevice getOrCreate(Context context,
									   String identifier) {

		SimulatedDeviceImpl device = null;

		// A null or unknown identifier creates a new device whose identifier is freshly generated,
		// not the one asked for.
		if (identifier != null) {
			for (SimulatedDeviceImpl d : instances) {
				if (d.getIdentifier().equals(identifier)) {
					device = d;
					break;
				}
			}
		}

		if (device == null) {
			// The counter goes from 0 to 1, which gives serial SIM00001 and identifier
			// ADR:SIM00001.
			String newSerialNumber = String.format("SIM%05d", ++counter);

			String newIdentifier
					= "ADR:" + newSerialNumber;

			device = new SimulatedDeviceImpl(context, newIdentifier,
					newSerialNumber);

			instances.add(device);
		}

		return device;
	}

	static List<SimulatedDeviceImpl> getAll() {
		return instances;
	}

	class SimulatedSensor extends AbstractSensor {

		private float reading = 20.0f;
		private SensorParameters parameters;
		private boolean enabled = true;

		SimulatedSensor(int index) {
			super(index);

			Sensor.State state = Sensor.State.DISCONNECTED;

			bindParameters();
		}

		private void generateReading() {

			// Uniform noise in [-v, +v): with v = 0.5 and Math.random() = 0.8, the variation is
			// 0.8 - 0.5 = 0.3.
			float variation = (float) (2.0 * Math.random()
					* parameters.randomVariation)
					- parameters.randomVariation;

			// reverse the drift direction at the ends of the range
			if (reading >= 1400 || reading <= -220) {
				// The step is negated in the shared parameters object, so the reversed direction
				// persists for later readings; with both steps at 0.0 the negation changes
				// nothing.
				parameters.readingStep = -parameters.readingStep;
			}

			setReading(reading + parameters.readingStep + variation);

			lastReadingTime = System.currentTimeMillis();
		}

		@Override
		public Device getDevice() {
			return SimulatedDeviceImpl.this;
		}

		@Override
		public float getReading() {
			// A disabled sensor reports -9999.0 instead of its reading.
			return isEnabled() ? reading : -9999.0f;
		}

		@Override
		public Type getType() {
			return Type.INPUT_TYPE_SIMULATED;
		}

		public boolean isEnabled() {
			return enabled;
		}

		private void bindParameters() {
			// Binds to the shared entry for this index, so a drift reversal is seen by every
			// sensor bound to that entry.
			parameters = sensorParameters[getIndex()];
		}

		void setReading(float reading) {
			this.reading = reading;

			// Each stored value is broadcast at once, stamped with the current time.
			broadcastUpdate(System.currentTimeMillis());
		}
	}
}
