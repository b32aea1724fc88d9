/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports their results as local broadcasts whose actions are the action prefix plus a
 * broadcast suffix. Each step's PlaylistStatus is saved in shared preferences, so other components
 * can query progress through readStatus and the is... helpers. A load reads a file header, rejects
 * it when it is too old, and keeps the playlist in the static loadedPlaylist. An expand builds a
 * new playlist from that loaded one plus string-array resources, and can then save it. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * expander through the shared volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533219_PlaylistManager extends IntentService {

    /**
     * Prefixes both the request actions and, through getActionPrefix, the broadcast actions, so
     * receivers filter on prefix plus suffix, such as the prefix followed by
     * broadcast.PLAYLIST_LOADED.
     */
    private static final String ACTION_PREFIX =
            "com.lorvivex.ghostsoundsuarahantu.Audio533219.PlaylistManager.";
    /**
     * Name of the preferences file that holds the status name under STATUS_KEY; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_NAME =
            "com.lorvivex.ghostsoundsuarahantu.Audio533219.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand, before the
     * intent is queued for the worker thread.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcast action suffixes, appended to the action prefix
    private static final String ACTION_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a missing extra defaults to one day in onHandleIntent, while 0 or a negative
     * value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays read during an expand; each defaults to 0 when absent, and
     * that value is passed straight to getStringArray.
     */
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when true and the filename extra is not the empty string; a null filename
     * still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age for loads whose intent lacks the extra: 24 * 60 * 60 * 1000.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled, while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set by this instance; broadcasts copy its name, and setStatus mirrors it into
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true by a cancel request and checked by the load and expand paths; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance; it is the input for expand and save requests and
     * is replaced by each successful load or expand.
     */
    private static Playlist loadedPlaylist;

    /**
     * Loads the playlist from the given file, unless it is older than maxAgeMS.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so a cancel from onStartCommand can mark this
        // loader CANCELLED while it reads.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured against the moment the
                // load started.
                long nowMS = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled read leaves the status at LOADING; onHandleIntent then sees the
                // loader's cancel and sets CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // loading was cancelled
                    return playlist;
                } else if (loader.hasFailed()) {
                    // loading failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with maxAgeMS of one day, a header timestamp 25 hours old gives ageMS
                // 90000000, above 86400000, so the status becomes STALE; a timestamp in the future
                // gives a negative age and is rejected too.
                long ageMS = nowMS - loader.timestamp;
                if ((maxAgeMS > 0) &&
                		((ageMS < 0) ||
                		(ageMS > maxAgeMS))) {
                    // avoid stale playlist data
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reached only when the header is fresh or the age check is off; the same loader
                // then reads the body.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes the playlist in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fne) {
                // A missing file gets its own status, so the not-loaded broadcast can tell it
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Creates an intent to load the playlist with the given filename.
     * The maximum age is 0, so the playlist is loaded regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; passing it to startService queues an ACTION_LOAD
        // request on the worker thread.
        Intent intent = new Intent(
        		ACTION_LOAD,
                null,
                context,
                Audio533219_PlaylistManager.class);
        intent.putExtra(
        		EXTRA_FILENAME,
        		filename);
        intent.putExtra(
        		EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return intent;
    }

    /**
     * Read by the expand and save paths; null until a load or expand succeeds or setLoadedPlaylist
     * is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the package & class prefx used for the actions defined in the PlaylistManager.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Uses the persisted status, so it reflects the last status written by any instance, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus returnStatus =
    			PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                		PREFS_NAME, 0);
        if ((prefs != null) &&
            	(prefs.contains(STATUS_KEY))) {
                    returnStatus =
                        PlaylistStatus.valueOf(
                                prefs.getString(
                                        STATUS_KEY,
                                        PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * Creates an instance of {@link IntentService}.
     * Invoked by the system on the first start of the service.
     *
     * @see IntentService
     */
    public Audio533219_PlaylistManager() {
        super("Audio533219_PlaylistManager");
    }

    /**
     * The broadcast manager is set up here, before onHandleIntent runs, because every result path
     * sends through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread when an intent arrives and before IntentService queues it, so a
     * cancel can reach a load or expand already running on the worker thread; the cancel intent is
     * still passed on and is later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       if (intent != null) {
           String action = intent.getAction();
           if (ACTION_CANCEL.equals(action)) {
           	cancelled = true;
           	if (loader != null) {
           		// interrupt current loading action
           		loader.state =
           				Playlist.PlaylistFile.LoaderState.CANCELLED;
           	}
           	if (expander != null) {
           		// interrupt current expanding action
           		expander.cancel();
           	}
           	// Asks the service to stop; onDestroy then cancels a loader or expander that is still
           	// pending or running.
           	stopSelf();
           }
       }
       return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while the status is SAVING, so a write in progress is not marked
     * cancelled, even though the same loader field also serves loads.
     */
    @Override
    public void onDestroy() {
    	if ((
    			(this.status != PlaylistStatus.SAVING)
    			) &&
            	(loader != null) &&
            	((loader.isPending()) ||
                (loader.isRunning()))) {
        	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
        	(expander.isRunning() ||
            expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by {@link IntentService} in a separate handler thread.
     * Handles the load, expand and save actions and broadcasts the results.
     *
     * @param intent The value passed to {@link
     * android.content.Context#startService(Intent)}.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
            	final String filename =
                		intent.getStringExtra(
                				EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent passes 0, which turns the age
                // check off.
                long maxAgeMS = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		ONE_DAY_MILLISECS);
                // An empty or missing filename fails before the loader is touched; a null filename
                // leaves the filename extra out of the error broadcast.
                if ((filename == null) ||
                	("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist =
                    loadPlaylist(filename, maxAgeMS);
                // Checks the cancel flag, the loader, and any expander left from an earlier
                // request, so a cancel that arrives mid-read wins over whatever loadPlaylist
                // returned.
                if (cancelled ||
                	((loader != null) &&
                	loader.isCancelled()) ||
                    ((expander != null) &&
                    expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers stale, not-found and read-error cases; the not-loaded
                // broadcast carries the status loadPlaylist set, so receivers can tell them apart.
                if (playlist == null) {
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(
                			getActionPrefix() + ACTION_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(
                    	EXTRA_STATUS,
                    		status.name());
                    notLoadedIntent.putExtra(
                    		EXTRA_FILENAME,
                    		filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
	                // Broadcast an Intent
                    Intent loadedIntent = new Intent();
	                loadedIntent.setAction(
	                        getActionPrefix() + ACTION_LOADED);
	                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so a receiver reacting to it finds
                    // the playlist through getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(
                    		EXTRA_FILENAME,
                    		filename);
	                loadedIntent.putExtra(
	                        EXTRA_PLAYLIST_ID,
	                        playlist.id);
	                broadcastManager.sendBroadcast(loadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
            	// The expand needs a playlist that is already loaded; it supplies the id and name
            	// for the expander and the metadata copied onto it.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
                Playlist referencePlaylist =
                		getLoadedPlaylist();
                if (referencePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId =
                		referencePlaylist.id;
                int filesResID =
                    intent.getIntExtra(
                    		EXTRA_FILES_RESOURCE_ID,
                    		0);
                int titlesResID =
                        intent.getIntExtra(
                                EXTRA_TITLES_RESOURCE_ID,
                                0);
                int descriptionsResID =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RESOURCE_ID,
                                0);
                int trackTypesResID =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RESOURCE_ID,
                                0);
                String filename =
                    intent.getStringExtra(
                    		EXTRA_FILENAME);
                // Example: an empty-string filename gives false whatever the flag is; a non-empty
                // filename with the flag true gives true, and so does a null filename with the
                // flag true.
                boolean saveAfterExpanding =
                    (("".equals(filename)) ||
                    (false == intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false))) ? false : true;
                // A cancel at this point broadcasts an error and skips expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (referencePlaylist != null) {
                Resources resources =
                    getResources();
	                if (resources != null) {
	                // Kept in the field so onStartCommand and onDestroy can cancel the build while
	                // it runs.
	                expander =
	                    new Playlist.PlaylistExpander(
	                    		referencePlaylist.id,
	                    		referencePlaylist.name);
	                if (expander != null) {
	                	// getStringArray throws Resources.NotFoundException for an id that does
	                	// not name a string array, including the default 0.
	                	String[] playlistFiles =
	                    resources.
	                        getStringArray(filesResID);
	                	String[] playlistTitles =
	                        resources.
	                            getStringArray(titlesResID);
	                	String[] playlistDescriptions =
	                        resources.
	                            getStringArray(descriptionsResID);
	                	String[] playlistTrackTypes =
	                        resources.
	                            getStringArray(trackTypesResID);
                            expander.description = referencePlaylist.description;
                            expander.title = referencePlaylist.title;
                            expander.author = referencePlaylist.author;
                            expander.imageUri = referencePlaylist.imageUri;
	                	playlist =
	                    expander
	                    .addTracks(
	                    	playlistFiles,
	                    	playlistTitles,
	                    	playlistDescriptions,
	                    	playlistTrackTypes)
	                    .build();
	                }
	                }
                }
                // A cancel during addTracks or build is checked before the result is used, so the
                // built playlist is dropped even if build returned one.
                if ((expander != null) &&
                		(expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the newly built playlist.
                    AudioService.onPlaylistExpanded(
                            playlist);
                } else {
                    // A null result here also covers the case where getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Broadcast an Intent
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(
                            getActionPrefix() + ACTION_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save request
                    // writes the expanded version.
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs on the same worker thread after the expanded broadcast, so receivers
                // get EXPANDED before SAVED or the save error.
                if (saveAfterExpanding) {
                	savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename =
                		intent.getStringExtra(
                				EXTRA_FILENAME);
                final Playlist playlist =
                		getLoadedPlaylist();
                // Saves whatever playlist is currently held statically, which may come from either
                // a load or an expand.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Checks its input, writes through a new PlaylistFile wrapping the playlist, and then
     * broadcasts SAVED, or an error for bad input or an IOException.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {
        if ((playlist == null) ||
        	(filename == null) ||
        	("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
	    setStatus(PlaylistStatus.SAVING);
	    // Assigned to the shared field so onDestroy sees it; the SAVING status set just above
	    // keeps onDestroy from cancelling it.
	    loader = new Playlist.PlaylistFile(playlist);
	    if (loader == null) {
	    	return;
	    }
	    try {
		    loader.write(this, filename);
		    // SAVED is persisted before the broadcast, so a receiver calling readStatus sees it.
		    setStatus(PlaylistStatus.SAVED);
	        // Broadcast an Intent
	        Intent savedIntent = new Intent();
	        savedIntent.setAction(
	                getActionPrefix() + ACTION_SAVED);
	        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        savedIntent.putExtra(
	        		EXTRA_FILENAME,
	        		filename);
	        broadcastManager.sendBroadcast(savedIntent);
		    return;
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
    }

    /**
     * Updates the field used for broadcast extras and writes the name with commit, which blocks
     * until the value is stored, so readStatus in another component sees it once this returns.
     */
    private void setStatus(
    		PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                		PREFS_NAME,
                		MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor =
	        		prefs.edit();
	        if (editor != null) {
	        	editor.putString(
	        			STATUS_KEY,
	        			status.name());
	            editor.commit();
	        }
        }
    }

    /**
     * Broadcast an intent for an error.
     * Used by displaying activities to fail gracefully.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra carries the current status name, so callers set the specific error
        // status before calling; the filename and playlist id extras are added only when they are
        // non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                getActionPrefix() + ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
        		EXTRA_STATUS,
        		status.name());
        if (filename != null) {
            errorIntent.putExtra(
            		EXTRA_FILENAME,
            		filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }



}
