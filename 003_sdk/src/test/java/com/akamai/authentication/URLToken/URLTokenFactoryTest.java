/*
 * Checks URL token generation both through the genURL command-line entry point, run in a separate
 * JVM, and through URLTokenFactory directly. hmac recomputes the expected signature on its own,
 * and token extracts the __gda__ value for comparison.
 */
package com.akamai.authentication.URLToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class URLTokenFactoryTest {

    /**
     * HMAC-SHA256 keyed by the salt, as 64 lowercase hex characters.
     */
    private static String hmac(String salt, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String token(String url) {
        // Keeps what follows __gda__= up to the next &; a URL without it comes back unchanged.
        return url.replaceAll(".*__gda__=([^&]*).*", "$1");
    }

    @Test
    public void genUrlPrintsTokenizedUrl() throws Exception {
        // Uses this test's own java binary and classpath, with stderr merged into stdout, so the
        // whole output can be compared.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), genURL.class.getName(),
                "-u", "http://127.0.0.1/v/clip.mp4", "-s", "salt", "-w", "60", "-t", "1000").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, p.waitFor());
        // Time 1000 plus window 60 gives expiry 1060; the token is expiry, an underscore, then the
        // HMAC of expiry:path, host left out.
        assertEquals("URL: http://127.0.0.1/v/clip.mp4?__gda__=1060_" + hmac("salt", "1060:/v/clip.mp4"), out);
    }

    @Test
    public void tokenRules() {
        URLTokenFactory f = new URLTokenFactory();
        String base = token(f.generateURL("/v/a.mp4", null, 10, "k", null, 100, false));
        assertNotEquals(base, token(f.generateURL("/v/a.mp4", null, 10, "k2", null, 100, false)));
        assertNotEquals(base, token(f.generateURL("/v/b.mp4", null, 10, "k", null, 100, false)));
        // extract replaces the path; a query is kept and the token joins it with '&'
        assertEquals(token(f.generateURL("/v/a.mp4", null, 10, "k", "c1", 100, false)),
                token(f.generateURL("/v/b.mp4?q=1", null, 10, "k", "c1", 100, false)));
        // With parameter name p the token appears as p=, expiring at 100 + 10 = 110, and the file
        // extension follows as ext.
        assertTrue(f.generateURL("/v/b.mp4?q=1", "p", 10, "k", null, 100, true).matches("/v/b\\.mp4\\?q=1&p=110_\\w{64}&ext=\\.mp4"));
        // time 0 means now; expiry = time + window
        long now = System.currentTimeMillis() / 1000;
        long expiry = Long.parseLong(token(f.generateURL("/v/a.mp4", "", 3000, "k", "", 0, false)).split("_")[0]);
        // The two-second margin allows the clock to advance between reading now and generating.
        assertTrue(expiry >= now + 3000 && expiry <= now + 3002);
    }

    @Test(expected = IllegalArgumentException.class)
    public void saltIsRequired() {
        new URLTokenFactory().generateURL("/v/a.mp4", null, 10, null, null, 100, false);
    }
}
