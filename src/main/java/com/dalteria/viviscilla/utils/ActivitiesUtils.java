/*
 * Converts dp to pixels with the system display density: 16 dp at density 3.0 gives 48 px.
 */
package com.dalteria.viviscilla.utils;

import android.content.res.Resources;

public class ActivitiesUtils {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
