/*
 * Passes Mobill client debug messages to CynoVioLog.d unchanged, under the caller's tag.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.CynoVioLog;

/**
 * Debug log of the Mobill client, written at the level CynoVioLog is set to.
 */
final class MobillLog {

    private MobillLog() {
    }

    static void d(String tag, String msg) {
        CynoVioLog.d(tag, msg);
    }
}
