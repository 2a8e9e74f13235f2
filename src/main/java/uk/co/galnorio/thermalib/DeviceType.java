package uk.co.galnorio.thermalib;

/**
 * There is value in being able to identify the type of device as
 * precisely as possible, in order to be able to make details available about
 * what it is. It is possible to provide the more precise classification as a
 * more detailed "native" type and a more abstract, "generic" type, to allow
 * some degree of uniform treatment for developers that do not wish to consider
 * the details of each device type.
 */
public enum DeviceType {
    /**
     * The major and minor constructor arguments are not kept; each constant stores only its
     * display name.
     */
    UNKNOWN("Unknown", 0xff, 0),
    BT_ONE("BlueTherm\u00AE One", 1, 9),
    Q_BLUE("ThermaQ\u00AE Blue", 1, 41),
    PEN_BLUE("Thermapen\u00AE Blue", 1, 1),
    WIFI_Q("ThermaQ\u00AE WiFi", 2, 58),
    WIFI_TD("ThermaData\u00AE WiFi", 2, 58),
    RT_BLUE("RayTemp Blue", 1, 13),
    SIMULATED("Simulated", 0x80, 0);

    /**
     * This returns the display name, trademark sign included, instead of the constant name.
     */
    @Override
    public String toString() { return description; }

    private final String description;

    DeviceType(String description, int major, int minor) {
        this.description = description;
    }
}
