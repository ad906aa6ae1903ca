/*
 * Keeps an in-memory index of feeds: id to URL, URL to id, and the set of URLs whose resources are
 * marked ready. init loads it from the feeds content provider, and the other methods keep it in
 * step from any thread, all guarded by the instance monitor. isURLCachedAndReady reports every URL
 * as ready until init has finished loading.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.db.AnaProviderContract;

import java.util.HashMap;
import java.util.HashSet;

class AkaFeedManager {

    private final HashMap<String, String> mIdToUrlMap = new HashMap<>(100);
    private final HashSet<String> mCachedAndReadySet = new HashSet<>(100);
    private final HashMap<String, String> mUrlToIdMap = new HashMap<>(100);
    /**
     * Set only after init's load loop ends, and also read under the monitor.
     */
    private volatile boolean mInitialized;

    // synchronized the insert, update remove as it will be called from other threads too

    public void init(Context ctx) {
        // get values from db
        Cursor cursor = ctx.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                                                       new String[]{"_id", "url",
                                                                    "resourceready"}, null, null, null);

        // init adds to whatever the maps already hold and does not clear them first. A null cursor
        // still marks the manager initialized, with empty maps.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    String url = cursor.getString(1);
                    // Only the stored value 1 counts as ready.
                    boolean cached = cursor.getInt(2) == 1;

                    // The lock is taken per row rather than for the whole load, so other threads
                    // can insert or update between rows.
                    synchronized (this) {
                        mIdToUrlMap.put(id, url);
                        mUrlToIdMap.put(url, id);

                        if (cached) {
                            mCachedAndReadySet.add(url);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        synchronized (this) {
            mInitialized = true;
        }
    }

    /**
     * Adds the mapping without marking it ready. A second uid for an existing url replaces that
     * url's entry in mUrlToIdMap, while the first uid keeps its own url mapping.
     */
    public void insert(String uid, String url) {
        synchronized (this) {
            mIdToUrlMap.put(uid, url);
            mUrlToIdMap.put(url, uid);
        }
    }

    public void removeFeedWithID(String uid) {
        synchronized (this) {
            String url = mIdToUrlMap.get(uid);
            if (url != null) {
                mIdToUrlMap.remove(uid);
                mUrlToIdMap.remove(url);
                mCachedAndReadySet.remove(url);
            }
        }
    }

    /**
     * Ignored for an id the manager does not know, because the ready set is keyed by the URL found
     * through the id.
     */
    public void updateResourceReady(String uid, boolean ready) {
        synchronized (this) {
            String url = mIdToUrlMap.get(uid);
            if (url != null) {
                if (ready) {
                    mCachedAndReadySet.add(url);
                } else {
                    mCachedAndReadySet.remove(url);
                }
            }
        }
    }

    /*
        Before init is done every url counts as cached and ready; afterwards only urls in the ready set do
     */

    boolean isURLCachedAndReady(final String url) {
        synchronized (this) {
            return !mInitialized || mCachedAndReadySet.contains(url);
        }
    }

    /**
     * Returns null for an unknown url.
     */
    public synchronized String getFeedID(String url) {
        return mUrlToIdMap.get(url);
    }

    /**
     * Does not reset mInitialized, so once init has run, isURLCachedAndReady returns false for
     * every url until updateResourceReady marks one ready again.
     */
    public void clearAll() {
        synchronized (this) {
            mIdToUrlMap.clear();
            mCachedAndReadySet.clear();
            mUrlToIdMap.clear();
        }
    }
}
