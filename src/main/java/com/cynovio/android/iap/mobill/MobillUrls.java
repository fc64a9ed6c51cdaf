/*
 * Picks the server base URL for a service zone, with a URL from MobillConfig.getForcedUrl taking
 * precedence over the zone.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.util.StringMerger;

import java.net.MalformedURLException;
import java.net.URL;

class MobillUrls {

    /**
     * Each base URL is assembled at class load by StringMerger.mergeStrings from two fragments.
     */
    private static final String ALPHA_URL = StringMerger.mergeStrings("hts/apaaiipnnlusriecm", "tp:/lh-p-a.hcodevc.o");
    private static final String BETA_URL = StringMerger.mergeStrings("hts/bt-p-a.hcodevc.o", "tp:/eaaiipnnlusriecm");
    private static final String REAL_URL = StringMerger.mergeStrings("hts/aiipnnlusriecm", "tp:/p-a.hcodevc.o");

    static URL resolveUrl(ServiceZone serviceZone) throws MalformedURLException {
        URL forcedUrl = MobillConfig.getForcedUrl();
        if (forcedUrl != null) {
            return forcedUrl;
        }

        String baseUrl;
        if (ServiceZone.ALPHA.equals(serviceZone)) {
            baseUrl = ALPHA_URL;
        } else if (ServiceZone.BETA.equals(serviceZone)) {
            baseUrl = BETA_URL;
        } else {
            baseUrl = REAL_URL;
        }

        return new URL(baseUrl);
    }
}
