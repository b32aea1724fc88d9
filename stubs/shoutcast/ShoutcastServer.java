package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a SHOUTCAST radio server, which can't be had here; for tests and tries only. On a
 * loopback port it serves the status page /7.html from the numbers it is given, and /listen.pls
 * naming the stream at the address it was asked on. It sends no audio. Set it as the JVM's HTTP
 * proxy (http.proxyHost and http.proxyPort) to have it answer for any radio address.
 */
public final class ShoutcastServer implements AutoCloseable {

    private final HttpServer http;

    /** status is 1 while on air, 0 when off. */
    public ShoutcastServer(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ","
                + status + "," + peakListeners + "," + maxListeners + "," + uniqueListeners + "," + bitrate + ","
                + songTitle + "</body></html>";
        http.createContext("/7.html", exchange -> send(exchange, "text/html", page));
        // The File1 address names path /; which has no context here, so this stub answers it 404,
        // where SHOUTCAST streams the audio.
        http.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/;\nTitle1=" + songTitle + "\nLength1=-1\nVersion=2\n"));
        http.start();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Has this server answer path with handler too, so that the one proxy stands for another host. */
    public void serve(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
