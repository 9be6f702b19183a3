/*
 * Drives the track info and share entries of Radio254204's context menu against a loopback HTTP
 * server that answers /7.html with listener figures, and checks ListenerStats.parse7Html directly.
 * setUp starts the server on a free port and writes a playlist whose row 0 is a remote file and
 * row 1 a live stream on that server. It then binds the two services and builds the activity.
 * Tests long-press a row through pick and wait in awaitInfoDialog for the info dialog while idling
 * the main looper. A latch lets a test hold the server's answer so the progress dialog can be
 * cancelled mid-request, and a shadow hands the managed dialog calls back to the framework so the
 * dialog survives recreation.
 */
package com.ralteza.schlagerantenne;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Track info and share from a station's context menu, against a stream server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity replaces showDialog with a map that is neither saved nor
     * restored; this hands the dialog calls back to the framework, which keeps managed dialogs
     * across recreation as a device does.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow stands behind, injected by Robolectric.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Goes through the Direct reflector so Activity's own method runs; calling
            // activity.showDialog here would land in this shadow again.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Framework.class, activity).showDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }
    }

    /**
     * Direct methods of this interface call Activity's own code, skipping any shadow.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void showDialog(int id);
        @Direct void removeDialog(int id);
    }

    /**
     * Row index of the live stream, the second item written in setUp; pick also expects it as the
     * menu item id.
     */
    private static final int LIVE = 1;
    private static final String DESCRIPTION = "Schlager rund um die Uhr";
    private HttpServer server;
    /**
     * Answer of /7.html, volatile because the server thread reads it while a test may replace it;
     * its six numbers and the text after them are what liveStationShowsListenerFigures expects in
     * the dialog.
     */
    private volatile String page = "<html><body>12,1,30,100,9,128,Andrea Berg, Du hast mich</body></html>";
    /**
     * User-Agent header of the latest /7.html request, written on the server thread.
     */
    private volatile String userAgent;
    /**
     * Holds the /7.html answer while blocking is set; it is counted down by the cancel test and in
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean blocking;
    private ActivityController<Radio254204> controller;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                // With blocking off the wait is zero seconds and returns at once; with it on, the
                // answer waits for release or ten seconds.
                release.await(blocking ? 10 : 0, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared, and the answer is still
                // sent.
                Thread.currentThread().interrupt();
            }
            // ISO-8859-1 gives one byte per character of this page, and the length sent is the
            // byte count of exactly these bytes.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Radio254204/radio_playlist_928668_820259_254204";
        Playlist playlist = builder.build();
        playlist.items.add(new AudioItem(base + "/song.mp3", "Lied", "", AudioItem.TrackType.REMOTE_FILE));
        // Thirty newlines between the description and a final dot give the dialog's scroll view
        // content to scroll, which the rotation test needs.
        playlist.items.add(new AudioItem(base + "/live", "Testsender", DESCRIPTION + new String(new char[30]).replace('\0', '\n') + ".", AudioItem.TrackType.LIVE_STREAM));
        // The playlist file is written before the activity is built, so the activity loads these
        // two rows.
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Radio254204_playlist.json", 0)));
        ServiceHost.bind(AudioService.class);
        ServiceHost.bind(AudioCacheService.class);
        controller = Robolectric.buildActivity(Radio254204.class).setup();
        ServiceHost.run();
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting on the latch before the server stops, so its thread
        // does not sit out the ten seconds.
        release.countDown();
        server.stop(0);
        ServiceHost.shutdown();
    }

    /** Long-press on row index, then pick the context menu entry of the group. */
    private boolean pick(int group, int index) {
        Radio254204 activity = controller.get();
        // The rows are the children of the first child of the view with id recycler.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long-press does, through the row's own context menu code.
        list.getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are told apart by group (the action) and by id, which equals the row index.
            if (item.getGroupId() == group && item.getItemId() == index) {
                return activity.onContextItemSelected(item);
            }
        }
        // Reached when the row offers no entry for that group and index.
        throw new AssertionError("no entry of group " + group);
    }

    private static Dialog awaitInfoDialog() throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper each round so that results the track
        // info task posts there are delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The support AlertDialog is the info dialog; ProgressDialog extends the platform
            // AlertDialog, so the loading dialog never matches.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, so hidden fields can be checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void liveStationShowsListenerFigures() throws Exception {
        // Group Menu.FIRST + 5 is track info; a ProgressDialog shows first while the page is
        // fetched.
        assertTrue(pick(Menu.FIRST + 5, LIVE));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = awaitInfoDialog();
        // The title is the row name, a blank line, then the stream title from /7.html.
        assertEquals("Testsender\n\nAndrea Berg, Du hast mich", text(dialog, R.id.title_text));
        // Traced from the page 12,1,30,100,9,128: 12 listeners with 9 unique, peak 30, maximum 100
        // and bitrate 128 kbit/s, with the 1 standing for the online line.
        assertEquals("Sender ist online\nHörer: 12 (9 verschiedene)\nHöchststand: 30\nMaximal: 100\nBitrate: 128 kbit/s",
            text(dialog, R.id.shoutcast_text));
        assertTrue(text(dialog, R.id.description_text).startsWith(DESCRIPTION));
        assertNull(text(dialog, R.id.artist_text));
        assertTrue(userAgent.startsWith("Mozilla/5.0"));
    }

    @Test
    public void garbageOrNoAnswerShowsTitleAndDescriptionOnly() throws Exception {
        // The text holds no six numbers, so parsing yields no figures.
        page = "<html><body><h1>Welcome</h1>stream,up</body></html>";
        // Round 0 gets the garbage page; the server is stopped at its end, so round 1 gets no
        // answer at all, and both rounds show only the title and description.
        for (int round = 0; round < 2; round++) {
            pick(Menu.FIRST + 5, LIVE);
            Dialog dialog = awaitInfoDialog();
            assertEquals("Testsender", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertTrue(text(dialog, R.id.description_text).startsWith(DESCRIPTION));
            dialog.dismiss();
            server.stop(0);
        }
    }

    @Test
    public void remoteFileShowsItsEmbeddedTitle() throws Exception {
        // Registers an embedded title for the exact data source that the remote row uses.
        ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(base + "/song.mp3",
            Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Ein Lied");
        // Row 0 is the remote file; its title line joins the row name and the embedded title.
        pick(Menu.FIRST + 5, 0);
        assertEquals("Lied\n\nEin Lied", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Makes the server hold /7.html until release is counted down.
        blocking = true;
        pick(Menu.FIRST + 5, LIVE);
        // Read before cancelling, while the request is still held on the server.
        TrackInfoTask task = controller.get().pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the progress dialog cancels the task while its background work is still
        // blocked.
        assertTrue(task.isCancelled());
        // Lets the blocked request finish so the task can reach FINISHED.
        release.countDown();
        for (long end = System.currentTimeMillis() + 10000; task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled task must show no info dialog and must leave showingTrackInfo false.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertFalse(controller.get().showingTrackInfo);
    }

    @Test
    public void shareSendsListeningToText() {
        // Group Menu.FIRST + 3 is share; it starts ACTION_SEND with the row name after a fixed
        // text.
        pick(Menu.FIRST + 3, LIVE);
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Ich höre gerade Testsender", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheInfoDialogWithTextAndScroll() throws Exception {
        pick(Menu.FIRST + 5, LIVE);
        Dialog dialog = awaitInfoDialog();
        // Scrolls 40 pixels so the restored dialog's position can be compared.
        dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
        // Recreation destroys the activity; the managed dialog comes back only because the shadow
        // hands showDialog to the framework, which saves and restores it.
        controller.recreate();
        ServiceHost.run();
        Dialog restored = awaitInfoDialog();
        // The restored dialog is a new Dialog object that carries the same text and scroll
        // position.
        assertTrue(restored != dialog);
        assertEquals("Testsender\n\nAndrea Berg, Du hast mich", text(restored, R.id.title_text));
        assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void sevenHtmlTitleMayHoldCommasOrBeMissing() {
        // The text after the sixth comma is the title, commas included, with &amp; decoded; markup
        // before the body is ignored.
        assertEquals("Berg, Andrea & Band", ListenerStats.parse7Html(
            "<HTML><meta http-equiv=\"Pragma\"></head><BODY>12,1,30,100,9,128,Berg, Andrea &amp; Band</body></html>").getStreamTitle());
        // Without tags the whole string is read; spaces around the numbers are allowed, and a
        // missing title gives an empty string.
        ListenerStats stats = ListenerStats.parse7Html(" 3, 0, 5, 50, 2, 64 ");
        assertEquals("", stats.getStreamTitle());
        assertEquals(64, stats.bitrate);
    }

    @Test
    public void sevenHtmlMissingFieldsOrNonNumbersAreRejected() {
        // Five fields, a non-number or null all give the shared empty instance, hence assertSame.
        assertSame(ListenerStats.empty(), ListenerStats.parse7Html("<body>3,1,5,50,2</body>"));
        assertSame(ListenerStats.empty(), ListenerStats.parse7Html("<body>3,1,five,50,2,64,Titel</body>"));
        assertSame(ListenerStats.empty(), ListenerStats.parse7Html(null));
    }
}
