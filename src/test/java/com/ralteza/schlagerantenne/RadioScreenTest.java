/*
 * Starts the radio activity under Robolectric with its audio services hosted by ServiceHost, and
 * checks what a user sees: the station list, the saved playlist file, the refresh spinner,
 * sharing, the way to the web screen and back, and the state kept after recreation. open binds
 * both services before setup, so the activity's bindService calls connect, then lets 100 ms of
 * main-looper time pass; tearDown destroys the services again. Playlist files are written into app
 * storage under FILE, the name the activity reads and saves.
 */
package com.ralteza.schlagerantenne;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen's own jobs, from the start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private static final String FILE = "Radio254204_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Services keep static state, so they are destroyed after each test to keep it out of the
        // next one.
        ServiceHost.shutdown();
    }

    private ActivityController<Radio254204> open(Intent intent) {
        // Binding must come before setup(), since the activity binds while starting; otherwise its
        // connection would get Robolectric's default binder.
        ServiceHost.bind(AudioService.class);
        ServiceHost.bind(AudioCacheService.class);
        ActivityController<Radio254204> controller = Robolectric.buildActivity(Radio254204.class, intent).setup();
        // Delivers the start intents the activity sent and runs 100 ms of looper tasks, which lets
        // the playlist be loaded or expanded.
        ServiceHost.advance(100);
        return controller;
    }

    private static List<String> shownStations(Activity activity) {
        // The recycler's first child is the row container, and each row's text1 holds a station
        // title, so the result follows display order.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** Saves a playlist file with one station, as written ageMillis ago. */
    private void writePlaylistFile(long ageMillis) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Radio254204/radio_playlist_928668_820259_254204";
        Playlist playlist = builder.build();
        playlist.items.add(new AudioItem("http://127.0.0.1:1/live", "Testsender", "", AudioItem.TrackType.LIVE_STREAM));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The app's own PlaylistFile writer serializes the playlist, and parsing the result as
        // JSON lets only the timestamp be changed.
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Backdating the timestamp is what makes the file fresh or stale: 60000 ms is one minute,
        // and 2 × 86400000 ms is two days.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        writeFile(json.toString());
    }

    private void writeFile(String text) throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void firstStartExpandsTheStationsAndSavesThePlaylist() throws Exception {
        // No file exists yet, so the two stations come from resources, and reading FILE back must
        // give the same two items.
        Activity activity = open(null).get();

        assertEquals(Arrays.asList("Schlager Live", "Schlager Oldies"), shownStations(activity));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        assertEquals(2, new Playlist(file, app).size());
    }

    @Test
    public void nextStartWithinADayShowsTheSavedFile() throws Exception {
        // A one-minute-old file holds one station, so seeing only Testsender shows the file was
        // used instead of an expansion.
        writePlaylistFile(60000);

        assertEquals(Arrays.asList("Testsender"), shownStations(open(null).get()));
    }

    @Test
    public void staleOrBrokenFileIsExpandedAgain() throws Exception {
        writePlaylistFile(2 * 86400000L);
        ActivityController<Radio254204> first = open(null);
        assertEquals(Arrays.asList("Schlager Live", "Schlager Oldies"), shownStations(first.get()));
        // The first activity and its services are torn down so the second open starts from scratch
        // and reads the file again.
        first.pause().stop().destroy();
        ServiceHost.shutdown();

        // Unparseable content must fall back to expanding, just like a stale file.
        writeFile("{ kein json");
        assertEquals(Arrays.asList("Schlager Live", "Schlager Oldies"), shownStations(open(null).get()));
    }

    @Test
    public void refreshSpinsUntilThePlaylistIsExpanded() {
        Activity activity = open(null).get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // While the expand is pending, the refresh item shows a progress bar as its action view.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        // Delivering the pending intents finishes the expand: the spinner is removed and the
        // manager's preferences record SAVED.
        ServiceHost.run();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
            "com.ralteza.schlagerantenne.Radio254204.PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void shareSendsTheCurrentStationOrTheAppName() {
        // Opened as from a notification; before any station is picked, share sends the text with
        // the app name.
        Activity activity = open(new Intent(app, Radio254204.class).putExtra("fromNotification", true)).get();

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Ich höre gerade Schlager Radio", sent.getStringExtra(Intent.EXTRA_TEXT));

        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // Clicking the second row selects Schlager Oldies, which the next share names.
        list.getChildAt(1).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Ich höre gerade Schlager Oldies",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuReachesTheWebScreenAndUpReturns() {
        Activity radio = open(null).get();
        Menu menu = shadowOf(radio).getOptionsMenu();
        MenuItem web = null;
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by title: if several match, the last one wins, and if none
            // matches, web stays null.
            if ("Webseite".contentEquals(menu.getItem(i).getTitle())) {
                web = menu.getItem(i);
            }
        }

        radio.onOptionsItemSelected(web);
        Intent started = shadowOf(radio).getNextStartedActivity();
        assertEquals(Facebook67628.class.getName(), started.getComponent().getClassName());

        // The started intent is fed to a new web activity so Up can be checked from there: it must
        // start the radio screen and finish itself.
        Activity webScreen = Robolectric.buildActivity(Facebook67628.class, started).setup().get();
        shadowOf(webScreen).clickMenuItem(android.R.id.home);
        assertEquals(Radio254204.class.getName(),
            shadowOf(webScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(webScreen.isFinishing());
    }

    @Test
    public void recreationKeepsTheListAndTheStatusText() {
        for (String url : app.getResources().getStringArray(R.array.Radio254204_track_files)) {
            // Each track URL gets media info with duration Integer.MAX_VALUE and no preparation
            // delay, so the shadow players prepare at once and keep playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        }
        ActivityController<Radio254204> controller = open(null);
        // Another 100 ms lets playback start, so the title shows the first station.
        ServiceHost.advance(100);
        TextView title = (TextView) controller.get().findViewById(R.id.track_title);
        assertEquals("Schlager Live", title.getText().toString());

        // recreate() builds a new activity instance, and run() then delivers what it started; the
        // list and the title must match the old ones.
        controller.recreate();
        ServiceHost.run();

        assertEquals(Arrays.asList("Schlager Live", "Schlager Oldies"), shownStations(controller.get()));
        assertEquals("Schlager Live",
            ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }
}
