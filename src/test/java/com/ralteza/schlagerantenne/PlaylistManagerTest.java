/*
 * Drives the playlist manager service directly through onHandleIntent and checks the last local
 * broadcast it sends, reduced to its action suffix and its STATUS extra. Before each test, setUp
 * registers one receiver for the not-loaded and error actions and clears the static current
 * playlist. Then handle sends one action with a filename, idles the main looper so queued local
 * broadcasts arrive, and reads the newest one heard.
 */
package com.ralteza.schlagerantenne;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager's outcomes, as the broadcasts its callers hear. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared by the actions sent and the broadcasts heard. handle cuts this length off each heard
     * action, and the filter in setUp lets in only actions that start with it.
     */
    private static final String PREFIX = "com.ralteza.schlagerantenne.Radio254204.PlaylistManager.";
    private static final String EXTRA = "com.ralteza.schlagerantenne.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; a test that counts broadcasts clears this list
     * first.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Radio254204_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Radio254204_PlaylistManager.class).create().get();
        // The current playlist is static, so it is reset here to keep one test's playlist out of
        // the next.
        Radio254204_PlaylistManager.setCurrentPlaylist(null);
    }

    private String handle(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
        manager.onHandleIntent(intent);
        // Without idling, broadcasts posted to the main looper would not yet have reached the
        // receiver. If nothing was heard, the next line throws instead of returning.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = heard.get(heard.size() - 1);
        return last.getAction().substring(PREFIX.length()) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadTellsMissingFromStale() throws Exception {
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", handle("LOAD", "none.json"));

        FileOutputStream out = app.openFileOutput("old.json", 0);
        // The timestamp is set two days back (2 × 86400000 ms = 172800000 ms), so this existing
        // file counts as stale, while the missing file above gives NOT_FOUND.
        out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
            + ",\"id\":\"a/b\",\"expandMode\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\","
            + "\"repeatMode\":\"OFF\",\"items\":[]}").getBytes("UTF-8"));
        out.close();
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", handle("LOAD", "old.json"));
    }

    @Test
    public void cancelledLoadAndExpandAreReportedAsCancelledOnce() {
        // The cancel goes through onStartCommand with start id 1, and both actions handled below
        // still see it.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        assertEquals("broadcast.ERROR CANCELLED_LOADING", handle("LOAD", "none.json"));
        Radio254204_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        heard.clear();
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", handle("EXPAND", "x.json"));
        // After clearing, exactly one broadcast arrives for the expand, so the cancellation is
        // reported once.
        assertEquals(1, heard.size());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() {
        assertEquals("broadcast.ERROR ERROR_EXPANDING", handle("EXPAND", "x.json"));

        Radio254204_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        // A playlist is set and the filename is empty, so the failure comes from the name rather
        // than from a missing playlist.
        assertEquals("broadcast.ERROR ERROR_SAVING", handle("SAVE", ""));
    }
}
