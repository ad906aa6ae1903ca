/*
 * Stand-in for Google Cast's CastMediaControlIntent (served only as an AAR).
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
