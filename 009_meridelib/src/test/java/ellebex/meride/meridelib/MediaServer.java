package ellebex.meride.meridelib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in media server for the player library, on a loopback port. It serves the files it holds
 * under media/ on the test class path, with {base} in them replaced by its own address: the embed
 * proxy path .../embedproxy_bulk.php/CUSTOMER/EMBED gives media/CUSTOMER/EMBED.xml, any other path
 * the file of that name; a missing file is a 404. Paths under /stat are analytics pings, answered
 * empty. Every request is recorded in {@link #requests}.
 */
public class MediaServer implements Closeable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String base;
    private final HttpServer server;

    public MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        int php = path.indexOf(".php/");
        String name = php >= 0 ? path.substring(php + 5) + ".xml" : path.substring(1);
        boolean stat = path.startsWith("/stat");
        InputStream in = stat ? null : MediaServer.class.getResourceAsStream("/media/" + name);
        byte[] body = in == null ? new byte[0] : new String(in.readAllBytes(), UTF_8).replace("{base}", base).getBytes(UTF_8);
        ex.sendResponseHeaders(in != null || stat ? 200 : 404, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until done holds (at most about ten seconds). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
