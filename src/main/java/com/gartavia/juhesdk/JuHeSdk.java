/*
 * Eagerly created singleton that holds one reference to the game's current activity. The reference
 * is null until setCurrentActivity runs, and each later call replaces it.
 */
package com.gartavia.juhesdk;

import android.app.Activity;

/**
 * A plain stand-in for the JuHe aggregator's entry point, which is not part of this channel
 * plug-in. It only keeps the game's current activity, which the host sets.
 */
public class JuHeSdk {

    private static final JuHeSdk INSTANCE = new JuHeSdk();

    private Activity currentActivity;

    public static JuHeSdk getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
