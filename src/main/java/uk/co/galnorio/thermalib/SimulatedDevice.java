/*
 * Adds an availability check and per-sensor simulation step and variation defaults to Device.
 */
package uk.co.galnorio.thermalib;

/**
 * A simulated device.
 */
public interface SimulatedDevice extends Device {
    class SensorParameters {
        public float readingStep = 0.1f;
        public float randomVariation = 0.2f;
    }

    boolean isAvailable();
}
