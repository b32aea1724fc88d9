package soundhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the web host of the soundboard's downloadable sound, which can't be had here; for
 * tests and tries only. It answers each request with the bytes of the file it is given, typed by
 * the file's name (audio/x-wav for a .wav). Mount it under the sound's path on a loopback server
 * that is the JVM's HTTP proxy, such as the SHOUTCAST stand-in (ShoutcastServer.serve), so that it
 * answers for the sound's address whatever its host.
 */
public final class SoundFileHost implements HttpHandler {

    private final Path file;

    public SoundFileHost(Path file) {
        this.file = file;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
