/*
 * Checks that AkaDefHttpProtocolBinder routes plain HTTP connections through AkaDefHttpURLConn and
 * reports each finished request to AkaUrlStatCollector listeners.
 */
package com.akamai.android.sdk.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AkaDefHttpProtocolBinderTest {

    @Test
    public void defaultInterceptionReturnsBodyAndReportsStat() throws Exception {
        // Port 0 lets the system pick a free local port; the handler answers every path with 200
        // and the five bytes "hello".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        BlockingQueue<AkaUrlStat> ended = new LinkedBlockingQueue<>();
        AkaUrlStatCollector.getInstance().addListener(new AkaUrlStatCollector.AkaUrlStatListener() {
            @Override
            public void onHandleUrlReqStart(Object sender, AkaUrlStat urlStat) {}

            @Override
            public void onHandleUrlReqEnd(Object sender, AkaUrlStat urlStat) {
                ended.add(urlStat);
            }
        });
        try {
            assertTrue(AkaDefHttpProtocolBinder.init());
            // A second init must also report true.
            assertTrue(AkaDefHttpProtocolBinder.init());
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/a");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The type of the returned connection shows that the binder intercepted
            // openConnection.
            assertTrue(conn instanceof AkaDefHttpURLConn);
            try (InputStream in = conn.getInputStream()) {
                assertEquals("hello", new String(in.readAllBytes()));
            }
            // Waits up to ten seconds for the end stat; a timeout leaves stat null.
            AkaUrlStat stat = ended.poll(10, TimeUnit.SECONDS);
            assertEquals(url, stat.mUrl);
            assertEquals(200, stat.mResponseCode);
            // The content size matches the five bytes the server declared.
            assertEquals(5, stat.mContentSize);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
