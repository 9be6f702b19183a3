/*
 * Playback tests through the radio screen. Each test binds AudioService and AudioCacheService
 * through ServiceHost, registers the playable URLs with ShadowMediaPlayer and builds Radio254204.
 * It then drives the screen through rows, buttons and menu items, each followed by
 * ServiceHost.run. Simulated time passes with ServiceHost.advance, and the asserts read both the
 * service's state and the screen's views. Some tests first write their own
 * Radio254204_playlist.json of generated stations, which the screen is expected to load.
 */
package com.ralteza.schlagerantenne;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the radio screen and the real AudioService; every track lasts a minute. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One minute in ms, used as the duration of every registered track.
     */
    private static final int LENGTH = 60000;
    private final String[] urls = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio254204_track_files);
    private final String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio254204_track_titles);
    private AudioService service;
    private ActivityController<Radio254204> screen;

    @After
    public void tearDown() {
        ServiceHost.shutdown();
    }

    /** The player knows the given addresses; the screen starts (and autoplays its first station). */
    private Radio254204 open(String... playable) {
        return open(null, playable);
    }

    /** As open(playable), with the intent that starts the screen. */
    private Radio254204 open(Intent intent, String... playable) {
        // Only registered URLs can be prepared. aBadAddressShowsTheErrorAsTitle relies on an
        // unregistered one failing.
        for (String url : playable) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 500));
        }
        service = ServiceHost.bind(AudioService.class);
        ServiceHost.bind(AudioCacheService.class);
        // setup() takes the activity through create, start and resume. ServiceHost.run then
        // handles the requests it started, such as the autoplay.
        screen = Robolectric.buildActivity(Radio254204.class, intent).setup();
        ServiceHost.run();
        return screen.get();
    }

    private static void tap(Radio254204 a, int row) {
        // The recycler's first child is the list. row counts its current child views, not adapter
        // positions.
        ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        list.getChildAt(row).performClick();
        ServiceHost.run();
    }

    private static void click(Radio254204 a, int id) {
        a.findViewById(id).performClick();
        ServiceHost.run();
    }

    private static void menu(Radio254204 a, int id) {
        shadowOf(a).clickMenuItem(id);
        ServiceHost.run();
    }

    private static String text(Radio254204 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Radio254204 a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Generates count live stations whose names serve as both titles and the second column, and
     * writes them where the screen reads its playlist.
     */
    private static Playlist writePlaylist(int count) throws Exception {
        String[] files = new String[count], names = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "https://stream.example.org/s" + i;
            names[i] = "Sender " + i;
            types[i] = "LIVE_STREAM";
        }
        Playlist playlist = new Playlist.Expander("Radio254204/test", "Test").addTracks(files, names, names, types).build();
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Radio254204_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        return playlist;
    }

    @Test
    public void tappingAStationPlaysItAndTheTimeCounts() {
        Radio254204 a = open(urls);
        tap(a, 1);
        // Preparation takes 500 ms, so right after the tap the service is still Preparing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals(titles[1], text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        // 3600 ms less the 500 ms prepare leaves about 3.1 s played. TimeFormat cuts that down to
        // whole seconds, giving "0:03".
        ServiceHost.advance(3600);
        assertTrue(service.isPlaying());
        assertEquals(urls[1], service.getCurrentItem().uri);
        assertEquals("0:03", text(a, R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayContinuesStopResets() {
        Radio254204 a = open(urls);
        // The first station autoplays on open, so 5.5 s gives a position to pause at.
        ServiceHost.advance(5500);
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(a, R.id.play));
        int pausedAt = service.getCurrentPosition();
        // While paused, the time display is expected to be hidden after 500 ms and shown again 500
        // ms later.
        ServiceHost.advance(500);
        assertFalse(shown(a, R.id.time_current));
        ServiceHost.advance(500);
        assertTrue(shown(a, R.id.time_current));
        click(a, R.id.play);
        ServiceHost.advance(2000);
        assertTrue(service.isPlaying());
        // Two more seconds of play should add 2000 ms to the paused position, with 100 ms of
        // slack.
        assertEquals(pausedAt + 2000, service.getCurrentPosition(), 100);
        assertTrue(shown(a, R.id.time_current));
        click(a, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shown(a, R.id.play));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveBetweenStations() {
        Radio254204 a = open(urls);
        click(a, R.id.next);
        assertEquals(urls[1], service.getCurrentItem().uri);
        assertEquals(titles[1], text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals(urls[0], service.getCurrentItem().uri);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Radio254204 a = open(urls);
        // With repeat off, playing station 1 past its end (LENGTH + 1 s) is expected to stop the
        // service.
        menu(a, R.id.repeat_mode_off);
        tap(a, 1);
        ServiceHost.advance(LENGTH + 1000);
        assertTrue(service.isStopped());

        // One click from off turns on repeat of the current song. Station 1 starts again at index
        // 1, less than a second in.
        click(a, R.id.indicator_repeat);
        tap(a, 1);
        ServiceHost.advance(LENGTH + 1000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);

        // With repeat set to all, the end of station 1 is expected to move playback to index 0.
        menu(a, R.id.repeat_mode_all);
        ServiceHost.advance(LENGTH + 1000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleFollowsAnOrderThatCoversEveryStationOnce() throws Exception {
        Playlist stations = writePlaylist(5);
        Radio254204 a = open(stations.items.get(0).uri, stations.items.get(1).uri, stations.items.get(2).uri, stations.items.get(3).uri, stations.items.get(4).uri);
        menu(a, R.id.shuffle_mode_on);
        java.util.List<Integer> visited = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            click(a, R.id.next);
            visited.add(service.getPlaylist().getCurrentIndex());
        }
        // order is the shuffle sequence. The slot that holds index 0, the autoplayed first
        // station, is found, and each next is expected to follow order from the slot after it,
        // wrapping round. Five nexts cover all five stations once.
        int[] order = service.getPlaylist().order;
        int slot = 0;
        while (order[slot] != 0) {
            slot++;
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(order[(slot + 1 + i) % 5], (int) visited.get(i));
        }
        assertEquals(5, new java.util.HashSet<>(visited).size());
    }

    @Test
    public void shuffleAndRepeatButtonsToggleAndKeepTheirModesOverARecreation() throws Exception {
        Radio254204 a = open(urls);
        // Shuffle toggles on, off, on. Repeat cycles current, all, off, current, all. The final
        // modes, ALL_TRACKS and SHUFFLE, are checked after the recreate.
        for (int id : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.audio_shuffle_is_on}) {
            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
        }
        for (int id : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
                R.string.repeating_current_song, R.string.repeating_all_songs}) {
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // recreate() destroys and rebuilds the activity. The modes must survive both in the
        // service and in the saved playlist file.
        screen.recreate();
        ServiceHost.run();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // the screen's playlist, as it saved it after loading
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(a, "Radio254204_playlist.json");
        Playlist kept = new Playlist(saved, a);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, kept.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, kept.shuffleMode);
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingStationOrSaysThereIsNone() throws Exception {
        Playlist stations = writePlaylist(40);
        // reopened from the notification after a stop: the list is shown, nothing autoplays
        Intent reopen = new Intent(RuntimeEnvironment.getApplication(), Radio254204.class).putExtra("fromNotification", true);
        // Only station 30 is registered, so tapping it can play.
        Radio254204 a = open(reopen, stations.items.get(30).uri);
        menu(a, R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        list.setSelection(30);
        ServiceHost.run();
        // setSelection scrolls station 30 into view. Subtracting the first visible position turns
        // its adapter position into the child index that tap expects.
        tap(a, 30 - list.getFirstVisiblePosition());
        assertTrue(service.isActive());
        list.setSelection(0);
        ServiceHost.run();
        // Counts toasts first. Going to a playing station must scroll so that 30 is visible
        // without showing a toast.
        int toasts = ShadowToast.shownToastCount();
        menu(a, R.id.goto_current_track);
        assertTrue(list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition(),
            list.getFirstVisiblePosition() > 0 && list.getFirstVisiblePosition() <= 30 && 30 <= list.getLastVisiblePosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void stopInTheMenuStopsPlayback() {
        Radio254204 a = open(urls);
        ServiceHost.advance(1000);
        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        // Stopping from the menu is also expected to leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theNotificationShowsTheStationAndReopensTheScreenWithoutRestarting() {
        open(urls);
        ServiceHost.advance(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(titles[0], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent inside the notification's content PendingIntent, which
        // must target the screen with fromNotification set.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio254204.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Destroys the first screen and rebuilds it from the notification's intent. No run intent
        // may be the play action, so the station keeps playing without a restart.
        screen.pause().stop().destroy();
        Robolectric.buildActivity(Radio254204.class, tap).setup();
        for (Intent intent : ServiceHost.run()) {
            assertNotEquals(service.getPlayAction(), intent.getAction());
        }
        assertTrue(service.isPlaying());
    }

    @Test
    public void aBadAddressShowsTheErrorAsTitle() {
        // Only urls[0] is registered, so station 1 fails to prepare.
        Radio254204 a = open(urls[0]);
        tap(a, 1);
        assertTrue(service.isStopped());
        assertEquals(a.getString(R.string.error_playing_track), text(a, R.id.track_title));
    }

    @Test
    public void aReopenedScreenShowsThePlayingStation() {
        Radio254204 a = open(urls);
        tap(a, 1);
        ServiceHost.advance(1000);
        screen.pause().stop().destroy();
        // A plain new screen built while a station plays is expected to show that station and the
        // pause button.
        Radio254204 b = Robolectric.buildActivity(Radio254204.class).setup().get();
        ServiceHost.run();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(b, R.id.pause));
        assertEquals(titles[1], text(b, R.id.track_title));
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItFirst() throws Exception {
        Playlist stations = writePlaylist(3);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stations.items.get(2).uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 500));
        service = ServiceHost.bind(AudioService.class);
        // The service holds no playlist. The play intent carries the track index, the playlist id
        // and a PendingIntent that loads the written file, so the service is expected to load it
        // first and then play item 2.
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra("com.ralteza.schlagerantenne.extra.TRACK_INDEX", 2);
        play.putExtra("com.ralteza.schlagerantenne.extra.PLAYLIST_ID", stations.id);
        play.putExtra("com.ralteza.schlagerantenne.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1,
            Radio254204_PlaylistManager.createLoadIntent(service, "Radio254204_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        ServiceHost.run();
        ServiceHost.advance(1000);
        assertTrue(service.isPlaying());
        assertEquals(stations.items.get(2), service.getCurrentItem());
    }

    @Test
    public void playAndPauseWhilePreparing() throws Exception {
        service = ServiceHost.bind(AudioService.class);
        service.setPlaylist(writePlaylist(1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://stream.example.org/s0"), new ShadowMediaPlayer.MediaInfo(LENGTH, 500));
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        service.onStartCommand(play, 0, 1);
        // 300 ms into the 500 ms prepare, a second play is sent and then a pause. The pause must
        // hold after preparation ends and keep the position at 0, and the next play resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        service.onStartCommand(play, 0, 2);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 3);
        assertTrue(service.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isPaused());
        assertEquals(0, service.getCurrentPosition());
        service.onStartCommand(play, 0, 4);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseWhenStoppedChangesNothing() {
        service = ServiceHost.bind(AudioService.class);
        // A pause with nothing playing is expected to leave the service stopped and never post a
        // foreground notification.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        assertTrue(service.isStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void timeFormatShowsHoursOnlyWhenNeeded() {
        // -5 is clamped to 0. 65000 ms is 65 s, which gives "1:05". 3725000 ms is 3725 s, which is
        // 1 h, 2 min and 5 s.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }
}
