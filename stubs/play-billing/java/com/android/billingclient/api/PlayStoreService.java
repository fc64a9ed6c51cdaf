// Stand-in for the Google Play billing service that the Play Billing Library talks to on the device.
// It knows the app's products from products.json beside it and keeps the purchases of each device
// (one state per application). Unpaid by default: no purchase exists and a launched purchase flow
// ends canceled by the user, until a test calls one of BillingClient's test-only methods.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

final class PlayStoreService {
    static final int FLOW_CANCELED = 0;
    static final int FLOW_PAID = 1;
    static final int FLOW_PENDING = 2;
    static final int FLOW_DEVELOPER_BILLING = 3;

    private static final List<JSONObject> products = loadProducts();
    private static final Map<Context, PlayStoreService> devices = new WeakHashMap<>();
    private static int orderSequence;

    private final String packageName;
    private final List<Purchase> purchases = new ArrayList<>();
    private int nextFlow = FLOW_CANCELED;
    private boolean externalPaymentsAvailable;

    private PlayStoreService(String packageName) {
        this.packageName = packageName;
    }

    static PlayStoreService of(Context context) {
        Context application = context.getApplicationContext();
        synchronized (devices) {
            PlayStoreService service = devices.get(application);
            if (service == null) {
                service = new PlayStoreService(application.getPackageName());
                devices.put(application, service);
            }
            return service;
        }
    }

    synchronized void setNextFlow(int outcome) {
        nextFlow = outcome;
    }

    synchronized void makeExternalPaymentsAvailable() {
        externalPaymentsAvailable = true;
    }

    synchronized Purchase makePurchaseOutsideApp(String productId) {
        JSONObject product = findProduct(productId, null);
        if (product == null) {
            throw new IllegalArgumentException("Unknown product: " + productId);
        }
        Purchase purchase = newPurchase(productId, product.optString("type"), false, null, null);
        purchases.add(purchase);
        return purchase;
    }

    private static List<JSONObject> loadProducts() {
        try (InputStream in = PlayStoreService.class.getResourceAsStream("products.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the products of the Play Billing stand-in.", e);
        }
    }

    private static JSONObject findProduct(String productId, String productType) {
        for (JSONObject product : products) {
            if (product.optString("productId").equals(productId)
                    && (productType == null || product.optString("type").equals(productType))) {
                return product;
            }
        }
        return null;
    }

    private int indexOfPurchase(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private boolean owns(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** A purchase as Google Play records it, with its original JSON and signature. */
    private Purchase newPurchase(String productId, String productType, boolean pending,
                                 String obfuscatedAccountId, String obfuscatedProfileId) {
        try {
            JSONObject json = new JSONObject();
            if (!pending) {
                // A pending purchase has no order until it is paid.
                json.put("orderId", String.format("GPA.3300-0000-0000-%05d", ++orderSequence));
            }
            json.put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", pending ? 4 : 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .putOpt("obfuscatedAccountId", obfuscatedAccountId)
                    .putOpt("obfuscatedProfileId", obfuscatedProfileId)
                    .put("quantity", 1)
                    .put("autoRenewing", !pending && BillingClient.ProductType.SUBS.equals(productType))
                    .put("acknowledged", false);
            return signed(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase signed(String json) throws JSONException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** Answers arrive later on the main thread, as from the Play service. */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static final class Client extends BillingClient {
        private static final BillingResult OK = result(BillingResponseCode.OK, "");
        private static final BillingResult DISCONNECTED =
                result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");

        private final PlayStoreService service;
        private final PurchasesUpdatedListener listener;
        private final EnableBillingProgramParams billingProgram;
        private volatile boolean ready;

        Client(PlayStoreService service, PurchasesUpdatedListener listener, EnableBillingProgramParams billingProgram) {
            this.service = service;
            this.listener = listener;
            this.billingProgram = billingProgram;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            post(() -> {
                ready = true;
                stateListener.onBillingSetupFinished(OK);
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
            if (!ready) {
                post(() -> detailsListener.onProductDetailsResponse(DISCONNECTED, new QueryProductDetailsResult(new ArrayList<>())));
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            try {
                for (QueryProductDetailsParams.Product requested : params.getProductList()) {
                    JSONObject product = findProduct(requested.getProductId(), requested.getProductType());
                    if (product != null) {
                        details.add(new ProductDetails(product));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid product in products.json.", e);
            }
            post(() -> detailsListener.onProductDetailsResponse(OK, new QueryProductDetailsResult(details)));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
            if (!ready) {
                post(() -> purchasesListener.onQueryPurchasesResponse(DISCONNECTED, new ArrayList<>()));
                return;
            }
            List<Purchase> owned = new ArrayList<>();
            synchronized (service) {
                for (Purchase purchase : service.purchases) {
                    if (findProduct(purchase.getProducts().get(0), params.getProductType()) != null) {
                        owned.add(purchase);
                    }
                }
            }
            post(() -> purchasesListener.onQueryPurchasesResponse(OK, owned));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!ready) {
                return DISCONNECTED;
            }
            // Only the first product of the flow is looked at and bought, and any further entries
            // in the list are ignored. Google Play charges for every product in the list.
            BillingFlowParams.ProductDetailsParams item = params.getProductDetailsParamsList().get(0);
            ProductDetails product = item.getProductDetails();
            DeveloperBillingOptionParams developerBillingOption = params.getDeveloperBillingOption();
            final int outcome;
            final Purchase purchase;
            final boolean developerBillingOffered;
            synchronized (service) {
                if (service.owns(product.getProductId())) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                }
                outcome = service.nextFlow;
                service.nextFlow = FLOW_CANCELED;
                // The developer's option is shown only when the client enabled the program, the
                // flow offers it and the user may use it.
                developerBillingOffered = developerBillingOption != null && billingProgram != null
                        && billingProgram.getBillingProgram() == developerBillingOption.getBillingProgram()
                        && service.externalPaymentsAvailable;
                if (outcome == FLOW_PAID || outcome == FLOW_PENDING) {
                    purchase = service.newPurchase(product.getProductId(), product.getProductType(), outcome == FLOW_PENDING,
                            params.getObfuscatedAccountId(), params.getObfuscatedProfileId());
                    service.purchases.add(purchase);
                } else {
                    purchase = null;
                }
            }

            if (purchase != null) {
                post(() -> listener.onPurchasesUpdated(OK, Collections.singletonList(purchase)));
            } else if (outcome == FLOW_DEVELOPER_BILLING && developerBillingOffered) {
                final DeveloperProvidedBillingDetails details = new DeveloperProvidedBillingDetails(
                        Collections.singletonList(new DeveloperProvidedBillingDetails.Product(
                                product.getProductId(), item.getOfferToken(), product.getProductType())),
                        String.valueOf(developerBillingOption.getLinkUri()), null);
                post(() -> billingProgram.getDeveloperProvidedBillingListener().onUserSelectedDeveloperBilling(details));
            } else {
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
            }
            return OK;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
            if (!ready) {
                post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(DISCONNECTED));
                return;
            }
            final BillingResult acknowledgeResult;
            synchronized (service) {
                int index = service.indexOfPurchase(params.getPurchaseToken());
                if (index < 0) {
                    acknowledgeResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
                } else {
                    try {
                        String json = new JSONObject(service.purchases.get(index).getOriginalJson())
                                .put("acknowledged", true).toString();
                        service.purchases.set(index, signed(json));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    acknowledgeResult = OK;
                }
            }
            post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(acknowledgeResult));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            final String purchaseToken = params.getPurchaseToken();
            if (!ready) {
                post(() -> consumeListener.onConsumeResponse(DISCONNECTED, purchaseToken));
                return;
            }
            final boolean consumed;
            synchronized (service) {
                int index = service.indexOfPurchase(purchaseToken);
                consumed = index >= 0;
                if (consumed) {
                    service.purchases.remove(index);
                }
            }
            post(() -> consumeListener.onConsumeResponse(
                    consumed ? OK : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."), purchaseToken));
        }

        @Override
        public void isBillingProgramAvailableAsync(int program, BillingProgramAvailabilityListener availabilityListener) {
            final BillingResult availability = availability(program);
            post(() -> availabilityListener.onBillingProgramAvailabilityResponse(availability,
                    new BillingProgramAvailabilityDetails()));
        }

        @Override
        public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params,
                                                              BillingProgramReportingDetailsListener detailsListener) {
            final BillingResult availability = availability(params.getBillingProgram());
            final BillingProgramReportingDetails details = availability.getResponseCode() == BillingResponseCode.OK
                    ? new BillingProgramReportingDetails(params.getBillingProgram(), "ext." + UUID.randomUUID())
                    : null;
            post(() -> detailsListener.onCreateBillingProgramReportingDetailsResponse(availability, details));
        }

        private BillingResult availability(int program) {
            if (!ready) {
                return DISCONNECTED;
            }
            if (billingProgram == null || billingProgram.getBillingProgram() != program) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "The billing program is not enabled for this client.");
            }
            synchronized (service) {
                if (!service.externalPaymentsAvailable) {
                    return result(BillingResponseCode.BILLING_UNAVAILABLE, "The billing program is not available for this user.");
                }
            }
            return OK;
        }
    }
}
