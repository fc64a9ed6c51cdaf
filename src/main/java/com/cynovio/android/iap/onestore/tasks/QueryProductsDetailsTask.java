/*
 * Builds the store product catalogue. It loads the product list, asks the store for details once
 * per supported product type, and splits the products into those with usable details and those
 * reported as invalid. Details are gathered into one map keyed by product id, and each listed
 * product is then looked up there. The returned pair holds the detailed products first and the
 * invalid ones second, and both go into an audit event.
 */
package com.cynovio.android.iap.onestore.tasks;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.ProductDetail;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.audit.AuditInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import onestore.OneStoreUtils;

final class QueryProductsDetailsTask extends OneStoreIapTask<Pair<List<IapProductDetails>, List<IapProduct>>> {
    private static final String TAG = "QueryProductsDetailsTask";

    QueryProductsDetailsTask(@NonNull final OneStoreApi store,
                             @Nullable final String userId) {
        super(store, "QUERY_PRODUCTS", userId);
    }

    /**
     * Writes a debug line and one audit event. The event message counts only the detailed
     * products, while the invalid ones are attached to the record.
     */
    private void logQueryResult(@NonNull final List<IapProductDetails> productDetailsList,
                                @NonNull final List<IapProduct> invalidProductList) {
        VelreVo.d(TAG, "Product details query was successful."
                + "\nproductDetailsList: " + productDetailsList
                + "\ninvalidProductList: " + invalidProductList);
        AuditInfo record = AuditInfo.builder()
                .setProductDetails(productDetailsList)
                .setProducts(invalidProductList)
                .build();
        logEvent("QUERY_PRODUCTS_DETAILS", "Products details query was " +
                "successful(" + productDetailsList.size() + " products).", record);
    }

    @NonNull
    @Override
    public Pair<List<IapProductDetails>, List<IapProduct>> call() throws IapException {
        VelreVo.d(TAG, "Execute the products details query task.");

        List<IapProduct> iapProducts = queryProductList();

        // Query product details.
        Map<String, ProductDetail> productDetailMap = new HashMap<>();
        for (String itemType : getSupportedProductTypes()) {
            String storeType = OneStoreUtils.toProductTypeName(itemType);

            // The id list holds every product whatever its type and is rebuilt for each supported
            // type, so each type's query covers all products.
            List<String> productIds = new ArrayList<>();
            for (IapProduct iapProduct : iapProducts) {
                productIds.add(iapProduct.getProductId());
            }

            List<ProductDetail> productDetails = queryProductDetails(storeType, productIds);
            for (ProductDetail productDetail : productDetails) {
                // A product id returned under several types keeps the detail from the last type
                // queried, because put replaces the earlier entry.
                productDetailMap.put(productDetail.getProductId(), productDetail);
            }
        }

        // Merge product detail and product.
        List<IapProductDetails> iapProductDetails = new ArrayList<>();
        List<IapProduct> invalidProducts = new ArrayList<>();
        // A product with no detail in the map also lands in the invalid list. Example: a
        // supported, activated product whose detail the store did not return is invalid, while the
        // same product with a detail becomes an IapProductDetails.
        for (IapProduct iapProduct : iapProducts) {
            ProductDetail productDetail = productDetailMap.get(iapProduct.getProductId());
            // Unsupported or inactivated products are reported as invalid.
            if (productDetail != null && isProductTypeSupported(iapProduct.getProductType()) && iapProduct.isActivated()) {
                iapProductDetails.add(toProductDetails(iapProduct, productDetail));
            } else {
                invalidProducts.add(iapProduct);
            }
        }

        logQueryResult(iapProductDetails, invalidProducts);

        // Both lists are freshly built, so they may be empty but are never null.
        return new Pair<>(iapProductDetails, invalidProducts);
    }

    QueryProductsDetailsTask(@NonNull final OneStoreApi store,
                             @Nullable final String userId,
                             AuditLogger auditLogger) {
        super(store, "QUERY_PRODUCTS", userId, auditLogger);
    }
}
