/*
 * doInBackground fetches and parses the page on a background thread and records a failure code in
 * a field instead of throwing. onPostExecute runs on the main thread: it first reports that code
 * if one was set, then hands the result to the callback in every case. streamUrl and failure carry
 * state from the background step to the main-thread step, so one instance serves one execution.
 */
package com.lorvivex.ghostsoundsuarahantu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of the SHOUTCAST server at a stream URL's host and port. Its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title". A
 * failure is reported with the stream URL and a Downloader code, then as DownloadResult.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, DownloadResult> {

    private final Downloader.DownloadCallback callback;
    private String streamUrl;
    private int failure;

    public StreamMetadataTask(Downloader.DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            // Only the stream's protocol, host and port are kept; its path is replaced by the
            // status page.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), port, "/7.html").openConnection();
            // SHOUTCAST answers a player's request with the stream itself, and a browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any answer other than 200 is treated as not being the status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(Downloader.NOT_A_STATUS_PAGE);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Stops once 64 KiB have been collected; the size is checked before each write of
                // up to 4096 bytes, so the body can reach 65535 + 4096 bytes.
                while ((count = in.read(buffer)) != -1 && body.size() < 65536) {
                    body.write(buffer, 0, count);
                }
            }
            // HTML tags are stripped, and the limit of 7 keeps commas in the song title inside the
            // last field. For example, "<body>7,1,20,100,5,128,Midnight Hour</body>" gives 7, 1,
            // 20, 100, 5, 128 and "Midnight Hour".
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return fail(Downloader.NOT_A_STATUS_PAGE);
            }
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return fail(Downloader.NOT_A_STATUS_PAGE);
        } catch (IOException e) {
            return fail(Downloader.NO_ANSWER);
        } finally {
            // Runs on every path, the early failure returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Records the code for onPostExecute and returns the empty result, so the callback still gets
     * a result.
     */
    private DownloadResult fail(int code) {
        failure = code;
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // 0 is the field's default, meaning no failure was recorded.
        if (failure != 0) {
            callback.onDownloadMessage(streamUrl, failure);
        }
        callback.onDownloadFinished(result);
    }
}
