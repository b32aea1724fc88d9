/*
 * Loads, expands and saves one playlist on an IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isXxx helpers can report progress
 * from any component without binding to the service. The loaded or expanded playlist sits in a
 * static field shared across service instances, and expand and save act on whatever that field
 * holds, so a load or setCurrentPlaylist must come first. Cancel intents are handled in
 * onStartCommand on the main thread by setting a flag and cancelling the active loader or
 * expander; the worker checks for this after its work is done.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivex.ghostsoundsuarahantu.Playlist.PlaylistExpander;
import com.lorvivex.ghostsoundsuarahantu.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533215_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.lorvivex.ghostsoundsuarahantu";
    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio533215.PlaylistManager";
    /**
     * Action and broadcast names are built on this prefix, which getPreferenceKeyPrefix exposes;
     * the status key and the extras do not use it.
     */
    private static final String PREFERENCE_KEY_PREFIX = PACKAGE_NAME + ".Audio533215.PlaylistManager.";
    private static final String ACTION_LOAD = PREFERENCE_KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFERENCE_KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFERENCE_KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFERENCE_KEY_PREFIX + "action.CANCEL";
    /**
     * Extras use their own "PlaylistManager.extra" namespace without the Audio533215 segment, so
     * senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so receivers must register with it in the same
     * process to hear them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFERENCE_KEY_PREFIX + "broadcast.ERROR";

    /**
     * Key inside the PREFERENCES_NAME file that holds the enum name of the last status written.
     */
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Builds an explicit intent for this service with the load action; it still has to be passed
     * to startService to run.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533215_PlaylistManager.class);
        intent.putExtra(Audio533215_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio533215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * The loader and expander hold the object for the operation in progress and are replaced for
     * each new one; they are volatile because onStartCommand and onDestroy read them on the main
     * thread while onHandleIntent writes them on the worker.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and checked by the load and expand branches of onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN for each new instance, while the copy stored in preferences keeps the
     * value written by earlier instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process; a later expand or save
     * intent works on the playlist left here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Audio533215_PlaylistManager() {
        super("Audio533215_PlaylistManager");
    }

    /**
     * Reads the header first, checks its age, and reads the track list only if the header is fresh
     * enough; returns null on stale, missing, failed or cancelled loads. Example: with a max age
     * of 86,400,000 ms (one day) and a timestamp two hours old, the difference is 7,200,000 ms, so
     * the status becomes FRESH. A timestamp in the future makes the difference negative and gives
     * STALE unless the max age is 0 or less. If the loader reports it was cancelled, no status is
     * set here, so LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Sampled before the header is read, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diffMillis = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (diffMillis >= 0 && diffMillis <= maxAgeMillisecs)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any context whether or not the service is
     * running, and gives UNKNOWN if none was ever written. valueOf throws IllegalArgumentException
     * if the stored name no longer matches a constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_KEY_STATUS)) {
            String name = prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getPreferenceKeyPrefix() {
        return PREFERENCE_KEY_PREFIX;
    }

    /**
     * Lets other code seed the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio533215_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, without touching any file. Otherwise the status goes SAVING, then SAVED with a
     * saved broadcast, or ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in loader, where onStartCommand and onDestroy can see it; the
            // write itself goes through the local copy.
            loader = new PlaylistFile(playlist);
            PlaylistFile playlistFile = loader;
            if(playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so a
     * static status query made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString(PREFERENCE_KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must run first for receivers to
     * learn which step failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, not the field, so they reflect the last status any
     * instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, since every broadcast in onHandleIntent and
        // savePlaylist uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel saves
        if (status != PlaylistStatus.SAVING) {
            // A loader is cancelled by setting its state directly; the expander is cancelled below
            // whatever the status is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // = 1 day
                // A null or empty filename ends with ERROR_LOADING and an error broadcast without
                // reading anything.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load: if the flag, the loader or the
                    // expander shows it, the result is dropped and CANCELLED_LOADING is reported
                    // instead, even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The not-loaded broadcast carries the status loadPlaylist set, such as
                        // STALE or NOT_FOUND, so receivers can tell the cases apart.
                        if (loadedPlaylist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast goes out, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                Audio533215_PlaylistManager.currentPlaylist = loadedPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so a setCurrentPlaylist call during the expansion cannot
                // switch playlists partway through.
                Playlist currentPlaylist = Audio533215_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;

                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0 and must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, including
                    // 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test, and savePlaylist then ends with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A fresh expander starts from the current id and name and copies
                                // the metadata below, so the expanded playlist keeps it; addTracks
                                // takes the four resource arrays in order.
                                expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = currentPlaylist.description;
                                    expander.title = currentPlaylist.title;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUri = currentPlaylist.imageUri;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel through onStartCommand or onDestroy takes priority over a built
                    // result, which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist; the static field is replaced only
                        // after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the static field means later save and expand intents work
                            // on the expanded playlist.
                            Audio533215_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Uses the filename from the expand intent; the status then moves from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; if it is null, savePlaylist turns SAVING
                // straight into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio533215_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistFile.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
