/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService keeps per-track download
 * and playback state. The playlist is either built directly from resources or, when
 * Playlist.isExpandable reports true, requested from Radio254204_PlaylistManager, whose LOADED,
 * EXPANDED and ERROR broadcasts come back through PlaylistManagerReceiver. onStart binds both
 * services and registers the local broadcast receivers, and onStop unbinds and unregisters them
 * again, so bindings and receivers exist only between those two calls. The playlist and the audio
 * service can arrive in either order, so autoplay and the cache check are started both from
 * refreshPlaylistView and from the service connection callbacks. Context menu entries lead to
 * ringtone setting behind permission prompts, sharing, cache actions and a track info dialog
 * filled by background tasks.
 */
package com.ralteza.schlagerantenne;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Handles clicks on its own play, pause, stop, previous, next, shuffle and repeat views, and
 * receives row clicks and context menu requests from PlaylistAdapter, to which it passes itself
 * when refreshPlaylistView creates the adapter.
 */
public class Radio254204 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu replays the request, and the value is saved under
     * "StartProgressWhenActionReady" so it also survives recreation.
     */
    private boolean progressStarted;
    /**
     * The two pending values carry a ringtone request (1 ringtone, 2 notification, 3 alarm) and
     * its track index across a permission dialog, the system permission prompt or the
     * write-settings screen; -1 means nothing is pending. toolbarColor is set from the toolbar
     * swatch in onToolbarSwatchReady.
     */
    private int  pendingRequestCode = -1, pendingTrackIndex = -1, toolbarColor;
    /**
     * Stays -1 until onCreate asks AppInfo for the accent colour; it is then passed to
     * AppInfo.getName when share text falls back to the app name.
     */
    int accentColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * audioServiceStarted is set as soon as bindService is called, so onStart and playTrackAt do
     * not bind a second time before onServiceConnected sets audioServiceBound. cacheServiceBound
     * takes the result of bindService in onStart and is set again in onServiceConnected.
     * needsRefresh decides in onCreateOptionsMenu whether the refresh item is kept.
     */
    private boolean audioServiceBound = false, audioServiceStarted = false, cacheServiceBound, needsRefresh;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView trackTitleView, currentTimeView;
    private Toast toast = null;
    private int themeColor = -536870913, themeTint = -536870913;
    /**
     * Gate which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled only affects the share item of the
     * options menu.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false, shareEnabled = true, shareMenuEnabled = true;
    /**
     * playlistExpandable tells whether the playlist comes from Radio254204_PlaylistManager rather
     * than from resources; it decides saving in onStop and the ad restart in onRestart.
     * autoPlayPending asks for track 0 to start once both the playlist and the audio service are
     * present. retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared in
     * onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so
     * showTrackInfo and the error paths of onPrepareDialog can post UI work here whatever thread
     * the track info tasks call back on.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by refreshPlaylistView or onServiceConnected, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    private static boolean stateFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * The item whose track info is being fetched. It is written to the saved state as
     * "GettingTrackInfo" so that onCreate can see a fetch was under way when the activity was
     * recreated.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 (track info) is open; the dialog's OK and cancel listeners set it back
     * to false, and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The running track info task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Texts shown in the track info dialog. They are saved and restored with the instance state so
     * a recreated dialog shows the same content without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it is
     * null until the track info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Compared with an item's uri by isDifferentFromLastBad and kept in the saved state under
     * "LastBad7Html". volatile so that a write on any thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText", and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    /**
     * Connection to AudioService. The service may connect before or after the playlist is known,
     * so this callback syncs the two and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceRef; get() may yield null, which is why the
            // steps below check audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Refreshes title, time and buttons first, so the controls match what the service is
            // already doing when the activity reconnects to running playback.
            updatePlaybackState();

            // A service left paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast would have done while the activity was away.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // An empty service gets this activity's playlist, so that a later play command has
                // something to play.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlaybackOption(false);
                }
                else {
                    // When the service already plays this same playlist, the activity adopts the
                    // service's instance, so current index and player state are shared and the
                    // adapter shows the live state.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setPlaybackOption(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A pending autoplay runs here, because the service may not have been bound yet
                // when the playlist arrived. As in refreshPlaylistView, it only starts when the
                // service is stopped, or paused on another playlist. An explicit track index from
                // the intent takes priority over starting at track 0. Both markers are cleared so
                // the track plays only once.
                boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaying);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    };

    /**
     * Connection to AudioCacheService. It selects the shared cache file, asks for the per-activity
     * cache file to be merged into it, then starts the cache check of the shown playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the reference to the sync task together with the binding.
            cacheSyncTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Every audio screen uses "audio_cache.dat" as the cache key, so the service switches
            // to it only when another key is open.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // Three cases: a cache is loaded under another key and no key name is recorded, so
                // it is selected with true; a cache is loaded under another named key, so that
                // cache is saved and its map entry released first; or no cache is loaded at all,
                // handled by the else branch.
                if (audioCacheService.cache != null) {
                    if (!cacheFile.equals(audioCacheService.currentKey)) {
                        if (audioCacheService.currentKey == null || audioCacheService.currentKey.length() <= 0) {
                            audioCacheService.selectCache(cacheFile, true);
                        }
                        else {
                            // Save the previously open cache before switching to the shared one.
                            audioCacheService.saveFile(audioCacheService.currentKey);
                            // Removes the old key's entry from the static cache map after its
                            // contents have been written out by saveFile.
                            AudioCacheService.putCacheMap(audioCacheService.currentKey, null);
                            audioCacheService.selectCache(cacheFile, false);
                        }
                    }
                }
                else {
                    // No cache is loaded yet, so the shared one is selected directly.
                    audioCacheService.selectCache(cacheFile, false);
                }
            }

            // Cache file specific to this activity. AudioCacheLoader is asked to merge it into the
            // open cache and delete it, unless an earlier run stored a "notfound_" marker for it.
            String key = "Radio254204_cache.dat";

            if (key.length() > 0) {
                boolean notFound = false;
                android.content.SharedPreferences preferences = audioCacheService.getSharedPreferences("AudioCacheService", 0);

                if (preferences != null) {
                    // The marker lives in the service's "AudioCacheService" preferences under
                    // "notfound_Radio254204_cache.dat"; without it the merge is requested on every
                    // connect.
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
                if (!notFound && !key.equals(audioCacheService.currentKey)) {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.ralteza.schlagerantenne.extra.FILENAME", key);
                    intent.putExtra("com.ralteza.schlagerantenne.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
            }
            // The cache is now bound, so the playlist check can run; refreshPlaylistView calls the
            // same method, and whichever of playlist and cache arrives last starts the task.
            startPlaylistLoadTask();
        }
    };

    /**
     * Checks the shown playlist against the cache once both the cache service and a playlist are
     * there.
     */
    private void startPlaylistLoadTask() {
        if (playlist != null && audioCacheService != null && cacheServiceBound) {
            // A running check is cancelled so only one task walks the playlist at a time; a fresh
            // task is made each time because an AsyncTask can execute only once.
            if (playlistLoadTask != null) {
                playlistLoadTask.cancel(true);
            }
            playlistLoadTask = new PlaylistLoadTask();
            // owner must be set before execute, because doInBackground reads the playlist and
            // services through it.
            playlistLoadTask.owner = this;
            playlistLoadTask.execute();
        }
    }

    /**
     * Each run shows the elapsed time view when textBlinkVisible is true and hides it otherwise,
     * then flips the flag; startBlinking and stopBlinking post and remove this runnable through
     * the Blinker's own handler.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Starting from false, the first tick hides the view, the second shows it, and so
                // on.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Declared after the Blinker that reads it; the anonymous runnable reads the field at run
     * time, so field order does not matter.
     */
    private boolean textBlinkVisible = false;

    /**
     * Polls the service position while it is playing: each run updates the seek bar (if one has
     * been found) and the elapsed time, and posts itself again one second later only while
     * isPlaying holds, so polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the time then reads
                    // "0:00", and ProgressBar clamps the bar's -1 to 0.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Posting on the view's queue runs the next tick on the main thread, where
                    // widgets may be touched.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text follows the position.
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Removes any pending tick and forces the time view visible, so a blink stopped between ticks
     * does not leave the time hidden. Nothing happens while the time view has not been looked up
     * yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting a second, overlapping tick while blinking
     * is already on.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Yields "radio_event", built from the activity type string "Radio".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With a title, available album, artist and year follow in
     * brackets in that order, separated by commas; for example title "Song", album "A", no artist
     * and year "1999" give "Song (A, 1999)". A web link adds a space and the uri. With no title, a
     * non-empty uri alone is used. The result is inserted into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";

        if (item != null) {
            String title = item.title;

            // Title present: metadata in brackets, or the title alone when album, artist and year
            // are all empty.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    listening = title + " (";

                    if (hasAlbum) {
                        listening += album;

                        if (hasArtist) {
                            listening += ", " + artist;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listening += artist;

                        if (hasYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                else {
                    listening = title;
                }
                // The link is only added when the item reports a web link, so local files do not
                // leak their paths into the share text.
                if (item.hasWebLink()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            }
            else {
                // Without a title the uri is used without checking hasWebLink.
                String webSite = item.uri;

                if (webSite != null && webSite.length() > 0) {
                    listening = item.uri;
                }
            }
        }
        // An item without title or uri still goes through listening_to, with an empty string as
        // argument.
        return getString(R.string.listening_to, listening);
    }

    /**
     * Starts a ringtone request once system settings may be written. The pending fields are stored
     * first because the rationale dialog and onRequestPermissionsResult finish the request from
     * them. Without storage permission the method returns after asking; with it, codes 1, 2 and 3
     * map to ringtone, notification and alarm, and the pending fields are cleared.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE at run time.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees an explanation
            // dialog and the system prompt only follows the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // The pending code is used as the permission request code,
                                        // so onRequestPermissionsResult can tell from it which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(Radio254204.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button ends the request, so a later
                                        // permission result cannot act on stale values.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed: the system prompt appears at once, with requestCode
                // reporting back to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Permission already granted: the request runs now. Codes other than 1, 2 and 3 do
        // nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after dispatch so the same request is not repeated by a later result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives the result of a track info task and shows dialog 2. The work is posted to the
     * main-thread handler, so this may be called from any thread. pendingTask and pendingItem are
     * cleared at once, so a save from this point no longer records a fetch as under way.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Removes progress dialog 3 rather than just hiding it, so the
                                 // next showDialog(3) builds it afresh and onPrepareDialog starts
                                 // a new fetch.
                                 removeDialog(3);
                                 String shoutcast, lineSeparator;

                                 // stats is compared by reference with ListenerStats.empty(); any
                                 // other non-null object counts as real listener statistics.
                                 if (stats != null && stats != ListenerStats.empty()) {
                                     lineSeparator = System.getProperty("line.separator");
                                     // With a non-empty stream title the dialog title becomes the
                                     // item title, a blank line, then the stream title.
                                     trackInfoTitle = stats.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getStreamTitle() : item.title;
                                     // One line each for online state, current and unique
                                     // listeners, peak, maximum and bitrate, joined with the
                                     // platform line separator.
                                     shoutcast =
                                             getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                                     getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                                     getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                                     getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                                     getString(R.string.metadata_bitrate, stats.bitrate);
                                 }
                                 else {
                                     trackInfoTitle = item.title;
                                     shoutcast = "";
                                 }
                                 // Artist, album and year are emptied, so onPrepareDialog hides
                                 // those three sections; the scroll position starts at the top for
                                 // a new item.
                                 trackInfoShoutcast = shoutcast;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // showDialog(2) calls onPrepareDialog, which copies the fields
                                 // set above into the view.
                                 showDialog(2);
                                 isDifferentFromLastBad(item.uri);
                             }
                         }
            );
        }
    }
    /**
     * One listener serves both buttons; callers tell them apart by the which argument. The cancel
     * listener covers dismissal by back key or outside touch, where no button is pressed.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Shows the pause button only when the service is playing and its playlist is this one; in
     * every other case the play button is shown. Views are looked up lazily, since the buttons
     * live in the inflated controls.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another screen's playlist leaves this screen showing play.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only for a non-null uri that differs from lastBadHtml. A live stream for which it is
     * false gets no metadata fetch and is shown with empty statistics.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * From Android 6 on, setting ringtones needs the WRITE_SETTINGS special access, which is only
     * granted on a system settings screen, not through requestPermissions. The request waits in
     * the pending fields until onActivityResult sees result code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page of this package; "package:" plus
                                // the application id is the form that screen expects.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(android.net.Uri.parse("package:com.ralteza.schlagerantenne"));
                                // Request code 50 is the one onActivityResult handles to resume
                                // the ringtone request.
                                startActivityForResult(intent, 50);
                                break;

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    /**
     * Reuses a single Toast, so quick successive messages replace each other rather than queue.
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created once with empty text; the text is set on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colours the control icons and texts. A swatch colour of -1 means none, and the text colour
     * of the toolbar theme attribute is used, if the theme defines one; otherwise themeColor keeps
     * its previous value. SRC_IN replaces each icon's pixels with the colour and keeps their
     * alpha, so the icon shapes stay intact.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            themeColor = swatchTextColor;
        }
        // The tint starts from the text colour and is refined when the toolbar theme is present.
        themeTint = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            themeTint = ThemeUtils.getTintColor(ThemeUtils.wrapTheme(this, toolbarTheme), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // Play, pause, stop, title and time all get the same colour; any of them missing from
            // the layout is skipped.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        if ((imageView = (ImageView) findViewById(R.id.stop)) != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts, for example TYPE_ALARM to
     * alarm_sound. Any other value throws IllegalArgumentException, so callers must pass one of
     * the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }
    /**
     * Checks, in order, that external storage is mounted writable, that a playlist exists, that
     * the index is valid, that the item is not a live stream and, for ringtones, that the device
     * has telephony; the first failing check shows a toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        final boolean externalStorageAvailable;
        final String state = Environment.getExternalStorageState();

        // Only "mounted" counts; "mounted_ro" is not enough here because the sound file has to be
        // written.
        if ("mounted".equals(state)) {
            externalStorageAvailable = true;
        }
        else {
            externalStorageAvailable = false;
        }

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    // A live stream has no finite file to copy, so it cannot become a sound.
                    if (selectedItem.type.isLiveStream()) {
                        android.widget.Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                android.widget.Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                android.widget.Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // The service does the copy and registration off this activity; its outcome is
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralteza.schlagerantenne.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ralteza.schlagerantenne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ralteza.schlagerantenne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    android.widget.Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                android.widget.Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            android.widget.Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    android.widget.Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the time view up once and caches it; calls before the controls exist change nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Starts the track at index in the service. The local current index is set first; the item is
     * then looked up in the adapter's playlist, and nothing is sent when it or the service is
     * missing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Marks the index even when nothing can be played yet, so the list highlights the
            // choice.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Null adapter or adapter playlist yields no item, and the play command is skipped.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlaybackOption(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralteza.schlagerantenne.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackState fetch the
            // now-playing text again, since it only sets the title while the view is not cached.
            trackTitleView = null;

            // Not bound yet: binding with the same intent gives onServiceConnected the chance to
            // update the controls; audioServiceStarted stops onStart from binding again.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Stores the text before touching the view, so the status is saved and restored even while the
     * title view is not available.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Applies the mode to both the service and the local playlist and saves it in the
     * "com.ralteza.schlagerantenne.AudioActivity" preferences under "REPEAT_MODE". commit()
     * writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        android.content.SharedPreferences preferences = getSharedPreferences("com.ralteza.schlagerantenne.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist (which may be
     * the same object), then persists it as "PLAYLIST_MODE", the key getShuffleMode reads first.
     * The toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            // Unlike repeat mode, shuffle is set directly on the service's playlist field.
            audioPlaylist.shuffleMode = mode;
        }
        // commit() writes synchronously on the calling thread.
        android.content.SharedPreferences preferences = getSharedPreferences("com.ralteza.schlagerantenne.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Row click from the adapter: plays that track.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Background check of the playlist against the cache and the player. For each item it makes
     * the cache's "cached" flag and state match the files on disk, queues downloads that wait for
     * the network, and sets the playing, streaming, paused or stopped state on rows. The Boolean
     * result tells onPostExecute whether the list must be redrawn.
     */
    final class PlaylistLoadTask extends AsyncTask {
        /**
         * Set before execute; all activity state is read through it.
         */
        Radio254204 owner;

        /**
         * Runs on a worker thread and writes to the cache service while the main thread may use it
         * too.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateList = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean externalStorageMounted = false;
                String externalStorageState = Environment.getExternalStorageState();

                // Read-only storage is accepted here, since the task only checks whether files
                // exist.
                if ("mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState)) {
                    externalStorageMounted = true;
                }

                // QUEUED items are handed to the downloader only when the connection policy allows
                // downloads.
                boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
                AudioItem selectedItem;

                // With the audio service present the loop also updates play states; without it,
                // the else branch checks files only.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    if (isCurrentPlaylistPlaying) {
                        // When this playlist is playing, the service's current item is the one
                        // matched against each row.
                        selectedItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        // Another playlist is playing, so a placeholder from AudioItem.empty()
                        // stands in for the selected item.
                        selectedItem = AudioItem.empty();
                    }
                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems; i++) {
                        // Checked once per item, so cancel(true) from onStop or a new
                        // startPlaylistLoadTask ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean sameFile = false;

                            // Uris are compared after normalizeUri and case-insensitively, so two
                            // spellings of one address count as the same file.
                            if (selectedItem != null && item.uri != null && selectedItem.uri != null) {
                                sameFile = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(selectedItem.uri));
                            }
                            // Items unknown to the cache are only checked for play state below.
                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);

                                // An item flagged as cached whose file is missing, or whose
                                // storage is not mounted, loses the flag.
                                if (cacheItem.cached) {
                                    String filename = cacheItem.filename;
                                    boolean fileChecked = false;
                                    // Empty or null file names are treated like a missing file.
                                    if (externalStorageMounted && owner.audioCacheService != null && filename != null && filename.length() > 0) {
                                        if (new File(owner.audioCacheService.getPath(filename)).exists()) {
                                            fileChecked = true;
                                        }
                                    }
                                    // Example: a flagged item whose file was deleted gets
                                    // setItemFlag(key, false) and forces a redraw.
                                    if (!fileChecked) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        updateList = true;
                                    }
                                }
                                else {
                                    // A finished download that is not flagged yet gets the flag
                                    // when its file exists, or falls back to NONE when it does
                                    // not; either way the row changes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String filename = cacheItem.filename;
                                        boolean fileChecked = false;

                                        if (externalStorageMounted && owner.audioCacheService != null && filename != null && filename.length() > 0) {
                                            if (new File(owner.audioCacheService.getPath(filename)).exists()) {
                                                fileChecked = true;
                                            }
                                        }
                                        if (fileChecked) {
                                            owner.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updateList = true;
                                    }
                                }

                                // Read back from the cache item after the checks above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued remote file, but not a live stream, is handed to the
                                // download queue when downloads are allowed.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylistPlaying || !sameFile)) {
                                    // A row marked PLAYING or STREAMING that is not the file now
                                    // playing in this playlist is set to STOPPED, clearing a stale
                                    // indicator.
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The row of the file now playing gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; a stopped service
                            // leaves the row unchanged.
                            if (isCurrentPlaylistPlaying && sameFile) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    // Paused playback is shown on its row as well.
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }

                    }
                }
                else {
                    // No audio service: only the files on disk are reconciled.
                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            // Items without a cache entry need no work.
                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);

                                if (cacheItem.cached) {
                                    String filename = cacheItem.filename;
                                    boolean fileChecked = false;

                                    if (externalStorageMounted && owner.audioCacheService != null && filename != null && filename.length() > 0) {
                                        if (new File(owner.audioCacheService.getPath(filename)).exists()) {
                                            fileChecked = true;
                                        }
                                    }
                                    // Flag and file agree, so the item is skipped without asking
                                    // for a redraw.
                                    if (fileChecked) {
                                        continue;
                                    }
                                    // Flag without file: cleared, and the redraw below is
                                    // requested.
                                    owner.audioCacheService.setItemFlag(key, false);
                                }
                                else {
                                    // Same rule as above for a finished, unflagged download.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String filename = cacheItem.filename;
                                        boolean fileChecked = false;

                                        if (externalStorageMounted && owner.audioCacheService != null && filename != null && filename.length() > 0) {
                                            if (new File(owner.audioCacheService.getPath(filename)).exists()) {
                                                fileChecked = true;
                                            }
                                        }
                                        if (fileChecked) {
                                            owner.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        // Any other state is left alone and needs no redraw.
                                        continue;
                                    }
                                }
                                // Reached only when a flag or state was changed for this item.
                                updateList = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, where the adapter may be notified.
            Boolean updateList = (Boolean) result;

            // A cancelled task leaves the list untouched.
            if (! isCancelled() && updateList) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's local broadcasts. Every broadcast is ignored unless
     * the service's playlist is this activity's playlist, so another screen's playback does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action, so state, position, title and error broadcasts are all
            // filtered.
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ralteza.schlagerantenne.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold an exact PlaybackState name; valueOf throws for an
                // unknown name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ralteza.schlagerantenne.extra.STATE"));
                intent.getIntExtra("com.ralteza.schlagerantenne.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Stopped: bar and time go back to zero, play shows, blinking stops, and the
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text is kept because it already says nothing is playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the upcoming title, so the user
                    // can see that the track is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows during preparation, as if playing.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackState restarts the one-second position polling that pause or
                    // stop ended.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: play shows and the time blinks until playing or stopping stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralteza.schlagerantenne.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position moves the bar and the time; when no seek bar was found,
                // only the time changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ralteza.schlagerantenne.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ralteza.schlagerantenne.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.ralteza.schlagerantenne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a stopped player whose title is not no_track gets
                // an empty title instead.
                String nowPlaying = intent.getStringExtra("com.ralteza.schlagerantenne.extra.NOW_PLAYING_TEXT");

                // Null and empty extras are handled alike.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Blanks the title rather than showing the text of a stopped track.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.ralteza.schlagerantenne.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.ralteza.schlagerantenne.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands newPlaylist to the audio service. When the service holds a playlist that differs from
     * the local one in any compared field, newPlaylist is only handed over if isSamePlaylist says
     * it is the one being played, and the service's current track is then located in it.
     * newPlaylist also takes over the service's player state.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            // A service without playlist simply receives the new one below.
            if (playingPlaylist != null) {
                Playlist.prepare();

                Playlist current = playlist;
                boolean playlistsAreEqual = true;

                // The same object counts as equal without comparing fields.
                if (current != playingPlaylist) {
                    // Any difference in mode, id, path, folder, title, description, items or owner
                    // class marks the playlists as different.
                    if (current == null
                            || !Equality.equal(playingPlaylist.expandMode, current.expandMode)
                            || !Equality.equal(playingPlaylist.id, current.id)
                            || !Equality.equal(playingPlaylist.sourcePath, current.sourcePath)
                            || !Equality.equal(playingPlaylist.folder, current.folder)
                            || !Equality.equal(playingPlaylist.shuffleMode, current.shuffleMode)
                            || !Equality.equal(playingPlaylist.title, current.title)
                            || !Equality.equal(playingPlaylist.repeatMode, current.repeatMode)
                            || !Equality.equal(playingPlaylist.description, current.description)
                            || !Equality.equal(playingPlaylist.items, current.items)
                            || !Equality.equal(playingPlaylist.ownerClassName, current.ownerClassName)) {
                        playlistsAreEqual = false;
                    }
                }
                // Playlists differ: a new playlist that is not the one being played is not handed
                // to the service at all.
                if (!playlistsAreEqual) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index, which is kept when its item still matches
                    // the service's current item.
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    int index = currentIndex;

                    // Find the service's current track in the new playlist.
                    if (currentIndex == -1 || !AudioItem.isSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem audioItem = audioService.getCurrentItem();

                        // Example: the service is at index 4, but the current item now sits at
                        // index 2 of the new list; the equals search finds 2. If equals finds
                        // nothing, the uri comparison ignoring case is tried.
                        if (audioItem != null) {
                            if (newPlaylist.items != null && audioItem != null) {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (audioItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Second search, by uri only.
                            if (index == -1) {
                                String filename = audioItem.uri;

                                if (newPlaylist.items != null && filename != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (filename.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves -1, and the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so rows of the new playlist show the right indicator.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the playlists match or the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the local playlist with the
     * manager's static copy and give it the saved repeat and shuffle modes. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: true when the service has no
                // playlist or plays the old local one.
                boolean isCurrentPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field, not through the
                // broadcast.
                Playlist loadedPlaylist = Radio254204_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // After a load the modes just applied are written back through the manager.
                    savePlaylist();
                    // The service gets the new object, so both share one current index.
                    if (isCurrentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expansion from resources is requested.
                requestPlaylistExpand();
            }
            else if ("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without saving, since requestPlaylistExpand asks the
                // manager to save after expanding.
                boolean isCurrentPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio254204_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (isCurrentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored; an unknown name makes valueOf throw.
                String statusString = intent.getStringExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors stop the spinner; load and save errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

            if ("com.ralteza.schlagerantenne.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralteza.schlagerantenne.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * If the refresh item exists, a progress view replaces it and progressStarted is cleared;
     * otherwise the flag stays set and onCreateOptionsMenu starts the spinner once the menu is
     * built.
     */
    private void startRefreshAnimation() {
        progressStarted = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            progressStarted = false;
        }
    }
    /**
     * Set in onCreateOptionsMenu when refresh is allowed; null while there is no menu or refresh
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Restores the normal refresh icon and clears any replay request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStarted = false;
    }
    /**
     * True when the service's playlist is this activity's playlist, whether or not audio is
     * audible now.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Brings title, time and buttons in line with the service, for this activity's playlist only.
     * An active player shows its position and starts polling while playing; an inactive one shows
     * "0:00". The buttons follow isPlaying in either case.
     */
    private void updatePlaybackState() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            boolean active = audioService.isActive();

            if (active) {
                // The title is only fetched while the title view is not cached yet, so a status or
                // error text already shown is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();

                setCurrentTimeText(seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00");
                // Polling starts only once the time view has been found.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Run for active and inactive players alike.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Builds the row's context menu. The group id selects the action (FIRST+5 track info, FIRST
     * ringtone, FIRST+1 notification, FIRST+2 alarm, FIRST+3 share) and the item id carries the
     * track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows with an item.
                menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires telephony, matching the check in startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to write the playlist to "Radio254204_playlist.json". The intent
     * carries only the file name, so the playlist itself is passed through the static
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.action.SAVE", null, this, Radio254204_PlaylistManager.class);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME", "Radio254204_playlist.json");
        Radio254204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Shows the current playlist, starts the cache check, scrolls to the list position saved by
     * saveListPosition and runs a pending autoplay. Without a recycler view nothing happens.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is made once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Starts only if the cache service is bound as well; otherwise its connection callback
        // starts the check.
        startPlaylistLoadTask();
        android.content.SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            // Defaults to the top of the list when no position was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without the service, autoplay stays pending and onServiceConnected handles it.
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track wins over track 0. Playback starts only when the service is stopped,
        // or paused on a different playlist, so playing audio is not interrupted.
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaying)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            // Same rule for the default autoplay of track 0.
            boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaying)) {
                playTrackAt(0);
            }
        }
        else {
            // No autoplay requested.
            return;
        }
        // Both branches end here, so autoplay is tried only once.
        autoPlayPending = false;
    }
    /**
     * Before Android 6 (API 23) the write-settings access did not exist and counts as granted.
     */
    private boolean canWriteSystemSettings() {
        boolean hasPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hasPermission = android.provider.Settings.System.canWrite(this);
        }
        return hasPermission;
    }
    /**
     * Asks the manager to rebuild the playlist from the track resource arrays, save it and
     * broadcast PLAYLIST_EXPANDED or ERROR. A bare playlist with path, modes and owner class is
     * passed ahead through the static setter, and the refresh spinner starts.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254204_PlaylistManager.class);
        // Unlike onCreate, fromResources is not called; the resource ids travel in the intent
        // instead.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio254204/radio_playlist_928668_820259_254204";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio254204_PlaylistManager.setCurrentPlaylist(builder.build());
        // Files, titles, descriptions and track types are passed as array resource ids.
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254204_track_files);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254204_track_titles);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254204_track_descriptions);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254204_track_types);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME", "Radio254204_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save.
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PLAYLIST_EXPANDED or an expansion ERROR stops the spinner again.
        startRefreshAnimation();
    }

    /**
     * The mode saved under "PLAYLIST_MODE" by setPlaylistMode; while none is saved, the playlist's
     * or the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getSharedPreferences("com.ralteza.schlagerantenne.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // A saved name that is not a ShuffleMode makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // A missing save falls back to the playlist's mode, then the service's, then SEQUENTIAL.
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /** The mode saved under "REPEAT_MODE" by setRepeatMode, OFF while none is saved. */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getSharedPreferences("com.ralteza.schlagerantenne.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        // A saved name that is not a RepeatMode makes valueOf throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }
    /**
     * Saves the first fully visible row, with player state and current track of the playlist, to
     * the activity's own preferences; refreshPlaylistView scrolls back to that row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example in an empty list, and is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }
            android.content.SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // playerState.name() needs a non-null player state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254204_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdInitializer.initialize();
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * A textColor of -1 means no swatch, and the controls keep their background; the theme colours
     * are applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int swatchTextColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // The string "material" is passed to the shared helper as it stands.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Saves the track info state so the dialog can be rebuilt with the same content after
     * recreation, together with the spinner and refresh flags and the status text.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // Only saved while a fetch is under way; onCreate takes its presence as a sign the dialog
        // was being filled.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view, and only while the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Lets onCreateOptionsMenu start the spinner again in the recreated activity.
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the activity as being recreated for a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the views, restores saved state, reads the autoplay request and then either loads the
     * playlist through the manager or builds it from resources. Binding services and registering
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254204_activity_title);

        // The controls are a ViewStub filled with radio_controls; when inflation yields nothing
        // the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicStub.setInflatedId(View.NO_ID);

            View musicInflated = musicStub.inflate();

            if (musicInflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Buttons missing from the inflated layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched once per instance.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean showTrackInfo = false;

        // Restores what onSaveInstanceState wrote; a restored status text is shown at once.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch under way at save time counts as a track info dialog still to be shown.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent asks for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh start that did not come from the notification, so rotation or
        // returning from the notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is requested from it and the answer
        // comes as a broadcast; otherwise the playlist is built here from resources and shown at
        // once.
        if (! Radio254204_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;

                // 86400000 ms, that is 24 hours, normally; 0 when the track info dialog was open
                // or being fetched.
                long maxAge = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
                // Sent before onStart registers the receiver; the result is handled once the
                // receiver is registered in onStart.
                Intent playlistIntent = new Intent("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.action.LOAD", null, this, Radio254204_PlaylistManager.class);
                playlistIntent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME", "Radio254204_playlist.json");
                playlistIntent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio254204/radio_playlist_928668_820259_254204";
                // fromResources returns a builder, which replaces the one made above.
                builder = builder.fromResources(this);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy with a load or expansion started earlier; its result comes by
            // broadcast. On a fresh start the refresh flags are set here, since the branch above
            // is skipped.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefresh = playlistExpandable;
            }
            // An expansion still running shows the spinner again.
            if (Radio254204_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdInitializer.initialize();

        // The rotation at creation is kept in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 before any swatch exists, so the toolbar theme colour is used.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only once;
     * onStop releases them, so each visible period gets fresh ones. Ends by syncing the controls
     * with a service that may already be bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a bind already in flight is not repeated.
        if (! audioServiceBound && ! audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.ralteza.schlagerantenne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralteza.schlagerantenne.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // bindService returns whether binding began; the flag also stops a second bind before
            // onServiceConnected.
            cacheServiceBound = bindService(new Intent("com.ralteza.schlagerantenne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // TRACK_CHANGED is part of the filter, but AudioServiceReceiver only acts on state,
        // position, now-playing and error actions.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralteza.schlagerantenne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralteza.schlagerantenne.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralteza.schlagerantenne.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralteza.schlagerantenne.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralteza.schlagerantenne.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralteza.schlagerantenne.Radio254204.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Does nothing until the service is bound and playing this playlist.
        updatePlaybackState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position survives leaving the screen.
        saveListPosition();
        // Cleared here after onRetainCustomNonConfigurationInstance set it.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdInitializer.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio254204_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A check still running is cancelled so it does not outlive the bindings.
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }
        // The started flag is reset too, so onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A track info fetch still running is cancelled so its result cannot open a dialog on a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds dialog 2 (track info, content filled in onPrepareDialog) and dialog 3 (progress shown
     * while track info is fetched); other ids go to the superclass.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
        switch (id)
		{
            case 2:
			{
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which)
                                {
                                    // OK and cancel both mark the dialog as closed, so the next
                                    // save does not record it as showing.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(android.content.DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                    .create();
            }

            // Indeterminate progress while a task fetches track info; the fetch itself starts in
            // onPrepareDialog.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the dialog cancels the fetch and removes the dialog, so the next
                // request builds it again.
                dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                               public void onCancel(android.content.DialogInterface dialog) {
                                                   if (pendingTask != null) {
                                                       pendingTask.cancel(true);
                                                       pendingTask = null;
                                                       pendingItem = null;
                                                       removeDialog(3);
                                                   }
                                               }
                                           }
                );
                return dialog;
            }
        }
        return super.onCreateDialog(id);
	}

    /**
     * For dialog 2 copies the track info fields into the view, hiding each heading, divider and
     * text whose value is empty. For dialog 3 starts the fetch for pendingItem, choosing the task
     * by item kind; each showDialog(3) therefore starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is only filled while showingTrackInfo is true.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, listener statistics and description use the same rule:
                // heading, line and text are shown together or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied after layout through post, because
                        // scrolling before the text is laid out would have no effect.
                        final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Read once, so the runnables below keep the same item even if pendingItem changes.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams get listener statistics from MetadataTask; files and assets get
                // their tags read.
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml is not fetched again and goes
                    // straight to the dialog with empty statistics.
                    if (isDifferentFromLastBad(item.uri)) {
                        // Kept in pendingItem so onSaveInstanceState records that a fetch is under
                        // way.
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // The task reports through the listener, which goes on to showTrackInfo.
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        // showTrackInfo clears the pending state and removes the progress dialog.
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(ListenerStats stats) {
                            showTrackInfo(item, stats);
                        }
                    };
                    // Assets are opened through the AssetManager; other items are read by
                    // StreamMetadataTask from their uri.
                    if (item.isAsset()) {
                        AssetTask task = new AssetTask(listener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is put in front of the uri, for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = playlist.folder;

                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the catch below.
                            android.content.res.AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new android.content.res.AssetFileDescriptor[] { fd });
                        }
                        catch (java.io.IOException ioEx) {
                            // The pending state is dropped, and the progress dialog is removed on
                            // the main thread with an error_file_not_found toast naming the uri.
                            ioEx.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                                 public void run() {
                                                     removeDialog(3);
                                                     showToast(getString(R.string.error_file_not_found, item.uri));
                                                 }
                                             }
                                );
                            }
                        }
                    }
                    else {
                        // Remote files that are not live streams have their tags read from the
                        // uri.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }

            } else {

                // No pending item: only a toast appears, posted to the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                                     public void run() {
                                         showToast(getString(R.string.error_no_track_info));
                                     }
                                 }
                    );
                }

            }
        }
    }

	/**
	 * Inflates the radio options menu. Share stays visible as an action with its icon when
	 * enabled, and refresh is only kept when needsRefresh is set; a spinner requested earlier is
	 * started now that the item exists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Disabled share is removed from the menu entirely.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is only set while refresh is kept, so startRefreshAnimation has nothing
        // to change otherwise.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (progressStarted) {
                startRefreshAnimation();
            }
        }
        else {
            // Cleared so later animation calls do not touch an item that was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result reports whether the item was handled here; unhandled items go to the superclass
		// at the end.
		boolean result = false;

		switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshPlaylistView scrolls back
                // to it once the expanded playlist arrives.
                saveListPosition();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // Shuffle on and off are saved without a toast.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat changes need a playlist; without one the item is left to the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            // Stop goes to the service as an intent.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
            {
                // The share text comes from the active service, else from the local current item,
                // else names the app.
                String s = "";

                // An active service gives the now-playing text.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // A web link of the current item follows the text after a space.
                    if (audioItem != null && audioItem.hasWebLink())
                    {
                        if (s.length() > 0)
                        {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without active playback, the current item of the local playlist is described
                    // by buildListeningText.
                    AudioItem audioItem = playlist.getCurrentItem();

                    s = buildListeningText(audioItem);
                }

                // The text is empty when neither the service nor the playlist gave one.
                if (s.length() == 0)
                {
                    s = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);

                result = true;
                break;
            }
            case R.id.goto_current_track:
                // Scrolls to the current track; without playlist, current index or layout manager
                // a toast says there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }
        // Anything not handled above is offered to the superclass.
        if (!result && super.onOptionsItemSelected(item))
        {
            result = true;
        }

        return result;
    }

	/**
	 * Handles context menu choices for a row; the item id is the track index and the group id
	 * picks the action. A menu item whose id is -1 goes straight to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no track.
        if (id != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;

            // Groups FIRST to FIRST+5 are the entries added by onCreateItemContextMenu; higher
            // groups are handled in the nested switch under default.
            switch (groupId) {
                // Sound entries first make sure system settings may be written, then check storage
                // permission in requestStorageAndSet; 1, 2 and 3 select ringtone, notification and
                // alarm.
                case Menu.FIRST:
                    if (ringtoneEnabled) {
                        // Without write access the settings screen is opened first, and
                        // onActivityResult resumes the request.
                        if (canWriteSystemSettings()) {
                            requestStorageAndSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;

                case Menu.FIRST + 1:
                    if (notificationSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;

                case Menu.FIRST + 2:
                    if (alarmSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;

                case Menu.FIRST + 3:
                    if (shareEnabled) {
                        // Builds share text for the chosen row, with the app name when the text is
                        // empty.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            if ((audioItem = playlist.getItem(id)) != null) {
                                String s = buildListeningText(audioItem);

                                // Same fallback as the options menu share.
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;

                // Track info: the item is stored and dialog 3 is shown, which makes
                // onPrepareDialog start the fetch.
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog reads the item from this field.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                default:
                    // Higher groups act on the cache and the player for the row.
                    switch (groupId) {
                        // Downloads the track and plays it when done: the service gets a
                        // PendingIntent for the PLAY action with index, playlist id, manager
                        // prefix, title and a PendingIntent that reloads the playlist. Only remote
                        // files that are not live streams qualify.
                        case Menu.FIRST + 10:
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);

                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // Separate request codes from UniqueIds keep the two
                                    // PendingIntents from replacing each other, since Android
                                    // returns an existing PendingIntent for an equal intent with
                                    // the same request code.
                                    int requestCode = UniqueIds.next();
                                    Playlist menuPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent intent = new Intent("com.ralteza.schlagerantenne.audio.action.PLAY", null, this, AudioService.class);

                                    intent.putExtra("com.ralteza.schlagerantenne.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.ralteza.schlagerantenne.extra.PLAYER_TYPE", 3);
                                    if (menuPlaylist != null) {
                                        intent.putExtra("com.ralteza.schlagerantenne.extra.PLAYLIST_ID", menuPlaylist.id);
                                    }
                                    intent.putExtra("com.ralteza.schlagerantenne.extra.PLAYLIST_MANAGER_PREFIX", Radio254204_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.ralteza.schlagerantenne.extra.TITLE", title);
                                    }
                                    // Lets the service reload this activity's playlist from
                                    // "Radio254204_playlist.json" if it needs to.
                                    Intent loadIntent = Radio254204_PlaylistManager.createLoadIntent(this, "Radio254204_playlist.json");
                                    intent.putExtra("com.ralteza.schlagerantenne.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                    // Flags 0: an existing PendingIntent with equal intent and
                                    // request code would be reused as it is.
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound, download is called
                                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                        // carries the same PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            // Started through the application context, so the
                                            // download does not depend on this activity.
                                            intent = new Intent("com.ralteza.schlagerantenne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY", true);
                                            intent.putExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                        return true;
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                            }

                            return true;

                        // Queues a download without autoplay, for remote files that are not live
                        // streams only.
                        case Menu.FIRST + 11:
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);

                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                    else {
                                        Intent intent = new Intent("com.ralteza.schlagerantenne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }

                            return true;

                        // Cancels a download only while it is QUEUED or DOWNLOADING;
                        // FileDownloader receives the uri, a timestamp and the cache key in use.
                        case Menu.FIRST + 12:
                            if (playlist != null && audioCacheService != null) {
                                audioItem = playlist.getItem(id);

                                if (audioItem != null) {
                                    AudioCacheService cacheService = audioCacheService;
                                    String text = audioItem.uri;

                                    if (cacheService.cache != null && text != null && text.length() > 0) {
                                        // Requires the cache to be loaded and the uri to be
                                        // non-empty.
                                        CacheItem.CacheState cacheState = cacheService.cache.getState(text);

                                        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                            Intent intent = new Intent("com.ralteza.schlagerantenne.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                            intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", text);
                                            // Timestamp of the cancel request.
                                            intent.putExtra("com.ralteza.schlagerantenne.extra.TIMESTAMP", System.currentTimeMillis());
                                            intent.putExtra("com.ralteza.schlagerantenne.extra.AUDIO_CACHE_FILENAME", cacheService.currentKey);
                                            cacheService.startService(intent);

                                            return true;
                                        }
                                    }
                                }
                            }
                            return true;

                        // Both groups play the row.
                        case Menu.FIRST + 13:
                        case Menu.FIRST + 14:
                            playTrackAt(id);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        // Pause acts only when the row is the current track of the playlist the
                        // service plays.
                        case Menu.FIRST + 15:
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setPlaybackOption(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;

                        // Stop follows the same rule as pause.
                        case Menu.FIRST + 16:
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setPlaybackOption(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;

                        // Resets the saved position of the row to 0; for the track now playing the
                        // player position is reset as well. The list is redrawn after a reset.
                        case Menu.FIRST + 17:
                            if (audioService != null && playlist != null) {
                                boolean handled = false;

                                // The track now playing: the player is moved back as well as the
                                // stored progress.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.playerType = 3;
                                    audioService.setPlaybackOption(false);
                                    audioService.resetPosition();
                                    if (audioCacheService != null)
                                        audioCacheService.setProgress(playlist.getItemKey(id), 0);
                                    handled = true;
                                }
                                else if (audioCacheService != null) {
                                    // Any other row: only the stored progress is reset, which
                                    // needs the cache service.
                                    audioCacheService.setProgress(playlist.getItemKey(id), 0);
                                    handled = true;
                                }

                                if (handled) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }

                            return true;

                        // Deletes the cached file of the row, directly or through a DELETE intent
                        // when the cache service is not bound.
                        case Menu.FIRST + 18:
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);

                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCacheItem(audioItem.uri);
                                    }
                                    else {
                                        Intent intent = new Intent("com.ralteza.schlagerantenne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                            return true;

                        default:
                            return super.onContextItemSelected(item);
                    }
            }
        }
        return  super.onContextItemSelected(item);
    }

    /**
     * Handles the control views. Play and pause send the service intents; previous and next go to
     * the service when it plays this playlist and otherwise only move the local current index.
     * Shuffle and repeat switch modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local playlist to the service and starts at its current index, or 0
            // when there is no playlist; nothing happens without a service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex may be -1 when no track is selected.
                    intent.putExtra("com.ralteza.schlagerantenne.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralteza.schlagerantenne.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio254204.this, audioService.getClass());
                    Radio254204.this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying guarantees audioService is non-null here.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio254204.this, audioService.getClass());
                    Radio254204.this.startService(intent);
                }
                else if (playlist != null) {
                    // Not playing this playlist: the selection moves locally and the list is
                    // redrawn, without starting playback.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio254204.this, audioService.getClass());
                    Radio254204.this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Switches between SEQUENTIAL and SHUFFLE, reading the saved mode so the switch
                // follows what is stored.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(repeatOne, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(repeatAll, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;

                        setRepeatMode(repeatOff, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Request code 50 comes back from the write-settings screen. If access was granted and a
     * request is pending, it continues with the storage permission step; if not, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    // Both values must be set; a single -1 means nothing is pending.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Access refused: the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Results for the storage permission, whose request codes 1, 2 and 3 name ringtone,
     * notification and alarm; a grant sets the pending track with that type. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or not, so a pending request is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
