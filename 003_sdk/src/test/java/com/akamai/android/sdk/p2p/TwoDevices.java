/*
 * Sets up a sending and a receiving device that share one application but keep separate feed
 * databases. It starts a P2PManager on each, with listeners that turn every callback into a text
 * event, and lets tests wait for those events. Asking a Device for its content resolver records
 * that device's database in a thread-local, and the Router registered for the feed authority
 * forwards each provider call there. Events go into a thread-safe list and to the swappable
 * onEvent hook, and await polls the list by prefix.
 */
package com.akamai.android.sdk.p2p;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Two devices with the same app in one Robolectric process, for the p2p test and example. They
 * share the Application, its preferences and its WifiManager; each has a feed database of its own,
 * which stands in for the second device's storage: the provider registered for the SDK's authority
 * hands each call to the database of the device whose context gave out the content resolver on
 * that thread. Runs only where wlan0 is the loopback of the run's own network namespace
 * (src/test/netns/bin/java).
 */
class TwoDevices {
    /**
     * Written into every offered feed row and passed with each send, so transfers match the rows.
     */
    static final String PROVIDER = "acme";

    /**
     * Copy-on-write lists because listener callbacks add from p2p threads while the test thread
     * reads and streams them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Peer> peersFound = new CopyOnWriteArrayList<>();
    final Device sending;
    final Device receiving;
    /**
     * Volatile so a hook swapped in by the test thread is seen by callback threads; starts as a
     * no-op.
     */
    volatile Consumer<String> onEvent = event -> { };
    private final File dir;

    TwoDevices(Context app) throws Exception {
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        // Multicast discovery needs wlan0 to exist as the loopback, which holds only in the
        // dedicated network namespace; elsewhere construction fails here with this message.
        assertTrue("p2p runs multicast: start them through surefire execution p2p", wlan != null && wlan.isLoopback());
        dir = new File(app.getCacheDir(), "p2p");
        AnaProviderContract.initialize(app);
        // Registered before either device inserts a row, so every feed call through either
        // resolver lands in Router.
        ShadowContentResolver.registerProviderInternal(AnaProviderContract.CONTENT_URI_FEEDS.getAuthority(), new Router());
        sending = new Device(app, new File(dir, "a"));
        receiving = new Device(app, new File(dir, "b"));
        // The configuration server has enabled the SDK: P2PManager.setup asks for that.
        VocAccelerator.getInstance().init(app, null);
        VocAccelerator.getInstance().putSecurePreferenceBooleanToCache("enable_web_acceleration", true);
        String media = VocUtils.getMediaPath(app, null);
        new File(media).mkdirs();
        // Gives the media path stats of 100000 blocks total, free and available.
        ShadowStatFs.registerStats(media, 100000, 100000, 100000);
    }

    /** Content the sending device has downloaded: a file in its own folder and a ready feed row. */
    byte[] offer(String contentId, int size) throws Exception {
        // Seeding with the size makes the same size always give the same bytes.
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        // The file goes under the sending device's folder a, in a subfolder named after the
        // content; sourcePath below points at that subfolder with a trailing slash.
        File folder = new File(dir, "a/" + contentId);
        folder.mkdirs();
        Files.write(new File(folder, contentId + ".mp4").toPath(), content);
        ContentValues row = new ContentValues();
        for (String column : new String[] {"title", "summary", "thumbfile", "shareurl", "categories"}) {
            row.put(column, "");
        }
        row.put("_id", "feed-" + contentId);
        row.put("provider", PROVIDER);
        row.put("contentId", contentId);
        row.put("url", "http://127.0.0.1/" + contentId + ".mp4");
        row.put("videofile", contentId + ".mp4");
        row.put("feedtype", "mp4");
        row.put("scope", "VIDEO");
        row.put("size", size);
        row.put("resourceready", 1);
        row.put("sourcePath", folder.getPath() + "/");
        // getContentResolver on sending sets the thread-local first, so Router passes this insert
        // to the sending device's database.
        sending.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, row);
        return content;
    }

    /** The content's file on the receiving device, or null if its feed there is not ready. */
    byte[] received(String contentId) throws Exception {
        // Passing receiving as the context makes the lookup read the receiving device's database.
        AnaFeedItem item = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(receiving, contentId, PROVIDER);
        if (item == null || !item.isResourceReady()) {
            return null;
        }
        return Files.readAllBytes(new File(item.getSourcePath(), item.getVideoFileName()).toPath());
    }

    P2PManager sender() {
        P2PManager manager = new P2PManager(sending);
        // Setup failures become events too, so a failed start shows up in the event list printed
        // when a later await times out.
        manager.setup((code, e) -> report("sender: setup failed " + code + " " + e),
                new P2PContext.Builder(P2PContext.MODE.SENDER).setName("phone-a").setSenderEventListener(new P2PEventListener.SenderEventListener() {
                    @Override
                    public void onPeerFound(Peer peer) {
                        // A peer already in the list is ignored, so peersFound and the found
                        // events hold each peer once.
                        if (!peersFound.contains(peer)) {
                            peersFound.add(peer);
                            report("sender: found " + peer);
                        }
                    }

                    @Override
                    public void onSendFailed(Peer peer, String cid, String provider, int reason, Throwable e) {
                        // Events carry the reason code and exception message; tests match them by
                        // prefix, as in "sender: failed teaser 12 Send cancelled by user".
                        report("sender: failed " + cid + " " + reason + " " + e.getMessage());
                    }

                    @Override
                    public void onSendProgress(Peer peer, String cid, String provider, int progress) {
                        report("sender: progress " + cid + " " + progress);
                    }

                    @Override
                    public void onTransferComplete(Peer peer, String cid, String provider) {
                        report("sender: complete " + cid);
                    }
                }).build());
        return manager;
    }

    P2PManager receiver() {
        P2PManager manager = new P2PManager(receiving);
        manager.setup((code, e) -> report("receiver: setup failed " + code + " " + e),
                new P2PContext.Builder(P2PContext.MODE.RECEIVER).setName("phone-b").setReceiverEventListener(new P2PEventListener.ReceiverEventListener() {
                    @Override
                    public boolean onReceive(String cid, String provider, Peer peer) {
                        report("receiver: offered " + cid + " by " + peer.getDisplayName());
                        // Accepting every offer lets transfers go ahead without any prompt.
                        return true;
                    }

                    @Override
                    public void onReceiveFailed(Peer peer, String cid, String provider, int reason, Throwable e) {
                        report("receiver: failed " + cid + " " + reason + " " + e.getMessage());
                    }

                    @Override
                    public void onReceiveProgress(Peer peer, String cid, String provider, int progress) {
                        report("receiver: progress " + cid + " " + progress);
                    }

                    @Override
                    public void onTransferComplete(Peer peer, String cid, String provider) {
                        report("receiver: complete " + cid);
                    }
                }).build());
        return manager;
    }

    private void report(String event) {
        // Recorded before the hook runs, so a hook reacting to an event already finds it in the
        // list.
        events.add(event);
        onEvent.accept(event);
    }

    /** Waits up to 10 s for an event that starts with the given text. */
    void await(String event) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 s, and returns as soon as a match
        // appears; an event recorded before the call matches at once.
        for (int i = 0; i < 200 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            Thread.sleep(50);
        }
        assertTrue(event + " not in " + events, events.stream().anyMatch(e -> e.startsWith(event)));
    }

    Peer awaitPeer() throws InterruptedException {
        await("sender: found");
        // peersFound already holds the peer here, because it is added before its found event is
        // reported.
        return peersFound.get(0);
    }

    /** One device's context: its content resolver reaches the device's own feed database. */
    static class Device extends ContextWrapper {
        /**
         * Static and shared by all devices: the device that last handed out a resolver on a thread
         * decides where that thread's provider calls go, so the resolver must be fetched from the
         * intended device right before use.
         */
        static final ThreadLocal<ContentProvider> calling = new ThreadLocal<>();
        private final ContentProvider database = new AnaContentProvider();

        Device(Context app, File folder) {
            super(app);
            folder.mkdirs();
            // The provider sees the app with getDatabasePath redirected into this device's folder,
            // so the two AnaContentProvider instances open separate database files.
            database.attachInfo(new ContextWrapper(app) {
                @Override
                public File getDatabasePath(String name) {
                    return new File(folder, name);
                }
            }, null);
        }

        @Override
        public Context getApplicationContext() {
            // Returns the device itself, so code that calls getApplicationContext still reaches
            // this device's resolver rather than the shared app's.
            return this;
        }

        @Override
        public ContentResolver getContentResolver() {
            calling.set(database);
            return super.getContentResolver();
        }
    }

    /** Registered for the SDK's authority: hands each call to the database of the calling device. */
    static class Router extends ContentProvider {
        /**
         * Null on a thread where no device has handed out a resolver.
         */
        private ContentProvider database() {
            return Device.calling.get();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return database().query(uri, projection, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return database().getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return database().insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return database().delete(uri, selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return database().update(uri, values, selection, args);
        }
    }
}
