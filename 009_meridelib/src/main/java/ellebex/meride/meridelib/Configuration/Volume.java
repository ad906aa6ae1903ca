package ellebex.meride.meridelib.Configuration;

/**
 * Volume the player starts with.
 */
public enum Volume {
    /**
     * Only two states; no volume level in between.
     */
    MUTE,
    UNMUTE
}
