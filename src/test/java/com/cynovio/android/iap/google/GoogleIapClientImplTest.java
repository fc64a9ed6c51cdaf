/*
 * Tests product caching in the Google IAP client against a stub purchase server started on a free
 * port. setUp points the client at that server through a forced URL and builds a client with no-op
 * purchase listeners; tearDown clears the URL and stops the server. Calls run on a single
 * background thread. The helpers unwrap its ExecutionException so the client's IapException
 * reaches the test directly.
 */
package com.cynovio.android.iap.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.mobill.MobillConfig;
import com.cynovio.android.iap.mobill.ProductListParams;
import com.cynovio.stubs.mobill.MobillServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BaseIapClient's product cache and lookup rules, through the Google client.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleIapClientImplTest {

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * isAll(false) params are passed to every call, so all lookups share the same product list
     * key.
     */
    private final ProductListParams params = ProductListParams.builder().isAll(false).build();
    private MobillServer server;
    private GoogleIapClient client;

    @Before
    public void setUp() throws Exception {
        server = MobillServer.start(0);
        MobillConfig.setForcedUrl(server.getUrl());
        client = new GoogleIapClient.Builder(RuntimeEnvironment.getApplication())
                .setAppKey("cynovio-sample-app-key")
                .setServiceZone(ServiceZone.REAL)
                .setPurchaseUpdatedListener(new GoogleIapClient.PurchaseUpdatedListener() {
                    @Override
                    public void onPurchasesUpdatedWithoutData() {
                    }

                    @Override
                    public void onPurchasesUpdated(IapResult result, List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
                    }
                })
                .build();
    }

    @After
    public void tearDown() {
        background.shutdownNow();
        // Clearing the forced URL keeps later tests from reaching a server that has stopped.
        MobillConfig.setForcedUrl(null);
        server.stop();
    }

    private <T> T call(Callable<T> call) throws Exception {
        try {
            return background.submit(call).get();
        } catch (ExecutionException e) {
            // The cause is rethrown unwrapped, so callers can catch the client's own exception
            // type.
            throw (Exception) e.getCause();
        }
    }

    private int failureCode(Callable<?> call) throws Exception {
        try {
            call(call);
        } catch (IapException e) {
            return e.getResult().getCode();
        }
        fail("IapException expected");
        // Never reached after fail, but the method needs a return value to compile.
        return 0;
    }

    @Test
    public void products_areFetchedOnceThenLookedUpInTheCache() throws Exception {
        // An empty cache is filled from the server by the first lookup.
        assertEquals("1000001", call(() -> client.getProduct(params, "gems_100")).getProductSequence());
        // The filter keeps activated products only, so one of the four is left out of this list.
        List<IapProduct> inUse = call(() -> client.fetchProducts(params, IapProduct::isActivated));
        assertEquals(3, inUse.size());

        // With the server down, every later answer must come from the cache or end in an error.
        server.stop();

        // The cache holds every product, not only the filtered ones, and needs no server.
        assertEquals(4, call(() -> client.getCachedProducts(params)).size());
        // The deactivated product is still found, because lookups read the unfiltered cache.
        assertEquals("gems_500_retired", call(() -> client.getProduct(params, "gems_500_retired")).getProductId());
        // An id missing from the cache fails with PRODUCT_UNAVAILABLE rather than with a network
        // error.
        assertEquals(IapResult.PRODUCT_UNAVAILABLE, failureCode(() -> client.getProduct(params, "unknown")));
        // A failed fetch keeps the products cached before.
        assertEquals(IapResult.NETWORK_ERROR, failureCode(() -> client.fetchProducts(params)));
        assertEquals(4, call(() -> client.getCachedProducts(params)).size());
    }
}
