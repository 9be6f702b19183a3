package com.ralteza.schlagerantenne;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with android.media.MediaPlayer. Screens bind it (action START,
 * which needs no handling) and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions.
 * Every change of state, track, now-playing text or position goes out as a local broadcast.
 * While a track is preparing, playing or paused the service runs in the foreground with a
 * notification that shows the now-playing text and opens the playlist's screen. Everything
 * except the two static hooks runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ralteza.schlagerantenne.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String CHANNEL_ID = "audio_playback";
    static final int NOTIFICATION_ID = 254204;

    /**
     * The created service. Only the main thread reads and writes it; the static hooks post there.
     */
    private static AudioService instance;

    /**
     * Replaced by the PLAYER_TYPE extra of every intent that has an action, and echoed in each
     * STATE_CHANGED.
     */
    public int playerType = 3;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private MediaPlayer player;
    /** True once the current player has finished preparing. */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** With the playback option set, a file track starts again where it was paused or stopped. */
    private boolean resumeAtSavedPosition;
    /**
     * Milliseconds; 0 means start at the beginning.
     */
    private int savedPosition;
    /** A PLAY for a playlist the service does not hold waits here until that playlist loads. */
    private String pendingPlaylistId;
    /**
     * -1 means no track; it is checked with isValidIndex before use.
     */
    private int pendingIndex = -1;

    /**
     * The playlist manager calls these two on its worker thread with a playlist it has read or
     * built; the running service looks at it on the main thread (takeReloadedPlaylist).
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        post(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        post(expanded);
    }

    private static void post(final Playlist reloaded) {
        if (reloaded != null) {
            // Runs on the main thread, so instance and the playlist are only touched there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The service may have been destroyed before the posted task runs.
                    if (instance != null) {
                        instance.takeReloadedPlaylist(reloaded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Creating a channel that already exists changes nothing. It must exist before setState
        // posts the notification.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            // Updated for any action, including ones handled by none of the branches below.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
                skip(ACTION_NEXT.equals(action));
            }
        }
        // The system does not restart the service after killing it, so playback never resumes on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has taken its place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist is told the current state at once.
            playlist.playerState = state;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * True while the current track comes over the network rather than from a file or the assets.
     */
    public boolean isStreaming() {
        return isActive() && currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URI when it has none; null before the first track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return null;
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * The position in milliseconds, or -1 while no prepared track is playing or paused.
     */
    public int getCurrentPosition() {
        // The player reports a position only after preparing; -1 covers every other case.
        if (player == null || !prepared || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /**
     * With true, a file track (not a live stream) continues from where it was paused or stopped
     * when it is played again; with false every track starts at its beginning.
     */
    public void setPlaybackOption(boolean resumeAtSavedPosition) {
        this.resumeAtSavedPosition = resumeAtSavedPosition;
    }

    /**
     * Forgets the saved position and moves a playing or paused file track back to its start.
     */
    public void resetPosition() {
        savedPosition = 0;
        // A position above 0 means a prepared player, so currentItem is set.
        if (getCurrentPosition() > 0 && !currentItem.type.isLiveStream()) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY of the track that is current: a paused one resumes, a preparing or playing one goes on.
     * Any other track starts from the beginning. A PLAY for another playlist (from a PendingIntent
     * made while the service held none) sends that playlist's load intent and plays once
     * onPlaylistLoaded brings it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent != null) {
                // Kept before sending, so takeReloadedPlaylist can match the playlist when it
                // arrives. Cleared again if the intent was cancelled.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            // A PLAY for another playlist with no load intent is dropped.
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // A missing or invalid index (-1 when the extra is absent) falls back to the current
            // track, then to 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same address at another index only moves the current index; the track does not
        // restart.
        if (isActive() && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);

        // The old player is released first; any late callback from it fails the mp == player
        // checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Replaying the same track keeps savedPosition so it can resume. A new track resets it and
        // announces the change.
        if (!AudioItem.isSame(item, currentItem)) {
            currentItem = item;
            savedPosition = 0;
            send(new Intent(BROADCAST_TRACK_CHANGED));
        }
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(text);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder, e.g. folder "music" and uri
                // "a.mp3" give "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // MediaPlayer keeps its own reference, so the descriptor can be closed once
                    // setDataSource returns.
                    fd.close();
                }
            }
            else {
                // The URL of a stream or remote file, or the path of a local file.
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync, so onPrepared finds Preparing. This also puts the service
            // in the foreground.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released or replaced player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A live stream is never seeked.
        if (resumeAtSavedPosition && savedPosition > 0 && !currentItem.type.isLiveStream()) {
            player.seekTo(savedPosition);
        }
        // A pause during preparation keeps the prepared track paused.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
        // Sent whether the track started or stayed paused.
        broadcastPosition(player.getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The next track starts from its beginning.
        savedPosition = 0;
        if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // true marks the error handled, so MediaPlayer does not call onCompletion after it.
        return true;
    }

    private void resume() {
        // An unprepared track goes back to Preparing; onPrepared then starts it.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Read after pausing, so it is the exact resume point.
            savedPosition = player.getCurrentPosition();
            setState(PlaybackState.Paused);
            broadcastPosition(savedPosition);
        }
        else if (state == PlaybackState.Preparing) {
            // onPrepared sees Paused and leaves the track unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is read before the player is released. A position of 0 or -1 keeps the
        // earlier saved value.
        if (getCurrentPosition() > 0) {
            savedPosition = getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // setState(Stopped) posts no notification, so this removes the last one.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // While screens stay bound, the service is not destroyed by this call.
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS move through the playlist (in shuffle order when shuffling); while active
     * the new track plays, while stopped it only becomes the current one.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
        }
        else {
            playlist.moveToPrevious();
        }
        // When stopped, the current index moves but nothing plays and currentItem stays unchanged.
        if (isActive()) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            send(new Intent(BROADCAST_TRACK_CHANGED));
        }
    }

    /**
     * Stops and reports the failed track: STATE_CHANGED (Stopped) goes out before ERROR, so a
     * screen shows the message last.
     */
    private void fail() {
        // Stopping first sends Stopped ahead of the error.
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track));
        send(error);
    }

    /**
     * A reloaded or re-expanded playlist of the same id replaces the service's one, with the
     * playing track found in it again; a playlist a PLAY was waiting for starts that track.
     */
    private void takeReloadedPlaylist(Playlist reloaded) {
        // An empty playlist never replaces the held one.
        if (reloaded.size() == 0) {
            return;
        }
        if (pendingPlaylistId != null && pendingPlaylistId.equals(reloaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(reloaded);
            // With an invalid pending index the playlist is taken but nothing plays.
            if (reloaded.isValidIndex(pendingIndex)) {
                playTrack(pendingIndex);
            }
            return;
        }
        // Only a different object for the same playlist is taken.
        if (playlist == null || playlist == reloaded || !playlist.isSamePlaylist(reloaded)) {
            return;
        }
        int index = -1;

        for (int i = 0; currentItem != null && i < reloaded.size(); i++) {
            AudioItem item = reloaded.getItem(i);

            // Matched by full equality or by the URI, with case ignored.
            if (currentItem.equals(item) || (currentItem.uri != null && currentItem.uri.equalsIgnoreCase(item.uri))) {
                index = i;
                break;
            }
        }
        // The playing track must be in the new list, or next and previous would lose their place.
        if (index == -1 && isActive()) {
            return;
        }
        // When stopped and the track is gone, the reloaded list keeps its own current index.
        if (index != -1) {
            reloaded.setCurrentIndex(index);
        }
        // Repeat and shuffle chosen by the user carry over to the new list.
        reloaded.repeatMode = playlist.repeatMode;
        reloaded.shuffleMode = playlist.shuffleMode;
        setPlaylist(reloaded);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        // Every non-stopped state re-posts the notification with the current icon and text.
        if (newState != PlaybackState.Stopped) {
            // The overload that takes a service type exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        }
    }

    /**
     * Tapping the notification opens the playlist's owner screen (the app's launch screen when the
     * playlist names none) with fromNotification=true, which keeps that screen from autoplaying.
     */
    private Notification buildNotification() {
        Intent open = null;

        if (playlist != null && playlist.ownerClassName != null && playlist.ownerClassName.length() > 0) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
        }
        else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getNowPlayingText())
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // An open instance of the screen is brought forward and receives the intent, instead
            // of a new one being stacked on top.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras. FLAG_IMMUTABLE is required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition(int millis) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        send(intent);
    }

    private void send(Intent intent) {
        // Delivered only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player existed, so a later getCurrentPosition gives -1.
        prepared = false;
    }
}
