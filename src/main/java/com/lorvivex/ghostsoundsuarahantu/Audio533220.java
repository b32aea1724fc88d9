/*
 * Runs a soundboard screen that lists one playlist's tracks in a RecyclerView, plays them through
 * a bound AudioService, tracks download state through a bound AudioCacheService, and loads,
 * expands and saves the playlist by starting Audio533220_PlaylistManager with intents. onCreate
 * either builds the playlist in place from four resource arrays or asks the manager to load it;
 * the manager answers with local broadcasts to PlaylistManagerReceiver, which installs the
 * playlist, syncs it into the audio service and refreshes the adapter. onStart binds both services
 * and registers four local receivers, and onStop unbinds, unregisters and may request a save.
 * Context-menu group ids tie onCreateItemContextMenu and addTrackContextItems to
 * onContextItemSelected, with the row position carried as the item id. A ringtone request keeps
 * its type and row in the pendingRingtone fields across the permission dialog, the permission
 * request and the write-settings screen.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the activity, it serves as the click listener for the transport buttons and as the
 * row-click and context-menu callback that PlaylistAdapter receives in updateAdapter, so row taps
 * reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio533220 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean showDebugInfo = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when audioConnection connects and cleared in onDestroy; every caller null-checks
     * it, because until binding completes the playlist exists only here and playback actions are
     * skipped.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Download, delete and restart handlers use it directly when bound and
     * otherwise fall back to starting AudioCacheService with an intent carrying the track URI.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track arrays can be expanded by the playlist manager; it decides in onCreate
     * whether the playlist is loaded by the manager or built in place, and gates the save in
     * onStop and the reload in onRestart. It is kept across recreation in the saved bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
     * during a configuration change, and reset in onPause; onDestroy and onUserLeaveHint leave
     * playback running while it is true.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is up; OK and cancel clear it, and onSaveInstanceState uses
     * it to decide whether to save the dialog's scroll offset in trackInfoScrollY.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppNames.getDefaultIndex, and the share
     * paths use it to name the app when there is no track text.
     */
    int accentIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh started before the options menu existed; onCreateOptionsMenu replays
     * beginRefreshing once refreshMenuItem is found, and the flag survives recreation in the
     * bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;

    private CacheUpdateTask cacheUpdateTask;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate the share action and the context-menu entries, and each is checked twice:
     * when the menu is built and again in onContextItemSelected before acting.
     */
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;

    /**
     * Used only with startActivityForResult for the write-settings screen; permission requests use
     * the ringtone type 1 to 3 as their request code instead.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means no ringtone request is in progress. Both fields carry the chosen type (1 ringtone,
     * 2 notification, 3 alarm) and row through dialogs and system screens, and every path that
     * ends a request puts them back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtonePosition = -1;

    /**
     * Ids for the managed dialogs; showDialog creates them through onCreateDialog and fills or
     * starts them in onPrepareDialog.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * The track whose metadata is being fetched. It is saved as a parcelable, and when onCreate
     * finds it restored it passes a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Filled by showTrackInfo, read by onPrepareDialog to fill the track info dialog, and saved to
     * and restored from the bundle so the dialog text survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared against stream URLs by isNewStreamUrl; a live stream whose URL equals it gets the
     * dialog with an empty result instead of a metadata fetch. It is saved and restored with the
     * instance state.
     */
    volatile String lastBad7Html;
    /**
     * The metadata task currently running for the progress dialog; cancelling that dialog or
     * destroying the activity cancels it and sets this to null.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * One Toast is created lazily with empty text and reused by setRepeatMode and setShuffleMode,
     * which only change its text before showing it.
     */
    private Toast toast = null;

    private int mask1 = -536870913;
    private int mask2 = -536870913;

    /**
     * serviceStarted marks a bind already requested, so onStart does not bind again before the
     * connection callback sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheServiceBound;

    private String statusText;

    /**
     * Flipped by the blinker runnable on each tick, so the elapsed time alternates between visible
     * and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    /**
     * Display rotation taken in onCreate; onPause stops playing audio only when the rotation is
     * still the same, so a pause that comes with a rotation leaves playback running.
     */
    private int initialRotation = -1;
    /**
     * Row to play once, taken from the "AutoPlayTrack" intent extra, with -1 meaning none;
     * whichever of the service connection and updateAdapter handles it first resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen's playlist to the audio service when binding completes, then performs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service rather than the service itself; the
            // result is checked for null below before it is used.
            audioService = (AudioService) ((AudioServiceBinder) iBinder).serviceReference.get();

            serviceBound = true;

            // A service with no playlist or an empty one gets ours. A service already holding the
            // same playlist (by isSamePlaylist) keeps its own instance, which the activity adopts.
            // A service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setStopAfterCurrent(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance makes both sides share one current index and
                    // play order, so the rows show the service's real current track; the adapter
                    // is repointed to the same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setStopAfterCurrent(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested row wins over playing from the first row, and both markers are
                // cleared so a later rebind, for example after onStop and onStart, does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);

                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is pointed at the shared cache file, this screen's own
     * cache file is merged into it, and a CacheUpdateTask brings the row states in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).serviceReference.get();

            cacheServiceBound = true;

            cacheService.setCurrentCache(AudioService.CACHE_FILE);
            cacheService.mergeCache("Audio533220_cache.dat");
            runCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;

            cacheController = null;
        }
    };

    private AudioCacheController cacheController;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Runs a new CacheUpdateTask in place of one still running. */
    private void runCacheUpdate() {
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        // The back-reference must be set before execute, since doInBackground reads the playlist
        // and both services through it at once.
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * The blinker's runnable toggles the elapsed-time view; AudioServiceReceiver starts it on a
     * PAUSED state and stops it for any other state, and onStop stops it too.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads position and duration from the service and shows them on the seek bar and elapsed-time
     * view, rescheduling itself every 1000 ms only while the service is playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // The view is looked up again when missing because onStop drops view references
                // and the receiver may run first.
                if (seekBar != null) {
                    seekBar.setMax(audioService.getDuration());
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // text is reset to "0:00" instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one track, wrapped by the listening_to string. For a null item the
     * empty track text is still wrapped, and an untitled item falls back to its URI.
     */
    private String buildTrackText(AudioItem audioItem) {
        String track = "";

        if (audioItem == null) {
            // Do nothing
        } else {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With no album, artist or year the title stands alone; otherwise the present
                // fields follow in parentheses, in the order album, artist, year, separated by ",
                // ".
                if (!hasAlbum && !hasArtist && !hasYear) {
                    track = title;
                } else {
                    track = title + " (";
                    // Example: title "Wind", no album, artist "Owl", year "1999" gives "Wind (Owl,
                    // 1999)"; with album "Night" as well it gives "Wind (Night, Owl, 1999)".
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else {
                        track += year;
                    }
                    track += ")";
                }
                // A shareable URI is appended after a space, so the shared text carries a link the
                // receiver can open.
                if (audioItem.hasShareableUri()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + audioItem.uri;
                }
            } else {
                // An item without a title is shared by its URI alone, and without that too the
                // track text stays empty.
                String filepath = audioItem.uri;
                if (filepath != null && filepath.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Stores the request, then either runs it at once when external storage write permission is
     * held, or asks for the permission. The request code is the ringtone type, 1 to 3, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingRingtonePosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // OK goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType was set from type just above, so the
                                        // request code equals the type chosen in the menu.
                                        ActivityCompat.requestPermissions(Audio533220.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending request so a
                                        // later onActivityResult or permission result finds
                                        // nothing to resume.
                                        pendingRingtoneType = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The numbering matches context-menu groups 1 to 3: 1 is TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION, 3 TYPE_ALARM; any other value does nothing, and the request is
            // cleared either way.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds; onCreate passes 0 when track info is being restored and 86,400,000 (24 h)
     * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.action.LOAD", null,
                this, Audio533220_PlaylistManager.class);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", "Audio533220_playlist.json");
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Receives a track and its metadata result, clears the task and pending item on the calling
     * thread, and posts the rest to the main-thread handler, which closes the progress dialog,
     * fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem params, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;

                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // A null result, or the DownloadResult.empty() instance that onPrepareDialog
                    // passes for a stream it skips (the check is by identity), shows just the item
                    // title with no stream section.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = params.title;
                        shoutcastInfo = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // When the stream reports a song title it goes below the item title after
                        // a blank line, for example "Radio One", blank line, "Song A"; otherwise
                        // the title stands alone.
                        final String line1 = result.getSongTitle().length() > 0
                                ? params.title + newline + newline + result.getSongTitle() : params.title;
                        trackInfoTitle = line1;
                        // A nonzero status reads as online; the following lines show current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        final String line2 = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        final String line3 = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        final String line4 = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        final String line5 = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        final String line6 = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        shoutcastInfo = line2 + newline + line3 + newline +
                                line4 + newline + line5 + newline + line6;
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = params.description;

                    // Resetting the scroll makes each newly shown dialog start at the top; only
                    // onSaveInstanceState sets it to a kept offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    String url = params.uri;
                    isNewStreamUrl(url);
                }
            });
        }
    }

    /**
     * Applies the mode to the bound service, to the local playlist and to REPEAT_MODE in the
     * shared preferences file, which getRepeatMode reads back. A null or empty message shows no
     * toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preferences file name is fixed rather than tied to this activity, so the mode is
        // shared with every screen that reads the same file.
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode right after this call already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set like setRepeatMode: on the service, on the local playlist and as SHUFFLE_MODE in the
     * shared preferences file, with a toast when there is a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.SoundBoardActivity", MODE_PRIVATE).edit()
                .putString("SHUFFLE_MODE", mode.name()).commit();
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(string)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * True only for a non-null URL that differs from lastBad7Html; a null URL always yields false.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Shown when the app may not write system settings: OK opens the system screen for this
     * package's write-settings permission with SETTINGS_REQUEST_CODE, and onActivityResult resumes
     * the stored request if the permission was then given.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRingtoneType = type;
        pendingRingtonePosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app so the settings screen opens
                                // on its own toggle.
                                settingsIntent.setData(Uri.parse("package:com.lorvivex.ghostsoundsuarahantu"));
                                startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    // Keeps the service's current track when it receives an updated copy of its playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds this activity's current playlist object there is
                // no index to remap, and only the play order is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different playlist in the service is left untouched, so the update never
                    // replaces something else the service is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item, then by URI. Example: index -1 with current item A at row
                    // 2 of the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when nothing is
                    // found, leaves the new list's own current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the play order keeps the service's shuffle sequence going in the
                // replacement list.
                newPlaylist.playOrder = audioService.getPlayOrder();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, finding the
     * view again when onStop or playTrack dropped the reference.
     */
    private void setStatusText(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Marks the row current, fetches its item through the adapter, and only when both the item and
     * the service exist hands the playlist to the service and starts its play action with the row
     * index. The adapter must already be set, since recyclerView is read without a null check.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 1;
            audioService.setStopAfterCurrent(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the next setStatusText find the title view again.
            trackTitleView = null;
            // The bind reuses the play intent so the screen receives the service reference;
            // serviceStarted stops onStart from binding a second time.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a track that is not a
     * live stream, and for ringtones a phone, showing a toast for the first that fails; otherwise
     * SetRingtoneService receives the item, asset folder and RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        String external = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(external)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException, and this class passes only those three.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell (name, manual sort, current shuffle and repeat modes, owner class)
     * without adding tracks, gives it to the manager through its static setter, and starts an
     * EXPAND with the four track arrays, asking for a save afterwards. It starts the refresh
     * indicator, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533220_PlaylistManager.class);
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.name = "Audio533220/playlist_973757_856181_533220";
        creator.sortMode = Playlist.SortMode.MANUAL;
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = getRepeatMode();
        creator.ownerClassName = getClass().getName();
        Audio533220_PlaylistManager.setLoadedPlaylist(creator.build());

        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533220_track_files);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533220_track_titles);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533220_track_descriptions);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533220_track_types);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", "Audio533220_playlist.json");
        // The file name here matches loadPlaylist and requestSave, so an expanded playlist is
        // saved to the same file that later loads read.
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        beginRefreshing();
    }

    /**
     * Creates the adapter the first time or repoints the existing one at the current playlist,
     * restores the scroll position that saveListIndex stored, and, once the service is bound,
     * plays a pending auto-play request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio533220));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when no position has been saved yet.
            int positionToScroll = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionToScroll);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; a service paused on this same playlist is
                // left paused.
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play the method ends here, so the reset of autoPlayOnStart
                // below runs only after one of the two auto-play branches.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never yields null and throws on an
     * unknown name, so the playlist and service fallbacks are reached only when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Read like getRepeatMode, from SHUFFLE_MODE in the same preferences, with a default of
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvivex.ghostsoundsuarahantu.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, for
     * updateAdapter to scroll back to; -1, when no row is fully visible such as for an empty list,
     * is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds this screen's playlist by isSamePlaylist; transport
     * buttons, the context menu and AudioServiceReceiver all depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings permission, so this is true there; from
     * API 23 the system is asked.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise
     * refreshPending is set so onCreateOptionsMenu starts it later.
     */
    private void beginRefreshing() {
        boolean start;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }
        refreshPending = start;
    }

    /**
     * Collapses the indicator when present and always clears the pending flag, so a menu created
     * later starts without it.
     */
    private void endRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the playlist file.
     */
    private void requestSave() {
        Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.action.SAVE", null,
                this, Audio533220_PlaylistManager.class);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.FILENAME", "Audio533220_playlist.json");
        Audio533220_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView's -1 for a row being removed, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addTrackContextItems(contextMenu, position, audioItem);
            }
        }
    }

    /**
     * Track info, the download groups and the playback groups, each where its handler in
     * onContextItemSelected would act.
     */
    private void addTrackContextItems(ContextMenu contextMenu, int position, AudioItem audioItem) {
        // Track info (group 6) is always offered for a row with an item; download choices need a
        // downloadable, non-live track with no stored file.
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        boolean stored = cacheService != null && cacheService.isItemStored(audioItem.uri);
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !stored) {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheService != null) {
            // Cancel is offered only while the cache entry for the URI is queued or downloading.
            CacheItem.State state = cacheService.getItem(audioItem.uri).state;
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
        }
        // current means the service holds this playlist and this row is its current track.
        // Example: a playing current row gets Pause and Stop; a paused one gets Resume and Stop;
        // any other row gets Play.
        boolean current = isPlaylistActive() && playlist.isCurrentIndex(position);
        if (current && audioService.isPaused()) {
            contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!current || audioService.isStopped()) {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart appears for the current row while not stopped, or for any row the cache service
        // knows, where it resets the stored progress.
        if (audioService != null && (current && !audioService.isStopped() || cacheService != null && cacheService.hasItem(audioItem.uri))) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (stored) {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Returns the screen title from resources, used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533220_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names this screen may treat as its parent come from the activity_000_classes
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is still
     * pending it is resumed through setRingtoneWithPermission, which may still ask for storage
     * permission; otherwise the request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtonePosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtonePosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current row is sent as the track index, and 0 is used when there is no
                    // playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // local cursor and redraw the rows; otherwise the service is told to change track.
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.next) {
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String string;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    string = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    string = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, string);
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String string;

                switch (repeatMode) {
                    case OFF:
                        string = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, string);
                        break;
                    case ONE_TRACK:
                        string = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, string);
                        break;
                    case ALL_TRACKS:
                        string = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, string);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu items built here always carry the row position as item id; items with id -1 come from
     * elsewhere and go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog starts the
        // actual metadata fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // For ringtone, notification and alarm, write-settings permission is asked for first
            // and storage permission after it, through setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            // Shares the row's buildTrackText line as plain text; a missing playlist or item shows
            // a toast and starts nothing.
            case 4:
                if (shareMenuEnabled) {
                    String error = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String audioItemData = buildTrackText(audioItem);
                            if (audioItemData.length() == 0) {
                                audioItemData = getString(R.string.listening_to,
                                        AppNames.getName(this, accentIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioItemData);
                        } else {
                            error = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        error = getString(R.string.error_no_playlist);
                    }

                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Builds a play intent for AudioService with the row, player type, playlist id,
            // manager prefix, optional title and a PendingIntent that reloads the playlist, and
            // hands it to the cache service to fire once the download ends.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras are treated as equal and would replace each
                        // other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent audioIntent = new Intent("com.lorvivex.ghostsoundsuarahantu.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533220_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio533220_PlaylistManager.createLoadIntent(this, "Audio533220_playlist.json");
                        audioIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE keeps the cache service from changing the wrapped intent;
                        // a null PendingIntent leads to the toast below.
                        PendingIntent pIntent = PendingIntent.getService(this, requestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, pIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.lorvivex.ghostsoundsuarahantu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY_INTENT", pIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download: queued on the bound cache service, or started by intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.lorvivex.ghostsoundsuarahantu.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Cancel works only with a bound cache service; otherwise control falls to the final
            // return true and nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Play and Resume both go through playTrack, which starts the service's play action
            // for the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, matching when addTrackContextItems offered them.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setStopAfterCurrent(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setStopAfterCurrent(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;
            // Restart seeks the service to 0 for the current row and resets the stored progress
            // for that URI; for another row only the stored progress is reset, which needs a bound
            // cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the stored file, through the bound cache service or by a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.lorvivex.ghostsoundsuarahantu.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by the known groups when their conditions fail; the item still counts as
        // handled.
        return true;
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play row from the launching intent,
     * and then either waits for a manager job already running, starts a load, or builds the
     * playlist in place.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533220_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its content, so RecyclerView can skip full layout
        // passes when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
        if (accentIndex == -1) {
            accentIndex = AppNames.getDefaultIndex(this);
        }

        // Restores dialog, status and refresh state; a restored pendingTrackInfoItem makes
        // hasTrackInfo true, which forces a max age of 0 below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastBad7Html = bundle.getString("LastBad7Html");

            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");

            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // When the manager is already loading or expanding, for example after recreation, no
        // second job starts; its result arrives through the receiver registered in onStart. A
        // fresh start still works out expandability, and an expansion in progress shows the
        // refresh indicator.
        if (Audio533220_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533220_track_types, R.array.Audio533220_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio533220_PlaylistManager.isExpanding(this)) {
                beginRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533220_track_types, R.array.Audio533220_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; with track info showing or
                // pending the max age is 0.
                long maxAge = (showingTrackInfo || hasTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built here from the four arrays and shown
                // at once, without the manager.
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.name = "Audio533220/playlist_973757_856181_533220";
                creator = creator.addTracks(this, R.array.Audio533220_track_files, R.array.Audio533220_track_titles,
                        R.array.Audio533220_track_descriptions, R.array.Audio533220_track_types);
                creator.sortMode = Playlist.SortMode.MANUAL;
                creator.shuffleMode = getShuffleMode();
                creator.repeatMode = getRepeatMode();
                creator.ownerClassName = getClass().getName();
                playlist = creator.build();
                updateAdapter();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation stored here is what onPause compares against to tell a rotation from
        // leaving the screen.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the track info dialog, whose view is kept in trackInfoView for onPrepareDialog, and
     * the indeterminate progress dialog shown during metadata fetches.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog dialogInstance;

        switch (dialog) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialogInstance = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and clears the
                        // pending item, so showTrackInfo is not reached for it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialogInstance = progressDialog;
                break;
            default:
                dialogInstance = super.onCreateDialog(dialog);
                break;
        }

        return dialogInstance;
    }

    /**
     * Inflates the menu, shows share as an always-visible action when enabled, and keeps the
     * refresh item only when refreshNeeded, replaying a refresh that started before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                beginRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops only when the activity is really going away; during a configuration change
     * retainingInstance is true and the service keeps playing.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle and repeat entries need a playlist and pass no message, so no toast appears. Share
     * prefers the service's now-playing text and URI, then the current row's buildTrackText line,
     * then the app name. Refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        int menuItem = item.getItemId();
        if (menuItem == R.id.shuffle_mode_on) {
            if (playlist != null) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = true;
            }
        } else if (menuItem == R.id.shuffle_mode_off) {
            if (playlist != null) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = true;
            }
        } else if (menuItem == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                eventHandled = true;
            }
        } else if (menuItem == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                eventHandled = true;
            }
        } else if (menuItem == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                eventHandled = true;
            }
        } else if (menuItem == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        } else if (menuItem == R.id.share) {
            String shareText = "";

            if (audioService != null && audioService.hasNowPlaying()) {
                String trackName = audioService.getNowPlayingText();
                // The no_track string counts as no track, so it is never shared.
                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildTrackText(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNames.getName(this, accentIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            eventHandled = true;
        } else if (menuItem == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            eventHandled = true;
        } else if (menuItem == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            eventHandled = true;
        } else {
            eventHandled = false;
        }

        if (eventHandled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playing audio is stopped when the screen pauses with the same rotation as in onCreate; then
     * the scroll position is saved and retainingInstance cleared, ahead of any later
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int newRotation = display.getRotation();
                if (initialRotation == newRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListIndex();

        retainingInstance = false;

    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogInstance) {
        super.onPrepareDialog(dialog, dialogInstance);

        switch (dialog) {
            case TRACK_INFO_DIALOG:
                // Each section's heading, line and text are shown together when its field has text
                // and hidden together otherwise, so an empty field leaves no blank heading.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string.
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView finalScrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (finalScrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; an immediate scrollTo could land before there is content
                                // to scroll.
                                finalScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            case GETTING_TRACK_INFO_DIALOG:
                // Live streams are fetched with StreamMetadataTask unless their URL equals
                // lastBad7Html, which shows the dialog with an empty result; asset tracks use
                // AssetMetadataTask on a file descriptor; all others use FileMetadataTask on the
                // URI.
                if (pendingTrackInfoItem != null) {
                    AudioItem item = pendingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isNewStreamUrl(url)) {
                            pendingTrackInfoItem = item;
                            Audio533220$15 streamCallback = new Audio533220$15(this, item);
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamCallback);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio533220$16 metadataCallback = new Audio533220$16(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist.assetFolder;
                                // Asset paths are joined as "folder/file" when the playlist has a
                                // non-empty asset folder, so "a.mp3" in "sounds" opens
                                // "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    Audio533220$17 errorCallback = new Audio533220$17(this, item);
                                    handler.post(errorCallback);
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Preparing with no pending item, for example after the fetch was cancelled,
                    // posts a callback instead of starting a task.
                    if (handler != null) {
                        Audio533220$18 callback = new Audio533220$18(this);
                        handler.post(callback);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, with anything other than
     * ONE_TRACK or ALL_TRACKS checking Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            int checkedId;
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem curSubMenuItem = repeatSubMenu.findItem(checkedId);
                if (curSubMenuItem != null) {
                    curSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type; a granted first result sets the stored row with the
     * matching RingtoneManager type. An empty result array, as when the request is interrupted,
     * sets nothing, and the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * When returning to a stopped screen with an expandable playlist, the manager's status
     * decides: EXPANDED starts a new expansion, SAVED loads with a 24 h max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetSession();
            PlaylistStatus playlistStatus = Audio533220_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state that onCreate restores; the info dialog's scroll
     * offset is read from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds SoundboardService through audioConnection once per start, binds the cache service each
     * start, and registers the audio, ringtone, cache and playlist-manager receivers, each only if
     * not already registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service, and unbound in onStop.
        bindService(new Intent("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The seek bar is looked up on every start because onStop drops the reference.
        seekBar = findViewById(R.id.seek_bar);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.STATUS_CHANGE");
            // The filter holds STATUS_CHANGE plus eight cache status actions; any of them makes
            // the receiver rerun the cache update.
            for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
                filter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: may request a save, cancels the cache task, unbinds both services,
     * unregisters every receiver, stops the blinker, drops view references and ends the refresh
     * indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is requested only for a manager-loaded playlist and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio533220_PlaylistManager.isSavingOrExpanding(this)) {
            requestSave();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        blinker.stop();

        trackTitleView = null;
        seekBar = null;

        endRefreshing();
    }

    /**
     * -1 means no primary colour was found, so the stored colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

    /**
     * Leaving by the user's own action, such as pressing Home, stops playing audio unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every cache broadcast reruns the cache update, which replaces any update still running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            runCacheUpdate();
        }
    }

    /**
     * Brings cache entries in line with the caching settings and playback state in the background
     * and returns whether anything changed; onPostExecute redraws the rows only for a changed,
     * uncancelled run. It reads the activity's fields from the worker thread.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio533220 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playlistActive) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is playing another playlist, rows are compared with
                        // AudioItem.empty() instead of the service's current item.
                        playingItem = AudioItem.empty();
                    }

                    int total = activity.playlist.size();
                    for (int c = 0; c < total && !isCancelled(); ++c) {
                        AudioItem audioItem = activity.playlist.getItem(c);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean playingItemIsThis = audioItem.isSameAs(playingItem);

                            // An entry marked available loses the mark when caching is off or its
                            // file is missing; a DOWNLOADED entry without the mark gets it when
                            // the file is usable and is reset to NONE otherwise. Example: caching
                            // off and DOWNLOADED gives NONE.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // Usable means caching enabled, a non-empty file name, and an
                                    // existing file at the cache service's path for the URI.
                                    boolean useCacheSetting = cachingEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists());
                                    if (!useCacheSetting) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean useCacheSetting = cachingEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists());
                                    if (useCacheSetting) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto-download on, queued downloadable non-live entries are
                                // queued again; entries marked PLAYING or STREAMING that are not
                                // the service's current track become STOPPED.
                                if (autoDownloadEnabled && cacheItem.state == CacheItem.State.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheItem.state == CacheItem.State.PLAYING || cacheItem.state == CacheItem.State.STREAMING) {
                                    if (!playlistActive || !playingItemIsThis) {
                                        activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service state; a stopped service leaves it as it is, and
                            // continue skips setting changed.
                            if (playlistActive && playingItemIsThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the availability checks run, since there
                    // is no playback state to compare against.
                    int total = activity.playlist.size();
                    for (int c = 0; c < total && !isCancelled(); ++c) {
                        AudioItem audioItem = activity.playlist.getItem(c);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean useCacheSetting = cachingEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists());
                                    if (!useCacheSetting) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean useCacheSetting = cachingEnabled && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists());
                                    if (useCacheSetting) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = ((Boolean) object).booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED install the playlist with the stored
     * modes, sync it into the service and refresh the list; NOT_LOADED falls back to expanding;
     * ERROR ends the refresh indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistActive;
            String action = intent.getAction();
            if ("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it asks whether the service
                // held the previous playlist or none at all.
                playlistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio533220_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    // A freshly loaded playlist is written straight back through the manager.
                    requestSave();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio533220_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The indicator ends even when the manager returned no playlist.
                endRefreshing();
            } else if ("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved
            } else if ("com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name the enum lacks.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            endRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. State changes redraw
     * the rows, restart the progress loop on PLAYING and blink the time on PAUSED; position
     * changes move the seek bar; errors show their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.STATE");
                intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The elapsed time follows playback, and blinks while paused.
                if ("PLAYING".equals(state) && seekBar != null) {
                    // Removing pending callbacks first keeps a single progress loop running when
                    // PLAYING arrives more than once.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.post(progressUpdater);
                }
                if ("PAUSED".equals(state)) {
                    blinker.start();
                } else {
                    blinker.stop();
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("com.lorvivex.ghostsoundsuarahantu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvivex.ghostsoundsuarahantu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0; the duration comes from the service on
                    // each update, so the bar's maximum follows track changes.
                    position = intent.getIntExtra("com.lorvivex.ghostsoundsuarahantu.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lorvivex.ghostsoundsuarahantu.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.lorvivex.ghostsoundsuarahantu.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the current status text unchanged.
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
