/*
 * Stateless screen checks, read from the given context's current resources.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.content.Context;
import android.util.DisplayMetrics;

final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A tablet is a screen whose shorter side is 600dp or more.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels when held upright (its shorter side), so that it does not
     * change with the orientation.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
