/*
 * Turns pinch gestures into the camera zoom. initZoomParameters reads the camera's maximum and
 * clamps the current zoom, which restoreInstanceState may have set from the bundle. Each onScale
 * multiplies the zoom by the gesture factor, clamps it, passes it to Camera2Controller.setZoom and
 * writes the rounded value on one of the two buttons.
 */
package com.dalledor.apps.iform.core.multiPhoto;

import android.os.Bundle;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import java.util.Locale;

/**
 * Pinch zoom of the multi-photo camera: keeps the zoom between 1x and the camera's maximum,
 * applies it to the controller and shows it on the 1x/2x buttons. The zoom survives rotation
 * under stateKey.
 */
public class ZoomScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final Camera2Controller cameraController;
    private final TextView btn1x;
    private final TextView btn2x;
    private final String stateKey;
    private double zoom = 1.0;
    private double maxZoom = 1.0;

    public ZoomScaleGestureListener(Camera2Controller cameraController, TextView btn1x, TextView btn2x, String stateKey) {
        this.cameraController = cameraController;
        this.btn1x = btn1x;
        this.btn2x = btn2x;
        this.stateKey = stateKey;
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            zoom = savedInstanceState.getDouble(stateKey, 1.0);
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putDouble(stateKey, zoom);
    }

    public void initZoomParameters(String cameraId) {
        maxZoom = cameraController.getMaxZoom(cameraId);
        // A saved zoom of 3.0 on a camera whose maximum is 2.5 becomes 2.5.
        zoom = Math.min(Math.max(zoom, 1.0), maxZoom);
    }

    public double getZoom() {
        return zoom;
    }

    public void reset() {
        zoom = 1.0;
        btn1x.setText(formatZoomLabel(1.0));
        btn2x.setText(formatZoomLabel(2.0));
    }

    public CharSequence formatZoomLabel(double value) {
        // Whole values print as "2x" and others with one decimal, as in "1.5x"; Locale.US keeps
        // the decimal separator a dot.
        return value == Math.floor(value)
                ? String.format(Locale.US, "%dx", (int) value)
                : String.format(Locale.US, "%.1fx", value);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The scale factor is relative to the previous event, so zoom values compound: 1.2 then
        // 1.25 gives 1.5.
        zoom = Math.min(Math.max(zoom * detector.getScaleFactor(), 1.0), maxZoom);
        cameraController.setZoom(zoom);
        TextView label = zoom < 2.0 ? btn1x : btn2x;
        // Below 2x the value goes on the 1x button, otherwise on the 2x button. A zoom of 1.46
        // rounds to 15 / 10.0 = 1.5 and reads "1.5x".
        label.setText(formatZoomLabel(Math.round(zoom * 10) / 10.0));
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
