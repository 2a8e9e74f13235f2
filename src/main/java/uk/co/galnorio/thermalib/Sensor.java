/*
 * Describes one sensor on a Device (its index, reading and display unit) and the enums that
 * classify it. Each Type fixes a display name, a valid range and a GenericType. Each GenericType
 * in turn names a default display Unit, giving callers a path from a detailed sensor type to how
 * its readings are shown.
 */
package uk.co.galnorio.thermalib;

public interface Sensor {
    int getIndex();
    Device.Unit getDisplayUnit() ;
    float getReading ();
    float inCurrentUnits(float value);
    Device getDevice();

    enum GenericType {
        UNKNOWN(Device.Unit.UNKNOWN),
        TEMPERATURE(Device.Unit.CELSIUS),
        HUMIDITY(Device.Unit.RELATIVEHUMIDITY),
        ACIDITY(Device.Unit.PH);

        /**
         * Default display unit for this generic type, for example CELSIUS for TEMPERATURE; it is
         * package-visible and not final.
         */
        Device.Unit displayUnit;
        GenericType(Device.Unit unit) {this.displayUnit = unit;}
    }

    enum Type {
        /**
         * Each constant passes a display name, the low and high ends of its range and its generic
         * type; for example, the detachable type-K thermocouple spans -200 to 1372.
         */
        INPUT_TYPE_UNKNOWN("(Unknown type)", -273.0f, 500.0f, GenericType.UNKNOWN),
        INPUT_TYPE_K_THERMOCOUPLE("Detachable type-K Thermocouple", -200.0f, 1372.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED("Fixed type-K Thermocouple", -50.0f, 300.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_INFRARED_TYPE_1("Infrared (Type 1)", -50.0f, 350.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_SIMULATED("Simulated", -200.0f, 1372.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_INTERNAL_THERMISTOR("Internal Thermistor", 0.0f, 50.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_EXTERNAL_THERMISTOR("External Thermistor", -40.0f, 125.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_T_THERMOCOUPLE("T Thermocouple", -100.0f, 400.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY_TEMPERATURE("Humidity Temperature", -20.0f, 85.0f, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY("Humidity", 0.0f, 100.0f, GenericType.HUMIDITY),
        INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR("External Thermistor", -40.0f, 125.0f, GenericType.TEMPERATURE);

        private String displayName;
        private Sensor.Range range;
        private GenericType genericType;

        Type(String displayName, float low, float high, GenericType genericType) {
            this.displayName = displayName;
            // The Range is built once per constant when the enum loads, and getRange returns that
            // same instance on every call.
            this.range = new Sensor.Range(low, high);
            this.genericType = genericType;
        }
        public GenericType getGenericType() { return genericType; }

        public Sensor.Range getRange() { return range; }
        /**
         * Two constants share the display name "External Thermistor", so their toString output is
         * identical even though the constants differ.
         */
        public String toString() { return displayName; }
    }

    class Range
    {
        public float low;
        public float high;

        /**
         * The constructor is package-private, so only code in this package can create a Range.
         */
        Range(float low, float high)  { this.low = low;  this.high = high; }
    }

    enum State {
        DISCONNECTED("disconnected"), CONNECTING("connecting"), OK("ok"), LOW_BATTERY("low battery"), FAULT("fault"), DISABLED("disabled");
        private String description;
        State(String description) { this.description = description;}
        /**
         * Returns the lowercase description, so LOW_BATTERY prints "low battery".
         */
        @Override
        public String toString() { return description; }
    }

}
