/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences. This lets readStatus and the static
 * is...Expanding queries see progress from other components without a service instance. A loaded
 * or expanded playlist becomes the static currentPlaylist, which later expand and save requests
 * work on, so a load has to succeed before either of them has input. Cancel requests skip the
 * queue in onStartCommand and flag the running store or expander, and onHandleIntent checks those
 * flags.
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
 * An {@link IntentService} subclass for loading, saving, and expanding
 * playlists in a background thread. Results are reported with local
 * broadcasts, and the current status of the manager is kept in shared
 * preferences.
 */
public class Audio533217_PlaylistManager extends IntentService {

    // Shared preference key for the manager status.
    static final String SHARED_PREFS_STATUS = "STATUS";
    
    // Shared preferences for tracking this manager's status.
    static final String PREF_KEY =
            "com.lorvivex.ghostsoundsuarahantu.Audio533217.PlaylistManager";

    /**
     * Action names start with PREF_KEY plus a dot, which is the string getPrefix returns; a load
     * intent also carries a filename and a maximum age.
     */
    static final String PLAYLIST_ACTION_LOAD = PREF_KEY + ".action.LOAD";
    /**
     * The extra keys use a "com.lorvivex.ghostsoundsuarahantu.PlaylistManager." prefix, which
     * differs from PREF_KEY, so they do not start with getPrefix().
     */
    static final String PLAYLIST_PARAM_FILENAME = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.FILENAME";
    /**
     * Read as a long; zero accepts a file of any age, and a load intent without this extra is
     * given 86400000 ms, which is 24 hours.
     */
    static final String PLAYLIST_PARAM_MAX_AGE_MILLISECS = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";
    
    /**
     * An expand request rebuilds the current playlist from four string-array resources named by
     * the id extras below, and may save the result to the filename extra.
     */
    static final String PLAYLIST_ACTION_EXPAND = PREF_KEY + ".action.EXPAND";
    static final String PLAYLIST_PARAM_PLAYLIST_ID = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.PLAYLIST_ID";
    static final String PLAYLIST_PARAM_FILES_RES_ID = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.FILES_RES_ID";
    static final String PLAYLIST_PARAM_TITLES_RES_ID = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.TITLES_RES_ID";
    static final String PLAYLIST_PARAM_DESCRIPTIONS_RES_ID = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_PARAM_TRACK_TYPES_RES_ID = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string; a null filename still passes that test
     * and then fails in savePlaylist.
     */
    static final String PLAYLIST_PARAM_SAVE_AFTER_EXPANDING = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Saves the static current playlist to the file named by PLAYLIST_PARAM_FILENAME.
     */
    static final String PLAYLIST_ACTION_SAVE = PREF_KEY + ".action.SAVE";
    // PLAYLIST_PARAM_FILENAME is defined above.
    
    static final String PLAYLIST_ACTION_CANCEL = PREF_KEY + ".action.CANCEL";
    

    static final String PLAYLIST_BROADCAST_PREFIX = PREF_KEY + ".broadcast";
    /**
     * Error broadcasts carry the status name under PLAYLIST_PARAM_STATUS and, when known, the
     * filename or the playlist id.
     */
    static final String PLAYLIST_BROADCAST_ERROR = PLAYLIST_BROADCAST_PREFIX + ".ERROR";
    static final String PLAYLIST_PARAM_STATUS = "com.lorvivex.ghostsoundsuarahantu." + "PlaylistManager." + "extra.STATUS";
    
    /**
     * Carries the filename and the loaded playlist's id.
     */
    static final String PLAYLIST_BROADCAST_LOADED = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    /**
     * Sent when a load ends with no playlist and no cancel; its status extra is whatever
     * loadPlaylist left, such as STALE or NOT_FOUND.
     */
    static final String PLAYLIST_BROADCAST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    
    /**
     * Carries only the expanded playlist's id.
     */
    static final String PLAYLIST_BROADCAST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    
    /**
     * Sent only after a write returns without an exception; carries the filename.
     */
    static final String PLAYLIST_BROADCAST_SAVED = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read this field rather than
     * the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The store and the expander of the operation in progress are volatile because onStartCommand
     * and onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand; once set, the load and expand branches report a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and other classes can read it through
     * getCurrentPlaylist; it is the input for expand and save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Created in onCreate; every broadcast goes through it, so broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio533217_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio533217_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist of any age.
     * 
     * @param context {@link Context}
     * @param filename String
     * @return Intent
     **/
    static Intent createLoadIntent(Context context, final String filename) {
    	
        // Explicit intent: the load action plus this class, with no data URI.
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, // action
        		null, context, Audio533217_PlaylistManager.class);
        intent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
        // Zero disables the age check in loadPlaylist and replaces the 24 hour default that
        // onHandleIntent would otherwise use.
        intent.putExtra(PLAYLIST_PARAM_MAX_AGE_MILLISECS, (long) 0);
        return intent;
        
    }
    
    /**
     * Loads the playlist data from a file.
     * 
     * @param filename
     * @param maxAgeMillisecs maximum age of the file, or zero for any age
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {

        // Stays null on every failure path.
        Playlist playlist = null;
        
        // Kept in the field so that a cancel in onStartCommand or onDestroy can mark this read as
        // cancelled.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before the header read, so a slow read does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                // A cancelled read returns null without touching the status, and the caller
                // reports the cancel. A failed read sets ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Example: now 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000,
                    // which is STALE; a timestamp later than now gives a negative age, also STALE.
                    final long playlistAge = now - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
        
                    // The body is read only after the header passes the age check; the status
                    // becomes FRESH and AudioService is told before the caller broadcasts.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist); 
                    return playlist;
                }
            } catch (final FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch paths reach this line; successful, stale and cancelled reads have
            // already returned.
            setStatus(failure);
        }
        
        return playlist;
    }

    /**
     * Returns the current status of the {@link IntentService}, as defined by
     * the {@link PlaylistStatus} enum. The status is retrieved from shared
     * preferences.
     * 
     * @param context
     * @return {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; setStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(prefs.getString(
                    SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /*
     * Returns the common prefix of the actions and broadcasts of this service.
     */
    public static String getPrefix() {
    	// Ends in a dot, so every action and broadcast name above starts with this string.
    	return PREF_KEY + ".";
    }
    
    /**
     * Lets other classes replace the playlist that expand and save work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Save the playlist.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean savedOK = false;

        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING below.
        if (playlist != null && filename != null
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistStore just like a load; onDestroy leaves it uncancelled while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    // Set only after write returns, so an IOException leaves it false and ends in
                    // ERROR_SAVING.
                    savedOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Notify receivers that the playlist was saved.
                    final Intent playlistStatusIntent = new Intent();
                    playlistStatusIntent.setAction(PLAYLIST_BROADCAST_SAVED);
                    playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistStatusIntent.putExtra(PLAYLIST_PARAM_FILENAME,
                            filename);
                    broadcaster.sendBroadcast(playlistStatusIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Covers both bad arguments and a failed write; the filename may be null here, and
        // broadcastError then leaves it out.
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Both the field and the preference get the value; commit writes synchronously, so a
        // readStatus call in another component sees it once this returns.
        this.status = status;

        // Update the preference here!
        final SharedPreferences prefs = getSharedPreferences(
                PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Every caller sets the status first, because the status extra is read from the field.
        final Intent playlistStatusIntent = new Intent();
        playlistStatusIntent.setAction(PLAYLIST_BROADCAST_ERROR);
        playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistStatusIntent.putExtra(PLAYLIST_PARAM_STATUS, status.name());
        // Null values are left out rather than sent as empty extras.
        if (filename != null) {
            playlistStatusIntent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistStatusIntent.putExtra(
                    PLAYLIST_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(playlistStatusIntent);
    }
    
    /**
     * 
     * @return the {@link Playlist} or null if none is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true of the {@link IntentService} is currently expanding a
     * playlist. The status is retrieved from shared preferences.
     * 
     * @param context
     * @return boolean
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the preference, not the field, so it works from any component without a service
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
        
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // LOADING is set at the start of a load action and is replaced by FRESH, STALE, NOT_FOUND
        // or an error or cancel status when the load ends.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();

    	// Must run before any intent is handled, since every reporting path uses broadcaster.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    	    	
	}

	@Override
	public void onDestroy() {
        // Cancel any background persistence operations that are in process:
        if (status != PlaylistStatus.SAVING) {
        	// While the status is SAVING the store is not marked cancelled, so a write in progress
        	// runs on.
        	if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
        		// Setting the state directly is how this class cancels a PlaylistFile;
        		// onStartCommand does the same.
        		playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // Cancel any background playlist expansion operations that are in progress:
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	// An expander is cancelled through its own method.
        	expander.cancel();
        }
 		super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only the load, expand and save actions do work here; a cancel intent also arrives
            // but does nothing.
            if (PLAYLIST_ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the extras are checked, so even a bad request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(PLAYLIST_PARAM_FILENAME);
                // A missing extra means 86400000 ms, or 24 hours; createLoadIntent always sends
                // zero instead.
                final long maxAge = intent
                        .getLongExtra(
                                PLAYLIST_PARAM_MAX_AGE_MILLISECS,
                                86400000L);
                if (filename != null && !"".equals(filename)) {
                	
                	final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                	// On a cancel, loadPlaylist returns null without setting a status, so the
                	// cancel is detected here from the flag, the store state, or an expander left
                	// from an earlier expand.
                	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        
                        if (playlist != null) {
                        	
                        	if (playlist != null) {
                                // Notify receivers that the playlist was loaded.
                                final Intent playlistStatusIntent = new Intent();
                                playlistStatusIntent.setAction(PLAYLIST_BROADCAST_LOADED);
                                playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the static current one before the
                                // broadcast goes out, so receivers can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                playlistStatusIntent.putExtra(PLAYLIST_PARAM_FILENAME,
                                        filename);
                                playlistStatusIntent.putExtra(PLAYLIST_PARAM_PLAYLIST_ID,
                                         playlist.id);
                                broadcaster.sendBroadcast(playlistStatusIntent);
                            }
                            
                        } else {

                            // Notify receivers that the playlist could not be loaded.
                            final Intent errorIntent = new Intent();
                            // The status extra, as set by loadPlaylist, tells receivers why
                            // nothing was loaded.
                            errorIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(PLAYLIST_PARAM_STATUS,
                                    status.name());
                            errorIntent.putExtra(PLAYLIST_PARAM_FILENAME, filename);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist; without one, the final else
                // reports ERROR_EXPANDING with a null id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null; 
                
                if (currentPlaylist != null) {
                	playlistId = currentPlaylist.id; 
                	// Each of the four ids must name a string-array resource; a missing extra
                	// gives zero.
                	final int filesRes = intent.getIntExtra(
                            PLAYLIST_PARAM_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(
                            PLAYLIST_PARAM_TITLES_RES_ID, 0);
                    final int descrRes = intent.getIntExtra(
                            PLAYLIST_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(
                            PLAYLIST_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(PLAYLIST_PARAM_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still asks
                    // for a save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent
                            .getBooleanExtra(
                                    PLAYLIST_PARAM_SAVE_AFTER_EXPANDING,
                                    false));
                    
                    // A cancel that arrived before this point stops the request before the
                    // expander is built.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                final String[] tracks = res
                                        .getStringArray(filesRes);
                                final String[] titles = res
                                        .getStringArray(titlesRes);
                                final String[] descriptions = res
                                        .getStringArray(descrRes);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesRes);
                                // Metadata is copied from the current playlist; the tracks come
                                // from the four arrays in matching order.
                                expander.description = currentPlaylist.description;
                                expander.imageUri = currentPlaylist.imageUri;
                                expander.author = currentPlaylist.author;
                                expander.title = currentPlaylist.title;

                                playlist = expander
                                        .addTracks(tracks, titles,
                                                descriptions, trackTypes)
                                        .build();

                            }
                        }

                    }

                    // Checked after build returns, so a cancel during expansion discards the
                    // result even when playlist is not null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded result, which replaces currentPlaylist only
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            // Notify receivers that the playlist was expanded.
                            if (playlist != null) {
	                            final Intent playlistStatusIntent = new Intent();
	                            playlistStatusIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
	                            playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The expanded playlist replaces the current one before the
	                            // broadcast and before the optional save.
	                            Audio533217_PlaylistManager.currentPlaylist = playlist;
	                            playlistStatusIntent.putExtra(PLAYLIST_PARAM_PLAYLIST_ID, playlist.id);
	                            broadcaster.sendBroadcast(playlistStatusIntent);
                            }

                            // The expanded playlist, not the old one, is saved; savePlaylist sends
                            // its own saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist,
                                        filename);
                            }
                            
                        } else {
                            // Reached when there are no Resources or build returned no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (PLAYLIST_ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds; a null playlist there ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra(PLAYLIST_PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                // This intent should be handled by onStartCommand.
            }
        }
    }
    
    // The cancel action is handled here, so it takes effect while another
    // intent is still being processed on the worker thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be partway through an
                // operation; the flag and the two cancels are what the worker checks.
                cancelled = true;
                if (playlistStore != null) {
                	playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // stopSelf asks the system to stop the service, after which onDestroy runs.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
