/*
 * Fetches a playlist with an HTTP GET through the shared ApiCaller, parses the response body as an
 * extended M3U playlist, and reports the result to an M3u8ParserCallback. A failed request, a
 * parse exception and a null playlist all lead to the same onError call with one generic
 * exception.
 */
package ellebex.meride.meridelib.webservice.Parser;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.Playlist;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import ellebex.meride.meridelib.webservice.listenerInterface.ApiCallerListener;
import ellebex.meride.meridelib.webservice.network.ApiCaller;

public class M3u8Parser {
    public static final String TAG = "M3u8Parser";

    public static void parseM3u8(final String url, final M3u8ParserCallback cb) {
        ApiCaller.getInstance().executeGETApi(url, new ApiCallerListener() {
            @Override
            public void onTaskComplete(String result) {
                // The response text is wrapped in an in-memory stream because PlaylistParser reads
                // from an InputStream rather than from a String.
                InputStream input = new ByteArrayInputStream(result.getBytes());
                PlaylistParser parser = new PlaylistParser(input, Format.EXT_M3U, Encoding.UTF_8);

                Playlist playlist;
                try {
                    playlist = parser.parse();
                    if (playlist != null)
                        cb.onSuccess(playlist);
                    else
                        onParseError(cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    onParseError(cb);
                }
            }

            @Override
            public void onTaskError(String result) {
                onParseError(cb);
            }
        });
    }

    /**
     * Every failure path ends here, so the callback cannot tell a network error from a parse
     * error.
     */
    private static void onParseError(M3u8ParserCallback cb) {
        cb.onError(new Exception(" Unable to Parse playlist "));
    }

    public interface M3u8ParserCallback {
        void onSuccess(Playlist xmlList);

        void onError(Exception error);
    }


}
