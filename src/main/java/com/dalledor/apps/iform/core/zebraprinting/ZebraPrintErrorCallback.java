/*
 * A callback with one method, onError, which is handed a ZebraPrintError.
 */
package com.dalledor.apps.iform.core.zebraprinting;

public interface ZebraPrintErrorCallback {
    void onError(ZebraPrintError error);
}
