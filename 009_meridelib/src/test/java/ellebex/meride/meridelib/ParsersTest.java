/*
 * Checks two parsers. M3u8Parser fetches a playlist from a local MediaServer and reports through
 * callbacks, and Parser.parseMediaXML turns an embed XML string into a MediaModel.
 */
package ellebex.meride.meridelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iheartradio.m3u8.data.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ellebex.meride.mediaserver.MediaServer;
import ellebex.meride.meridelib.webservice.Model.MediaModel;
import ellebex.meride.meridelib.webservice.Parser.M3u8Parser;
import ellebex.meride.meridelib.webservice.Parser.Parser;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void hlsPlaylistFromServer() throws Exception {
        // A list that is safe to share between threads, since the test thread polls its size while
        // the callbacks add to it.
        final List<Object> results = new CopyOnWriteArrayList<>();
        M3u8Parser.M3u8ParserCallback cb = new M3u8Parser.M3u8ParserCallback() {
            public void onSuccess(Playlist playlist) {
                results.add(playlist);
            }

            public void onError(Exception error) {
                results.add(error.getMessage());
            }
        };
        try (MediaServer server = new MediaServer(0)) {
            M3u8Parser.parseM3u8(server.base + "v/master.m3u8", cb);
            MerideVideoPlayerTest.idleUntil(() -> results.size() == 1);
            // Started only after the first result arrived, so index 0 holds the playlist and index
            // 1 the error message.
            M3u8Parser.parseM3u8(server.base + "v/absent.m3u8", cb);
            MerideVideoPlayerTest.idleUntil(() -> results.size() == 2);
        }
        Playlist master = (Playlist) results.get(0);
        assertEquals(720, master.getMasterPlaylist().getPlaylists().get(0).getStreamInfo().getResolution().height);
        assertEquals(360, master.getMasterPlaylist().getPlaylists().get(1).getStreamInfo().getResolution().height);
        // The leading and trailing spaces are part of the message the parser reports.
        assertEquals(" Unable to Parse playlist ", results.get(1));
    }

    @Test
    public void sharedTagsGoToTheOpenElementAndOnlyTrueIsTrue() throws Exception {
        // 'TRUE' counts as true while 'yes' does not. default and poster appear under both preroll
        // and video, and each goes to whichever of those elements is open.
        MediaModel m = Parser.getInstance().parseMediaXML("<embed autoplay='TRUE' seekable='yes'>"
                + "<preroll><default>ad</default><poster>adp</poster></preroll>"
                + "<video live='true'><default>v</default><poster>vp</poster></video>"
                + "<meride staturl='s'/></embed>");
        assertTrue(m.isAutoplay());
        assertFalse(m.isSeekable());
        assertTrue(m.getVideo().isLive());
        assertEquals("ad adp v vp", m.getPreroll().getDefaultAdURL() + " " + m.getPreroll().getPoster()
                + " " + m.getVideo().getDefaultVideoURL() + " " + m.getVideo().getPoster());
        assertNull(m.getAnalyticsData()); // a meride outside analytics is dropped
    }
}
