/* Stand-in for the ad service's settings: ads are off (mode 0). */
package com.ralteza.schlagerantenne;

public final class AdSettings {
    public static int adMode = 0;
}
