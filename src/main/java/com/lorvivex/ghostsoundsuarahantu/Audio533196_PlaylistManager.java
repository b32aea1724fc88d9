/*
 * Loads, expands and saves playlists on a worker thread and reports the results through local
 * broadcasts. onHandleIntent takes queued intents one at a time, but onStartCommand acts on CANCEL
 * at once by flagging the running file store and expander. Each step writes its status to private
 * shared preferences, which other components read through the static getStatus helpers. The last
 * loaded or expanded playlist sits in a static field shared with callers, and EXPAND builds on it,
 * so a LOAD or setCurrentPlaylist must come first.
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

public class Audio533196_PlaylistManager extends IntentService {

	/**
	 * Shared across instances and threads. LOAD, EXPAND and setCurrentPlaylist write it, and
	 * EXPAND and SAVE read it as their base.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These volatile fields are written on the worker thread and read in onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile store;
	/**
	 * Only ever set to true, by a CANCEL intent, so any later intent handled by this same instance
	 * still sees it set.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio533196_PlaylistManager() {
		super(Audio533196_PlaylistManager.class.getSimpleName());
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file is named after the action prefix without its trailing dot. A stored
		// name that is not a PlaylistStatus constant makes valueOf throw.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxExpiryInMilliseconds) {

		Playlist playlist = null;

		store = new Playlist.PlaylistFile();
		if (store != null) {

			try {

				long now = System.currentTimeMillis();
				store.readHeader(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {

					// Age of the stored playlist. A negative age, from a timestamp later than now,
					// counts as stale unless no limit is set.
					long expiryInMilliseconds = (now - store.timestamp);

					// A max age of 0 or less turns the check off. createLoadIntent passes 0, while
					// an intent without the extra gets one day, 86,400,000 ms.
					if (maxExpiryInMilliseconds <= 0 || (expiryInMilliseconds >= 0 && expiryInMilliseconds <= maxExpiryInMilliseconds)) {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e1) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				e1.printStackTrace();
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Bad input is reported as an error broadcast, not as an exception.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistFile(playlist);
		if (store != null) {
			try {

				store.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);

				e.printStackTrace();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure happened, for example
		// ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null) intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		if (playlistId != null) intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio533196_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so any component can
	 * call them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() { 
		return "com.lorvivex.ghostsoundsuarahantu.Audio533196.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.";
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio533196_PlaylistManager.class);

		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		// A max age of 0 loads the stored playlist however old it is.
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", (long) 0);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// CANCEL is handled here on the main thread because onHandleIntent would only reach it
		// after the current job ends. Flagging the store and expander lets the running load or
		// expansion stop.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Passing the intent on keeps it in the queue, where the CANCEL branch of onHandleIntent
		// returns at once.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				long maxExpiryInMilliseconds = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxExpiryInMilliseconds);
				// Cancellation is checked after loading because onStartCommand can flag the store
				// in the middle of a read.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist becomes the base for later EXPAND and SAVE intents.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds the status loadPlaylist set, such as STALE or NOT_FOUND, so receivers
					// can decide what to do next.
					broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
					broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local, so a later setCurrentPlaylist call does not change the
				// base in the middle of an expansion.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String basePlaylistId = basePlaylist.id;
				// Each extra names a string-array resource, and the four arrays go to addTracks
				// together.
				int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Saving also needs a filename. An empty string turns saving off here, and
				// savePlaylist rejects a null filename with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
				Resources resources;

				if (!cancelled) {

					resources = getResources();
					if (resources != null) {

						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// addTracks runs.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {

							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);

							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.title = basePlaylist.title;
							expander.imageUri = basePlaylist.imageUri;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}

					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}

				// A CANCEL that arrives during addTracks is detected here, after build returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the expanded playlist before the broadcast goes
					// out.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING,
					// so EXPANDED stays the final status only when no save is requested.
					if (saveAfterExpanding) savePlaylist(playlist, filename);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				return;
			}

			if ((getActionPrefix() + "action.SAVE").equals(action)) {

				// savePlaylist uses the static playlist and reports ERROR_SAVING if none has been
				// loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + "FILENAME"));
				return;
			}

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				// onStartCommand has already handled CANCEL, so nothing is left to do when it
				// comes off the queue.
				return;
			}

		}
	}

	@Override
	public void onDestroy() {

		// A store in use for saving is not cancelled, while a pending or running load or expansion
		// is cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}

		super.onDestroy();
	}

}
