/* Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad. */
package com.ralteza.schlagerantenne;

public final class AdInitializer {
    public static void initialize() {
        // no ad service here
    }

    public static void restart() {
        // no ad service here
    }
}
