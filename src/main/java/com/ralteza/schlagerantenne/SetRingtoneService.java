package com.ralteza.schlagerantenne;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an item the default ringtone, notification sound or alarm sound: adds a MediaStore row
 * for it in the public Ringtones, Notifications or Alarms folder, copies the item's file (an
 * asset under the playlist folder, a local file, or the cached copy of a remote file) into that
 * row and sets it with RingtoneManager. Broadcasts RINGTONE_SET on success and ERROR when the file
 * cannot be read, written or registered.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.ralteza.schlagerantenne.SetRingtoneService.";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
            // When the extra is absent, the type defaults to a ringtone.
            int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;

            // A live stream has no file to copy. A type other than the three leaves set false, and
            // ERROR is sent.
            if (item != null && item.uri != null && !item.type.isLiveStream()
                    && (type == RingtoneManager.TYPE_RINGTONE || type == RingtoneManager.TYPE_NOTIFICATION || type == RingtoneManager.TYPE_ALARM)) {
                Uri uri = register(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);

                // The call ignores a URI whose type MediaStore does not know, so read it back.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                // uri is never null here, because register throws instead.
                set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
            }
        }
        catch (IOException | RuntimeException e) {
            // An unreadable source, a full disk or a SecurityException (no WRITE_SETTINGS) alike:
            // set stays false and ERROR is sent.
        }
        // Exactly one broadcast is sent for each intent, local to the app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "tones" and uri "bell.mp3" open "tones/bell.mp3". A null or empty
            // folder opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;

        if (item.isRemote()) {
            // A remote file is only available once the download cache holds it.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // A missing cache map counts as not cached.
            path = cache != null ? cache.getPath(item.uri) : null;
            if (path == null || path.length() == 0) {
                throw new IOException("Not cached: " + item.uri);
            }
        }
        return new FileInputStream(path);
    }

    /**
     * The last path segment of the item's URI, with anything but letters, digits, '.', '-' and
     * '_' replaced so it is a safe file name; "ringtone" when the URI has no usable segment.
     */
    private static String fileNameOf(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Example: "My Song (1).mp3" becomes "My_Song__1_.mp3".
        name = name != null ? name.replaceAll("[^\\p{L}\\p{N}._-]", "_") : "";
        // A name that is empty or made only of dots, such as "..", becomes "ringtone".
        return name.replace(".", "").length() > 0 ? name : "ringtone";
    }

    /**
     * Adds a MediaStore row flagged for the type and copies the item's bytes into it. The source
     * is opened first, so a missing file adds no row; a row whose copy fails is removed again.
     */
    private Uri register(AudioItem item, String folder, int type) throws IOException {
        String name = fileNameOf(item);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        // An unknown extension gives null, and audio/mpeg is used below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // Only the flag for the chosen type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the copy out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        try (InputStream in = openSource(item, folder)) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the provider refuses the row.
            if (uri == null) {
                throw new IOException("Not registered: " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            catch (IOException | RuntimeException e) {
                // No half-written row is left behind.
                resolver.delete(uri, null, null);
                // Rethrown, so onHandleIntent sends ERROR.
                throw e;
            }
            // The output stream is closed before returning, so RingtoneManager sees the whole
            // file.
            return uri;
        }
    }
}
