/*
 * Immutable details built only through newBuilder, since both the Builder constructor and this
 * class's constructor are private. build copies the three builder fields as they stand, and
 * toString renders them for logs.
 */
package com.cynovio.android.iap;

import java.util.List;

/**
 * <p>사용자가 외부 결제(개발자 제공 결제)를 선택했을 때 전달되는 정보</p>
 */
public class IapExternalPaymentBillingDetails {
    private final String linkUri;
    private final String originalExternalTransactionId;
    private final List<IapExternalPaymentProduct> productList;

    /**
     * The list reference is stored as given, not copied, so later changes to the caller's list
     * show through getProductList.
     */
    private IapExternalPaymentBillingDetails(Builder builder) {
        this.linkUri = builder.linkUri;
        this.originalExternalTransactionId = builder.originalExternalTransactionId;
        this.productList = builder.productList;
    }

    /**
     * The only way to obtain a Builder, because its constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * <p>사용자를 연결할 외부 결제 링크. 외부 웹 사이트로 연결하는 경우에만 값이 있습니다.</p>
     *
     * @return 링크 URI
     */
    public String getLinkUri() {
        return linkUri;
    }

    public String getOriginalExternalTransactionId() {
        return originalExternalTransactionId;
    }

    public List<IapExternalPaymentProduct> getProductList() {
        return productList;
    }

    @Override
    public String toString() {
        // The product list is rendered through each product's own toString.
        return "IapExternalPaymentBillingDetails: {linkUri: " + linkUri
                + ", originalExternalTransactionId: " + originalExternalTransactionId
                + ", productList: " + productList + "}";
    }

    public static class Builder {
        private String linkUri;
        private String originalExternalTransactionId;
        private List<IapExternalPaymentProduct> productList;

        private Builder() {
        }

        public Builder setLinkUri(String linkUri) {
            this.linkUri = linkUri;
            return this;
        }

        public Builder setOriginalExternalTransactionId(String originalExternalTransactionId) {
            this.originalExternalTransactionId = originalExternalTransactionId;
            return this;
        }

        public Builder setProductList(List<IapExternalPaymentProduct> productList) {
            this.productList = productList;
            return this;
        }

        /**
         * Nothing is checked, so fields never set stay null.
         */
        public IapExternalPaymentBillingDetails build() {
            return new IapExternalPaymentBillingDetails(this);
        }
    }
}
