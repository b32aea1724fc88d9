package com.lorvivex.ghostsoundsuarahantu;

/** What a download of a stream's status page reports to. */
public final class Downloader {

    /** The server did not answer. */
    public static final int NO_ANSWER = -1;
    /** The server answered with something other than a status page. */
    public static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Holds only the failure codes and the callback type, so no instance is ever made.
     */
    private Downloader() {}

    public interface DownloadCallback {
        void onDownloadFinished(DownloadResult result);

        /** A failure: the text is the stream address whose page failed, the code says how. */
        void onDownloadMessage(String message, int code);
    }
}
