package com.ralteza.schlagerantenne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and then answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix of every action and extra name this service uses.
     */
    private static final String X = "com.ralteza.schlagerantenne.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(X + "extra.FILENAME") : null;
        // With no file name nothing is loaded and no broadcast is sent.
        if (filename == null || filename.length() == 0) {
            return;
        }
        String result;
        try (InputStream in = openFileInput(filename)) {
            // A loaded map starts with no delete listener.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            // The service's LOADED handler reads the map by name, so it must be there first.
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The action ends in the result, e.g.
        // "com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.LOADED".
        Intent reply = new Intent(X + "AudioCacheLoader.broadcast." + result);
        reply.putExtra(X + "extra.FILENAME", filename);
        // intent is non-null here, because a null intent returned early above.
        reply.putExtra(X + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(X + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
