package ellebex.meride.meridelib.vidplayer;

/**
 * Event codes for user actions and ad events of the player.
 */
public interface MerideUserActionStandard extends MerideUserAction {

    /**
     * The event code of on click start video.
     */
    int ON_CLICK_START_THUMB = 101;
    int ON_CLICK_BLANK = 102;
    int ON_CLICK_START_WIFIDIALOG = 103;
    int ADS_MANAGER_READY = 106;

    int AD_CLICKED = 107;
    int AD_STARTED = 108;
    int AD_ERROR = 109;
    int AD_ENDED = 110;
}
