// Stand-in for com.gaa.sdk.iap.ProductDetailsListener of the ONE store IAP SDK: receives product details query results.
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetailList);
}
