/*
 * Talks to a cloud SOAP service for remote devices: it builds requests, signs them with SHA-512
 * digests of the cloud key plus a payload, and decodes packed binary fields in the responses.
 * Subclasses supply the transport: creating requests, sending them, and reading named values from
 * the returned object. pushSettings sends device settings under a per-instance request id.
 * getCachedInstrument2 downloads settings into a DeviceInfo through typed SettingField readers
 * that record failures in a shared ErrorLog and throw once at the end. fetchPackets pulls queued
 * base64 packets and hands broadcast packets to their devices, and getCachedInstrument2 and
 * fetchPackets make no request while the static cloudKey is incomplete.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_HUMIDITY;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_HUMIDITY_TEMPERATURE;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE;
import static uk.co.galnorio.thermalib.Sensor.Type.INPUT_TYPE_UNKNOWN;

/**
 * Subclasses implement the abstract lookup and send methods, and the concrete methods here build
 * parameters, authentication digests and binary decoders on top of them.
 */
abstract class CloudSoapClient {

    /**
     * Inner (non-static) so that invoke can call the enclosing client's sendRequest2; subclasses
     * hold the parameters and the parsed result.
     */
    abstract class SoapRequest {
        private final String methodName;
        private final String responseName;

        SoapRequest(String methodName, String responseName) {
            this.methodName = methodName;
            this.responseName = responseName;
        }

        final String getMethodName() {
            return methodName;
        }

        final String getResponseName() {
            return responseName;
        }

        /**
         * Sends this request through the owning client, the same path pushSettings takes by
         * calling sendRequest2 directly.
         */
        Object invoke() throws CloudException {
            return sendRequest2(this);
        }

        abstract Object getResult();
        /**
         * Callers in this class ignore the returned request and add one parameter per call.
         */
        abstract SoapRequest addParameter(String name, Object value);
    }

    /**
     * Pairs a device's serial number with its display name, as produced by parseDeviceList.
     */
    static class DeviceEntry {
        private String name;
        private String serialNumber;

        /**
         * The serial number comes first and the name second, the reverse of the field order, so
         * arguments swapped at a call site still compile.
         */
        DeviceEntry(String serialNumber, String deviceName) {
            this.name = deviceName;
            this.serialNumber = serialNumber;
        }

        String getName() { return name; }
        String getSerialNumber() { return serialNumber; }
    }

    /**
     * Collects per-field parse failures during one parseSettings pass, keyed by field name.
     */
    private static class ErrorLog {
        private Map<String, Class> errorTypes = new HashMap<>();   // name => errorType

        private void recordError(String name, Exception exception) {
            // A second failure for the same name replaces the first, so count reports distinct
            // failing names, not total failures.
            errorTypes.put(name, exception.getClass());
        }

        private int count() {
            return errorTypes.size();
        }
    }

    /**
     * Typed reader of one named value from a response object; subclasses supply only the
     * text-to-value conversion.
     */
    private abstract class SettingField<T> {
        private final Object source;
        private final T defaultValue;
        private final ErrorLog errors;

        SettingField(ErrorLog errors, Object source, T defaultValue) {
            this.source = source;
            this.defaultValue = defaultValue;
            this.errors = errors;
        }

        /**
         * The parameter shadows the field default so a caller can override it for one field, as
         * parseSettings does for BatteryLevel and the sensor names. Text that
         * TransportUtils.isNonEmpty rejects returns the default without an error; any exception
         * from the lookup or the parse is logged and recorded, and the default is still returned,
         * so reading carries on past bad fields.
         */
        final T readOrDefault(String name, T defaultValue) {
            T value = defaultValue;
            try {
                String text = getValue(source, name);
                if (TransportUtils.isNonEmpty(text)) {
                    value = parseValue(text);
                }
            } catch (Exception e) {
                Log.e("SETTINGS", String.format("Error reading settings from incoming XML: field %s", name), e);
                errors.recordError(name, e);
            }
            return value;
        }

        /**
         * Reads with the default given at construction.
         */
        final T read(String name) {
            return readOrDefault(name, defaultValue);
        }

        /**
         * Subclasses may throw any exception here; readOrDefault catches them all, not only
         * ParseException.
         */
        abstract T parseValue(String text) throws ParseException;
    }

    private class IntegerSetting extends SettingField<Integer> {
        Integer toInteger(String text) {
            // Non-numeric text throws NumberFormatException, which readOrDefault records as an
            // error.
            return Integer.parseInt(text);
        }

        @Override Integer parseValue(String text) {
            return toInteger(text);
        }

        private IntegerSetting(ErrorLog errors, Object source, int defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    private class LongSetting extends SettingField<Long> {
        Long toLong(String text) {
            return Long.parseLong(text);
        }

        @Override Long parseValue(String text) {
            return toLong(text);
        }

        private LongSetting(ErrorLog errors, Object source, long defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    private class BooleanSetting extends SettingField<Boolean> {
        Boolean toBoolean(String text) {
            // Never throws: "true" in any case yields true and every other text yields false, so a
            // malformed flag reads as false without being recorded.
            return Boolean.parseBoolean(text);
        }

        @Override Boolean parseValue(String text) {
            return toBoolean(text);
        }

        private BooleanSetting(ErrorLog errors, Object source, boolean defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    private class DateSetting extends SettingField<Date> {
        /**
         * Each DateSetting owns its formatter, set to UTC in the constructor, because
         * SimpleDateFormat keeps mutable state between parses.
         */
        @SuppressLint("SimpleDateFormat")
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        private Date parseDate(String text) throws ParseException {
            // Keeps the first 19 characters, dropping any fractional seconds or zone suffix;
            // shorter text throws StringIndexOutOfBoundsException, which is recorded as an error.
            return format.parse(text.substring(0, 19));
        }

        Date toDate(String text) throws ParseException {
            return parseDate(text);
        }

        @Override Date parseValue(String text) throws ParseException {
            return toDate(text);
        }

        private DateSetting(ErrorLog errors, Object source, Date defaultValue) {
            super(errors, source, defaultValue);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * Limits use the same 20-bit encoding as readings, so decodeReading's reserved codes apply
     * here too.
     */
    private class LimitSetting extends SettingField<Float> {
        Float toLimit(String text) {
            // For example, base64 of bytes 0x60 0xEA 0x01 decodes to 125536, and 125536 / 300 -
            // 400 gives about 18.45.
            float code = decodeReading(decodeBase64(text));
            return code;
        }

        @Override Float parseValue(String text) {
            return toLimit(text);
        }

        private LimitSetting(ErrorLog errors, Object source, float defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    /**
     * Decodes a base64 block into the first sample for sensor index 1; the result is null when the
     * stored reading decodes to 11111.
     */
    private class ReadingSetting extends SettingField<AbstractSensor.Sample> {
        AbstractSensor.Sample toReading(String text) throws ParseException {
            return readFirstSample(decodeBase64(text));
        }

        @Override AbstractSensor.Sample parseValue(String text) throws ParseException {
            return toReading(text);
        }

        private ReadingSetting(ErrorLog errors, Object source, AbstractSensor.Sample defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    private class SensorTypeSetting extends SettingField<Sensor.Type> {
        Sensor.Type toSensorType(String text) {
            // "NotPresent" yields null rather than the default, which parseSettings checks for
            // sensor 2.
            return parseSensorType(text);
        }

        @Override Sensor.Type parseValue(String text) {
            return toSensorType(text);
        }

        SensorTypeSetting(ErrorLog errors, Object source, Sensor.Type defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    private class StringSetting extends SettingField<String> {
        String asString(String text) {
            return text;
        }

        @Override String parseValue(String text) {
            String string = asString(text);
            return string;
        }

        StringSetting(ErrorLog errors, Object source, String defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    /**
     * Trim values use the 12-bit encoding read by decodeSensorValue, narrower than the 20-bit
     * limit and reading fields.
     */
    private class TrimSetting extends SettingField<Float> {
        Float toFloat(String text) {
            return decodeSensorValue(decodeBase64(text));
        }

        @Override Float parseValue(String text) {
            return toFloat(text);
        }

        TrimSetting(ErrorLog errors, Object source, Float defaultValue) {
            super(errors, source, defaultValue);
        }
    }

    /**
     * Static, so one key is shared by every client instance; isInitialised, getCachedInstrument2
     * and fetchPackets all check that it is complete.
     */
    static CloudKey cloudKey = new CloudKey();

    enum UploadMode {NONE, SELECTIVE, ALL}
    /**
     * Static and final, so it stays NONE for the life of the process.
     */
    static final UploadMode uploadMode = UploadMode.NONE;

    /**
     * Created on the first pushSettings call and reused by every later push from this instance; it
     * is sent as RequestID and also hashed into the authenticate value.
     */
    private UUID requestId;

    /**
     * Returns the text of the named value in a response object; the SettingField readers and
     * pushSettings rely on it.
     */
    abstract String getValue(Object source, String name);

    /**
     * Returns every value under a repeated name; fetchPackets uses it to gather base64 packets.
     */
    abstract List<String> getValues(Object source, String name);

    /**
     * Used by getCachedInstrument2 to reject a response that has no items.
     */
    abstract int getItemCount(Object source);

    abstract List<DeviceEntry> parseDeviceList(Object soapObject);

    abstract SoapRequest createRequest(String methodName, String responseName);

    /**
     * Performs the network call and returns the response object; failures surface as
     * CloudException.
     */
    abstract Object sendRequest2(SoapRequest request) throws CloudException;

    /**
     * Hexadecimal digits; not referenced.
     */
    private static final char[] hexDigitFromByte = "0123456789ABCDEF".toCharArray();

    /**
     * Transform a String to an ASCII byte array.
     *
     * @param text the string to convert
     * @return Contents of {@code text} represented as an ASCII byte array
     */
    private static byte[] toAsciiBytes(String text) {
        // String.getBytes with a charset replaces unmappable characters with the charset's
        // replacement byte, so the byte count matches the character count.
        return text.getBytes(Charset.forName("ASCII"));
    }

    private byte[] toAsciiBytes2(String string) {
        return string.getBytes(Charset.forName("ASCII"));
    }

    /**
     * Parses a UTC timestamp of the form yyyy-MM-ddTHH:mm:ss, ignoring anything after the seconds.
     */
    private Date parseTimestamp(String text) throws ParseException {
        // A new formatter per call avoids shared SimpleDateFormat state, and UTC keeps the parsed
        // instant independent of the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text.substring(0, 19));
    }

    /**
     * Little-endian, so 60 becomes 3C 00 00 00.
     */
    private static byte[] intToBytes(int v32) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(v32);
        byte[] bytes = buffer.array();
        return bytes;
    }

    private static byte[] floatToBytes(float v32f) {
        // Little-endian IEEE 754 bits, so 1.0f becomes 00 00 80 3F.
        ByteBuffer floatBuffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putFloat(v32f);
        byte[] bytes = floatBuffer.array();
        return bytes;
    }

    private static byte booleanToByte(boolean value) {
        return value ? (byte) 1 : (byte) 0;
    }

    /**
     * Writes both halves big-endian into 16 bytes and then passes the array to
     * BytePermuter.permute; that call's return value is not used, so the result is whatever the
     * array holds afterwards.
     */
    private static byte[] uuidToBytes(UUID id) {
        ByteBuffer buffer = ByteBuffer.allocate(128 / Byte.SIZE)
                .putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits());
        final byte[] bytes = buffer.array();
        BytePermuter.permute(bytes);
        return bytes;
    }

    /**
     * Builds the payload hashed into the settings authentication value, mirroring the parameters
     * pushSettings sends in a fixed order and width. Flags are one byte, intervals and delays
     * 4-byte little-endian ints, limits 4-byte floats, and unit and sensor names raw ASCII with no
     * length or terminator. Any change in order, width or value changes the 64-byte digest, so
     * this must stay in step with pushSettings.
     */
    private String buildSettingsAuthentication(CloudKey cloudKey, UUID requestId, DeviceInfo settings, Device device) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(toAsciiBytes(device.getIdentifier())); // instrumentSerialNumber
        buffer.write(booleanToByte(!settings.isSensorEnabled(1))); // sensor2Disabled
        buffer.write(booleanToByte(settings.getTemperatureDisplayUnit() == Device.Unit.FAHRENHEIT)); // displayUnitsIsF
        buffer.write(booleanToByte(settings.isSensorHighAlarmEnabled(0))); // sensor1HighAlarmEnabled
        buffer.write(booleanToByte(settings.isSensorLowAlarmEnabled(0))); // sensor1LowAlarmEnabled
        buffer.write(booleanToByte(settings.isSensorHighAlarmEnabled(1))); // sensor2HighAlarmEnabled
        buffer.write(booleanToByte(settings.isSensorLowAlarmEnabled(1))); // sensor2LowAlarmEnabled
        buffer.write(booleanToByte(settings.isAuditEnabled())); // auditEnabled
        buffer.write(intToBytes(settings.getMeasurementInterval())); // recordingIntervalInSeconds
        buffer.write(intToBytes(settings.getTransmissionInterval())); // transmissionIntervalInSeconds
        buffer.write(encodeTemperatureUnit(settings)); // sensor1HighLimitUnitType
        buffer.write(floatToBytes((float) settings.getSensorHighLimit(0))); // sensor1HighLimitValue
        buffer.write(encodeTemperatureUnit(settings)); // sensor1LowLimitUnitType
        buffer.write(floatToBytes((float) settings.getSensorLowLimit(0))); // sensor1LowLimitValue
        buffer.write(toAsciiBytes(settings.getSensorName(0))); // sensor1Name
        // The alarm delay is narrowed to int here, while pushSettings sends the getter's value
        // unchanged.
        buffer.write(intToBytes((int) settings.getSensorAlarmDelay(0))); // sensor1SecondsDelayStandardAlarm
        buffer.write(encodeTemperatureUnit(settings)); // sensor2HighLimitUnitType
        buffer.write(floatToBytes((float) settings.getSensorHighLimit(1))); // sensor2HighLimitValue
        buffer.write(encodeTemperatureUnit(settings)); // sensor2LowLimitUnitType
        buffer.write(floatToBytes((float) settings.getSensorLowLimit(1))); // sensor2LowLimitValue
        buffer.write(toAsciiBytes(settings.getSensorName(1))); // sensor2Name
        buffer.write(intToBytes((int) settings.getSensorAlarmDelay(1))); // sensor2SecondsDelayStandardAlarm
        // Matches the startAutomatically value that pushSettings sends.
        buffer.write(booleanToByte(true)); // startAutomatically
        // The request id comes last, so the same settings signed under a different requestId give
        // a different digest.
        buffer.write(uuidToBytes(requestId)); // requestId
        byte[] encoded = generateAuthenticationKey2(cloudKey, buffer.toByteArray());
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    @SuppressLint("DefaultLocale")
    private static String toHex(byte[] data, int start, int end) {
        StringBuilder builder = new StringBuilder();
        // The end index is inclusive, so toHex(data, 0, 3) covers four bytes, each written as two
        // lowercase hex digits.
        for (int i = start; i <= end; i++) {
            builder.append(String.format("%02x", data[i]));
        }
        return builder.toString();
    }

    /**
     * Logs a cloud exception with its status and, if present, its cause.
     */
    private static void logCloudException(String tag, CloudException e) {
        String s = "CloudException: tag=" + tag + ", status=" + e.getCode();
        if (e.getCause() != null) {
            Log.e("CloudSoap", s, e.getCause());
        } else {
            Log.e("CloudSoap", s);
        }
    }

    /**
     * Little-endian unsigned 16-bit read: bytes 0x34 0x12 give 0x1234 (4660), and the 0xFF masks
     * stop sign extension of bytes above 0x7F.
     */
    static int readUInt16(byte[] buffer, int offset) {
        int value = (0xFF & buffer[offset])
                | ((0xFF & buffer[offset + 1]) << 8);
        return value;
    }

    /**
     * Little-endian 32-bit read; the top byte is not masked after its shift, so a set high bit
     * yields a negative int, which decodeTimestamp allows for when extracting the hour.
     */
    private static int readLittleEndianInt(final byte[] data, final int start) {
        return (data[start] & 0xFF)
                | ((data[start + 1] & 0xFF) << 8)
                | ((data[start + 2] & 0xFF) << 16)
                | ((data[start + 3] & 0xFF) << 24);
    }

    /**
     * Every limit unit entry is written from the display unit, so all four unit entries in the
     * payload are identical.
     */
    private byte[] encodeTemperatureUnit(DeviceInfo settings) {
        return toAsciiBytes(encodeTemperatureUnitName(settings.getTemperatureDisplayUnit()));
    }

    /**
     * Combines the low four bits of byte 2 with bytes 1 and 0 into a 20-bit value from 0 to
     * 0xFFFFF. The three highest codes return fixed values; any other code maps linearly, so 0
     * gives -400 and 0xFFFFC gives about 3095.24. Only the first three bytes are read.
     */
    private static float decodeReading(final byte[] data) {
        int value = ((data[2] & 0xF) << 16) + ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
        if (value == 0xFFFFF)    // (1,048,575)
        {
            return -9999.0f;
        }
        if (value == 0xFFFFE)   // (1,048, 574)
        {
            return 8888.0f;
        }
        if (value == 0xFFFFD)   // (1,048, 573)
        {
            return 11111.0f;
        }
        // For example, 120000 gives 120000 / 300 - 400 = 0.
        return (float) (value / 300f - 400);
    }

    private static byte[] decodeBase64(final String encoded) {
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    /**
     * Masks byte 1 to its low four bits in place, which alters the caller's array, then reads a
     * 12-bit little-endian value: 0x2C 0x07 gives 1836, and 1836 / 300 - 6 = 0.12. The range runs
     * from -6 to 7.65.
     */
    private static float decodeSensorValue(final byte[] data) {
        data[1] = (byte) (data[1] & 0x000f);          
        return (float) (((data[1] & 0x000000FF) * 256 + (data[0] & 0x000000FF)) / 300.0 - 6.0);
    }

    /**
     * Sample 0 at sensor index 1 starts at offset 0, so this reads the first seven bytes.
     */
    private static AbstractSensor.Sample readFirstSample(final byte[] rawUploadAll) throws ParseException {
        return readSample(rawUploadAll, 0, 1);
    }

    private static int decodeFlag(final byte firstByte) {
        // Tests the top bit of the byte: 0x9A masks to 0x90 (144) and gives 1, while 0x7A gives 0.
        return (firstByte & 0xF0) >= 128 ? 1 : 0;     
    }

    private static String formatFirmwareVersion(final byte[] data) {
        return (data[0] & 0x000000FF) + "." + (data[1] & 0x000000FF) + "." + (data[2] & 0x000000FF) + "." + (data[3] & 0x000000FF);
    }

    /**
     * Matches exact, case-sensitive names; unrecognised text yields INPUT_TYPE_UNKNOWN and
     * "NotPresent" yields null. A null input makes the string switch throw NullPointerException,
     * which readOrDefault records when it is called through SensorTypeSetting.
     */
    static Sensor.Type parseSensorType(String input) {
        Sensor.Type sensorType;
        switch (input) {
            case "InternalThermistor":
                sensorType = INPUT_TYPE_INTERNAL_THERMISTOR;
                break;
            case "ExternalThermistorConnector":
                sensorType = INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR;
                break;
            case "ExternalThermistorFixed":
                sensorType = INPUT_TYPE_EXTERNAL_THERMISTOR;
                break;
            case "HumidityTemperature":
                sensorType = INPUT_TYPE_HUMIDITY_TEMPERATURE;
                break;
            case "HumidtyHumidity":
                sensorType = INPUT_TYPE_HUMIDITY;
                break;
            case "ThermocoupleK":
                sensorType = INPUT_TYPE_K_THERMOCOUPLE;
                break;
            case "ThermocoupleT":
                sensorType = INPUT_TYPE_T_THERMOCOUPLE;
                break;
            case "NotPresent":
                sensorType = null;
                break;
            default:
                sensorType = INPUT_TYPE_UNKNOWN;
        }
        return sensorType;
    }

    /**
     * Produces the unit name used both as a request parameter and in the signed payload. UNKNOWN
     * is sent as "DegreesC" and any other unlisted constant as "Unknown"; a null unit makes the
     * switch throw NullPointerException.
     */
    private static String encodeTemperatureUnitName(Device.Unit temperatureUnit) {
        String name;
        switch (temperatureUnit){
            case FAHRENHEIT:
                name = "DegreesF";
                break;
            case CELSIUS:
                name = "DegreesC";
                break;
            case RELATIVEHUMIDITY:
                name = "RelativeHumidity";
                break;
            case UNKNOWN:
                name = "DegreesC";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    private String encodeAuthentication(CloudKey cloudKey) {
        // With an empty payload the digest covers only the key id and secret, so it is the same
        // for every call made with the same key.
        return encodeAuthentication2(cloudKey, new byte[0]);
    }

    private String encodeSerialAuthentication(CloudKey cloudKey, String serialNumber) {
        byte[] text = toAsciiBytes2(serialNumber);
        return encodeAuthentication2(cloudKey, text);
    }

    /**
     * The int is hashed as four little-endian bytes, so 30 becomes 1E 00 00 00.
     */
    private String encodeIntAuthentication(CloudKey cloudKey, int block) {
        ByteBuffer intBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(block);
        byte[] intBytes = intBuffer.array();
        return encodeAuthentication2(cloudKey, intBytes);
    }

    private String encodeAuthentication2(CloudKey cloudKey, byte[] requestContent) {
        byte[] hashedKey = generateAuthenticationKey2(cloudKey, requestContent);
        return Base64.encodeToString(hashedKey, Base64.NO_WRAP);
    }

    /**
     * Hashes the key id (16 bytes), the secret (16 bytes) and the payload, in that order, with
     * SHA-512, giving 64 bytes, or 88 base64 characters under NO_WRAP. If SHA-512 is unavailable,
     * the failure is only logged and null is returned.
     */
    private byte[] generateAuthenticationKey2(CloudKey cloudKey, byte[] data) {
        Log.d("CloudSoap", String.format("generateAuthenticationKey(%s, (data))", cloudKey.toString()));

        byte[] cloudKeyIdBytes = ByteBuffer.allocate(128 / Byte.SIZE)
                .putLong(cloudKey.cloudKeyId.getMostSignificantBits())
                .putLong(cloudKey.cloudKeyId.getLeastSignificantBits())
                .array();

        byte[] privateKeyBytes = ByteBuffer.allocate(128 / Byte.SIZE)
                .putLong(cloudKey.cloudKeySecret.getMostSignificantBits())
                .putLong(cloudKey.cloudKeySecret.getLeastSignificantBits())
                .array();

        // Both key parts go through the same permutation that uuidToBytes applies to requestId.
        BytePermuter.permute(cloudKeyIdBytes);
        BytePermuter.permute(privateKeyBytes);

        // For example, a 10-character serial number gives a 42-byte input.
        byte[] rawKey = new byte[cloudKeyIdBytes.length + privateKeyBytes.length + data.length];

        System.arraycopy(cloudKeyIdBytes, 0, rawKey, 0, cloudKeyIdBytes.length);
        System.arraycopy(privateKeyBytes, 0, rawKey, cloudKeyIdBytes.length, privateKeyBytes.length);
        System.arraycopy(data, 0, rawKey, cloudKeyIdBytes.length + privateKeyBytes.length, data.length);

        byte[] encoded = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            messageDigest.reset();
            encoded = messageDigest.digest(rawKey);
        } catch (NoSuchAlgorithmException ex) {
            Log.e("CloudSoap", "NoSuchAlgorithmException in getCachedInstrument", ex);
        }

        return encoded;
    }

    /**
     * Sends the settings one parameter per field, signs them, and on success passes the server's
     * time to the device. Returns true only when the request succeeds and DateTimeNow parses; a
     * failure to build the authentication value, a CloudException and a parse failure each return
     * false after logging.
     */
    boolean pushSettings(Device device, DeviceInfo settings) {
        boolean result = false;
        Log.d("CloudSoap", String.format("updateSettings(%s,(settings))", device.getSerialNumber()));

        // Set lazily and never cleared, so every push from this instance shares one RequestID.
        if (requestId == null) {
            requestId = UUID.randomUUID();
        }

        SoapRequest request = createRequest("SetInstrumentSettings2", "SetInstrumentSettings2Response");
        request.addParameter("instrumentSerialNumber", device.getIdentifier());
        request.addParameter("RequestID", requestId.toString());
        request.addParameter("Sensor2Disabled", !settings.isSensorEnabled(1));
        request.addParameter("DisplayUnitsIsF", settings.getTemperatureDisplayUnit() == Device.Unit.FAHRENHEIT);
        request.addParameter("Sensor1HighAlarmEnabled", settings.isSensorHighAlarmEnabled(0));
        request.addParameter("Sensor1LowAlarmEnabled", settings.isSensorLowAlarmEnabled(0));
        request.addParameter("Sensor2HighAlarmEnabled", settings.isSensorHighAlarmEnabled(1));
        request.addParameter("Sensor2LowAlarmEnabled", settings.isSensorLowAlarmEnabled(1));
        request.addParameter("AuditEnable", settings.isAuditEnabled());
        request.addParameter("RecordingIntervalInSeconds", settings.getMeasurementInterval());
        request.addParameter("TransmissionIntervalInSeconds", settings.getTransmissionInterval());
        request.addParameter("Sensor1HighLimitType", encodeTemperatureUnitName(settings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor1HighLimitValue", settings.getSensorHighLimit(0));
        request.addParameter("Sensor1LowLimitType", encodeTemperatureUnitName(settings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor1LowLimitValue", settings.getSensorLowLimit(0));
        request.addParameter("Sensor1Name", settings.getSensorName(0));
        request.addParameter("Sensor1AlarmDelayInSeconds", settings.getSensorAlarmDelay(0));
        request.addParameter("Sensor2HighLimitType", encodeTemperatureUnitName(settings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor2HighLimitValue", settings.getSensorHighLimit(1));
        request.addParameter("Sensor2LowLimitType", encodeTemperatureUnitName(settings.getTemperatureDisplayUnit()));
        request.addParameter("Sensor2LowLimitValue", settings.getSensorLowLimit(1));
        request.addParameter("Sensor2Name", settings.getSensorName(1));
        request.addParameter("Sensor2AlarmDelayInSeconds", settings.getSensorAlarmDelay(1));
        request.addParameter("startAutomatically", true);

        try {
            // Built from the same getters as the parameters above; the IOException can only come
            // from the writes to the in-memory stream.
            request.addParameter("authenticate", buildSettingsAuthentication(cloudKey, requestId, settings, device));
        } catch (IOException ex) {
            Log.e("CloudSoap", "Could not generate authentication param for updateSettings");
            return false;
        }

        try {
            // The response must carry DateTimeNow, whose first 19 characters parseTimestamp reads
            // as UTC.
            Object nowResult = sendRequest2(request);
            String dateNow = getValue(nowResult, "DateTimeNow");
            try {
                // The CloudDevice cast sits inside this try, so a device of another class is
                // caught here, logged as a DateTimeNow parse error, and gives false.
                final long time = parseTimestamp(dateNow).getTime();
                ((CloudDevice) device).requestSettings(time);
                result = true;
            } catch (Exception e) {
                Log.e("CloudSoap", "METHOD_SETSETTINGS: ERROR PARSING DateTimeNow: " + dateNow);
            }
        } catch (CloudException e) {
            logCloudException("updateSettings", e);
        }

        return result;
    }

    /**
     * Fills settings from a response object field by field. All readers share one ErrorLog, so a
     * bad field keeps its default and reading carries on; after every field is set, any recorded
     * error makes the method throw ParseException, leaving settings partly filled. FirmwareVersion
     * is read directly rather than through a reader, so a failure there escapes at once, and a
     * value shorter than four bytes fails in formatFirmwareVersion.
     */
    private void parseSettings(DeviceInfo settings, Object source) throws ParseException {
        ErrorLog errors = new ErrorLog();
        SettingField<Integer> integerField = new IntegerSetting(errors, source, 0);
        SettingField<Long> longField = new LongSetting(errors, source, 0);
        SettingField<Boolean> booleanField = new BooleanSetting(errors, source, false);
        SettingField<Date> dateField = new DateSetting(errors, source, new Date(0));
        SettingField<Float> limitField = new LimitSetting(errors, source, 0);
        SettingField<AbstractSensor.Sample> readingField = new ReadingSetting(errors, source, null);
        SettingField<Sensor.Type> typeField = new SensorTypeSetting(errors, source, INPUT_TYPE_UNKNOWN);
        SettingField<String> stringField = new StringSetting(errors, source, "");
        SettingField<Float> trimField = new TrimSetting(errors, source, 0f);

        // Limits and readings arrive as base64 binary and are decoded by LimitSetting and
        // ReadingSetting.
        settings.setSensorHighLimit(0, limitField.read("XmlSerializiseSensor1HighLimit"));
        settings.setSensorHighLimit(1, limitField.read("XmlSerializiseSensor2HighLimit"));
        settings.setSensorLowLimit(0,  limitField.read("XmlSerializiseSensor1LowLimit"));
        settings.setSensorLowLimit(1,  limitField.read("XmlSerializiseSensor2LowLimit"));

        settings.setLastSample(0, readingField.read("XmlSerializiseSensor1LastReading"));
        settings.setLastSample(1, readingField.read("XmlSerializiseSensor2LastReading"));

        // 200 is used when BatteryLevel is absent or unparseable, overriding the 0 given to
        // integerField.
        settings.setRawBatteryLevel(integerField.readOrDefault("BatteryLevel", 200));
        // A missing or malformed flag reads as false, so the unit falls back to Celsius.
        settings.setTemperatureDisplayUnit(booleanField.read("DisplayUnitsIsF") ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS);
        settings.setManufacturerName(stringField.read("InstrumentManufacturer"));

        settings.setSensorEnabled         (0, booleanField.read("Sensor1Enabled"));
        settings.setSensorEnabled         (1, booleanField.read("Sensor2Enabled"));

        settings.setSensorHighAlarmEnabled(0, booleanField.read("Sensor1HighAlarmEnabled"));
        settings.setSensorHighAlarmEnabled(1, booleanField.read("Sensor2HighAlarmEnabled"));
        settings.setSensorLowAlarmEnabled (0, booleanField.read("Sensor1LowAlarmEnabled"));
        settings.setSensorLowAlarmEnabled (1, booleanField.read("Sensor2LowAlarmEnabled"));
        settings.setAuditEnabled(booleanField.read("AuditEnable"));

        settings.setSensorName(0, stringField.readOrDefault("Sensor1Name", "Sensor 1"));
        settings.setSensorName(1, stringField.readOrDefault("Sensor2Name", "Sensor 2"));

        settings.setSensorType(0, typeField.read("Sensor1Type"));
        // A missing Sensor2Type gives INPUT_TYPE_UNKNOWN and still counts two sensors; only
        // "NotPresent" limits the count to 1, and then sensor 2's type is left unset.
        Sensor.Type type2 = typeField.read("Sensor2Type");
        if (type2 == null) {
            settings.setMaxSensorCount(1);
        } else {
            settings.setMaxSensorCount(2);
            settings.setSensorType(1, type2);
        }

        settings.setSensorTrimValue(0, trimField.read("Sensor1Trim"));
        settings.setSensorTrimValue(1, trimField.read("Sensor2Trim"));

        settings.setSensorTrimDate(0, dateField.read("Sensor1TrimSetAt"));
        settings.setSensorTrimDate(1, dateField.read("Sensor2TrimSetAt"));

        settings.setStartDate(dateField.read("RecordingStartedAt"));

        settings.setSampleCount(longField.read("TotalNumberOfReadingsStored"));

        settings.setBroadcastUpdate(dateField.read("UpdatedFromBroadcast"));
        settings.setSettingsUpdate(dateField.read("UpdatedFromSettings"));
        settings.setTransmissionInterval(integerField.read("TransmitIntervalInSeconds"));
        settings.setMeasurementInterval(integerField.read("RecordIntervalInSeconds"));

        // assuming always present
        settings.setFirmwareVersion(formatFirmwareVersion(decodeBase64(getValue(source, "FirmwareVersion"))));

        // The raw value is offset by 100: 70 gives -30, and a missing value gives 0 - 100 = -100.
        settings.onSensorIndexChanged(integerField.read("SignalStrength") - 100);

        settings.setSensorAlarmDelay(0, longField.read("Sensor1AlarmDelayInSeconds"));
        settings.setSensorAlarmDelay(1, longField.read("Sensor2AlarmDelayInSeconds"));

        // Reached only after every field has been read, so settings still holds each value that
        // did parse.
        if (errors.count() > 0) {
            String text = String.format("%d Errors decoding incoming settings XML", errors.count());
            Log.e("CloudSoap", text);
            throw new ParseException(text, 0);
        }
    }

    boolean isInitialised() {
        return cloudKey.isComplete();
    }

    /**
     * Signs with the empty-payload digest and does not check cloudKey; a CloudException propagates
     * to the caller.
     */
    List<DeviceEntry> discoverDevices2() throws CloudException {
        Log.d("CloudSoap", "discoverDevices()");
        List<DeviceEntry> devices;

        SoapRequest request = createRequest("GetMyConnectionsEx2", "GetMyConnectionsEx2Response");
        request.addParameter("authentication", encodeAuthentication(cloudKey));

        Object soapObject = sendRequest2(request);
        devices = parseDeviceList(soapObject);

        Log.d("CloudSoap", "discoverDevices() Device List : " + devices);

        return devices;
    }

    /**
     * @param device the device for which to fetch the model
     *
     * @throws CloudException if something goes wrong talking to the cloud
     *
     * @return a model object filled in with settings downloaded from cloud,
     * or null if the cloud key is not initialised.
     */
    DeviceInfo getCachedInstrument2(CloudDevice device) throws ParseException, CloudException {
        Log.d("CloudSoap", String.format("getCachedInstrument(%s)", device.getSerialNumber()));
        DeviceInfo model = null;

        // With an incomplete key no request is made and null is returned.
        if (!cloudKey.isComplete()) {
            Log.d("CloudSoap", "getCachedInstrument, Cloud Key Not Initialised");
        } else {
            String serialNumber = device.getSerialNumber();

            // The response name here ends in Result, unlike the Response names used by the other
            // requests.
            SoapRequest request = createRequest("GetCachedInstrumentInfo", "GetCachedInstrumentInfoResult");
            request.addParameter("serialNumber", serialNumber);
            request.addParameter("authenticate", encodeSerialAuthentication(cloudKey, serialNumber));

            Object result = sendRequest2(request);

            // An empty response becomes a CloudException with code 0 rather than a settings object
            // full of defaults.
            if (getItemCount(result) == 0) {
                throw new CloudException(0, "No items in service status response");
            }

            model = new DeviceInfo();
            parseSettings(model, result);
            // Called after parseSettings so that it sees the sensor count parseSettings set.
            model.resizeSensors();
        }

        return model;
    }

    /**
     * Uses the first four packet bytes as eight lowercase hex digits: 12 AB 00 7F gives
     * "12ab007f".
     */
    static String deviceIdFromBytes(byte[] packet) {
        return toHex(packet, 0, 3);
    }

    /**
     * Looks the id up in the ThermaLib instance for the adapter's context; a device of another
     * class found there throws ClassCastException.
     */
    private static CloudDevice findDevice(String deviceId, CloudAdapter cloudPort) {
        ThermaLib library = ThermaLib.instance(cloudPort.getContext());
        return (CloudDevice) library.getDeviceWithIdentifier(deviceId);
    }

    private static void processPacket(byte[] packet, CloudDevice cloudDevice) {
        // Only packets whose fifth byte is 3 reach BroadcastHandler; other packet types are
        // dropped.
        if (packet[4] == '\3') {
            BroadcastHandler.handleBroadcast(packet, cloudDevice);
        }
    }

    /**
     * Fetches up to 30 queued packets and routes each one to its device; serialNumbers is not
     * read.
     */
    void fetchPackets(CloudAdapter cloudPort, @SuppressWarnings("unused") List<Long> serialNumbers)
            throws CloudException {
        if (!cloudKey.isComplete()) {
            Log.d("CloudSoap", "GetPackets, Cloud Key Not Initialised");
        } else {
            SoapRequest request = createRequest("GetPackets", "GetPacketsResponse");
            request.addParameter("maxConnection", 30);
            // The digest covers the same 30 that is sent as maxConnection.
            request.addParameter("authenticate", encodeIntAuthentication(cloudKey, 30));

            // invoke routes through sendRequest2; a CloudException propagates to the caller.
            Object soapObject = request.invoke();
            List<String> packetsFromService = getValues(soapObject, "base64Binary");

            Log.d("CloudSoap", "We have " + packetsFromService.size() + " new packets.");

            // Each packet needs at least five bytes: four for the device id and one for the type
            // at index 4. Packets for devices the library does not know are skipped.
            for (@SuppressWarnings("Convert2streamapi") int i = 0; i < packetsFromService.size(); i++) {
                byte[] packet = decodeBase64(packetsFromService.get(i));
                String serialNumber = deviceIdFromBytes(packet);
                CloudDevice cloudDevice = findDevice(serialNumber, cloudPort);
                if (cloudDevice != null) {
                    final int pktid = packet[4] & 0xff;
                    Log.d("CloudSoap",  "packet id : " + pktid);
                    processPacket(packet, cloudDevice);
                }
            }
        }
    }

    /**
     * Bit layout of the 32-bit timestamp: day in bits 0-4, month 5-8, year 9-14 (added to 2015),
     * seconds 15-20, minutes 21-26 and hour 27-31.
     */
    private static final int DAYMASK = 0x0000001F;
    private static final int MONTHMASK = 0x000001E0;
    private static final int YEARMASK = 0x00007E00;
    private static final int HOURMASK = 0xF8000000;
    private static final int MINUTEMASK = 0x07E00000;
    private static final int SECONDSMASK = 0x001F8000;

    private static long decodeTimestamp(final byte[] data) {
        // The timestamp occupies bytes 3 to 6 of the seven-byte sample, right after the three
        // reading bytes; for example, 0x60000000 yields hour 12.
        int dateTime = readLittleEndianInt(data, 3);

        // getInstance starts from the current time, but every field down to milliseconds is then
        // set, so none of the current time remains.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The month is stored 1-based and Calendar wants 0-based, hence the -1. The hour field
        // sits in the sign bits, so the arithmetic shift is masked with 0x1F. Milliseconds are
        // set to zero, so the result is a whole second.
        calendar.set(
               ((dateTime & YEARMASK) >> 9) + 2015,
               ((dateTime & MONTHMASK) >> 5) - 1,
               ((dateTime & DAYMASK)),
               ((dateTime & HOURMASK) >> 27) & 0x1F,
               ((dateTime & MINUTEMASK) >> 21),
               ((dateTime & SECONDSMASK) >> 15));
        calendar.set(Calendar.MILLISECOND, 0);

        Date date = calendar.getTime();
        return date.getTime();
    }

    /**
     * Copies seven bytes starting at sampleIndex * 7 + sensorIndex - 1: three reading bytes, then
     * a four-byte timestamp. Index 0 with sensor 1 starts at 0, and index 2 with sensor 1 starts
     * at 14. If fewer than seven bytes remain from that offset, ByteBuffer.put throws
     * IndexOutOfBoundsException.
     */
    static AbstractSensor.Sample readSample(byte[] rawUploadAll, int sampleIndex, int sensorIndex) throws ParseException {
        int start = 0;
        byte[] data = new byte[7];
        byte[] reading = new byte[3];
        AbstractSensor.Sample sample = null;
        start = sampleIndex * 7 + sensorIndex - 1;
        ByteBuffer dataBuffer = ByteBuffer.allocate(data.length);
        data = dataBuffer.put(rawUploadAll, start, data.length).array();
        reading = ByteBuffer.allocate(reading.length).put(data, 0, reading.length).array();
        float value = decodeReading(reading);
        // A reading that decodes to 11111 returns null instead of a sample; the other two reserved
        // codes still produce samples.
        if (value != 11111.0f) {
            sample = new AbstractSensor.Sample(value, decodeTimestamp(data));
            // The flag comes from the top bit of the third reading byte, the same byte whose low
            // nibble feeds the value.
            sample.setFlag(decodeFlag(reading[2]));
        }
        return sample;
    }
}
