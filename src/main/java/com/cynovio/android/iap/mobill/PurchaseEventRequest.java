/*
 * Builds a POST request that writes one client-side purchase event log to the server. The URL and
 * JSON body are fixed at construction, and no extra headers are passed to the parent.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseEventRequest extends MobillRequestPost {

    private static final String API_VERSION = "v3.0";
    private final URL url;
    private final String body;

    PurchaseEventRequest(URL baseUrl, String appKey, PurchaseEventParams params) throws MalformedURLException, JSONException {
        super(appKey, null);

        Uri.Builder builder = Uri.parse(baseUrl.toString()).buildUpon();
        // The path becomes base/inapp/v3.0/purchase-trace/logs/write.
        Uri uri = builder.appendPath("inapp")
                .appendPath(API_VERSION)
                .appendPath("purchase-trace")
                .appendPath("logs")
                .appendPath("write")
                .build();

        url = new URL(uri.toString());
        body = buildBody(params);
    }

    private String buildBody(PurchaseEventParams params) throws JSONException {
        // putOpt skips any field whose getter returns null, so the body carries only the fields
        // that were set. The params' store code and payment sequence go out under the server names
        // marketId and purchaseNo.
        return new JSONObject()
                .putOpt("category", params.getCategory())
                .putOpt("status", params.getStatus())
                .putOpt("marketId", params.getStoreCode())
                .putOpt("purchaseNo", params.getPaymentSeq())
                .putOpt("stepCode", params.getStepCode())
                .putOpt("message", params.getMessage())
                .putOpt("payload", params.getPayload())
                .putOpt("receipt", params.getReceipt())
                .putOpt("occurredTimeMillis", params.getOccurredTime())
                .toString();
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public URL getUrl() {
        return url;
    }
}
