/*
 * Exposes play, pause and fullscreen commands by simulating clicks on the player's own buttons, so
 * they take the same path as a user tap.
 */
package ellebex.meride.meridelib.vidplayer;

public class PlayerController {

    MerideVideoPlayer merideVideoPlayer;
    public PlayerController(MerideVideoPlayer merideVideoPlayer) {
        this.merideVideoPlayer = merideVideoPlayer;
    }

    public void play() {
        // startButton toggles playback, so this check keeps play from pausing a running video, and
        // the check in pause keeps it from starting one.
        if(!MerideMediaManager.isPlaying()){
            merideVideoPlayer.startButton.performClick();
        }
    }

    public void pause() {
        if(MerideMediaManager.isPlaying()){
            merideVideoPlayer.startButton.performClick();
        }
    }

    public void requestFullscreen() {
        // already in fullscreen
        if(merideVideoPlayer.currentScreen == 2) {
            return;
        }
        merideVideoPlayer.fullscreenButton.performClick();
    }
}
