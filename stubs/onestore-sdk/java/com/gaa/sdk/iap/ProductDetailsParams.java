// Stand-in for com.gaa.sdk.iap.ProductDetailsParams of the ONE store IAP SDK: which products a
// product details query asks for.
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {
    private List<String> productIdList;
    private String productType;

    private ProductDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getProductIdList() {
        return productIdList;
    }

    String getProductType() {
        return productType;
    }

    public static class Builder {
        private final ProductDetailsParams params = new ProductDetailsParams();

        private Builder() {
        }

        public Builder setProductIdList(List<String> productIdList) {
            params.productIdList = productIdList;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return params;
        }
    }
}
