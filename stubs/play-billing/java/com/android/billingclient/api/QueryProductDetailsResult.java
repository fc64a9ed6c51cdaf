// Stand-in for com.android.billingclient.api.QueryProductDetailsResult of the Google Play Billing
// Library (not served by any registry here): the details of the products that were found.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /**
     * Unlike the library, this stub reports no products that were not fetched.
     */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
