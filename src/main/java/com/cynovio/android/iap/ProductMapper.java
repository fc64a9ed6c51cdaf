/*
 * Converts one Mobill product into an IapProduct after requiring a non-empty title, market product
 * ID, product number and type. The first empty field throws its IapException, which makes
 * fetchProducts fail before the cache changes.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillProduct;
import com.cynovio.android.util.TextUtil;

@SuppressWarnings("WeakerAccess")
class ProductMapper {

    static IapProduct toProduct(MobillProduct userProduct) throws IapException {
        final String productTitle = userProduct.getProductName();
        final String productId = userProduct.getMarketProductId();
        final String productSeq = userProduct.getProductNo();
        final String productType = userProduct.getProductType();

        if (TextUtil.isEmpty(productTitle)) {
            throw IapExceptions.NULL_PRODUCT_TITLE;
        }

        if (TextUtil.isEmpty(productId)) {
            throw IapExceptions.NULL_PRODUCT_ID;
        }

        if (TextUtil.isEmpty(productSeq)) {
            throw IapExceptions.NULL_PRODUCT_SEQUENCE;
        }

        if (TextUtil.isEmpty(productType)) {
            throw IapExceptions.NULL_PRODUCT_TYPE;
        }

        // The description is set to the same value as the title, and activated mirrors isInUse.
        return new IapProduct.Builder()
                .setProductId(productId)
                .setProductSequence(productSeq)
                .setProductType(productType)
                .setProductTitle(productTitle)
                .setProductDescription(productTitle)
                .setActivated(userProduct.isInUse())
                .build();
    }
}
