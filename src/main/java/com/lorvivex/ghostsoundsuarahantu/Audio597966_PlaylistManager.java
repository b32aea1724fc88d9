/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, recording each
 * step's status in private shared preferences and reporting results through local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file, checks its age and stores the result
 * in the static loadedPlaylist; EXPAND builds a new playlist from four resource string arrays and
 * can save it; SAVE writes loadedPlaylist to a file. Static helpers read the stored status so
 * other components can query progress without binding. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running file or expander while the worker is still busy.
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

import static com.lorvivex.ghostsoundsuarahantu.PlaylistStatus.*;

public class Audio597966_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives each service instance: LOAD sets it, EXPAND reads and replaces it,
	 * SAVE reads it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile     playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the value last written by setStatus, so broadcasts can report it without reading
	 * preferences.
	 */
	private volatile PlaylistStatus      status        = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it to turn their
	 * outcome into a cancelled status.
	 */
	private volatile boolean             cancelled;
	private          LocalBroadcastManager broadcastManager;
	
	// Name of the shared preferences and prefix of the actions.
	private static final String PACKAGE     = "com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager";
	// Name of the key used to record playlist status in the shared preferences.
	private static final String STATUS_KEY  = "STATUS";
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stays null on a cancel, a failure, a stale or missing file; the caller tells these apart
		// by the status left behind.
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
			try
			{
				// The time is taken before the header is read, so the age is measured from the
				// start of the read.
				long currentTimeMillis = System.currentTimeMillis();
				
				playlistFile.readHeader(this, filename);

				if (playlistFile.hasFailed())
					setStatus(ERROR_LOADING);
				// A cancel leaves the status at LOADING; onHandleIntent then changes it to
				// CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return null;
				else
				{
					long ageMillis = currentTimeMillis - playlistFile.timestamp;
					
					// A maxAgeMillis of zero or less skips the age check. Otherwise the timestamp
					// must not be in the future: with maxAgeMillis 1000, an age of 500 is FRESH,
					// while 1500 or -5 is STALE.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(FRESH);
						// loadedPlaylist is not set here; onHandleIntent sets it only if no cancel
						// happened meanwhile.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(STALE);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before IOException, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf relies on setStatus having written
	 * an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PACKAGE, MODE_PRIVATE);
		
		if ((preferences != null) && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPackagePrefix()
	{
		// Matches the action strings, which all begin with PACKAGE plus a dot; the extra keys use
		// a different prefix.
		return PACKAGE + '.';
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// error is cleared only after a successful write. A null playlist, or a null or empty
		// filename, goes straight to ERROR_SAVING.
		boolean error = true;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// While the status is SAVING, onDestroy leaves playlistFile unflagged.
			setStatus(SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			
			try
			{
				playlistFile.write(this, filename);
				setStatus(SAVED);
				error = false;
				
				Intent intent = new Intent();
				intent.setAction("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ioe)
			{
				// A failed write falls through with error still true, so the status moves from
				// SAVING to ERROR_SAVING.
				ioe.printStackTrace();
			}
		}
		if (error)
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus statusCode)
	{
		status = statusCode;

		SharedPreferences preferences = getSharedPreferences(PACKAGE, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers call setStatus before broadcastError.
		intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(intent);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// Expansion also counts as loading.
		return (status == LOADING) || (status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == SAVING) || (status == EXPANDING);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public Audio597966_PlaylistManager()
	{
		super("Audio597966_PlaylistManager");
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(
				"com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.action.LOAD",
				null, packageContext, Audio597966_PlaylistManager.class);
		
		intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check, so this intent always reads the
		// playlist.
		intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Only pending or running work is flagged, so finished loaders keep their state.
		if ((status != SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(LOADING);
				
				String filename  = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
				// When the extra is absent, files older than 86400000 ms count as STALE.
				long maxAgeMillis = intent.getLongExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel takes precedence even over a successful load, so no PLAYLIST_LOADED is
				// sent and loadedPlaylist keeps its old value.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
				              || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null)
				{
					Intent i = new Intent();
					i.setAction("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra is whatever loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING.
					i.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
				
				if (playlist != null)
				{
					// Broadcast loaded intent.
					Intent i = new Intent();
					i.setAction("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getLoadedPlaylist see the new
					// playlist.
					loadedPlaylist = playlist;
					i.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(EXPANDING);
				
				Playlist playlist   = loadedPlaylist;
				
				if (playlist == null)
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Each resource ID is 0 when its extra is absent.
				int filesRID        = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID"       , 0);
				int titlesRID       = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID"      , 0);
				int descriptionsRID = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRID   = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
				
				String filename     = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then ends in ERROR_SAVING.
				boolean save        = ("".equals(filename) ? false :
				                      intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist newPlaylist = null;
				
				// This checks for a cancel before any resources are read.
				if (cancelled)
				{
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					// Expand playlist.
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null)
						{
							final String[] files        = resources.getStringArray(filesRID);
							final String[] titles       = resources.getStringArray(titlesRID);
							final String[] descriptions = resources.getStringArray(descriptionsRID);
							final String[] trackTypes   = resources.getStringArray(trackTypesRID);

							// The playlist's metadata is copied onto the expander, then the tracks
							// from the four arrays are added and build makes the new playlist.
							playlistExpander.description = playlist.description;
							playlistExpander.title       = playlist.title;
							playlistExpander.author      = playlist.author;
							playlistExpander.imageUri    = playlist.imageUri;
							
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that arrived during addTracks or build, and discards any
				// playlist that was built.
				if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				if (newPlaylist != null)
				{
					// The steps run in order: status EXPANDED, AudioService is notified,
					// loadedPlaylist is replaced, the broadcast is sent, then the optional save
					// moves the status on to SAVED or ERROR_SAVING.
					setStatus(EXPANDED);
					// The listener, the broadcast and loadedPlaylist are all given the new one.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					Intent i = new Intent();
					i.setAction("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = newPlaylist;
					i.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(i);
					
					if (save)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
			}
			else if ("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(SAVING);
				
				// Saves whatever playlist was last loaded or expanded; a null one ends in
				// ERROR_SAVING.
				Playlist playlist   = loadedPlaylist;
				String   filename  = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives, so a CANCEL can
		// flag work that is still running, not just wait behind it in the queue.
		if ((intent) != null && "com.lorvivex.ghostsoundsuarahantu.Audio597966.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}
		
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
