package uk.co.galnorio.thermalib;

import android.util.Log;

/** The library's log, written to the Android log. */
class ThermaLog {
    void info(String tag, String message) {
        Log.i(tag, message);
    }

    void error(String tag, String message) {
        Log.e(tag, message);
    }
}
