package ellebex.meride.meridelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ellebex.meride.meridelib.Configuration.MerideParameter;
import ellebex.meride.meridelib.Configuration.VideoFormat;
import ellebex.meride.meridelib.vidplayer.MerideMediaManager;
import ellebex.meride.meridelib.vidplayer.MerideUserAction;
import ellebex.meride.meridelib.vidplayer.MerideVideoPlayer;
import ellebex.meride.meridelib.webservice.listenerInterface.OnMerideInitilizeListener;

@RunWith(RobolectricTestRunner.class)
public class MerideVideoPlayerTest {
    private MediaServer server;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private MerideParameter param;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MerideVideoPlayer player(String embed, boolean autoplay) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MerideVideoPlayer player = new MerideVideoPlayer(activity, null);
        player.setMerideUserAction(new MerideUserAction() {
            @Override
            public void onEvent(int type) {
                calls.add("event " + type);
            }
        });
        param = new MerideParameter().setBaseURL(server.base).setCustomerID("acme").setEmbedID(embed)
                .setVideoFormat(VideoFormat.M3U8);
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
        MediaServer.idleUntil(() -> calls.contains("success"));
        assertEquals("/proxy/bulkproxynew/embedproxy_bulk.php/acme/preroll", server.requests.get(0));
        assertEquals("Preroll and content", player.getMediaModel().getTitle());
        assertEquals(server.base + "vast.xml?a=1", player.getMediaModel().getPreroll().getDefaultAdURL());
        assertSame(param, player.getMediaModel().getMerideParameter());
        assertNull(player.getCurrentUrl()); // the XML's autoplay="false"
    }

    @Test
    public void prerollAdsThenContent() throws Exception {
        MerideVideoPlayer player = player("preroll", true);
        MediaServer.idleUntil(() -> player.getCurrentUrl() != null && server.requests.size() == 4);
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
        MediaServer.idleUntil(() -> player.getCurrentUrl() != null && server.requests.contains(ping));
        assertTrue(calls.contains("event 109"));
    }

    @Test
    public void failuresReachTheInitListener() throws Exception {
        player("broken", false);
        player("absent", false);
        MediaServer.idleUntil(() -> calls.size() == 4);
        assertTrue(calls.containsAll(Arrays.asList("errorXml parsing Error", "error something went wrong ")));
        Context app = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        player("preroll", false);
        assertEquals("offline", calls.get(5));
    }
}
