package ellebex.meride.meridelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ellebex.meride.meridelib.Configuration.MerideParameter;
import ellebex.meride.meridelib.Configuration.VideoFormat;
import ellebex.meride.meridelib.Util.Constants;
import ellebex.meride.meridelib.vidplayer.MerideUserAction;
import ellebex.meride.meridelib.vidplayer.MerideVideoPlayer;
import ellebex.meride.meridelib.webservice.Parser.M3u8Parser;
import ellebex.meride.meridelib.webservice.listenerInterface.OnMerideInitilizeListener;

/**
 * Example start: an Activity hosting the player against the stand-in media server, booted under
 * Robolectric. Run with: mvn -B -pl 009_meridelib test -Dtest=MerideExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class MerideExampleRun {

    /** The example host app's Activity. */
    public static class ExampleActivity extends Activity implements OnMerideInitilizeListener, MerideUserAction {
        MerideVideoPlayer player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            player = new MerideVideoPlayer(this, null);
            setContentView(player);
            player.setMerideUserAction(this);
            player.init(new MerideParameter().setBaseURL(getIntent().getStringExtra("baseURL"))
                    .setCustomerID("acme").setEmbedID("preroll").setVideoFormat(VideoFormat.M3U8)
                    .setAutoPlay(true), this);
        }

        public void onMerideInitilizationStart() {
            System.out.println("example: initialisation started");
        }

        public void onMerideInitilizedSucess() {
            System.out.println("example: media configuration: " + player.getMediaModel().getTitle());
        }

        public void onMerideInitilizedError(String errorMsg) {
            System.out.println("example: error: " + errorMsg);
        }

        public void noInternetConnection(String errorMsg) {
            System.out.println("example: offline: " + errorMsg);
        }

        public void onEvent(int type) {
            System.out.println("example: player event " + type);
        }
    }

    @Test
    public void run() throws Exception {
        try (MediaServer server = new MediaServer()) {
            Intent intent = new Intent().putExtra("baseURL", server.base);
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            MediaServer.idleUntil(() -> activity.player.getCurrentUrl() != null);
            System.out.println("example: playing " + activity.player.getCurrentUrl());
            final Playlist[] hls = new Playlist[1];
            M3u8Parser.parseM3u8(activity.player.getCurrentUrl(), new M3u8Parser.M3u8ParserCallback() {
                public void onSuccess(Playlist playlist) {
                    hls[0] = playlist;
                }

                public void onError(Exception error) {
                    System.out.println("example: " + error.getMessage());
                }
            });
            MediaServer.idleUntil(() -> hls[0] != null);
            for (PlaylistData p : hls[0].getMasterPlaylist().getPlaylists()) {
                int h = p.getStreamInfo().getResolution().height;
                System.out.println("example: quality " + (h >= Constants.HD_VALUE ? Constants.HD_TEXT : h + Constants.PIXEL));
            }
            Thread.sleep(200);
            System.out.println("example: server saw " + server.requests);
        }
    }
}
