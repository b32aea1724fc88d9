/*
 * Start intents are queued and handled one at a time on a worker thread, but cancel intents are
 * also recorded at once in onStartCommand on the calling thread. The worker streams the response
 * into a .part file beside the target and checks the shared cancel map before each chunk. It
 * renames the file into place only when the body has been read in full. Every outcome is sent as a
 * local broadcast built by echo, so receivers can match it to the request's extras.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts that
 * echo the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. Its
 * CANCEL action stops the download of that URI that started before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.extra.";
    private static final String BROADCAST = "com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.lorvivex.ghostsoundsuarahantu.FileDownloader.action.CANCEL";

    /** Each cancelled URI with the time of its cancel. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken at once, because the queue would reach the cancel only after the download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // The map is concurrent because this runs on the calling thread while the worker
                // reads it. A cancel without TIMESTAMP counts from now, and the entry stays, so a
                // later request for the same URI whose TIMESTAMP is not after it is stopped as
                // well.
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP is 0, so any recorded cancel of this URI stops the download.
        long started = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File target = new File(to);
        // Without OVERWRITE, an existing file counts as already downloaded and no connection is
        // made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // The body goes to the path plus ".part" first, so the target is only replaced once the
        // whole body has been read.
        File partial = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 is reported as an ERROR carrying its code and message.
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // With no Content-Type header it is empty.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing each chunk, so a cancel leaves the .part file short.
                    if (isCancelled(from, started)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Throttles PROGRESS to one broadcast per 500 ms. Because reported starts at
                    // 0, the first chunk is always sent, and so is the chunk that reaches total.
                    // When total is -1, done never equals it, so only the timer sends updates.
                    if (now - reported < 500 && done != total) {
                        continue;
                    }
                    reported = now;
                    Intent progress = echo(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Checked again because the loop also ends at end of stream; a cancelled download
            // discards the partial file.
            if (isCancelled(from, started)) {
                partial.delete();
                broadcast(intent, "CANCELLED");
            } else if (partial.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                error(intent, "Could not write " + to);
            }
        } catch (IOException e) {
            // Covers failed connects, timeouts and read or write errors; the message falls back to
            // the exception's string when it has none.
            partial.delete();
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A download counts as cancelled when the URI's cancel time is at or after this request's
     * start time. A cancel at 1000 stops a request started at 900, but not one started at 1100.
     */
    private boolean isCancelled(String uri, long started) {
        Long cancelledAt = cancelled.get(uri);
        return cancelledAt != null && cancelledAt >= started;
    }

    private Intent echo(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies these extras back unchanged; one absent from the request is put as null.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Forwarded only when present, so receivers can test hasExtra on the broadcast.
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        return intent;
    }

    private void broadcast(Intent request, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(echo(request, broadcast));
    }

    private void error(Intent request, String message) {
        Intent intent = echo(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
