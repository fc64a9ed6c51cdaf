/*
 * Builds the POST request that starts a purchase on the billing server. The constructor computes
 * the URL and the JSON body once, and getUrl and getBody return them unchanged; the app key and
 * the params' headers go to the parent class.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ReservationRequest extends MobillRequestPost {

    private static final String API_VERSION = "v3.0";
    private static final String INITIATE = "initiate";

    private final URL url;
    private final String body;

    ReservationRequest(URL serviceUrl, String appKey, String marketId, ReservationParams params)
            throws MalformedURLException, JSONException {
        super(appKey, params.getHeaders());

        // appendPath adds each piece as one encoded segment, so a service path /base with market
        // M1 becomes /base/purchase/v3.0/markets/M1/initiate.
        Uri uri = Uri.parse(serviceUrl.toString()).buildUpon()
                          .appendPath("purchase")
                          .appendPath(API_VERSION)
                          .appendPath("markets")
                          .appendPath(marketId)
                          .appendPath(INITIATE)
                          .build();

        this.url = new URL(uri.toString());
        this.body = createBody(params);
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    private static String createBody(ReservationParams params) throws JSONException {
        JSONObject body = new JSONObject();

        // putOpt skips null values, so an unset field is left out of the body rather than sent as
        // null.
        body.putOpt("userId", params.getUserId());
        body.putOpt("price", params.getPrice());
        body.putOpt("currency", params.getPriceCurrencyCode());
        body.putOpt("location", params.getCountryCode());
        body.putOpt("marketProductId", params.getProductId());
        body.putOpt("developerPayload", params.getDeveloperPayload());

        // Extras are written after the fixed fields, so an extra named price replaces the price
        // with its string value, and a null extra value removes that key.
        final Map<String, String> extras = params.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                body.put(key, extras.get(key));
            }
        }

        return body.toString();
    }
}
