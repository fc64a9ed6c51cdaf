/*
 * Builds the POST request that lists a user's subscriptions from the inapp purchases endpoint.
 * Here the market id goes into the body rather than the URL, and no extra headers are passed to
 * the parent.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubscriptionListRequest extends MobillRequestPost {

    private static final String API_VERSION = "v3.0";

    private final URL url;
    private final String body;

    SubscriptionListRequest(URL serviceUrl, String appKey, String marketId, SubscriptionListParams params)
            throws MalformedURLException, JSONException {
        super(appKey, null);

        Uri uri = Uri.parse(serviceUrl.toString()).buildUpon()
                               .appendPath("inapp")
                               .appendPath(API_VERSION)
                               .appendPath("purchases")
                               .appendPath("subscriptions")
                               .build();

        this.url = new URL(uri.toString());
        this.body = createBody(marketId, params);
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    /**
     * Example: market M1, inactive excluded, user u1 gives {"marketIds":["M1"],"userId":"u1"},
     * while all markets with inactive included gives {"isIncludeInactive":true,"userId":"u1"}.
     */
    private static String createBody(String marketId, SubscriptionListParams params) throws JSONException {
        JSONObject body = new JSONObject();

        // Restrict the query to this market unless all markets are requested.
        if (!params.isAllMarkets()) {
            JSONArray marketIdList = new JSONArray();
            marketIdList.put(marketId);
            body.putOpt("marketIds", marketIdList);
        }

        // The flag is sent only when true; otherwise the key is absent rather than false.
        if (params.isIncludeInactive()) {
            body.putOpt("isIncludeInactive", Boolean.TRUE);
        }

        body.putOpt("userId", params.getUserId());

        return body.toString();
    }
}
