/*
 * Three-state setting with the values enabled, insecure and disabled.
 */
package ellebex.meride.meridelib.Configuration;

public enum VPaidMode {
    ENABLED,
    INSECURE,
    DISABLED

}
