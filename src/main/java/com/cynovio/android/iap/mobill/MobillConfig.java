/*
 * Holds one process-wide override of the Mobill server base URL, written by setForcedUrl and read
 * by clients through getForcedUrl.
 */
package com.cynovio.android.iap.mobill;

import java.net.URL;

/**
 * Process-wide settings of the Mobill client.
 */
public final class MobillConfig {

    /**
     * Volatile, so a URL set on one thread is seen by clients running on another.
     */
    private static volatile URL forcedUrl;

    private MobillConfig() {
    }

    /**
     * @return The base URL every client uses instead of its service zone's, or null.
     */
    static URL getForcedUrl() {
        return forcedUrl;
    }

    /**
     * Points every client at the given server (for example one on this machine) instead of the
     * service zone's; null goes back to the zone's URL.
     *
     * @param url The base URL, such as http://127.0.0.1:8080.
     */
    public static void setForcedUrl(URL url) {
        forcedUrl = url;
    }
}
