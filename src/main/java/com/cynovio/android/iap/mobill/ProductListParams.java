/*
 * Immutable holder for the single isAll flag sent with a product list query, created only through
 * its Builder.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.util.Validate;

public class ProductListParams {
    private final boolean isAll;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isAll() {
        return isAll;
    }

    private ProductListParams(boolean isAll) {
        this.isAll = isAll;
    }

    public static class Builder {
        private Boolean isAll;

        public Builder isAll(Boolean isAll) {
            this.isAll = isAll;
            return this;
        }

        public ProductListParams build() {
            // The builder keeps a Boolean, so an unset flag is still null here and is checked
            // before it is unboxed into the constructor.
            Validate.notNull(isAll, "Activated cannot be null.");
            return new ProductListParams(isAll);
        }
    }
}
