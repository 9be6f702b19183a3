package com.ralteza.schlagerantenne;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups: the work runs on AsyncTask's pool and its result reaches
 * the listener on the main thread, unless the task was cancelled first.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // A cancelled task delivers nothing, and a null listener is allowed.
        if (!isCancelled() && listener != null) {
            // A null result from doInBackground reaches the listener as ListenerStats.empty().
            listener.onTrackInfo(stats != null ? stats : ListenerStats.empty());
        }
    }
}
