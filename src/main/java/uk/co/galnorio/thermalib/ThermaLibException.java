/*
 * Checked exception carrying only a message, declared by Device.requestConnection.
 */
package uk.co.galnorio.thermalib;

public class ThermaLibException extends Exception {
    public ThermaLibException(String msg) {
        super(msg);
    }
}
