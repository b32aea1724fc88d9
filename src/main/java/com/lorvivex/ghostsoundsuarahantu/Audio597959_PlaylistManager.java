/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome with a local broadcast. onHandleIntent picks the work by
 * intent action: LOAD reads a saved file through loadPlaylist, EXPAND builds a new playlist from
 * four string-array resources on top of currentPlaylist, and SAVE writes currentPlaylist through
 * savePlaylist. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * the static getStatus helpers can read progress from other components. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker thread checks between steps.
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

public class Audio597959_PlaylistManager extends IntentService
{
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The reader or writer of the current job, kept in a field so that onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the current EXPAND job, kept so that a CANCEL or onDestroy can stop it while
     * it runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so any later LOAD or EXPAND
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; it is replaced after a successful load or
     * expansion and by setCurrentPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    public Audio597959_PlaylistManager()
    {
        super("Audio597959_PlaylistManager");
    }

    /**
     * Puts a maximum age of 0, which loadPlaylist treats as no age limit; a LOAD intent without
     * this extra gets the one-day default of 86400000 ms in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.action.LOAD", null, ctx, Audio597959_PlaylistManager.class);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the header first and reads the full playlist only when its timestamp is within
     * maxAgeMillisecs; in every other case it returns null and leaves the reason in status. For
     * example, with a limit of 86400000 and a file saved 90000000 ms ago, the status becomes STALE
     * and the tracks are never read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null)
        {
            try
            {
                // The clock is sampled before the header read, so the time spent reading does not
                // count toward the playlist's age.
                long thisTimeMillisecs = System.currentTimeMillis();
                this.playlistFile.readHeader(this, filename);

                // If the reader was cancelled without failing, neither branch runs: the status
                // stays LOADING as the caller set it, and null is returned.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
                {
                    // A negative age comes from a timestamp later than the current clock; when a
                    // limit is set it counts as stale, just like an over-age file.
                    long myPlaylistAgeMillisecs = thisTimeMillisecs - this.playlistFile.timestamp;

                    // A non-positive maximum age means the saved playlist never goes stale
                    if ((maxAgeMillisecs > 0) && ((myPlaylistAgeMillisecs < 0) || (myPlaylistAgeMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e1)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so any component can call it without a reference to
     * the service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This name equals getActionPrefix() without its trailing dot, which is the name setStatus
        // writes to; the two must stay identical or the status is never found.
        SharedPreferences prefs = ctx.getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager", 0);

        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return "com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an ERROR
     * broadcast. Otherwise the playlist is written through a new PlaylistFile, and success is
     * announced with PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if ((p == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is stored before the write starts, so onDestroy sees it and leaves the writer
            // alone instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(p);
            if (this.playlistFile != null)
            {
                try
                {
                    this.playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e1)
                 {
                    e1.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and stores the status name. commit writes synchronously, so a getStatus
     * call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus s)
    {
        this.status = s;

        // Strips the trailing dot from the action prefix to get the same preference name that
        // getStatus reads.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast whose STATUS extra is the current status, which tells receivers
     * which step failed or was cancelled, so callers must set the status before calling. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This check and the two below read the stored status through getStatus, so they work without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast code in the other methods
        // can rely on this being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the service stops, a reader or expander that is still running or pending is
        // cancelled. A reader is skipped while a save is in progress, so the file write is not
        // interrupted.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistFile != null)
            {
                if ((this.playlistFile.isRunning()) || (this.playlistFile.isPending()))
                {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0, which means no limit.
                long maximumAgeInMilliseconds = intent.getLongExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((playlistFilename == null) || ("".equals(playlistFilename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    Playlist p = loadPlaylist(playlistFilename, maximumAgeInMilliseconds);

                    // The load counts only if no CANCEL reached this instance and neither the
                    // reader nor the expander was cancelled. Otherwise CANCELLED_LOADING is
                    // reported, even if a playlist was read.
                    if ((!this.cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
                    {
                        if (p != null)
                        {
                            if (p != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = p;
                                broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", playlistFilename);
                                broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // No playlist came back, so the STATUS extra carries the reason
                            // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                            // the reader cancelled itself.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            }
            else if ("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the whole expansion works on one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist itemsPlaylist = currentPlaylist;

                if (itemsPlaylist != null)
                {
                    String itemsPlaylistId = itemsPlaylist.id;
                    Playlist newPlaylist = null;
                    int filenamesResourceId = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean shouldSaveAfter = false;
                    String newPlaylistFilename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME");

                    // Saving afterwards is considered only when the FILENAME extra is not empty. A
                    // missing extra is null and passes this check, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    if (!"".equals(newPlaylistFilename))
                    {
                        shouldSaveAfter = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point ends the expansion before any
                    // resources are read.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, itemsPlaylist.id);
                        return;
                    }
                    else if (itemsPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            this.playlistExpander = new Playlist.PlaylistExpander(itemsPlaylist.id, itemsPlaylist.name);

                            if (this.playlistExpander != null)
                            {
                                String[] filenamesArray = resources.getStringArray(filenamesResourceId);
                                String[] titlesArray = resources.getStringArray(titlesResourceId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                // Description, author, title and image are copied from the source
                                // playlist, so the expanded playlist keeps the same metadata.
                                this.playlistExpander.description = itemsPlaylist.description;
                                this.playlistExpander.author = itemsPlaylist.author;
                                this.playlistExpander.title = itemsPlaylist.title;
                                this.playlistExpander.imageUri = itemsPlaylist.imageUri;
                                newPlaylist = this.playlistExpander.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, itemsPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the new playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the expanded playlist is current and announced.
                        // It moves the stored status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain the last status.
                        if (shouldSaveAfter)
                        {
                            savePlaylist(newPlaylist, newPlaylistFilename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built and nothing was cancelled, for
                        // example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, itemsPlaylistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With a null currentPlaylist, savePlaylist ends in ERROR_SAVING and sends an
                // ERROR broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the superclass queues it, so a CANCEL
     * takes effect while an earlier intent is still being handled on the worker thread. The CANCEL
     * intent itself is still queued and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.lorvivex.ghostsoundsuarahantu.Audio597959.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (this.playlistFile != null)
                {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the reader and expander
                // once more if they are still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
