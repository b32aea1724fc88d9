package com.lorvivex.ghostsoundsuarahantu;

/** A SHOUTCAST server's status: whether it is on air (status 1), its listeners, bitrate and song. */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty rather than null; only code in this package can set it.
     */
    String songTitle = "";

    /** The one result that stands for no status; callers compare with it by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
