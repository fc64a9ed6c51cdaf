/*
 * Builds a POST request that asks the server for a user's consumable purchases. The URL and JSON
 * body are computed once in the constructor and returned unchanged by the getters, while the app
 * key and the params' headers go to the parent request.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConsumablePurchasesRequest extends MobillRequestPost {

    private static final String API_VERSION = "v3.0";

    private final URL url;
    private final String body;

    ConsumablePurchasesRequest(URL baseUrl, String appKey, String storeCode, QueryConsumablePurchasesParams params)
            throws MalformedURLException, JSONException {
        super(appKey, params.getHeaders());

        // Yields baseUrl plus /inapp/v3.0/purchases/consumable; a failed URL parse surfaces as
        // MalformedURLException from the constructor.
        url = new URL(buildUri(baseUrl).toString());
        body = buildBody(storeCode, params);
    }

    private static Uri buildUri(URL baseUrl) {
        Uri.Builder builder = Uri.parse(baseUrl.toString()).buildUpon();
        return builder.appendPath("inapp")
            .appendPath(API_VERSION)
            .appendPath("purchases")
            .appendPath("consumable")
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

    private static String buildBody(String storeCode, QueryConsumablePurchasesParams params) throws JSONException {
        JSONObject bodyJson = new JSONObject();
        // 전체 스토어 조회가 아니면 현재 스토어로 한정합니다.
        if (!params.isQueryAllStores()) {
            // Example: with queryAllStores false, store code S and user u1 the body is
            // {"marketIds":["S"],"userId":"u1"}; putOpt leaves out userId when it is null.
            bodyJson.putOpt("marketIds", new JSONArray().put(storeCode));
        }
        bodyJson.putOpt("userId", params.getUserId());
        return bodyJson.toString();
    }
}
