package com.dalteria.viviscilla.utils;

import android.content.Context;
import android.util.Log;

/** Nessun servizio di analytics è qui: schermate ed eventi finiscono nel log. */
public class AnalyticsUtils {

    private static final String TAG = "Analytics";

    public static void trackAnalyticsScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void logAnalyticsEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }
}
