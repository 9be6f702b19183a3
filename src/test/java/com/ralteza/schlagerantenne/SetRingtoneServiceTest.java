/*
 * Runs SetRingtoneService synchronously under Robolectric in three cases: an asset item, a remote
 * item already in the download cache, and a missing asset. For each of the first two it checks
 * that the default sound of the chosen type (ringtone, notification) points at a new media store
 * row with the expected MIME type and the source's bytes. The missing asset must end in one ERROR
 * broadcast, with no default set and no row added. A receiver registered before each test collects
 * the actions of RINGTONE_SET and ERROR broadcasts. The local broadcast bus delivers these on the
 * main looper, so each run idles that looper before the test reads the list.
 */
package com.ralteza.schlagerantenne;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as Radio254204.startSetRingtone starts it, on the host's media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Actions of received broadcasts in delivery order; the tests compare its toString, so both
     * the count and the order matter.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
            .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the created service, so the service's work is done
        // on the test thread before the next line runs.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts from the service are posted to the main looper; idling it delivers them to
        // the receiver before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1; an empty stream gives an empty array.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** The default sound of the type is a new media store row holding the source's bytes. */
    private void assertSetTo(byte[] source, int type, String mimeType) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Only the authority is compared, so whatever row id the media store assigns is accepted.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority(), uri.getAuthority());
        assertEquals(mimeType, resolver.getType(uri));
        assertArrayEquals(source, readAll(resolver.openInputStream(uri)));
    }

    @Test
    public void assetAndCachedFileBecomeTheDefaultSounds() throws Exception {
        run(new AudioItem("signal.ogg", "Signal", "", AudioItem.TrackType.ASSET), "ringtones", RingtoneManager.TYPE_RINGTONE);
        assertSetTo(readAll(app.getAssets().open("ringtones/signal.ogg")), RingtoneManager.TYPE_RINGTONE, "audio/ogg");

        // a downloaded file, as the download cache keeps it
        String remote = "http://127.0.0.1:1/songs/Gong.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        // Registers the remote address under the path the cache map generates for it, so getPath
        // below returns the file the service is expected to read.
        cache.putPath(remote, cache.generatePath(remote));
        File cached = new File(cache.getPath(remote));
        cached.getParentFile().mkdirs();
        byte[] audio = "ID3 gong".getBytes("UTF-8");
        Files.write(cached.toPath(), audio);
        // Publishes the map under the name audio_cache.dat for the second run only; it is set back
        // to null right after that run.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // The folder is null for a remote file; the expected bytes are the ones written to the
        // cached file, so the service has to take them from the cache.
        run(new AudioItem(remote, "Gong", "", AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_NOTIFICATION);
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // Two RINGTONE_SET actions and no ERROR, one for each successful run.
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + ", " + SetRingtoneService.RINGTONE_SET + "]", broadcasts.toString());
        assertSetTo(audio, RingtoneManager.TYPE_NOTIFICATION, "audio/mpeg");
    }

    @Test
    public void missingFileEndsInError() {
        // The expected outcome leaves no trace: one ERROR broadcast, no alarm default and no media
        // store row.
        run(new AudioItem("missing.ogg", "Fehlt", "", AudioItem.TrackType.ASSET), "ringtones", RingtoneManager.TYPE_ALARM);

        assertEquals("[" + SetRingtoneService.ERROR + "]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The query may give a null cursor, which counts as zero rows; try-with-resources
            // skips closing a null resource.
            assertEquals(0, rows == null ? 0 : rows.getCount());
        }
    }
}
