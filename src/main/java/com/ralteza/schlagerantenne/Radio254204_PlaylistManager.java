/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static current playlist that other classes read and replace. Each
 * request writes its progress to a shared preferences entry, so the static helpers can report the
 * status from any context. Each request ends with a local broadcast: loaded, not loaded, expanded,
 * saved or error. A cancel action is caught in onStartCommand on the main thread before it is
 * queued, and it marks the running file read or expander as cancelled. onHandleIntent checks those
 * flags after the work returns. Expanding needs a playlist already set by a load or by
 * setCurrentPlaylist.
 */
package com.ralteza.schlagerantenne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio254204_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by setStatus. Every broadcast copies it into its
     * STATUS extra, and onDestroy reads it so that a save in progress is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel action and never cleared in this class. Once set, every later load or
     * expand handled by the same service instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The running work objects, replaced by each expand, load or save. They are volatile because
     * onStartCommand and onDestroy read them on the main thread while the worker thread writes
     * them.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it belongs to the process rather than to one service instance and outlives the
     * service. Successful loads and expands replace it; save and expand read it.
     */
    private static Playlist currentPlaylist;

    public Radio254204_PlaylistManager() {
        super("Radio254204_PlaylistManager");
    }

    /**
     * Common prefix of every action and broadcast name; for example, the load action is this
     * prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.ralteza.schlagerantenne.Radio254204.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, not the field, so callers outside the service see the last status
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, so this opens the same preferences file that setStatus writes.
        SharedPreferences sharedPreferences
            = c.getSharedPreferences("com.ralteza.schlagerantenne.Radio254204.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates both the field and the stored copy. commit writes synchronously, so a readStatus
     * right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences
            = getSharedPreferences("com.ralteza.schlagerantenne.Radio254204.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // reaches the work already running instead of waiting behind it.
        boolean cancelling = intent != null
            && Radio254204_PlaylistManager.getActionPrefix().concat("action.CANCEL")
                .equals(intent.getAction());
        if (cancelling) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service, which leads to onDestroy. The cancel intent is still passed to
            // super and queued, and onHandleIntent then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the service status is SAVING nothing is touched, so a write in progress can
        // finish. Otherwise an unfinished read or write is marked cancelled and a pending or
        // running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.state == Playlist.PlaylistFile.State.LOADING
                    || playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null
            && (expander.state == Playlist.Expander.State.PENDING
                    || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load: reads the named file and, if it is fresh enough, makes it the current
            // playlist.
            if ((Radio254204_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns a playlist only when the file was read and passed the age check. It sets
                // the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves it at LOADING
                // when the read itself failed or was cancelled.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result. The service flag and both work objects are
                // checked, because a cancel may arrive after the read has already returned.
                boolean loadCancelled = cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled());
                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent
                            = new Intent();
                        broadcastIntent.setAction(Radio254204_PlaylistManager.getActionPrefix()
                            + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get the new one.
                        Radio254204_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                            "com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra(
                            "com.ralteza.schlagerantenne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The not-loaded broadcast carries the status set by loadPlaylist, for example
                    // STALE or NOT_FOUND, so receivers can tell why loading failed.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio254204_PlaylistManager.getActionPrefix()
                        + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.STATUS",
                        status.name());
                    broadcastIntent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME",
                        filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((Radio254204_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the current playlist so this run works on one playlist even
                // if the static field changes.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String basePlaylistId
                    = basePlaylist != null ? basePlaylist.id : null;
                // A missing extra leaves an id of 0, and getStringArray rejects id 0 with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME");
                // Saves only when asked to and the filename is not empty. A null filename passes
                // this check, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding
                    = intent.getBooleanExtra(
                        "com.ralteza.schlagerantenne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                        && !"".equals(filename);
                // A cancel received earlier by this service instance ends the expand before any
                // work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                   final Resources resources = getResources();
                   if (resources != null) {
                       // Kept in the field so that a cancel or onDestroy can reach the expander
                       // while addTracks and build run.
                       expander = new Playlist.Expander(
                           basePlaylist.id, basePlaylist.title);
                       if (expander != null) {
                           final String[] files = resources.getStringArray(filesResId);
                           final String[] titles = resources.getStringArray(titlesResId);
                           final String[] descriptions
                               = resources.getStringArray(descriptionsResId);
                           final String[] trackTypeNames
                               = resources.getStringArray(trackTypesResId);
                           // The expander starts from the base playlist's items, position, order
                           // and shuffle mode before the resource arrays are added.
                           expander.items = basePlaylist.items;
                           expander.position = basePlaylist.position;
                           expander.order = basePlaylist.order;
                           expander.shuffleMode = basePlaylist.shuffleMode;
                           expandedPlaylist = expander.addTracks(files, titles,
                               descriptions, trackTypeNames).build();
                       }
                   }
                }
                // As in the load path, cancellation is checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the base playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent
                            = new Intent();
                        broadcastIntent.setAction(Radio254204_PlaylistManager.getActionPrefix()
                            + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio254204_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                            "com.ralteza.schlagerantenne.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the broadcast, so the status
                    // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if ((Radio254204_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Save: writes whatever the static current playlist is at this moment. A null
                // playlist or an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                    "com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio254204_PlaylistManager.currentPlaylist,
                    filename);
            } else if ((Radio254204_PlaylistManager.getActionPrefix() + "action.CANCEL")
                .equals(action)) {
                // Do nothing. Was handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the file into a new PlaylistFile held in the field, so a cancel can mark it while it
     * is reading. A playlist is built only when the read neither failed nor was cancelled and the
     * file is not too old.
     */
    private Playlist loadPlaylist(final String playlistFilename,
        final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, playlistFilename);
                final boolean failedOrCancelled
                    = playlistFile.isCancelled()
                        || playlistFile.state
                            == Playlist.PlaylistFile.State.FAILED;
                if (!failedOrCancelled) {
                    final long age = now - playlistFile.timestamp;
                    // A maxAge of 0 or less turns the check off. Otherwise, for example, a maxAge
                    // of 86400000 and a file written 90000000 ms ago gives STALE. A timestamp in
                    // the future gives a negative age, which is also stale.
                    if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to an app-private file of the given name. MODE_PRIVATE replaces any
     * existing file of that name. Both bad input and I/O failure end in one ERROR_SAVING
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist,
        final String playlistFilename) {
        DataOutputStream dataOutputStream = null;
        boolean error = false;
        if (playlist != null && playlistFilename != null
            && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                    try {
                        dataOutputStream
                            = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(playlistFilename,
                                    Context.MODE_PRIVATE)));
                        playlistFile.write(dataOutputStream);
                        playlistFile.state = Playlist.PlaylistFile.State.COMPLETED;
                    } catch (IOException e) {
                        if (playlistFile != null) {
                            playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        }
                        throw e;
                    } finally {
                        // Flushes the buffered data, and closes the stream even if the flush
                        // throws. An exception from either step also reaches the outer catch.
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        }
                    }
                    // SAVED is set only after the write and the close have both succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio254204_PlaylistManager.getActionPrefix()
                        + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                        "com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(final String playlistFilename,
        final String basePlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio254204_PlaylistManager.getActionPrefix()
            + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.STATUS",
            status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME",
                playlistFilename);
        }
        if (basePlaylistId != null) {
            broadcastIntent.putExtra(
                "com.ralteza.schlagerantenne.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file loads however
     * old it is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(
                Radio254204_PlaylistManager.getActionPrefix() + "action.LOAD", null,
                c, Radio254204_PlaylistManager.class);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ralteza.schlagerantenne.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

}
