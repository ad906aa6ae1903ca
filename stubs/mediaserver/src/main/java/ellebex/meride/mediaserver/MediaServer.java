package ellebex.meride.mediaserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the player library's media-configuration server (not to be had here), on a loopback
 * port. It serves the files it holds under media/ in this module's resources, with {base} in them
 * replaced by its own address: the embed proxy path .../embedproxy_bulk.php/CUSTOMER/EMBED gives
 * media/CUSTOMER/EMBED.xml, any other path the file of that name; a missing file is a 404. Paths
 * under /stat are analytics pings, answered empty. Every request is recorded in {@link #requests}.
 * Start: MediaServer [port] (default 8080).
 */
public class MediaServer implements Closeable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String base;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        System.out.println("media server on " + new MediaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base);
    }

    /** Port 0 takes a free port. */
    public MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
}
