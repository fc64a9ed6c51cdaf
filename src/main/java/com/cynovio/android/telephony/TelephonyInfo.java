/*
 * Reads the SIM country from the system telephony service and normalizes it to upper case.
 */
package com.cynovio.android.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Facts from the telephony service.
 */
public final class TelephonyInfo {

    private TelephonyInfo() {
    }

    /**
     * The SIM's ISO country code, upper case (e.g. "KR"); null when there is no telephony service
     * and empty when the SIM reports none.
     */
    public static String getSimCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        String iso = manager.getSimCountryIso();
        // Locale.ROOT keeps the upper-casing independent of the device language, so kr becomes KR
        // under any default locale.
        return iso == null ? null : iso.toUpperCase(Locale.ROOT);
    }
}
