package com.ralteza.schlagerantenne;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delay milliseconds on the main thread while running is true. The owner
 * starts it with handler.postDelayed(runnable, delay) and sets running; it stops it by clearing
 * running and removing runnable from handler.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public volatile boolean running;
    public long delay = 500;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so clearing running from inside the action, or any
                // time before this check, stops the loop without removing the callback.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
