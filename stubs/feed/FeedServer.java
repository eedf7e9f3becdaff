/*
 * Stand-in for the feed sites the app subscribes to (they cannot be reached here): a small HTTP
 * server over loopback serving the sample RSS 2.0, Atom 1.0, RDF / RSS 1.0 and podcast feeds of
 * stubs/feeds (/rss.xml, /atom.xml, /rdf.xml, /podcast.xml, their {base} replaced by this server's
 * address) and the podcast's episode (/enclosure.mp3, bytes made here), with an ETag; a request
 * whose If-None-Match names it gets 304.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class FeedServer {
    /** The size of the episode, as podcast.xml gives it. */
    public static final int ENCLOSURE_LENGTH = 65536;

    private static final File FEEDS = new File("stubs/feeds");

    /** Starts the server on port (0 = a free port) and returns the port it listens on. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/enclosure.mp3")) {
            body = new byte[ENCLOSURE_LENGTH];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) (i * 31);
            }
            type = "audio/mpeg";
        } else if (path.matches("/(rss|atom|rdf|podcast)\\.xml")) {
            String base = "http://localhost:" + exchange.getLocalAddress().getPort();
            String text = new String(Files.readAllBytes(new File(FEEDS, path.substring(1)).toPath()), StandardCharsets.UTF_8);
            body = text.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=utf-8";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
