/*
 * Robolectric tests drive a MerideVideoPlayer against a MediaServer created fresh for each test,
 * recording init-listener callbacks and user-action events as strings in one shared list. Each
 * test builds a player through player(), which points a MerideParameter at the server with
 * customer "acme" and a chosen embed ID and calls init. Loading finishes asynchronously, so tests
 * spin the main looper with idleUntil until a condition holds. They then check the request paths
 * the server logged, the order of recorded calls, playback state, the loading dialog and the cast
 * session.
 */
package ellebex.meride.meridelib;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ellebex.meride.mediaserver.MediaServer;
import ellebex.meride.meridelib.Configuration.MerideParameter;
import ellebex.meride.meridelib.Configuration.VideoFormat;
import ellebex.meride.meridelib.cast.ChromeCastMain;
import ellebex.meride.meridelib.cast.ExpandedControlsActivity;
import ellebex.meride.meridelib.vidplayer.MerideMediaManager;
import ellebex.meride.meridelib.vidplayer.MerideUserAction;
import ellebex.meride.meridelib.vidplayer.MerideVideoPlayer;
import ellebex.meride.meridelib.vidplayer.PlayerController;
import ellebex.meride.meridelib.webservice.listenerInterface.OnMerideInitilizeListener;

@RunWith(RobolectricTestRunner.class)
public class MerideVideoPlayerTest {
    /**
     * Closed in tearDown; its base string prefixes both the configured base URL and the expected
     * ad and media URLs.
     */
    private MediaServer server;
    /**
     * A copy-on-write list, so entries appended from callbacks can be read by the polling
     * conditions without a concurrent modification error.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Kept so a test can check it is the same object inside the media model, or change its video
     * format after init.
     */
    private MerideParameter param;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper until done holds (at most about ten seconds). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds plus idling time; each
        // round drains the main looper so posted callbacks run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the bound.
        assertTrue(done.getAsBoolean());
    }

    private MerideVideoPlayer player(String embed, boolean autoplay) {
        // Each call builds a new activity, so several players in one test each get their own
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MerideVideoPlayer player = new MerideVideoPlayer(activity, null);
        player.setMerideUserAction(new MerideUserAction() {
            @Override
            public void onEvent(int type) {
                calls.add("event " + type);
            }
        });
        // The request path combines customer and embed, e.g. "acme" and "preroll" give
        // /proxy/bulkproxynew/embedproxy_bulk.php/acme/preroll.
        param = new MerideParameter().setBaseURL(server.base).setCustomerID("acme").setEmbedID(embed)
                .setVideoFormat(VideoFormat.M3U8);
        // Autoplay is only set when asked; otherwise the setting delivered with the configuration
        // decides.
        if (autoplay) {
            param.setAutoPlay(true);
        }
        player.init(param, new OnMerideInitilizeListener() {
            public void onMerideInitilizationStart() {
                calls.add("start");
            }

            public void onMerideInitilizedSucess() {
                calls.add("success");
            }

            public void onMerideInitilizedError(String errorMsg) {
                // The message is appended with no separator, giving entries such as "errorXml
                // parsing Error".
                calls.add("error" + errorMsg);
            }

            public void noInternetConnection(String errorMsg) {
                calls.add("offline");
            }
        });
        return player;
    }

    @Test
    public void fetchesAndKeepsMediaConfiguration() throws Exception {
        MerideVideoPlayer player = player("preroll", false);
        idleUntil(() -> calls.contains("success"));
        assertEquals("/proxy/bulkproxynew/embedproxy_bulk.php/acme/preroll", server.requests.get(0));
        assertEquals("Preroll and content", player.getMediaModel().getTitle());
        assertEquals(server.base + "vast.xml?a=1", player.getMediaModel().getPreroll().getDefaultAdURL());
        assertSame(param, player.getMediaModel().getMerideParameter());
        // No content URL is set, because nothing started playing.
        assertNull(player.getCurrentUrl()); // the XML's autoplay="false"
    }

    @Test
    public void prerollAdsThenContent() throws Exception {
        MerideVideoPlayer player = player("preroll", true);
        // Four requests here are the configuration, the VAST file, and the advertiseStarted and
        // advertiseEnded pings.
        idleUntil(() -> player.getCurrentUrl() != null && server.requests.size() == 4);
        // The ad events 106, 108 and 110 come only after init success, in this exact order.
        assertEquals(Arrays.asList("start", "success", "event 106", "event 108", "event 110"), calls);
        assertEquals(server.base + "v/master.m3u8", player.getCurrentUrl());
        assertTrue(MerideMediaManager.isPlaying());
        assertEquals("/vast.xml?a=1", server.requests.get(1));
        assertTrue(server.requests.containsAll(Arrays.asList("/stat?event=advertiseStarted&id=123",
                "/stat?event=advertiseEnded&id=123")));
    }

    @Test
    public void failedAdIsPingedToStaturlAndContentPlays() throws Exception {
        MerideVideoPlayer player = player("badad", false);
        String ping = "/stat?c=acme&event=advertiseEmptyOrOnError&id=124";
        // The "badad" configuration yields an ad that fails; the player pings its stat URL with
        // customer and ad id, reports event 109, and still plays the content.
        idleUntil(() -> player.getCurrentUrl() != null && server.requests.contains(ping));
        assertTrue(calls.contains("event 109"));
    }

    @Test
    public void failuresReachTheInitListener() throws Exception {
        player("broken", false);
        player("absent", false);
        // Both failing players add "start" and one error each, four entries in all.
        idleUntil(() -> calls.size() == 4);
        assertTrue(calls.containsAll(Arrays.asList("errorXml parsing Error", "error something went wrong ")));
        Context app = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        // With no active network the next init reports offline at once; index 4 is its "start",
        // and index 5 is read without idling the looper.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        player("preroll", false);
        assertEquals("offline", calls.get(5));
    }

    @Test
    public void loadingDialogUntilTheConfigurationArrives() throws Exception {
        player("preroll", false);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Title and message are joined so one comparison covers both texts.
        assertEquals("Media data: Loading…", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        idleUntil(() -> calls.contains("success"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void controllerPausesPlaysAndGoesFullscreenOnce() throws Exception {
        MerideVideoPlayer player = player("preroll", true);
        idleUntil(() -> player.getCurrentUrl() != null);
        PlayerController controller = new PlayerController(player);
        controller.pause();
        assertFalse(MerideMediaManager.isPlaying());
        controller.play();
        assertTrue(MerideMediaManager.isPlaying());
        controller.requestFullscreen();
        // A second request leaves fullscreen on rather than toggling it off.
        controller.requestFullscreen();
        assertTrue((((Activity) player.getContext()).getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void appPausesAndResumesThePreroll() throws Exception {
        MerideVideoPlayer player = player("preroll", true);
        // Replacing the action listener after init still catches every event, since the
        // configuration has not loaded yet.
        player.setMerideUserAction(type -> {
            calls.add("event " + type);
            if (type == 108) {
                // Pausing the ads from inside the 108 callback holds back the content until
                // resume, so the URL stays null meanwhile.
                player.getAdsController().pause();
            }
        });
        idleUntil(() -> calls.contains("event 108"));
        assertNull(player.getCurrentUrl());
        player.getAdsController().resume();
        idleUntil(() -> player.getCurrentUrl() != null);
        // After resume the ad completes, and 110 is the last event recorded.
        assertEquals("event 110", calls.get(calls.size() - 1));
    }

    @Test
    public void castsTheCurrentMediaToTheSelectedRoute() throws Exception {
        MerideVideoPlayer player = player("preroll", true);
        // Changed after init on the shared parameter; the cast content type "video/mp4" shows the
        // format is read when casting starts.
        param.setVideoFormat(VideoFormat.MP4);
        Activity activity = (Activity) player.getContext();
        activity.setContentView(player);
        View button = player.findViewById(R.id.media_route_button);
        // The route button becomes visible once a cast route is available, which must happen
        // before a route can be selected.
        idleUntil(() -> player.getCurrentUrl() != null && button.getVisibility() == View.VISIBLE);
        MediaRouter router = MediaRouter.getInstance(activity);
        // Selecting the first route starts a cast session loaded with the current URL and title,
        // and opens the expanded controls activity.
        router.selectRoute(router.getRoutes().get(0));
        RemoteMediaClient client = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient();
        assertEquals(player.getCurrentUrl(), client.getMediaInfo().getContentId());
        assertEquals("video/mp4", client.getMediaInfo().getContentType());
        assertEquals("Preroll and content", client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(ExpandedControlsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ChromeCastMain cast = player.getChromeCastMain();
        cast.pause();
        // The position is in milliseconds, so 30000 is thirty seconds into the stream.
        cast.seekTo(30000);
        assertFalse(client.isPlaying());
        assertEquals(30000, client.getApproximateStreamPosition());
        cast.disconnectSession();
        assertNull(CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession());
        // Ending the session brings the local player view back.
        assertEquals(View.VISIBLE, player.videoPlayerWithAdPlayback.getVisibility());
    }

    @Test
    public void castingBeforeTheContentOrWithoutAPoster() throws Exception {
        MerideVideoPlayer player = player("preroll", false);
        Activity activity = (Activity) player.getContext();
        activity.setContentView(player);
        View button = player.findViewById(R.id.media_route_button);
        idleUntil(() -> calls.contains("success") && button.getVisibility() == View.VISIBLE);
        // The route is selected before any content URL exists, and the local player view stays
        // visible.
        assertNull(player.getCurrentUrl());
        MediaRouter router = MediaRouter.getInstance(activity);
        router.selectRoute(router.getRoutes().get(0));
        assertEquals(View.VISIBLE, player.videoPlayerWithAdPlayback.getVisibility());
        // Unselected so the next player's cast starts a new session.
        router.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);

        // Uses the "badad" configuration; the cast still carries this player's current URL as its
        // content id.
        MerideVideoPlayer posterless = player("badad", false);
        ((Activity) posterless.getContext()).setContentView(posterless);
        idleUntil(() -> posterless.getCurrentUrl() != null);
        router.selectRoute(router.getRoutes().get(0));
        assertEquals(posterless.getCurrentUrl(), CastContext.getSharedInstance(activity).getSessionManager()
                .getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId());
    }
}
