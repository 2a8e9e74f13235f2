/*
 * Holds an id and secret UUID, both null until set; isComplete is true only when both are set.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.util.UUID;

class CloudKey {
    UUID cloudKeyId = null;
    UUID cloudKeySecret = null;
    CloudKey(){
        Log.d("CloudKey", "Cloud Key Created");
    }

    boolean isComplete(){
        return cloudKeyId != null && cloudKeySecret != null;
    }
}
