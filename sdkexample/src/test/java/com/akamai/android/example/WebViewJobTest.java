package com.akamai.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The SDK's WebView client answers a page's GET for a prefetched URL from the cache, with the
 * headers stored with it; a POST is left to WebView's own loader, and an image loaded as it is
 * read reports the server's status; an app's own file is left to WebView.
 */
public class WebViewJobTest extends ExampleHost {
    private static final String PAGE = "https://content.sdk-service.example/news/index.html";

    @Test
    public void webViewGetsPrefetchedPagesFromTheCache() throws Exception {
        assertTrue(await(() -> syncs() >= 1));
        WebView web = Robolectric.buildActivity(ExampleActivity.class).setup().get().showPage(PAGE);
        assertTrue(await(() -> syncs() >= 2));
        WebViewClient client = shadowOf(web).getWebViewClient();
        server.clearRequests();

        WebResourceResponse page = client.shouldInterceptRequest(web, new WebViewRequest("GET", PAGE, Map.of("Accept", "text/html")));
        assertEquals(Files.readString(data.resolve("content/content.sdk-service.example/news/index.html")),
                new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("text/html", page.getMimeType());
        assertEquals("max-age=86400", page.getResponseHeaders().get("cache-control"));
        assertEquals(0, saw("/news/index.html"));
        assertNull(client.shouldInterceptRequest(web, new WebViewRequest("POST", PAGE, Map.of())));
        assertEquals(0, saw("/news/index.html"));

        // An image is loaded as the page reads it; one the server lacks keeps the server's status.
        WebResourceResponse image = client.shouldInterceptRequest(web,
                new WebViewRequest("GET", "https://content.sdk-service.example/news/missing.png", Map.of("Accept", "image/png")));
        assertThrows(IOException.class, () -> image.getData().read());
        assertEquals(404, image.getStatusCode());
        assertNull(client.shouldInterceptRequest(web, new WebViewRequest("GET", "file:///android_asset/logo.png", Map.of("Accept", "image/png"))));
    }
}
