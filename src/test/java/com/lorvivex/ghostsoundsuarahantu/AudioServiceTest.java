/*
 * Robolectric tests of SoundboardService playback, driven by action intents that may carry a track
 * index, with ShadowMediaPlayer supplying fake durations and preparation delays. A track end is
 * produced by advancing the main looper by one track length. The tests check the current index,
 * the playing, paused or stopped state, and the latest STATE_CHANGED, ERROR and POSITION_CHANGED
 * broadcasts. Each test starts from a fresh service holding a three-item playlist whose items are
 * all file URIs.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.extra.";
    private static final String BROADCAST = "com.lorvivex.ghostsoundsuarahantu.broadcast.";

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void start() throws ReflectiveOperationException {
        TestSupport.freshLocalBroadcasts();
        // every sound lasts one second and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        broadcasts = new TestSupport.Broadcasts(context, BROADCAST + "STATE_CHANGED", BROADCAST + "ERROR",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED");
        // The service is created but not bound; commands reach it only through startCommand.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        playlist = TestSupport.playlist("sounds", new String[]{"/sounds/0.ogg", "/sounds/1.ogg", "/sounds/2.ogg"},
                new String[]{"file", "file", "file"});
        service.setPlaylist(playlist);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.soundboard.action." + action, null, context, SoundboardService.class);
        // An index of -1 sends no TRACK_INDEX extra, so the action applies to the current track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling after each command lets the player callbacks and broadcasts posted to the main
        // looper run before the assertions.
        TestSupport.idle();
    }

    private void playToTheEnd() {
        // 1000 ms is exactly the duration the media info provider gives each track, so the shadow
        // player reaches completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesResumesAndStops() {
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("PLAYING", broadcasts.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertTrue(broadcasts.last(BROADCAST + "POSITION_CHANGED").hasExtra(EXTRA + "SEEK_POSITION"));

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("PAUSED", broadcasts.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        send("PLAY", -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasNowPlaying());
    }

    @Test
    public void trackPausedWhilePreparingStartsOnlyOnPlay() {
        // Preparation now takes 500 ms; the pause arrives during it, so once preparation finishes
        // the track stays paused at position 0 until the next PLAY.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        send("PAUSE", -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());
        send("PLAY", -1);
        assertEquals("PLAYING", broadcasts.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheOrder() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        // Two PREVIOUS steps from index 1 go 1 to 0 to 2, so stepping back from the first track
        // wraps to the last.
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("NEXT", -1);
        // In shuffle mode NEXT follows the play order: find the current index 2 in it and expect
        // the next entry, wrapping with % 3.
        int[] order = service.getPlayOrder();
        assertEquals(3, order.length);
        int position = 0;
        while (order[position] != 2) {
            position++;
        }
        assertEquals(order[(position + 1) % 3], playlist.getCurrentIndex());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        send("PLAY", 0);
        // Before any repeat mode is set, the end of track 0 moves on to track 1 and keeps playing.
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 2) wraps to index 0.
        send("PLAY", 2);
        playToTheEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        playToTheEnd();
        assertTrue(service.isStopped());

        // Repeat mode is still OFF here, yet stop-after-current stops after track 0 even though
        // tracks 1 and 2 follow.
        service.setStopAfterCurrent(true);
        send("PLAY", 0);
        playToTheEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThroughItsManagerFirst() throws IOException {
        Playlist saved = TestSupport.playlist("saved", new String[]{"/saved/0.ogg", "/saved/1.ogg"}, new String[]{"file", "file"});
        // The saved playlist is written to saved.json, so the manager can read it when it handles
        // the load intent.
        new Playlist.PlaylistFile(saved).write(context, "saved.json");
        Intent load = Audio533220_PlaylistManager.createLoadIntent(context, "saved.json");
        Intent play = new Intent("com.lorvivex.ghostsoundsuarahantu.soundboard.action.PLAY", null, context, SoundboardService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "saved");
        play.putExtra(EXTRA + "TITLE", "Loading");
        // The PLAY intent names a playlist the service does not hold and carries a PendingIntent
        // for the load; the first service started must be that load intent, and track 1 of the
        // loaded playlist plays only after the manager has run.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);

        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Robolectric.buildIntentService(Audio533220_PlaylistManager.class, sent).create().handleIntent();
        TestSupport.idle();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("/saved/1.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void failuresAreBroadcastAsErrors() {
        // Setting the data source for track 2 throws an IOException, so playback stops and the
        // error names the track as "Track 2".
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sounds/2.ogg"), new IOException("unreadable"));
        send("PLAY", 2);
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.unable_to_play_track, "Track 2"),
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Index 7 lies outside the three-item playlist.
        send("PLAY", 7);
        assertEquals(context.getString(R.string.error_could_not_get_selected_item),
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // With no playlist, PLAY reports error_no_playlist instead of playing.
        service.setPlaylist(null);
        send("PLAY", 0);
        assertEquals(context.getString(R.string.error_no_playlist),
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
