/*
 * Runs playlist load, expand and save requests one at a time on the background worker, picked by
 * intent action under a shared prefix. Each step records its progress in a status field that
 * setStatus also commits to a private SharedPreferences file, so other components can query it
 * through readStatus and the is... helpers. The static loadedPlaylist links the steps: LOAD fills
 * it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it to a file.
 * Outcomes go out as local broadcasts, and failures go through broadcastError with the current
 * status name. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * loader or expander while the worker may still be using it.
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

public class Audio533220_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix; readStatus and setStatus drop
     * the trailing dot to get the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current reader or writer, kept in a field so onStartCommand and onDestroy on the main thread
     * can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared across calls: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     * onDestroy does not clear it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request for the given file that loads it whatever its stored timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio533220_PlaylistManager.getActionPrefix() + "action.LOAD", null,
                context, Audio533220_PlaylistManager.class);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name that setStatus writes to, the prefix without its trailing dot; with no
        // STATUS key stored yet, UNKNOWN is returned.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public Audio533220_PlaylistManager() {
        super("Audio533220_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so shutting down does not mark a write in progress
        // as cancelled; only a pending or running load is flagged.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each status change below is committed to preferences before the matching broadcast,
            // so a receiver that calls readStatus sees the final state.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a CANCEL that arrived meanwhile wins over a
                // successful result and the loaded playlist is dropped.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers can fetch it through
                        // getLoadedPlaylist and match it against the id in the intent.
                        Audio533220_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
                        notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }
                else
                {
                    // Reached when loadPlaylist returned null, for example after STALE, NOT_FOUND
                    // or ERROR_LOADING; the STATUS extra tells them apart. A file written two days
                    // ago under the default max age has an age of 172,800,000 ms, above
                    // 86,400,000, so it arrives here as STALE.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS",
                            status.name());
                    notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so the rest of this branch works on one playlist
                // even if the field is replaced.
                final Playlist playlistToExpand = loadedPlaylist;
                String id = (playlistToExpand != null ? playlistToExpand.id : null);
                Playlist expandedPlaylist = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Resources resources;
                    // Each extra names a string-array resource, and the four arrays are handed to
                    // addTracks together.
                    int filesResId =
                            intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the
                    // empty string; a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null &&
                            (resources = this.getResources()) != null)
                    {
                        // Stored in the field before use so a CANCEL on the main thread can reach
                        // it while addTracks and build run.
                        playlistExpander =
                                new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The id and name go to the constructor, and the remaining header
                            // fields are copied from the loaded playlist here; the tracks come
                            // from the resource arrays.
                            playlistExpander.title = playlistToExpand.title;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUri = playlistToExpand.imageUri;
                            expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel during expansion discards the built result, even a non-null one.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which also replaces
                        // the old one in the static field.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio533220_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers hear about the expansion
                        // first and the status then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread rather than in onHandleIntent, where it would only
            // run after the current request finishes.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The flag stops an EXPAND that has not yet started building, and the store and
                // expander calls reach work already under way.
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a cancel can flag it during the read.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before the header is read, so the read time does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                if (!playlistStore.isCancelled() &&
                        !playlistStore.hasFailed())
                {
                    long age = now -
                            playlistStore.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for a cancel and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path reaches this method without the SAVE action
            // having set it.
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore, so onDestroy sees SAVING and does not flag this writer.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, which tells receivers which step failed or
        // was cancelled.
        notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            notifyIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }
}
