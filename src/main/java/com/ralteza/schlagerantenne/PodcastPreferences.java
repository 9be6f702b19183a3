package com.ralteza.schlagerantenne;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences, kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type by name; STREAM when none or an unknown name is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // This is the file name of the app's default preferences, so any settings screen that
        // writes there and this method share one file.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = preferences.getString(PLAYER_TYPE, null);

        if (name != null) {
            try {
                // valueOf throws for a name no constant has.
                return PlayerType.valueOf(name);
            }
            catch (IllegalArgumentException e) {
                // fall back to the default below
            }
        }
        return PlayerType.STREAM;
    }
}
