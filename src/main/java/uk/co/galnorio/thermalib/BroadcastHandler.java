/*
 * Decodes a broadcast payload for a CloudDevice: each sample is parsed, a sensor-0 sample with
 * value 8888 becomes notification 7, other samples for known sensors are counted per index, and
 * afterwards one cache-update broadcast goes out per sensor with samples.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.text.ParseException;

class BroadcastHandler {

    static void handleBroadcast(byte[] broadcast, CloudDevice device) {
        int samplesInBroadcast = CloudSoapClient.readUInt16(broadcast, 5);
        int[] sampleNumberForSensor = new int[device.getSensors().size()];
        for (int sampleIndex = 0; sampleIndex < samplesInBroadcast; sampleIndex++) {
            try {
                // A sample that fails to parse is printed and skipped; the loop goes on.
                AbstractSensor.Sample sample = CloudSoapClient.readSample(broadcast, sampleIndex,61);
                if (sample != null) {
                    if (sample.getValue() == 8888 && sample.getSensorIndex() == 0) {
                        // Notification 7 marks a checkpoint.
                        device.broadcastNotification(7, null, sample.getTimeStamp());
                        Log.e("handleBroadcast()", "Checkpoint added for "+sample.getTimeStamp());
                    } else if ((CloudDevice.CloudSensor)device.getSensor(sample.getSensorIndex()) != null) {
                        sampleNumberForSensor[sample.getSensorIndex()]++;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        for (int sensorIndex = 0; sensorIndex < sampleNumberForSensor.length; sensorIndex++) {
            if (sampleNumberForSensor[sensorIndex] > 0) {
                device.broadcastCacheUpdate(device.getSensor(sensorIndex), (byte) 4, sampleNumberForSensor[sensorIndex], System.currentTimeMillis());
            }
        }
    }
}
