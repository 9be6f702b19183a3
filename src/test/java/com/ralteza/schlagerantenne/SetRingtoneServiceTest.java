package com.ralteza.schlagerantenne;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as Radio254204.startSetRingtone starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The system's media provider: keeps the inserted rows and answers their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public boolean onCreate() { return true; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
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
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetItemBecomesTheDefaultRingtone() throws Exception {
        run(new AudioItem("signal.ogg", "Signal", "", AudioItem.TrackType.ASSET), "ringtones", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", broadcasts.toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "signal.ogg");
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"),
            RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        byte[] asset = new byte[(int) copy.length()];
        app.getAssets().open("ringtones/signal.ogg").read(asset);
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingFileEndsInError() {
        run(new AudioItem("missing.ogg", "Fehlt", "", AudioItem.TrackType.ASSET), "ringtones", RingtoneManager.TYPE_ALARM);

        assertEquals("[" + SetRingtoneService.ERROR + "]", broadcasts.toString());
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.ogg").exists());
    }
}
