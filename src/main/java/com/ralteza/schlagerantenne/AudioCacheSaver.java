package com.ralteza.schlagerantenne;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app-private file of that
 * name and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String X = "com.ralteza.schlagerantenne.";
    /**
     * A different id from AudioCacheUpdater's, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 0x0cac4e01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service enters the foreground promptly after being started,
        // before any intent is handled.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(X + "extra.FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A file name with no registered map answers ERROR, and no file is written.
        boolean saved = map != null && writeFile(this, filename, map);
        Intent reply = new Intent(X + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.putExtra(X + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes through a temporary file, so a failed write leaves the old file whole. */
    static boolean writeFile(Context context, String filename, AudioCacheMap map) {
        String temporary = filename + ".tmp";
        // openFileOutput truncates any earlier temporary file of that name.
        try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
            map.write(out);
        } catch (IOException | IllegalArgumentException e) {
            // A half-written temporary file is removed.
            context.deleteFile(temporary);
            return false;
        }
        File target = context.getFileStreamPath(filename);
        // The rename replaces the target in one step, so readers see the old contents or the new
        // ones.
        return context.getFileStreamPath(temporary).renameTo(target);
    }

    /** The notification the cache services show while they work in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Posted on the "audio_cache" channel, ongoing and without a timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
