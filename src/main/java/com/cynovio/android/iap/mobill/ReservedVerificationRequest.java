/*
 * Builds the POST request that verifies a purchase tied to a purchase number. buildUri targets the
 * market's verify path, and createBody nests the store receipt under market next to purchaseNo;
 * the constructor computes both once and the getters return them as is.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ReservedVerificationRequest extends MobillRequestPost {

    private static final String API_VERSION = "v3.0";

    private final URL url;
    private final String body;

    ReservedVerificationRequest(URL serviceUrl, String appKey, String marketId, ReservedVerificationParams params)
            throws MalformedURLException, JSONException {
        super(appKey, params.getHeaders());

        this.url = new URL(buildUri(serviceUrl, marketId).toString());
        this.body = createBody(params);
    }

    /**
     * Example: market M1 appends purchase/v3.0/markets/M1/verify to the service URL's own path.
     */
    private static Uri buildUri(URL serviceUrl, String marketId) {
        return Uri.parse(serviceUrl.toString()).buildUpon()
                       .appendPath("purchase")
                       .appendPath(API_VERSION)
                       .appendPath("markets")
                       .appendPath(marketId)
                       .appendPath("verify")
                       .build();
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    private static String createBody(ReservedVerificationParams params) throws JSONException {
        // putOpt drops null receipt fields, but the market object itself is never null, so the
        // body always has a market key, at worst as {}.
        JSONObject market = new JSONObject()
                                    .putOpt("productId", params.getProductId())
                                    .putOpt("receipt", params.getPurchaseData())
                                    .putOpt("signature", params.getPurchaseSignature());

        JSONObject body = new JSONObject()
                                  .putOpt("purchaseNo", params.getPaymentSequence())
                                  .putOpt("market", market);

        // Extras go in last and overwrite same-named top-level keys such as purchaseNo or market;
        // they cannot reach keys inside market.
        final Map<String, String> extras = params.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                body.put(key, extras.get(key));
            }
        }

        return body.toString();
    }
}
