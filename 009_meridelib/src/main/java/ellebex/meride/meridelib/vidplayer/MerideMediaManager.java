package ellebex.meride.meridelib.vidplayer;

import android.widget.VideoView;

/**
 * Holds the video view that plays content now; one for the whole app.
 */
public class MerideMediaManager {

    /**
     * Set by MerideVideoPlayer.startContentVideo. It stays null until content starts, which
     * isPlaying reports as not playing.
     */
    static VideoView videoView;

    public static boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }
}
