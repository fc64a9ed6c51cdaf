/*
 * Builds a GET request for the product list, passing null headers to the parent.
 */
package com.cynovio.android.iap.mobill;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

class ProductListRequest extends MobillRequestGet {

    private static final String API_VERSION = "v3.0";

    private final URL url;

    ProductListRequest(URL baseUrl, String appKey, String storeCode, ProductListParams params) throws MalformedURLException {
        super(appKey, null);

        Uri.Builder builder = Uri.parse(baseUrl.toString()).buildUpon();
        // Example: store code S with isAll true gives
        // base/inapp/v3.0/products?marketId=S&isAll=true; Uri.Builder encodes each path segment
        // and query value.
        Uri uri = builder.appendPath("inapp")
            .appendPath(API_VERSION)
            .appendPath("products")
            .appendQueryParameter("marketId", storeCode)
            .appendQueryParameter("isAll", String.valueOf(params.isAll()))
            .build();

        url = new URL(uri.toString());
    }

    @Override
    public URL getUrl() {
        return url;
    }
}
