/*
 * Holds one product's store-reported pricing on top of the IAP server's registration, and only the
 * nested Builder can create it because the constructor is private. The Builder starts from an
 * IapProduct. It copies that product's ID, title and description when the Builder is constructed,
 * and setters may overwrite them. Sequence, type and activation are read from the same product
 * only when build runs. Pricing fields keep Java's defaults of 0 or null unless set, and all
 * fields are final, so each build yields a fixed snapshot.
 */
package com.cynovio.android.iap;

/**
 * <p>스토어의 가격 정보를 포함한 상품 상세 정보</p>
 * An {@link IapProduct} (the IAP server's registration) completed with what the store reports.
 */
public class IapProductDetails extends IapProduct {
    private final float price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String localizedPrice;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    /**
     * Sequence, type and activation are read from the builder's product here, at build time, so
     * they reflect that product as of the build call, while ID, title and description come from
     * the builder's own fields.
     */
    private IapProductDetails(Builder builder) {
        super(builder.productId, builder.product.getProductSequence(), builder.product.getProductType(),
                builder.productTitle, builder.productDescription, builder.product.isActivated());
        this.price = builder.price;
        this.priceAmountMicros = builder.priceAmountMicros;
        this.priceCurrencyCode = builder.priceCurrencyCode;
        this.localizedPrice = builder.localizedPrice;
        this.subscriptionPeriod = builder.subscriptionPeriod;
        this.freeTrialPeriod = builder.freeTrialPeriod;
    }

    /**
     * Kept apart from priceAmountMicros. Nothing checks that the two agree, so each must be set by
     * the caller.
     */
    public float getPrice() {
        return price;
    }

    /**
     * <p>가격 (1,000,000 micro-units 가 1 단위)</p>
     *
     * @return micro-units 단위 가격
     */
    public long getPriceAmountMicros() {
        // For example, a value of 1,990,000 stands for 1.99 in the currency from
        // getPriceCurrencyCode. It is 0 if setPriceAmountMicros was never called.
        return priceAmountMicros;
    }

    /**
     * <p>ISO 4217 통화 코드</p>
     *
     * @return 통화 코드
     */
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    /**
     * <p>구독 기간 (ISO 8601, 예: P1M). 구독 상품이 아니면 빈 문자열 또는 null</p>
     *
     * @return 구독 기간
     */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    @Override
    public String toString() {
        return super.toString() + " {price: " + price
                + ", priceAmountMicros: " + priceAmountMicros
                + ", priceCurrencyCode: " + priceCurrencyCode
                + ", localizedPrice: " + localizedPrice
                + ", subscriptionPeriod: " + subscriptionPeriod
                + ", freeTrialPeriod: " + freeTrialPeriod + "}";
    }

    /**
     * {@link IapProductDetails} 를 생성하는 빌더입니다. The sequence, type and activation come
     * from the given product; ID, title and description start from it and may be replaced by the
     * store's.
     */
    public static class Builder {
        private final IapProduct product;
        private String productId;
        private String productTitle;
        private String productDescription;
        private float price;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String localizedPrice;
        private String subscriptionPeriod;
        private String freeTrialPeriod;

        /**
         * Dereferences product at once, so a null product throws NullPointerException here rather
         * than at build. The reference is kept so build can read the remaining fields later.
         */
        public Builder(IapProduct product) {
            this.product = product;
            this.productId = product.getProductId();
            this.productTitle = product.getProductTitle();
            this.productDescription = product.getProductDescription();
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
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

        /**
         * Not derived from priceAmountMicros, since each setter stores only its own field.
         */
        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
            return this;
        }

        public Builder setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setLocalizedPrice(String localizedPrice) {
            this.localizedPrice = localizedPrice;
            return this;
        }

        public Builder setSubscriptionPeriod(String subscriptionPeriod) {
            this.subscriptionPeriod = subscriptionPeriod;
            return this;
        }

        public Builder setFreeTrialPeriod(String freeTrialPeriod) {
            this.freeTrialPeriod = freeTrialPeriod;
            return this;
        }

        /**
         * May be called more than once, and each call makes a new object from the builder's
         * current values.
         */
        public IapProductDetails build() {
            return new IapProductDetails(this);
        }
    }
}
