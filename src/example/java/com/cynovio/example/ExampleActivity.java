/*
 * Runs one purchase end to end on a single screen and logs each step under TAG. onCreate
 * initializes the SDK in debug mode, starts a local MobillServer and forces the purchase-server
 * URL to it, then builds the IAP service for STORE. It starts setup and waits for the callback.
 * After setup succeeds, it sets the user and queries products. onProductDetails then launches the
 * purchase, and onPurchasesUpdated logs the outcome and finishes the activity. onDestroy undoes
 * what onCreate set up, in reverse order, but only for the steps that actually ran.
 */
package com.cynovio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.CynoVioIap;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.mobill.MobillConfig;
import com.cynovio.stubs.mobill.MobillServer;

import java.io.IOException;
import java.util.List;

/**
 * The app's part, in one screen: it initializes the SDK, points the purchase-server client at the
 * purchase-server stand-in, sets up the store's IAP service, sets a user, queries the product
 * details and buys one product, logging each result under the tag "CynoVioExample". It finishes once
 * the purchase has its outcome.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so that RunExample can select this activity's lines from the Robolectric log
     * by the same tag.
     */
    static final String TAG = "CynoVioExample";

    /**
     * The one switch between the stores: "GG" (Google Play, the default) or "ONESTORE".
     */
    static final String STORE = System.getProperty("example.store", IapConfiguration.STORE_GOOGLE);

    private static final String APP_KEY = "cynovio-sample-app-key";
    private static final String USER_ID = "example-user";
    /**
     * Bought unconditionally after the query, whether or not it appears in the returned details.
     */
    private static final String PRODUCT_ID = "gems_100";

    /**
     * Stays null when MobillServer.start throws. onDestroy checks this before clearing the forced
     * URL and stopping the server.
     */
    private MobillServer server;
    /**
     * Null until onCreate fetches it after CynoVioIap.initialize, and still null if onCreate
     * returned early.
     */
    private IapService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CynoVioSdk.initialize(this);
        CynoVioSdk.setDebugMode(true);

        try {
            // Later lines use the URL read back from the running server, not anything built from
            // the 0 passed here.
            server = MobillServer.start(0);
        } catch (IOException e) {
            // Nothing else has been set up yet, so finishing here leaves onDestroy with two null
            // fields and nothing to undo.
            Log.e(TAG, "The purchase-server stand-in did not start", e);
            finish();
            return;
        }
        // Set before CynoVioIap.initialize and setup run, and kept until onDestroy resets it to
        // null.
        MobillConfig.setForcedUrl(server.getUrl());
        Log.i(TAG, "Purchase server: " + server.getUrl());

        // The purchase listener is fixed here, in the configuration, rather than passed to
        // launchPurchaseFlow, so every purchase outcome reaches onPurchasesUpdated.
        CynoVioIap.initialize(new IapConfiguration.Builder(this)
                .setStoreCode(STORE)
                .setAppKey(APP_KEY)
                .setServiceZone(ServiceZone.REAL)
                .setPurchasesUpdatedListener(this::onPurchasesUpdated)
                .build());
        service = CynoVioIap.getService();

        // The user ID and the product query wait for this callback, so they run only after a
        // successful setup. A failed setup finishes the activity without touching the user.
        service.startSetup(result -> {
            Log.i(TAG, "Setup (" + STORE + "): " + result);
            if (!result.isSuccess()) {
                finish();
                return;
            }
            service.setUserId(USER_ID);
            Log.i(TAG, "User: " + service.getUserId());
            service.queryProductDetails(this, this::onProductDetails);
        });
    }

    private void onProductDetails(IapResult result, List<IapProductDetails> details, List<IapProduct> invalid) {
        Log.i(TAG, "Product details: " + result);
        if (details != null) {
            for (IapProductDetails productDetails : details) {
                Log.i(TAG, "  " + productDetails);
            }
        }
        Log.i(TAG, "Products the store does not know: " + invalid);
        Log.i(TAG, "Buying " + PRODUCT_ID);
        service.launchPurchaseFlow(this, IapPurchaseFlowParams.newBuilder().setProductId(PRODUCT_ID).build());
    }

    private void onPurchasesUpdated(List<IapPurchaseResult> purchaseResults) {
        for (IapPurchaseResult purchaseResult : purchaseResults) {
            Log.i(TAG, "Purchase outcome: " + purchaseResult);
        }
        // Finishing ends RunExample's polling loop, which waits on isFinishing.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.dispose();
        }
        if (server != null) {
            // Cleared only in the branch where the server had started, because the URL was only
            // forced after that start succeeded.
            MobillConfig.setForcedUrl(null);
            server.stop();
        }
        super.onDestroy();
    }
}
