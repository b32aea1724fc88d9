/*
 * Plays one playlist through a MediaPlayer made anew for each track. It reports each state, track,
 * now-playing and error change as a local broadcast, and while playing it also broadcasts the
 * position once a second. Commands come as start intents whose action is getActionPrefix() plus a
 * verb, while bound clients call the getters and setters directly. Playlist managers hand reloaded
 * playlists to all created services through the static running set. A PLAY for a playlist the
 * service doesn't hold waits in pendingPlaylistId and pendingIndex until such a hand-over brings
 * it.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays a playlist with MediaPlayer: assets from the playlist's asset folder, other tracks from
 * the audio cache's downloaded copy, else their path or URL. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions under getActionPrefix(), bound for the rest, and reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each extra that is read or written is this prefix plus a name, for example EXTRA_PREFIX +
     * "TRACK_INDEX"; broadcast actions likewise end in names such as STATE_CHANGED.
     */
    static final String EXTRA_PREFIX = "com.lorvivex.ghostsoundsuarahantu.extra.";
    static final String BROADCAST_PREFIX = "com.lorvivex.ghostsoundsuarahantu.broadcast.";
    /** The audio cache's file that the soundboard screen makes current. */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * STATE_CHANGED sends the state by name, so renaming a constant changes what receivers see.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** The services now created, which take a reloaded copy of the playlist they play. */
    private static final Set<AudioService> running = new HashSet<>();

    /**
     * Taken from each start command's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and sent back with each STATE_CHANGED.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /** Whether the player has finished preparing; a track paused before that starts on play. */
    private boolean prepared;
    private boolean stopAfterCurrent;
    private String nowPlayingText;
    /**
     * The playlist id and track index that the service waits for after sending a load intent; an
     * index of -1 starts at the first track.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;
    /**
     * Main-thread handler that drives the position ticks and the playlist hand-over in offer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the state is PLAYING; the first run after
            // leaving that state sends nothing and ends the chain.
            if (state == State.PLAYING) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A manager loaded a playlist: a service that plays it, or waits for it, takes the new copy. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    private static void offer(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posted to the main thread, where services are created and destroyed, and the loop runs
        // over a copy of running.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<>(running)) {
                    service.takePlaylist(playlist);
                }
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist) {
        // The awaited playlist has arrived: it replaces the current one, and playback starts at
        // pendingIndex, or at 0 when that is -1.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            playIndex(pendingIndex >= 0 ? pendingIndex : 0);
        } else if (newPlaylist.isSamePlaylist(playlist) && !newPlaylist.isSameInstance(playlist) && newPlaylist.size() > 0) {
            AudioItem current = getCurrentItem();
            if (current != null) {
                int index = newPlaylist.indexOfItem(current);
                newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUri(current.uri));
            }
            newPlaylist.playOrder = playlist.playOrder;
            playlist = newPlaylist;
        }
    }

    /**
     * Subclasses can change this prefix; the five action getters and onStartCommand all follow it.
     */
    protected String getActionPrefix() {
        return "com.lorvivex.ghostsoundsuarahantu.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // A service joins running here and leaves it in onDestroy, so only live services take
        // offered playlists.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        // Removes pending position ticks so none fires after destruction.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one whose action lacks the prefix, is ignored. PLAYER_TYPE is read
        // first so that this command's state broadcasts carry it.
        if (action != null && action.startsWith(getActionPrefix())) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // The verb after the prefix; an action ending in audio.action.NEXT gives NEXT.
            switch (action.substring(getActionPrefix().length())) {
                case "PLAY":
                    play(intent);
                    break;
                case "PAUSE":
                    pause();
                    break;
                case "STOP":
                    stop();
                    break;
                case "PREVIOUS":
                    // moved runs only when the playlist actually changed track.
                    if (playlist != null && playlist.previous()) {
                        moved();
                    }
                    break;
                case "NEXT":
                    // A user's next uses MANUAL, while track completion uses AUTO; Playlist
                    // decides what each mode allows.
                    if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                        moved();
                    }
                    break;
                default:
                    break;
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or the current track. A PLAYLIST_ID that this service doesn't hold has it
     * send PLAYLIST_LOAD_INTENT and play once the manager reports the playlist loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Both a playlist id and a load intent are needed, and the service must not already hold
        // that playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (title != null) {
                // The title shows as now-playing text while the playlist loads.
                setNowPlayingText(title);
            }
            try {
                // takePlaylist starts the awaited track when a playlist with that id is offered.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // With no index, play the current track, or index 0 when the current index is
            // negative.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming the paused current track: a prepared player restarts where it paused, and one
        // paused during preparation goes back to PREPARING so that onPrepared starts it.
        if (state == State.PAUSED && playlist.isCurrentIndex(index)) {
            if (prepared) {
                player.start();
            }
            setState(prepared ? State.PLAYING : State.PREPARING);
        } else {
            playIndex(index);
        }
    }

    private void playIndex(int index) {
        // A bad index broadcasts an error and leaves the state and the player as they were.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // Each track gets a fresh player; prepared is reset so that position, duration and seek
        // wait for onPrepared.
        releasePlayer();
        player = new MediaPlayer();
        prepared = false;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // With folder sounds and uri knock.ogg, the asset opened is sounds/knock.ogg; with
                // no folder, the uri alone is the asset name.
                String name = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                // The descriptor may be closed once setDataSource returns.
                try (AssetFileDescriptor descriptor = getAssets().openFd(name)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(sourceOf(item));
            }
            broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
            setNowPlayingText(item.title);
            setState(State.PREPARING);
            // Preparation is asynchronous; onPrepared starts playback if the state is still
            // PREPARING.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A file or asset that can't be opened leaves the service STOPPED with no player.
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.unable_to_play_track, item.title));
        }
    }

    /** The item's downloaded copy when the current audio cache holds it, else its path or URL. */
    static String sourceOf(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // The downloaded copy is used only when the cache registered as CACHE_FILE marks the URI
        // stored; otherwise, or when no cache is registered, the item's own uri is used.
        return cache != null && cache.isStored(item.uri) ? cache.getPath(item.uri) : item.uri;
    }

    /** After previous or next: the new track plays if one was playing or paused. */
    private void moved() {
        // From PLAYING, PREPARING or PAUSED the new track starts playing; when stopped, only
        // TRACK_CHANGED is sent.
        if (state != State.STOPPED) {
            playIndex(playlist.getCurrentIndex());
        } else {
            broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        }
    }

    private void pause() {
        if (isPlaying()) {
            // A player that is still preparing isn't paused itself; the PAUSED state keeps
            // onPrepared from starting it.
            if (prepared) {
                player.pause();
            }
            setState(State.PAUSED);
        }
    }

    private void stop() {
        // stopSelf ends the service's started state as well as playback.
        releasePlayer();
        setState(State.STOPPED);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marked prepared even when paused meanwhile, so a later play can start the player
        // directly.
        prepared = true;
        if (state == State.PREPARING) {
            mediaPlayer.start();
            setState(State.PLAYING);
        }
    }

    /** At a track's end: stop after it if asked, else the next track that the modes allow. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback continues only when the service wasn't asked to stop after this track and the
        // playlist advances under AUTO; otherwise the service stops.
        if (!stopAfterCurrent && playlist != null && playlist.next(Playlist.AdvanceMode.AUTO)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.unable_to_play_track, item != null ? item.title : ""));
        return true;
    }

    private void releasePlayer() {
        // Set to null after release so that the getters and seekTo see no player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Broadcasts even when the state is unchanged. Entering PLAYING restarts the position
        // ticks, removing any pending one first so that only one chain runs.
        state = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        if (state == State.PLAYING) {
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        // The broadcast carries no text; receivers read getNowPlayingText.
        nowPlayingText = text;
        broadcaster.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Each broadcast action is BROADCAST_PREFIX plus the name, and each broadcast carries
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player or any pending load.
        this.playlist = playlist;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    /** Playing, or preparing the track to play. */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** Playing from the network rather than from an asset or a file. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Judged by the item's URI, so a track played from its downloaded copy still counts.
        return isPlaying() && item != null && item.hasShareableUri();
    }

    /** The playing or paused track's position in milliseconds, or -1. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The playing or paused track's length in milliseconds, or -1. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the player is prepared.
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A new shuffle makes a new play order. */
    public void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null && playlist.shuffleMode != mode) {
            playlist.shuffleMode = mode;
            // Setting the same mode keeps the existing order.
            playlist.playOrder = null;
        }
    }

    public int[] getPlayOrder() {
        // Returns the playlist's own array, not a copy.
        return playlist != null ? playlist.playOrder : null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasNowPlaying() {
        // False once stopped, even though the last text is kept.
        return state != State.STOPPED && nowPlayingText != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }
}
