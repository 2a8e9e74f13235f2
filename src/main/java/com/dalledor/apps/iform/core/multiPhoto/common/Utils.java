package com.dalledor.apps.iform.core.multiPhoto.common;

import android.app.Activity;
import android.view.View;

/**
 * Screen helpers of the multi-photo camera.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Hides the status and navigation bars; they come back for a while on a swipe.
     */
    public static void setSystemUiOptionsForFullscreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
