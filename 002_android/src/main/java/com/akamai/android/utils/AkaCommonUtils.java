package com.akamai.android.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class AkaCommonUtils {

    public static final String PROD = "prod";
    public static final String DEV = "dev";
    public static final String BETA = "Beta";
    public static final String MOCK = "mock";


    /**
     * Epoch milliseconds do not depend on the time zone, so "utc" only sets the calendar's fields,
     * not this value.
     */
    public static long getCurrentUTCTimeInMillis() {
        // Get a Calendar object corresponding to the current UTC time
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        // Get the time in milliseconds from the epoch
        return calendar.getTimeInMillis();
    }

}
