package com.lorvivex.ghostsoundsuarahantu;

/** The cache's record of one source URI: its local file name, whether that file is there, its state. */
public class CacheItem {

    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Shared by every caller of empty(), so a change to its fields shows up for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is there to play. */
    public boolean available;
    /**
     * NONE until something records a state for the URI.
     */
    public State state = State.NONE;
    public String fileName;
    /** Percent played, so playback can go on where it stopped. */
    public int progress;

    /** The item of a URI the cache doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
