package com.akamai.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.net.webkit.AkaWebViewL21Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The example's screen: shows the SDK's status and loads content through plain java.net URLs. */
public class ExampleActivity extends Activity {

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // getInstance may return null, and the text then leaves out the network quality.
        AkaMap map = AkaMap.getInstance();
        text.setText("SDK segments: " + MapSdkInfo.getSegments() + ", active: " + MapSdkInfo.isEnabled()
                + (map == null ? "" : ", network quality: " + map.getNetworkQuality()));
    }

    /** Shows a page in a WebView whose client is the SDK's, which answers the page's requests. */
    public WebView showPage(String url) {
        WebView web = new WebView(this);
        web.setWebViewClient(new AkaWebViewL21Client());
        web.loadUrl(url);
        setContentView(web);
        return web;
    }

    /**
     * Loads a URL as any app would, with an optional Cache-Control request header; the SDK answers it
     * from its cache when it holds it.
     */
    public String load(String url, String cacheControl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With null, no Cache-Control header is sent and the request carries only the defaults.
        if (cacheControl != null) {
            connection.setRequestProperty("Cache-Control", cacheControl);
        }
        // For an error status getInputStream throws, so the text is set only for successful loads.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // With a non-empty buffer read blocks for at least one byte or returns -1 at the end,
            // so the loop stops only at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response names.
            String body = out.toString("UTF-8");
            text.setText(connection.getResponseCode() + " " + url + "\n" + body);
            return body;
        }
    }
}
