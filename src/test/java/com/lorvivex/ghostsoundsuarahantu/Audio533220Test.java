package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The soundboard screen, joined to its services, managers and the radio as the app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio533220Test {

    /**
     * The screen's preferences file, where REPEAT_MODE and SHUFFLE_MODE are kept as enum names.
     */
    private static final String PREFS = "com.lorvivex.ghostsoundsuarahantu.SoundBoardActivity";

    private AppHost host;
    private ActivityController<Audio533220> controller;
    private Audio533220 screen;

    @Before
    public void host() throws Exception {
        // A new host per test resets local broadcasts, storage state and services, so no test sees
        // another's playback.
        host = new AppHost();
    }

    @After
    public void close() {
        host.close();
    }

    private void start() {
        // setup takes the activity through create, start and resume; host.run then runs the
        // services the screen started.
        controller = Robolectric.buildActivity(Audio533220.class).setup();
        screen = controller.get();
        host.run();
    }

    private SoundboardService service() {
        return host.soundboard.get();
    }

    private View row(int position) {
        // Idling first lets pending layout finish; findViewHolderForAdapterPosition returns null
        // for a row not laid out, and the test then fails on itemView.
        TestSupport.idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void elapse(long millis) {
        // Advances the main looper's clock, running timers posted within that span, such as the
        // elapsed-time updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The row's context menu as a long press builds it; its items' groups. */
    private List<Integer> contextGroups(int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        // createContextMenu asks the row's listener, so the menu is filled by the same
        // ContextMenuCreator path as a real long press.
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first item of the group is chosen; a missing group fails the test.
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        fail("no item of group " + group + " for row " + position);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is checked once and
        // in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Gives the asset low_tone.wav the tags that the decoder stand-in reports. */
    private void tagLowTone() throws IOException {
        long offset = host.app.getAssets().openFd("low_tone.wav").getStartOffset();
        // Names every descriptor-backed source "asset@" plus its start offset, so the metadata
        // keyed by the asset's offset in the package matches what the retriever opens.
        DataSource.setFileDescriptorTransform((descriptor, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void listShowsTheTracksOfTheArrays() {
        start();
        assertEquals("Ghost Sounds", screen.getSupportActionBar().getTitle());
        // Five rows, indexes 0 to 4; the tests use row 3 as the radio stream and row 4 as the web
        // sound.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low Tone", text(row(0), R.id.row_title));
        assertEquals("A short low tone.", text(row(0), R.id.row_description));
        assertEquals("Night Radio", text(row(3), R.id.row_title));
    }

    @Test
    public void tapPlaysTheTrackAndShowsTheElapsedTime() {
        start();
        row(1).performClick();
        host.run();
        assertTrue(service().isPlaying());
        assertEquals("Middle Tone", service().getNowPlayingText());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        elapse(1000);
        // After 1000ms of playback the clock reads 0:01, and the bar's maximum is the 3000ms
        // duration AppHost gives every sound.
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seek_bar)).getMax());
    }

    @Test
    public void buttonsPauseResumeStepAndStop() {
        start();
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(service().isPaused());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        elapse(500);
        // While paused, the elapsed time blinks, so its visibility flips within 500ms.
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Low Tone", service().getCurrentItem().title);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Middle Tone", service().getCurrentItem().title);
        click(R.id.prev);
        // From Middle Tone (1), prev goes to 0 and then wraps to the last row, 4, which is Distant
        // Tone.
        click(R.id.prev);
        assertEquals("Distant Tone", service().getCurrentItem().title);
        click(R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void repeatButtonCyclesTheModesKeptInPreferences() {
        start();
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        // Starting from OFF, each click moves one step through ONE_TRACK, ALL_TRACKS and back to
        // OFF, storing the mode, passing it to the service and toasting its name.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i].name(), host.app.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shuffleButtonAndMenuSetTheShuffleMode() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", host.app.getSharedPreferences(PREFS, 0).getString("SHUFFLE_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // clickMenuItem returns true only when the menu handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", host.app.getSharedPreferences(PREFS, 0).getString("SHUFFLE_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void shareSendsTheAppTheTrackPlayingOrTheRowChosen() {
        start();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // With nothing playing, the text names the app rather than a track.
        assertEquals("Listening to Ghost Sounds", sharedText());

        row(3).performClick();
        host.run();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // A stream's share text includes its address.
        assertEquals("Listening to Night Radio http://radio.example.com:8000/;", sharedText());

        // Group 4 in the context menu shares the chosen row even though the radio is playing.
        choose(0, 4);
        assertEquals("Listening to Low Tone", sharedText());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughTheirPermissionsToSetRingtoneService() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        String writeSettings = AppOpsManager.permissionToOp(Manifest.permission.WRITE_SETTINGS);
        // With the WRITE_SETTINGS op refused, the first request must go through the settings
        // screen.
        shadowOf(appOps).setMode(writeSettings, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();

        // Group 1 is the ringtone; the screen first explains the settings permission in a dialog
        // whose positive button opens the system settings page for a result.
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(writeSettings, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the result comes back, the screen asks for storage with
        // request code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting storage lets the screen start SetRingtoneService, which host.run then runs; the
        // copy is named after the track's title.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Low Tone.wav").exists());

        // With both permissions now held, groups 2 (notification) and 3 (alarm) go straight to the
        // service.
        choose(1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Middle Tone.wav").exists());
        choose(2, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "High Tone.wav").exists());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        tagLowTone();
        start();
        // Group 6 opens the track info dialog.
        choose(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short low tone.", text(info, R.id.description_text));
        // The asset has no album tag and is not a stream, so the album heading and the SHOUTCAST
        // block are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheRadioShowsTheStationStatus() {
        start();
        choose(3, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String newline = System.getProperty("line.separator");
        // The track title, a blank line, then the song title from the status page.
        assertEquals("Night Radio" + newline + newline + "Midnight Hour", text(info, R.id.title_text));
        // The counts come from AppHost's ShoutcastServer: 7 current and 5 unique listeners, peak
        // 20, maximum 100, 128 kbit/s, with status 1 shown as on air.
        assertEquals("The stream is on air." + newline + "Listeners: 7 (5 unique)" + newline + "Peak listeners: 20"
                + newline + "Maximum listeners: 100" + newline + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithNoTrackLeftSaysItCannotBeHad() {
        start();
        // Asks for dialog 3 directly with no row chosen, and expects the failure toast instead of
        // a dialog.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManager() {
        start();
        Playlist before = service().getPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its expanded action view while the manager works.
        assertTrue(refresh.isActionViewExpanded());

        host.run();
        // Once the manager finishes, the view collapses and the service holds a new Playlist
        // object saved to Audio533220_playlist.json.
        assertFalse(refresh.isActionViewExpanded());
        Playlist after = service().getPlaylist();
        assertNotSame(before, after);
        assertEquals("http://radio.example.com:8000/;", after.getTrackUri(3));
        assertEquals(PlaylistStatus.SAVED, Audio533220_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio533220_playlist.json").exists());
    }

    @Test
    public void downloadAndDeleteFromTheContextMenu() throws Exception {
        start();
        String uri = "http://sounds.example.com/distant_tone.wav";
        // Group 12 (download) is offered for the web sound only while it is not stored, and group
        // 19 (delete) only once it is; the asset row never gets group 12.
        assertTrue(contextGroups(4).contains(12));
        assertFalse(contextGroups(4).contains(19));
        assertFalse(contextGroups(0).contains(12));

        choose(4, 12);
        AudioCacheService cache = host.cache.get();
        File file = new File(cache.getItemPath(uri));
        // AppHost serves low_tone.wav at /distant_tone.wav, so the downloaded file must match the
        // asset byte for byte.
        assertArrayEquals(lowTone(), Files.readAllBytes(file.toPath()));
        assertTrue(contextGroups(4).contains(19));
        assertFalse(contextGroups(4).contains(12));

        choose(4, 19);
        assertFalse(file.exists());
        assertFalse(cache.isItemStored(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        List<DataSource> played = new ArrayList<>();
        // Records every source the player opens, so the last one shows what was actually played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        start();
        choose(4, 11);
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals("Distant Tone", audio.getCurrentItem().title);
        String path = host.cache.get().getItemPath("http://sounds.example.com/distant_tone.wav");
        assertTrue(new File(path).exists());
        // Download-and-play (group 11) must play the cached file path, not the web address.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    @Test
    public void theWebSoundIsSetAsASoundFromItsAddress() throws IOException {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Sets the web sound as the notification sound; the copy, named from its title, must hold
        // the bytes served through the proxy.
        choose(4, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Distant Tone.wav");
        assertArrayEquals(lowTone(), Files.readAllBytes(copy.toPath()));
    }

    private byte[] lowTone() throws IOException {
        try (InputStream in = host.app.getAssets().open("low_tone.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void stateIsKeptWhenTheScreenIsRecreated() throws IOException {
        tagLowTone();
        start();
        row(0).performClick();
        host.run();
        click(R.id.indicator_shuffle);
        click(R.id.next);
        click(R.id.prev);
        // The clone keeps a snapshot even if the service later changes the array it returned.
        int[] order = service().getPlayOrder().clone();
        choose(0, 6);
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Rotating and recreating gives a new activity while the bound service keeps playing.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Activity's managed-dialog restore, which Robolectric's own dialog map leaves out
        before.dismiss();
        // Shows the info dialog again on the new screen, standing in for the platform's restore of
        // the dismissed dialog.
        screen.showDialog(2);

        assertTrue(service().isPlaying());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Tone Maker", text(dialog.findViewById(R.id.scrollview), R.id.artist_text));
        assertTrue(row(0).isActivated());
        // The shuffled order survives recreation unchanged.
        assertArrayEquals(order, service().getPlayOrder());
    }

    @Test
    public void leavingTheScreenStopsPlaybackEvenOfATrackStillPreparing() {
        // Each sound takes 2000ms to prepare, so the radio stream is still preparing when the
        // screen is left.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 2000));
        start();
        row(3).performClick();
        host.run();
        assertFalse(service().isStopped());
        controller.userLeaving().pause().stop();
        host.run();
        // Lets preparation finish; playback must still end up stopped.
        elapse(2000);
        assertTrue(service().isStopped());
    }

    @Test
    public void withNoPlaylistYetNextSaysSo() {
        // No host.run, so no service has given the screen a playlist yet.
        controller = Robolectric.buildActivity(Audio533220.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultWithNoTrackPendingFindsNoTrack() {
        start();
        // Request code 2 arrives with no track waiting for storage, so the screen reports that
        // none was found.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageNoSoundIsSet() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Storage is removed after start, so the screen refuses the request itself and
        // SetRingtoneService never runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: there is no shared storage.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.ran.contains("SetRingtoneService"));
    }
}
