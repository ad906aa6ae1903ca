package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.net.VocAccelerator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

/**
 * With brotli and quic on in the configuration, the SDK runs the 004 and 007 plug-ins it
 * loaded by name: a Brotli-encoded answer reaches the app decoded, and requests, to QUIC-hinted
 * hosts too, go through the Cronet engine.
 */
public class PluginJobTest extends ExampleHost {
    private static final String ORIGIN = "https://content.sdk-service.example/";

    @Test
    public void brotliAndQuicPluginsCarryTheAppsRequests() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(await(() -> syncs() >= 2));
        configure("demo-key", "\"modified\": 1", "\"modified\": 2");
        // Both blocks go before "cache" with a trailing comma, so the configuration stays valid
        // JSON.
        configure("demo-key", "\"cache\": {", "\"brotli\": {\"enabled\": true}, \"quic\": {\"enabled\": true}, \"cache\": {");
        // Plug-ins are loaded in the resume sync, so the class names can only be checked after it.
        sync(() -> screen.pause().resume());
        assertEquals("AkaBrotliImpl", VocAccelerator.getInstance().getBrotliDecoder().getClass().getSimpleName());
        assertEquals("AkaCronetEngineImpl", VocAccelerator.getInstance().getCronetEngine().getClass().getSimpleName());
        // Clearing here leaves only the loads below in the server's log.
        server.clearRequests();

        String text = Files.readString(data.resolve("content/content.sdk-service.example/readme.txt"));
        assertEquals(text, screen.get().load(ORIGIN + "readme.txt", null));
        // The server sent the file Brotli-encoded. The load still equals the plain file, so the
        // SDK decoded it.
        assertEquals(1, saw("/readme.txt -> 200", "Content-Encoding: br"));
        assertNotNull(logged("openConnection " + ORIGIN + "readme.txt"));
        // The answer advertised QUIC: the engine is rebuilt on resume with the host as a hint.
        sync(() -> screen.pause().resume());
        // A host the engine has not seen before is enough to show the hint came from the earlier
        // answer.
        screen.get().load(ORIGIN + "news/style.css", null);
        assertNotNull(logged("openConnection " + ORIGIN + "news/style.css (QUIC hint)"));
    }
}
