/*
 * Turns ChangeStatusParams into a signed POST to the change-status endpoint, fixing the URL and
 * JSON body once at construction for the base class's headers, signing and logging to read.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ChangeStatusRequest extends MobillRequestPost {
    private static final String API_VERSION = "v3.0";

    private final URL url;
    private final String body;

    public ChangeStatusRequest(@NonNull URL url, @NonNull String appKey, @NonNull ChangeStatusParams params)
            throws MalformedURLException, JSONException {
        // No custom headers; the base constructor also fixes the request time before the URL and
        // body exist.
        super(appKey, null);

        // Segments are appended to the base path, so a base path ending in /api becomes
        // /api/purchase/v3.0/change-status.
        Uri uri = Uri.parse(url.toString()).buildUpon()
                .appendPath("purchase").appendPath(API_VERSION).appendPath("change-status")
                .build();
        this.url = new URL(uri.toString());
        this.body = buildBody(params);
    }

    private String buildBody(ChangeStatusParams params) throws JSONException {
        // putOpt drops null values, but params from build() have all three set; the status goes
        // under the key purchaseStatus.
        return new JSONObject()
                .putOpt("purchaseNo", params.getPurchaseNo())
                .putOpt("purchaseToken", params.getPurchaseToken())
                .putOpt("purchaseStatus", params.getStatus())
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
