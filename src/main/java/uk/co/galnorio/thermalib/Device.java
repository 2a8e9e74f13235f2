package uk.co.galnorio.thermalib;

public interface Device {
    enum Unit {
        /**
         * The second constructor argument, the unit symbol, is not stored anywhere; only the
         * description can be read back.
         */
        FAHRENHEIT("Fahrenheit", "\u00B0F"),
        CELSIUS("Celsius", "\u00B0C"),
        RELATIVEHUMIDITY("Relative Humidity", "%rh"),
        UNKNOWN("Unknown", "(Unknown unit)"),
        PH("Acidity", "pH");

        private final String description;

        Unit(String description, String unit) {
            this.description = description;
        }

        public String getDesc() {
            return this.description;
        }
    }


    enum ConnectionState
    {
        UNKNOWN("Unknown"),

        UNAVAILABLE("Unavailable"),

        AVAILABLE("Available"),

        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),

        CONNECTING("Connecting"),

        CONNECTED("Connected"),

        UNSUPPORTED("Unsupported"),

        UNREGISTERED("Unregistered");

        private String description;

        /**
         * toString returns this description, so logs and UI show it rather than the constant name.
         */
        ConnectionState(String description) { this.description = description; }
        @Override
        public String toString() { return description; }
    }

    void setDisplayedUnitForGenericSensorType(Sensor.GenericType genericType, Unit unit);
    Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType genericType);


    /**
     * Requests connection to the device. Connection attempt occurs
     * asynchronously: if you need to know when the connection is complete you
     * must check the state via the getConnectionState method.
     * @throws ThermaLibException On failure to connect.
     */
    void requestConnection() throws ThermaLibException;

    /**
     * Request disconnection from the device. Disconnection occurs
     * asynchronously: if you need to know when the disconnection is complete
     * you must check the state via the getConnectionState method.
     */
    void requestDisconnection();

    String getSerialNumber();
    String getModelNumber();

    Sensor getSensor(int index);

    int getBatteryLevel();

    ConnectionState getConnectionState();
    boolean isConnected();

    /**
     *
     * @return const TransportType
     */
    int getTransportType();

    String getDeviceName();
    String getIdentifier();
    boolean isReady();

    /**
     * The year is stored as an offset from 2000, so 24 prints as 2024/01/05. Because the fields
     * are signed bytes, years past 127 become negative.
     */
    class DateStamp implements Comparable<DateStamp>{
        public byte year;
        public byte month;
        public byte day;

        public String toString() {
            return String.format("%04d/%02d/%02d", year + 2000, month, day);
        }

        /**
         * The order is reversed: a later date compares as less than an earlier one, so sorting
         * puts the newest first. Year, month and day are compared in that order.
         */
        public int compareTo(DateStamp ds) {
            if (ds.year < year) return -1;
            if (ds.year > year) return 1;

            if (ds.month < month) return -1;
            if (ds.month > month) return 1;

            if (ds.day < day) return -1;
            if (ds.day > day) return 1;

            return 0;
        }
    }
}
