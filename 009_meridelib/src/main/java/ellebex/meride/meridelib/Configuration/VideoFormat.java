/*
 * Stream format choice; MerideParameter maps M3U8 to "m3u8" and others to "mp4".
 */
package ellebex.meride.meridelib.Configuration;

public enum VideoFormat {
    M3U8,
    MP4
}
