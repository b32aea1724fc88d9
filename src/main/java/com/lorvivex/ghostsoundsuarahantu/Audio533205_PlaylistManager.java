/*
 * Background IntentService that loads, expands, saves and cancels playlists, handling queued
 * intents one at a time on a worker thread and reporting results through local broadcasts. Every
 * change of status is kept both in a volatile field and in shared preferences, so the static query
 * helpers can read it from any context without a running instance. A load puts the read playlist
 * in the static currentPlaylist, an expand builds a larger playlist from it plus resource arrays
 * and may save that, and a save writes currentPlaylist to a file. Cancel intents are caught in
 * onStartCommand before queueing and flag the active loader or expander.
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

public class Audio533205_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.lorvivex.ghostsoundsuarahantu.Audio533205.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.lorvivex.ghostsoundsuarahantu.Audio533205.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String EXTRA_FILENAME = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Default max age, used only when a load intent lacks the extra; createLoadIntent always
     * passes 0, which turns the age check off.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000L;
    /**
     * Static so the last loaded or expanded playlist survives the service instance, which an
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, cancel flag, status and expander are volatile because onStartCommand writes them
     * on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio533205_PlaylistManager() {
        super("Audio533205_PlaylistManager");
        // Only the field starts as UNKNOWN; the value stored in preferences is left alone until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the header, and reads the full playlist only if that read was neither cancelled nor
     * failed and the file is young enough. Example: limit 86400000 and a header 90000000 ms old
     * gives STALE and null, while limit 0 accepts any age. On every path except success it returns
     * null with the reason left in status; a cancelled header read leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long timestamp = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        // A negative age means the header timestamp lies in the future, and under
                        // a positive limit that counts as stale.
                        long age = timestamp - playlistFile.timestamp;
                        if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                            playlist = playlistFile.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service learns of the new playlist here, before
                            // onHandleIntent sends PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so it works from any context even with no
     * service instance; returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.Audio533205.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Returns the common start of ACTION_PREFIX and BROADCAST_PREFIX, so one prefix test matches
     * both action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.lorvivex.ghostsoundsuarahantu.Audio533205.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise the file is written and PLAYLIST_SAVED is sent with the filename, or ERROR_SAVING
     * on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so onDestroy leaves this writer alone and
            // isSavingOrExpanding reports true meanwhile.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent ii = new Intent();
                ii.setAction(BROADCAST_PLAYLIST_SAVED);
                ii.addCategory("android.intent.category.DEFAULT");
                ii.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(ii);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously on this
     * worker thread before returning.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.Audio533205.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name travels with every error, so receivers can tell load, save, expand and
     * cancel failures apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent ii = new Intent();
        ii.setAction(BROADCAST_ERROR);
        ii.addCategory("android.intent.category.DEFAULT");
        ii.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            ii.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            ii.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(ii);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so a file
        // write is not cut off; a running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action does nothing and leaves the status as it was.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, l);
                // Cancellation takes priority: even a successfully read playlist is neither stored
                // nor broadcast when the flag, the loader or the expander reports cancelled.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent ii = new Intent();
                        ii.setAction(BROADCAST_PLAYLIST_LOADED);
                        ii.addCategory("android.intent.category.DEFAULT");
                        // Stored here so later EXPAND and SAVE intents work on the loaded
                        // playlist.
                        currentPlaylist = playlist;
                        ii.putExtra(EXTRA_FILENAME, filename);
                        ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(ii);
                    }
                } else {
                    // The status extra carries the reason loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent ii = new Intent();
                    ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    ii.addCategory("android.intent.category.DEFAULT");
                    ii.putExtra(EXTRA_STATUS, status.name());
                    ii.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(ii);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it ends with ERROR_EXPANDING and an error carrying neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist playlistExpandedResult = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for 0 or any id that is not a string-array
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The playlist metadata is copied across so the expanded playlist
                                // keeps the source's description, title, author and image.
                                playlistExpander.description = playlist.description;
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUri = playlist.imageUri;
                                playlistExpandedResult = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlistExpandedResult != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is passed the expanded result.
                            AudioService.onPlaylistExpanded(playlistExpandedResult);
                            if (playlistExpandedResult != null) {
                                Intent ii = new Intent();
                                ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                ii.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces currentPlaylist, so a following
                                // SAVE intent writes the expanded version.
                                currentPlaylist = playlistExpandedResult;
                                ii.putExtra(EXTRA_PLAYLIST_ID, playlistExpandedResult.id);
                                broadcastManager.sendBroadcast(ii);
                            }
                            // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlistExpandedResult, filename);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no usable filename, savePlaylist replaces this
                // SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander still working on the worker thread; after flagging them it calls stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, which does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
