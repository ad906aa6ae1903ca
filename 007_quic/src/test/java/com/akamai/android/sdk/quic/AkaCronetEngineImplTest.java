/*
 * Exercises the Cronet engine plug-in under Robolectric against a local JDK HttpServer. It builds
 * the engine, checks that a cache directory appears under the app's external data path, and
 * fetches a fixed body through the engine's URL connection. It then rebuilds and shuts down the
 * engine. The private mEngine field is read by reflection to tell the first engine from the second
 * and to show that each old one was shut down.
 */
package com.akamai.android.sdk.quic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.chromium.net.CronetEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AkaCronetEngineImplTest {

    /**
     * Depends on the implementation keeping its engine in a field named exactly mEngine; if that
     * field is renamed, this throws NoSuchFieldException.
     */
    private static CronetEngine engineOf(IAkaCronetEngine impl) throws Exception {
        Field f = impl.getClass().getDeclaredField("mEngine");
        f.setAccessible(true);
        return (CronetEngine) f.get(impl);
    }

    /**
     * Counts an IllegalStateException from openConnection as proof of shutdown; if a connection
     * comes back instead, the test fails.
     */
    private static void assertShutDown(CronetEngine engine) throws Exception {
        try {
            engine.openConnection(new URL("http://127.0.0.1/"));
            fail("engine still open");
        } catch (IllegalStateException expected) {
            // shut down
        }
    }

    @Test
    public void buildsFetchesReplacesAndShutsDown() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port, which is read back further on through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "hello over the engine".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Loaded by class name with a (Context) constructor, as VocAccelerator does.
            IAkaCronetEngine impl = (IAkaCronetEngine) Class.forName("com.akamai.android.sdk.quic.AkaCronetEngineImpl")
                    .getConstructor(Context.class).newInstance(ctx);
            // Only the cache directory is checked after this call; what the host list and flag
            // change is not observed.
            impl.buildEngine(Arrays.asList("example.test"), true);
            assertTrue(new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                    + ctx.getPackageName() + "/cronetcache").isDirectory());

            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
            try (InputStream in = impl.getUrlConnection(ctx, url).getInputStream()) {
                assertEquals("hello over the engine", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            CronetEngine first = engineOf(impl);
            // Rebuilding with no hosts must shut down the first engine and store a different one
            // in mEngine, which the next three lines verify.
            impl.buildEngine(null, false);
            assertShutDown(first);
            CronetEngine second = engineOf(impl);
            assertTrue(second != first);

            impl.shutdownEngine();
            assertShutDown(second);
        } finally {
            // stop(0) closes the server at once, and it runs even when an assertion above failed.
            server.stop(0);
        }
    }
}
