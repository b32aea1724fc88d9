/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, while a CANCEL intent is caught earlier in onStartCommand on the main thread so it can
 * flag work already running. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static getStatus, isLoading, isSaving and isExpanding helpers read
 * back from any ContextWrapper. Results go out as local broadcasts. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so they act on whatever LOAD,
 * EXPAND or a caller of setPlaylist stored last.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533216_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance; locals named playlist in
	 * loadPlaylist and the EXPAND branch shadow it.
	 */
	private static Playlist playlist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio533216_PlaylistManager() {
		super("Audio533216_PlaylistManager");
	}
	
	/**
	 * A max age of 0 fails the maxAgeMillis>0 test in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio533216_PlaylistManager.class);
		intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the header read fails or is cancelled, or when the file is stale, missing
	 * or unreadable, with the status set to say which. A cancel leaves the status alone so
	 * onHandleIntent can record CANCELLED_LOADING. On success it sets FRESH and passes the
	 * playlist to AudioService before returning it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.readHeader(this, filename);

				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				// The header timestamp is compared with the clock read before the header was read.
				final long age = now - loader.timestamp;

				// Example: maxAge 86,400,000 ms (24 h) and a header written 25 h ago give age
				// 90,000,000, so STALE; a timestamp ahead of the clock gives a negative age and is
				// also stale.
				if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the value setStatus stored, so callers outside the service get the last status even
	 * after it stopped; UNKNOWN if none was ever stored. valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = appContext.getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.Audio533216.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPrefix() {
		return "com.lorvivex.ghostsoundsuarahantu.Audio533216.PlaylistManager.";
	}
	
	static void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING with an error broadcast;
	 * otherwise the file is written and PLAYLIST_SAVED is sent, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();

					intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast sent
	 * after this call, and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.Audio533216.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(getPrefix() + "broadcast.ERROR");
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason comes from the status field, so setStatus must run before this for the
		// broadcast to carry the right status.
		intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expanding counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like isLoading, this also answers true while expanding.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this instance, and the service lifecycle runs onCreate
		// before any onHandleIntent call.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		final PlaylistStatus status = this.status;
		
		// A loader is left alone while the status is SAVING, so teardown does not cancel a write
		// midway; a pending or running load is marked CANCELLED.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (expander!=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intentParam) {
		if (intentParam != null) {
			final String action = intentParam.getAction();

			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intentParam.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
				// Without the extra the max age is 86,400,000 ms (24 h); createLoadIntent always
				// passes 0 instead.
				final long maxAge = intentParam.getLongExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loadPlaylist returns, so a CANCEL that arrived
					// mid-load takes precedence over any result.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						final Intent intent = new Intent();

						intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why nothing loaded.
						intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);

						broadcaster.sendBroadcast(intent);
					} else if (loadedPlaylist != null) {
						final Intent intent = new Intent();

						intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						// The static playlist is replaced only here on success; a failed or stale
						// load keeps the previous one.
						setPlaylist(loadedPlaylist);
						
						intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

						broadcaster.sendBroadcast(intent);
					}
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getPlaylist();

				if (playlist != null) {
					String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					Resources resources = getResources();
					int filesResId = intentParam.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intentParam.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intentParam.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intentParam.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intentParam.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra yields null, which passes the empty-string test, so
					// the save is attempted and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intentParam.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Nothing in this class clears the flag, so once a CANCEL has set it, every
					// later EXPAND handled by this instance stops here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null || resources == null || (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null) {
						expandedPlaylist = null;
					} else {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander expander = this.expander;
						// Header fields are copied from the current playlist so the expanded one
						// keeps its image, title, description and author.
						expander.imageUri = playlist.imageUri;
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.author = playlist.author;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}

					// This reads the field, the same expander onStartCommand cancels, so a cancel
					// during addTracks or build ends as CANCELLED_EXPANDING.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The listener gets the expanded playlist, which is stored only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent intent = new Intent();
	
						intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
	
						setPlaylist(expandedPlaylist);
	
						intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	
						broadcaster.sendBroadcast(intent);
						
						// The save runs in the same worker call after the EXPANDED broadcast, so
						// the status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist the static field holds at this moment.
				savePlaylist(getPlaylist(), intentParam.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a load or
		// expand already in progress, then asks the service to stop.
		if (intent!=null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The CANCEL intent is still handed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
