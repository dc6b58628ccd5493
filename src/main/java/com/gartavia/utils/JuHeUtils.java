/*
 * Holds a single helper that reads the app's display name.
 */
package com.gartavia.utils;

import android.app.Activity;

public class JuHeUtils {

    /** The application's label from the manifest. */
    public static String getAppName(Activity activity) {
        // loadLabel falls back to the package name when the manifest sets no label.
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }
}
