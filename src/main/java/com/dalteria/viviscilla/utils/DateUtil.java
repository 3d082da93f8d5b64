/*
 * Turns a future epoch-millisecond timestamp into a short arrival label, measuring the remaining
 * minutes against the device clock.
 */
package com.dalteria.viviscilla.utils;

import android.content.Context;

import com.dalteria.viviscilla.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtil {

    public static String getTimeLeft(Long timestamp, Context context) {
        long mins = getTimeDistanceInMinutes(timestamp);
        // Minutes truncate toward zero, so 1 min 59 s left gives 1 and shows the arriving text, as
        // does any past time; 5 min 30 s gives "5 " plus the minutes string.
        if (mins <= 1) {
            return context.getString(R.string.arriving);
        } else {
            return String.valueOf(mins) + " " + context.getString(R.string.minutes);
        }
    }

    public static Date currentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    public static long getTimeDistanceInMinutes(long time) {

        Date currentDate = currentDate();
        long timeDistance = time - currentDate.getTime();
        return TimeUnit.MILLISECONDS.toMinutes(timeDistance);
    }
}
