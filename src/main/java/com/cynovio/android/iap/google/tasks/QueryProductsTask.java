/*
 * Splits the configured products into usable and unusable ones by matching them against store
 * product details. call fetches the product list and asks the store for details of every product
 * id, once per supported product type. It merges the answers into one map keyed by product id.
 * Each product is then judged on its details, type, activation and base-plan count.
 * reportQueryResult logs and audits both lists before they are returned as a pair.
 */
package com.cynovio.android.iap.google.tasks;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditInfo;
import com.cynovio.android.iap.google.audit.AuditLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import googleplay.IapProductHelper;

/**
 * This is a task class to query details of specific products.
 */
class QueryProductsTask extends GoogleIapTask<Pair<List<IapProductDetails>, List<IapProduct>>> {

    /** The tag name of this class. */
    private static final String TAG = "QueryProductsDetailsTask";

    /**
     * Creates a new instance.
     *
     * @param client    The Google IAP client.
     * @param account   The account information.
     */
    QueryProductsTask(@NonNull GoogleIapClient client, @NonNull IapAccount account) {
        super(client, "QUERY_PRODUCTS", account);
    }

    /**
     * Creates a new instance.
     *
     * @param client           The Google IAP client.
     * @param account          The account information.
     * @param auditLogger      The audit logger.
     */
    QueryProductsTask(@NonNull GoogleIapClient client, @NonNull IapAccount account,
                      @NonNull AuditLogger auditLogger) {
        super(client, "QUERY_PRODUCTS", account, auditLogger);
    }

    /**
     * Unlike the tasks that audit only non-empty results, this writes the audit entry even when
     * both lists are empty.
     */
    private void reportQueryResult(List<IapProductDetails> validProducts, List<IapProduct> invalidProducts) {
        VelreVo.d(TAG, "Product details query was successful.\n" +
                "productDetailsList: " + validProducts + "\n" +
                "invalidProductList: " + invalidProducts);

        AuditInfo logData = AuditInfo.newBuilder()
                .setProductDetailsList(validProducts)
                .setInvalidProducts(invalidProducts)
                .build();
        logAudit("QUERY_PRODUCTS_DETAILS", "Products details query was successful(" + validProducts.size() + " products).",
                logData);
    }

    @Override
    public Pair<List<IapProductDetails>, List<IapProduct>> call() throws IapException {
        VelreVo.d(TAG, "Execute the products details query task.");

        List<IapProduct> products = queryProducts();

        // When the same product id comes back for more than one product type, the later type's
        // details replace the earlier entry.
        Map<String, ProductDetails> dataSet = new HashMap<>();

        for (String productType : supportedProductTypes()) {
            String billingType = IapProductHelper.toBillingType(productType);

            // The full id list is sent for every type, so the lookup below does not depend on
            // which type the store returned a product's details under.
            List<String> productIds = new ArrayList<>();
            for (IapProduct product : products) {
                productIds.add(product.getProductId());
            }

            List<ProductDetails> detailsList = queryProductDetailsList(billingType, productIds);

            for (ProductDetails details : detailsList) {
                dataSet.put(details.getProductId(), details);
            }
        }

        List<IapProductDetails> validProducts = new ArrayList<>();
        List<IapProduct> invalidProducts = new ArrayList<>();

        for (IapProduct product : products) {
            ProductDetails details = dataSet.get(product.getProductId());
            // Example: an activated product of a supported type whose details list two base plans
            // is rejected and triggers the warning below. A product with no details at all is
            // rejected without any warning.
            if (details != null && isProductTypeSupported(product.getProductType())
                    && product.isActivated() && !IapProductHelper.hasMultipleBasePlans(details)) {
                validProducts.add(toProductDetails(product, details));
            } else {
                if (details != null && IapProductHelper.hasMultipleBasePlans(details)) {
                    String message = "Product(" + product.getProductId() + ") has " + IapProductHelper.countBasePlans(details) + " base plans. SDK only "
                            + "supports products with 1 base plan. "
                            + "Please configure only 1 base plan in Google Play Console.";
                    VelreVo.w(TAG, message);
                    logAudit("QUERY_PRODUCTS_DETAILS", message,
                            AuditInfo.newBuilder()
                                    .setProduct(product)
                                    .build());
                }
                // Every product lands in exactly one of the two lists, so their sizes add up to
                // the number of products queried.
                invalidProducts.add(product);
            }
        }

        reportQueryResult(validProducts, invalidProducts);

        // The first element holds the details of valid products; the second holds the rejected
        // products themselves.
        return new Pair<>(validProducts, invalidProducts);
    }
}
