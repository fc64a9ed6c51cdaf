/*
 * Builds the POST request that registers a purchase without a purchase number. The URL ends in the
 * market's register path, and the body carries user, price, currency and country, with the store
 * receipt nested under market. The constructor fixes URL and body, and the getters return them
 * unchanged.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UnreservedVerificationRequest extends MobillRequestPost {

    private static final String API_VERSION = "v3.0";

    private final URL url;
    private final String body;

    UnreservedVerificationRequest(URL serviceUrl, String appKey, String marketId, UnreservedVerificationParams params)
            throws MalformedURLException, JSONException {
        super(appKey, params.getHeaders());

        this.url = new URL(buildUri(serviceUrl, marketId).toString());
        this.body = createBody(params);
    }

    /**
     * Example: market M1 appends purchase/v3.0/markets/M1/register to the service URL's path, each
     * piece encoded as one segment.
     */
    private static Uri buildUri(URL serviceUrl, String marketId) {
        return Uri.parse(serviceUrl.toString()).buildUpon()
                       .appendPath("purchase")
                       .appendPath(API_VERSION)
                       .appendPath("markets")
                       .appendPath(marketId)
                       .appendPath("register")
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

    private static String createBody(UnreservedVerificationParams params) throws JSONException {
        // The market object is added even when all three receipt fields are null, so the body
        // always contains market.
        JSONObject market = new JSONObject()
                                    .putOpt("productId", params.getProductId())
                                    .putOpt("receipt", params.getPurchaseData())
                                    .putOpt("signature", params.getPurchaseSignature());

        JSONObject body = new JSONObject()
                                  .putOpt("userId", params.getUserId())
                                  .putOpt("price", params.getPrice())
                                  .putOpt("currency", params.getPriceCurrencyCode())
                                  .putOpt("location", params.getCountryCode())
                                  .putOpt("market", market);

        final Map<String, String> extras = params.getExtras();
        // The isEmpty test only skips an empty loop; extras still overwrite any same-named
        // top-level key, and a null value removes it.
        if (extras != null && !extras.isEmpty()) {
            for (String key : extras.keySet()) {
                body.put(key, extras.get(key));
            }
        }

        return body.toString();
    }
}
