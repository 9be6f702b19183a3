package com.ralteza.schlagerantenne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (not the active one) that KEY
 * is downloaded to PATH, and answers SAVED or ERROR with all the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String X = "com.ralteza.schlagerantenne.";
    /**
     * The only action handled; intents with any other action get no reply.
     */
    static final String ACTION_SET_DOWNLOADED = X + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 0x0cac4e02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(X + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(X + "extra.KEY");
        String path = intent.getStringExtra(X + "extra.PATH");
        // Without a key there is no reply at all.
        if (key == null || key.length() == 0) {
            return;
        }
        boolean saved = false;
        // A missing file name or path answers ERROR.
        if (filename != null && filename.length() > 0 && path != null && path.length() > 0) {
            // A map still held in memory is updated too, so a later save keeps the record.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file yields an empty map, so the first record creates the file.
                map = readFile(filename);
            }
            if (map != null) {
                // Path and flag are set before setState, so a status listener already sees the
                // entry with its file.
                map.putPath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                saved = AudioCacheSaver.writeFile(this, filename, map);
            }
        }
        // putExtras copies every extra of the request, so the receiver gets KEY, PATH and the
        // autoplay extras back.
        Intent reply = new Intent(X + "AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR")).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The file's map, an empty one when the file does not exist, null when it is broken. */
    private AudioCacheMap readFile(String filename) {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        } catch (FileNotFoundException e) {
            return map;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return map;
    }
}
