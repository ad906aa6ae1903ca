/*
 * Stand-in for Google Cast's MediaMetadata (served only as an AAR).
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    final int mMediaType;
    final Bundle mValues = new Bundle();
    final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Any key is stored; Cast throws for a predefined key of non-string type.
     */
    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    public String getString(String key) {
        return mValues.getString(key);
    }

    public List<WebImage> getImages() {
        return mImages;
    }
}
