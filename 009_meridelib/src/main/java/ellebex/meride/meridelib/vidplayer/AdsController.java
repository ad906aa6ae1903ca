/*
 * Thin wrapper handed to the player once the IMA ads manager is ready; it forwards pause and
 * resume only when it holds a non-null manager.
 */
package ellebex.meride.meridelib.vidplayer;

import com.google.ads.interactivemedia.v3.api.AdsManager;

public class AdsController {

    AdsManager adsManager;

    public AdsController(AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    public void resume() {
        if (null != adsManager) {
            adsManager.resume();
        }
    }

    public void pause() {
        if (null != adsManager) {
            adsManager.pause();
        }
    }
}
