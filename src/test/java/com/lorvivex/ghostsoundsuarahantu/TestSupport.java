package com.lorvivex.ghostsoundsuarahantu;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Helpers the tests share: recorded local broadcasts and a loopback HTTP server. */
final class TestSupport {

    private TestSupport() {}

    /**
     * Drops the support library's LocalBroadcastManager singleton, which outlives each test's
     * application and would hand this test's broadcasts to the receivers of earlier tests.
     */
    static void freshLocalBroadcasts() throws ReflectiveOperationException {
        // mInstance is a private field of the support library, so this breaks if that field is
        // renamed.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Sends the app's http requests, whatever their host, to a loopback port as their proxy. */
    static void proxyTo(int port) {
        // These are JVM-wide properties read by HttpURLConnection for http URLs, so they must be
        // cleared after each use.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void idle() {
        // Runs the tasks posted to the main looper, such as local broadcasts waiting for delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Playlist playlist(String id, String[] files, String[] types) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        // The id also serves as the playlist's name.
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, descriptions, types).build();
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // An intent matches only if the filter holds all its categories, so this lets
            // broadcasts carrying the default category through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent last(String action) {
            // Idles first so pending broadcasts are counted; the most recent match is returned.
            idle();
            for (int i = received.size() - 1; i >= 0; i--) {
                if (action.equals(received.get(i).getAction())) {
                    return received.get(i);
                }
            }
            return null;
        }
    }

    /** A loopback HTTP server that answers each path with a body and type the test gives. */
    static final class Server implements AutoCloseable {
        final HttpServer http;

        Server() throws IOException {
            // Port 0 picks a free port; backlog 0 uses the system default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.start();
        }

        Server serve(String path, String type, byte[] body) {
            http.createContext(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The body length is known, so the response uses a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return this;
        }

        Server serve(String path, String type, String body) {
            return serve(path, type, body.getBytes(StandardCharsets.UTF_8));
        }

        int port() {
            return http.getAddress().getPort();
        }

        /** Makes this server the proxy of the app's http requests. */
        Server asProxy() {
            proxyTo(port());
            return this;
        }

        @Override
        public void close() {
            // Clears the proxy even if asProxy was never called, since the properties are global.
            clearProxy();
            http.stop(0);
        }
    }
}
