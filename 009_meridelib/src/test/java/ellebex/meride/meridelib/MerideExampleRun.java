/*
 * Boots an example Activity under Robolectric that creates a MerideVideoPlayer, registers itself
 * as both the init listener and the user-action receiver, and starts the player against a local
 * MediaServer. The base URL and embed id come from the Intent. run takes one preroll embed through
 * ad pause and resume, content start, an HLS quality list, PlayerController play, pause and
 * fullscreen, and a cast session. It then starts two embeds that fail and one while offline,
 * printing each step instead of asserting, and ends by printing the requests the server received.
 */
package ellebex.meride.meridelib;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ellebex.meride.mediaserver.MediaServer;
import ellebex.meride.meridelib.Configuration.MerideParameter;
import ellebex.meride.meridelib.Configuration.VideoFormat;
import ellebex.meride.meridelib.Util.Constants;
import ellebex.meride.meridelib.cast.ChromeCastMain;
import ellebex.meride.meridelib.cast.ExpandedControlsActivity;
import ellebex.meride.meridelib.vidplayer.MerideMediaManager;
import ellebex.meride.meridelib.vidplayer.MerideUserAction;
import ellebex.meride.meridelib.vidplayer.MerideUserActionStandard;
import ellebex.meride.meridelib.vidplayer.MerideVideoPlayer;
import ellebex.meride.meridelib.vidplayer.PlayerController;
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
        String embed;
        /**
         * adPaused and error are set from callbacks and polled by run through idleUntil to know
         * when to move on.
         */
        boolean adPaused;
        String error;
        ProgressDialog loading;
        boolean loadingShown;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            embed = getIntent().getStringExtra("embed");
            player = new MerideVideoPlayer(this, null);
            setContentView(player);
            player.setMerideUserAction(this);
            // Autoplay is set explicitly, so playback starts as soon as the configuration arrives,
            // whatever the server's flag says. M3U8 makes the player take the default URL rather
            // than the mp4 one.
            player.init(new MerideParameter().setBaseURL(getIntent().getStringExtra("baseURL"))
                    .setCustomerID("acme").setEmbedID(embed).setVideoFormat(VideoFormat.M3U8)
                    .setAutoPlay(true), this);
            // Read right after init, this is the progress dialog init showed. In the offline case
            // init shows none, so an earlier dialog comes back.
            loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            loadingShown = loading.isShowing();
        }

        public void onMerideInitilizationStart() {
            System.out.println("example: initialisation of embed " + embed + " started");
        }

        public void onMerideInitilizedSucess() {
            System.out.println("example: media configuration: " + player.getMediaModel().getTitle());
        }

        public void onMerideInitilizedError(String errorMsg) {
            error = errorMsg;
            System.out.println("example: error for embed " + embed + ": '" + errorMsg + "'");
        }

        public void noInternetConnection(String errorMsg) {
            System.out.println("example: offline: " + errorMsg);
        }

        public void onEvent(int type) {
            System.out.println("example: player event " + type);
            // Pausing here lets run check that the preroll stays paused until the app resumes it;
            // this needs the controller stored by onAdsManagerReady before this event arrives.
            if (type == MerideUserActionStandard.AD_STARTED) {
                player.getAdsController().pause();
                adPaused = true;
                System.out.println("example: ads: the app paused the preroll");
            }
        }
    }

    private static ExampleActivity start(MediaServer server, String embed) {
        Intent intent = new Intent().putExtra("baseURL", server.base).putExtra("embed", embed);
        // setup() runs create, start and resume, so init has already been called and its request
        // sent when this returns.
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    private static boolean fullscreen(Activity activity) {
        // Reads the window flag bit that the player's fullscreen toggle sets and clears.
        return (activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void run() throws Exception {
        try (MediaServer server = new MediaServer(0)) {
            final ExampleActivity activity = start(server, "preroll");
            ProgressDialog dialog = activity.loading;
            System.out.println("example: loading dialog '" + shadowOf(dialog).getTitle() + "' / '"
                    + shadowOf(dialog).getMessage() + "' shown while loading: " + activity.loadingShown);
            MerideVideoPlayerTest.idleUntil(() -> activity.adPaused);
            // Sleeps, then runs any pending main-looper work, so the print after this shows
            // whether content has started while the ad was paused; a null URL means it has not.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("example: ads: 200 ms later, still paused, content URL " + activity.player.getCurrentUrl());
            // After resuming, run waits for currentUrl, which only startContentVideo sets.
            activity.player.getAdsController().resume();
            System.out.println("example: ads: the app resumed the preroll");
            MerideVideoPlayerTest.idleUntil(() -> activity.player.getCurrentUrl() != null);
            System.out.println("example: playing " + activity.player.getCurrentUrl() + "; loading dialog still shown: "
                    + dialog.isShowing());
            // A one-element array, because the anonymous callback can only capture effectively
            // final locals yet must hand back the playlist.
            final Playlist[] hls = new Playlist[1];
            M3u8Parser.parseM3u8(activity.player.getCurrentUrl(), new M3u8Parser.M3u8ParserCallback() {
                public void onSuccess(Playlist playlist) {
                    hls[0] = playlist;
                }

                public void onError(Exception error) {
                    System.out.println("example: " + error.getMessage());
                }
            });
            MerideVideoPlayerTest.idleUntil(() -> hls[0] != null);
            for (PlaylistData p : hls[0].getMasterPlaylist().getPlaylists()) {
                int h = p.getStreamInfo().getResolution().height;
                // A height at or above Constants.HD_VALUE prints Constants.HD_TEXT; a lower one
                // prints the number followed by Constants.PIXEL.
                System.out.println("example: quality " + (h >= Constants.HD_VALUE ? Constants.HD_TEXT : h + Constants.PIXEL));
            }

            PlayerController controller = new PlayerController(activity.player);
            // Each pair of isPlaying readings brackets one controller call and reads the VideoView
            // that startContentVideo registered in MerideMediaManager.
            boolean before = MerideMediaManager.isPlaying();
            controller.pause();
            System.out.println("example: controller pause(): playing " + before + " -> " + MerideMediaManager.isPlaying());
            before = MerideMediaManager.isPlaying();
            controller.play();
            System.out.println("example: controller play(): playing " + before + " -> " + MerideMediaManager.isPlaying());
            // Toggles once and records the state, then toggles again, so the print shows the first
            // state and whether the second call switches it back.
            controller.requestFullscreen();
            before = fullscreen(activity);
            controller.requestFullscreen();
            System.out.println("example: controller requestFullscreen(): fullscreen " + before + ", again: " + fullscreen(activity));

            MediaRouter router = MediaRouter.getInstance(activity);
            // Takes the first route the router lists; if the list is empty, get(0) throws.
            MediaRouter.RouteInfo route = router.getRoutes().get(0);
            System.out.println("example: cast: route '" + route.getName() + "' found, route button shown: "
                    + (activity.player.findViewById(R.id.media_route_button).getVisibility() == View.VISIBLE));
            router.selectRoute(route);
            // The session's RemoteMediaClient exists only once selecting the route has started a
            // cast session, and the next prints read what it holds.
            RemoteMediaClient client = CastContext.getSharedInstance(activity).getSessionManager()
                    .getCurrentCastSession().getRemoteMediaClient();
            MediaInfo media = client.getMediaInfo();
            System.out.println("example: cast: session started, receiver loaded " + media.getContentId() + " ("
                    + media.getContentType() + ") '" + media.getMetadata().getString(MediaMetadata.KEY_TITLE)
                    + "' poster " + media.getMetadata().getImages().get(0).getUrl() + ", playing " + client.isPlaying()
                    + "; player's video shown: " + (activity.player.videoPlayerWithAdPlayback.getVisibility() == View.VISIBLE));
            // The next Activity the player started is built from its Intent so that the options
            // menu of that screen can be inspected.
            Intent expanded = shadowOf(activity).getNextStartedActivity();
            Activity controls = Robolectric.buildActivity(ExpandedControlsActivity.class, expanded).setup().get();
            MenuItem castItem = shadowOf(controls).getOptionsMenu().findItem(R.id.media_route_menu_item);
            System.out.println("example: cast: status update opened " + expanded.getComponent().getShortClassName()
                    + ", cast button in its menu: " + (castItem != null && castItem.isVisible()));
            ChromeCastMain cast = activity.player.getChromeCastMain();
            // Each ChromeCastMain call is followed by a reading from the same RemoteMediaClient,
            // so each print shows the effect on the receiver; seek positions are in milliseconds.
            cast.pause();
            System.out.println("example: cast: pause() -> receiver playing " + client.isPlaying());
            cast.resume();
            System.out.println("example: cast: resume() -> receiver playing " + client.isPlaying());
            cast.seekTo(30000);
            System.out.println("example: cast: seekTo(30000) -> receiver at " + client.getApproximateStreamPosition() + " ms");
            cast.disconnectSession();
            System.out.println("example: cast: disconnectSession() -> session "
                    + CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession()
                    + ", player's video shown: " + (activity.player.videoPlayerWithAdPlayback.getVisibility() == View.VISIBLE));

            // Two more Activities ask for the embeds "absent" and "broken", and both must report
            // through onMerideInitilizedError before the run goes on.
            final ExampleActivity absent = start(server, "absent");
            final ExampleActivity broken = start(server, "broken");
            MerideVideoPlayerTest.idleUntil(() -> absent.error != null && broken.error != null);
            // With the active network cleared, the last start takes init's offline branch and
            // sends no request.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            start(server, "preroll");
            // The pause gives any outstanding server work time to finish before the request log is
            // printed.
            Thread.sleep(200);
            System.out.println("example: server saw " + server.requests);
        }
    }
}
