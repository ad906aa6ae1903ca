package ellebex.meride.meridelib.vidplayer;

/**
 * Receives the player's user-action and ad event codes (see MerideUserActionStandard).
 */
public interface MerideUserAction {
    /**
     * type is a MerideUserActionStandard code. The player drops events while no listener is set.
     */
    void onEvent(int type);
}
