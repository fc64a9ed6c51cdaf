/*
 * Immutable description of a product, built either by the public Builder or by a subclass through
 * the protected constructor. Every field is set once at construction. toString names the runtime
 * class and leaves out the description.
 */
package com.cynovio.android.iap;

/**
 * <p>IAP 서버에 등록된 상품 정보</p>
 * Not final: {@link IapProductDetails} extends it with the store's price details.
 */
public class IapProduct {
    private final String productId;
    private final String productSequence;
    private final String productType;
    private final String productTitle;
    private final String productDescription;
    private final boolean activated;

    /**
     * Protected rather than private so IapProductDetails can pass these fields up. Builder.build
     * is the other caller.
     */
    protected IapProduct(String productId, String productSequence, String productType,
                         String productTitle, String productDescription, boolean activated) {
        this.productId = productId;
        this.productSequence = productSequence;
        this.productType = productType;
        this.productTitle = productTitle;
        this.productDescription = productDescription;
        this.activated = activated;
    }

    /**
     * <p>스토어에 등록된 상품 ID</p>
     *
     * @return 상품 ID
     */
    public String getProductId() {
        return productId;
    }

    /**
     * <p>IAP 서버에 등록된 상품 번호</p>
     *
     * @return 상품 번호
     */
    public String getProductSequence() {
        return productSequence;
    }

    /**
     * <p>상품 타입 (CONSUMABLE, AUTO_RENEWABLE, CONSUMABLE_AUTO_RENEWABLE)</p>
     *
     * @return 상품 타입
     */
    public String getProductType() {
        return productType;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getProductDescription() {
        return productDescription;
    }

    /**
     * <p>상품 활성화 여부</p>
     *
     * @return 사용 중인 상품이면 true
     */
    public boolean isActivated() {
        return activated;
    }

    @Override
    public String toString() {
        // Uses getClass() rather than a fixed name, so an IapProductDetails that keeps this method
        // prints "IapProductDetails: {...}".
        return getClass().getSimpleName() + ": {productId: " + productId
                + ", productSequence: " + productSequence
                + ", productType: " + productType
                + ", productTitle: " + productTitle
                + ", activated: " + activated + "}";
    }

    /**
     * {@link IapProduct} 를 생성하는 빌더입니다.
     */
    public static class Builder {
        private String productId;
        private String productSequence;
        private String productType;
        private String productTitle;
        private String productDescription;
        /**
         * False until setActivated(true) is called, so a built product is inactive by default.
         */
        private boolean activated;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductSequence(String productSequence) {
            this.productSequence = productSequence;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setProductTitle(String productTitle) {
            this.productTitle = productTitle;
            return this;
        }

        public Builder setProductDescription(String productDescription) {
            this.productDescription = productDescription;
            return this;
        }

        public Builder setActivated(boolean activated) {
            this.activated = activated;
            return this;
        }

        /**
         * Always builds a plain IapProduct, never the subclass. Nothing is checked, so unset
         * strings are null.
         */
        public IapProduct build() {
            return new IapProduct(productId, productSequence, productType, productTitle,
                    productDescription, activated);
        }
    }
}
