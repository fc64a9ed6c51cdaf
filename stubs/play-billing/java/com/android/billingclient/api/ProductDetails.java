// Stand-in for com.android.billingclient.api.ProductDetails of the Google Play Billing Library (not
// served by any registry here): a product as registered in the Play Console, read from one entry of
// products.json (a one-time product with its price, or a subscription with its base plans).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject product) throws JSONException {
        this.productId = product.getString("productId");
        this.productType = product.getString("type");
        this.title = product.optString("title");
        this.description = product.optString("description");
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            this.oneTimePurchaseOfferDetails = null;
            this.subscriptionOfferDetails = new ArrayList<>();
            JSONArray basePlans = product.getJSONArray("basePlans");
            for (int i = 0; i < basePlans.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, basePlans.getJSONObject(i)));
            }
        } else {
            this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(productId, product);
            this.subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Package-private in this stub, while the library's getProductType is public.
     */
    String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /**
     * The library's FINITE_RECURRING value, 2, is absent from this stub.
     */
    public @interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
        int NON_RECURRING = 3;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String productId, JSONObject price) throws JSONException {
            this.priceAmountMicros = price.getLong("priceAmountMicros");
            this.priceCurrencyCode = price.getString("priceCurrencyCode");
            this.formattedPrice = price.getString("formattedPrice");
            // The library's offer tokens are opaque strings issued by Google Play, while this stub
            // builds one from the product ID, so product "p" gets "p:onetime".
            this.offerToken = productId + ":onetime";
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    /** One base plan; a free trial, when the plan has one, is its first pricing phase. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, JSONObject basePlan) throws JSONException {
            this.basePlanId = basePlan.getString("basePlanId");
            // Built from IDs in this stub, so product "p" with plan "monthly" gives "p:monthly",
            // where the library hands out an opaque token from Google Play.
            this.offerToken = productId + ":" + basePlanId;
            List<PricingPhase> phases = new ArrayList<>();
            String currency = basePlan.getString("priceCurrencyCode");
            String freeTrialPeriod = basePlan.optString("freeTrialPeriod");
            // The library lists a free trial as a separate offer, with its own token, beside the
            // base plan. This stub instead puts the trial into the base plan's own phases.
            if (!freeTrialPeriod.isEmpty()) {
                phases.add(new PricingPhase(0L, currency, "Free", freeTrialPeriod, RecurrenceMode.NON_RECURRING));
            }
            phases.add(new PricingPhase(basePlan.getLong("priceAmountMicros"), currency,
                    basePlan.getString("formattedPrice"), basePlan.getString("billingPeriod"), RecurrenceMode.INFINITE_RECURRING));
            this.pricingPhases = new PricingPhases(phases);
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final String billingPeriod;
        private final int recurrenceMode;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String formattedPrice, String billingPeriod, int recurrenceMode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
            this.recurrenceMode = recurrenceMode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }
}
