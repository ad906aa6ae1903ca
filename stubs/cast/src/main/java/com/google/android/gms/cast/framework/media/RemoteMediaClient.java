/*
 * Stand-in for the Cast framework's RemoteMediaClient (served only as an AAR): keeps the loaded
 * media, its play state and position, and reports each change to its listeners as a status update.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Listener> mListeners = new ArrayList<>();
    private MediaInfo mMedia;
    private boolean mPlaying;
    private long mPosition;

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Takes effect and notifies listeners at once without any receiver; Cast's load is
     * asynchronous.
     */
    public void load(MediaInfo media, boolean autoplay, long position) {
        mMedia = media;
        mPlaying = autoplay;
        mPosition = position;
        update();
    }

    public MediaInfo getMediaInfo() {
        return mMedia;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * The position stays where load or seek left it, even while playing; Cast's estimate advances
     * with playback.
     */
    public long getApproximateStreamPosition() {
        return mPosition;
    }

    public void play() {
        mPlaying = mMedia != null;
        update();
    }

    public void pause() {
        mPlaying = false;
        update();
    }

    public void seek(long position) {
        mPosition = position;
        update();
    }

    private void update() {
        for (Listener l : new ArrayList<>(mListeners)) {
            l.onStatusUpdated();
        }
    }
}
