/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records its progress as a PlaylistStatus, kept in a
 * volatile field and also committed to SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. The static currentPlaylist links the steps: a load or expand
 * stores its result there, and expand and save read it. Cancel requests are caught in
 * onStartCommand on the main thread and flagged to the running loader or expander.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533212_PlaylistManager extends IntentService {

    /**
     * Action names use ACTION_PREFIX and extras use EXTRA_PREFIX, and the two strings differ, so
     * senders and receivers must use these constants rather than rebuild the keys.
     */
    private static final String ACTION_PREFIX = "com.lorvivex.ghostsoundsuarahantu.Audio533212.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The status is stored in this preferences file under SHARED_PREFS_KEY_STATUS as an enum name,
     * written by setStatus and read back by readStatus.
     */
    public static final String SHARED_PREFS_NAME = "com.lorvivex.ghostsoundsuarahantu.Audio533212.PlaylistManager";
    public static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance; other classes share it through
     * getCurrentPlaylist and setCurrentPlaylist, and here it is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile; fileLoader holds whichever
     * reader or writer was created last.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last committed to SharedPreferences by setStatus, and broadcasts report it
     * through EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio533212_PlaylistManager() {
        super(Audio533212_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, and IntentService only calls
        // onHandleIntent after onCreate, so it is ready before any request runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are in the middle of saving a file then do not cancel the process.
        // Allow the save to happen in the background & report the final status once complete.
        if (status != PlaylistStatus.SAVING) {
            // If we were using a PlaylistFile object try to cancel it
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                // Only the state flag on the loader is changed here; nothing waits for the loader
                // to stop.
                fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // If we were using a PlaylistExpander object try to cancel it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Unlike the file loader above, the expander is cancelled even while a save is in
            // progress.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a load, an
        // expand and a save never overlap within one instance.
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 86400000 ms, which is 24 hours; a value of 0 or less
                // turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and when it was
                // null the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading, so a cancel that arrives mid-read reports
                // CANCELLED_LOADING even if a playlist was read, and currentPlaylist keeps its old
                // value.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // With no playlist, status holds the reason loadPlaylist recorded, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name; the static is assigned
                // explicitly through the class name further down.
                Playlist currentPlaylist = Audio533212_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that error broadcasts name the playlist that was
                // being expanded.
                final String playlistId = currentPlaylist.id;
                // All four resource IDs must be supplied: 0, the default, is not a valid resource
                // ID, and Resources.getStringArray throws Resources.NotFoundException for an ID it
                // cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is skipped only for an empty filename; a null filename still reads the
                // flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                playlist = null;
                Resources resources = null;
                // A cancel received before this point stops the expansion before any resource
                // arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null && ((resources = getResources()) != null)) {
                    // The expander starts from the current playlist's id and title and copies its
                    // description, author and image, and build() returns the expanded playlist.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.title = currentPlaylist.title;
                        expander.author = currentPlaylist.author;
                        expander.imageUri = currentPlaylist.imageUri;
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
                // A cancel during addTracks or build takes precedence over a result, so no
                // expanded playlist is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, and the static field is
                    // replaced after that.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigns the static field; the local of the same name still refers to the
                        // playlist before expansion.
                        Audio533212_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs within this same request, after the expanded broadcast, and
                    // moves status to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so that onDestroy leaves the file writer running.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = Audio533212_PlaylistManager.getCurrentPlaylist();
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing here because we always check for this action when in the
                // onStartCommand(Intent, int, int) method which is overridden below.
            }
        }
    }

    /**
     * Reads the file header first and the full playlist only if the file is fresh enough,
     * returning null otherwise with the reason left in status. Example: a header timestamp 3600000
     * ms old against the default limit of 86400000 gives an age within range, so the playlist is
     * read and status becomes FRESH; an age above the limit, or a negative age from a timestamp in
     * the future, gives STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                fileLoader.readHeader(this, filename);
                // A cancelled header read returns null without changing status, leaving LOADING
                // for onHandleIntent to turn into CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long thisFileAgeMillisecs = now - fileLoader.timestamp;
                // createLoadIntent passes 0, so loads it starts read the file whatever its age.
                if (maxAgeMillisecs <= 0 || (thisFileAgeMillisecs >= 0 && thisFileAgeMillisecs <= maxAgeMillisecs)) {
                    playlist = fileLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Once set, this flag stays true for the rest of this service instance.
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents still queued,
            // which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist through a new PlaylistFile and reports SAVED or ERROR_SAVING by
     * broadcast; a null playlist or a null or empty filename fails before anything is written.
     */
    private void savePlaylist(Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileLoader points the cancel in onStartCommand at this writer instead of any
        // earlier reader.
        fileLoader = new Playlist.PlaylistFile(playlistToSave);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and commits synchronously, so readStatus in another component sees the new
     * value as soon as this returns; each call writes to disk.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the failing status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with an age limit of 0, so the file
     * is read regardless of its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus expanderStatus = readStatus(context);
        return expanderStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they report the last state set by any instance,
     * not whether a service is running now.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus expanderStatus = readStatus(context);
        return (expanderStatus == PlaylistStatus.LOADING || expanderStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus expanderStatus = readStatus(context);
        return (expanderStatus == PlaylistStatus.SAVING || expanderStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
