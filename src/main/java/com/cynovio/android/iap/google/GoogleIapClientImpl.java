/*
 * Implements the Google Play side of the IAP client. It wraps a BillingClientWrapper for setup,
 * product and purchase queries, acknowledge and consume, and hands purchase verification to
 * BaseIapClient. A purchase flow is guarded by LOCK: launchPurchaseFlow records the
 * ReservedTransaction and sets purchaseInProgress. The store's later onPurchasesUpdated callback
 * pairs a reported purchase with that transaction only when product, state and profile id all
 * match, and the results reach the PurchaseUpdatedListener through the UI thread. Calls that wait
 * on the store are checked to run off the UI thread, while initialize and dispose are checked to
 * run on it; with external payment enabled, developer billing callbacks become IapExternalPayment
 * objects.
 */
package com.cynovio.android.iap.google;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.DeveloperBillingOptionParams;
import com.android.billingclient.api.DeveloperProvidedBillingDetails;
import com.android.billingclient.api.DeveloperProvidedBillingListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.function.Predicate;
import com.cynovio.android.iap.BaseIapClient;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapExternalPaymentBillingDetails;
import com.cynovio.android.iap.IapExternalPaymentProduct;
import com.cynovio.android.iap.IapExternalPaymentReportingDetails;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.google.billing.BillingClientWrapper;
import com.cynovio.android.iap.google.billing.BillingException;
import com.cynovio.android.iap.google.billing.BillingResultUtil;
import com.cynovio.android.iap.google.transaction.ReservedTransaction;
import com.cynovio.android.iap.lifecycle.AppLifecycleTracker;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.mobill.ReservedVerificationParams;
import com.cynovio.android.iap.mobill.UnreservedVerificationParams;
import com.cynovio.android.iap.util.IapHelper;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import googleplay.IapProductHelper;

/**
 * Google Play Store에 특화된 결제 구현체.
 * <p>
 * Google Play Billing Library를 사용한 Google Play Store 결제 로직을 구현하였다. 클라이언트에서 결제 요청을 수행하고 실제 결제 정보 검증을 모빌이 수행함으로써 IAP 서버와 연동한다.
 */
class GoogleIapClientImpl extends BaseIapClient implements GoogleIapClient, PurchasesUpdatedListener, DeveloperProvidedBillingListener {
    private static final String TAG = "GoogleIapClientImpl";

    /**
     * Guards purchaseInProgress and the currentTransaction reads and writes made by dispose,
     * matchesPurchaseInProgress, resetPurchaseInProgress, onPurchasesUpdated and
     * launchPurchaseFlow, so a store callback taking the lock sees both values from the same step.
     */
    private final Object LOCK = new Object();
    /**
     * Set when launchPurchaseFlow accepts a transaction. It is cleared only by dispose,
     * resetPurchaseInProgress or setPurchaseInProgress. While it is true, each further launch
     * reports PURCHASE_IN_PROGRESS.
     */
    private boolean purchaseInProgress = false;

    /**
     * Every store call goes through this wrapper; the constructor makes this object its purchases
     * listener.
     */
    private final BillingClientWrapper billingClient;
    /**
     * Receives purchase results and the no-data update, both posted through
     * UiThreadHelper.runOnUiThread.
     */
    private final GoogleIapClient.PurchaseUpdatedListener listener;
    /**
     * Answers isInForeground and awaitForeground; tracking is started in the constructor.
     */
    private final AppLifecycleTracker lifecycleTracker;

    /**
     * Transaction of the flow started by launchPurchaseFlow. A purchase reported by the store is
     * attached to it only when isMatchingPurchase accepts that purchase.
     */
    private ReservedTransaction currentTransaction = null;

    /**
     * Matched case-insensitively by isProductTypeSupported. IapProfile also knows NON_CONSUMABLE
     * and NON_RENEWABLE, which are not listed here.
     */
    private static final String[] PRODUCT_TYPES = new String[]{
            "CONSUMABLE",
            "AUTO_RENEWABLE",
            "CONSUMABLE_AUTO_RENEWABLE",
    };

    /**
     * Set only by the public constructor when supportExternalPay is true; while it is null,
     * developer billing selections are dropped.
     */
    private GoogleIapClient.ExternalBillingListener externalPaymentListener;

    /**
     * Uses the shared AppLifecycleTracker instance. The five-argument constructor lets another
     * tracker be passed in.
     */
    GoogleIapClientImpl(final Context context, final MobillClient mobillClient, final BillingClientWrapper billingClient,
                        final GoogleIapClient.PurchaseUpdatedListener listener) {
        this(context, mobillClient, billingClient, listener, AppLifecycleTracker.getInstance());
    }

    /**
     * Google Billing Library 입력으로 구매된 정보가 거래와 매칭되는지 확인한다.
     *
     * @param purchase    매칭 대상 구매
     * @param transaction 기존 거래
     * @return 매칭이 되면 ``true``, 그렇지 않으면 ``false``
     */
    private static boolean isMatchingPurchase(final Purchase purchase, final ReservedTransaction transaction) {
        // No flow has been recorded, so no purchase can be paired with one.
        if (transaction == null) {
            return false;
        }

        final List<String> products = purchase.getProducts();

        // Acknowledged or pending purchases are never paired with the current transaction.
        if (purchase.isAcknowledged() || IapProductHelper.isPending(purchase)) {
            return false;
        }

        // Only a single-product purchase whose id equals the transaction's product id exactly
        // (case-sensitive) can match; e.g. products ["gem_100"] match product id "gem_100", but
        // ["gem_100","gem_200"] or ["GEM_100"] do not.
        if (products.size() != 1 || !products.get(0).equals(transaction.getProductId())) {
            return false;
        }

        // Last check: the profile id carried by the purchase must pass the transaction's signature
        // check in isProfileMatch.
        if (!isProfileMatch(purchase, transaction)) {
            return false;
        }

        return true;
    }

    @Override
    public void dispose() {
        // 메인 스레드에서 호출되어야 한다.
        Validate.runningOnUiThread();

        // State is cleared before the client is disposed, so a store callback handled after this
        // block finds no flow in progress and no transaction to pair with.
        synchronized (LOCK) {
            purchaseInProgress = false;
            setCurrentTransaction(null);
        }

        billingClient.dispose();
    }

    @Override
    public String[] getProductTypes() {
        return PRODUCT_TYPES;
    }

    @Override
    public boolean isProductTypeSupported(final String productType) {
        // The comparison ignores case, so "consumable" is accepted; a null argument returns false
        // because equalsIgnoreCase(null) is false.
        for (final String type : PRODUCT_TYPES) {
            if (type.equalsIgnoreCase(productType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchesPurchaseInProgress(final Purchase purchase) {
        synchronized (LOCK) {
            // 결제가 진행 중인지와 거래 정보가 일치하는지 여부를 통해 현재 결제 흐름과 일치하는 구매인지 판단한다.
            return purchaseInProgress && isMatchingPurchase(purchase, getCurrentTransaction());
        }
    }

    @Override
    public void resetPurchaseInProgress() {
        synchronized (LOCK) {
            VelreVo.d(TAG, "Resetting purchase in progress state");

            // Unlike dispose, the billing connection stays open, so another flow can be launched
            // afterwards.
            purchaseInProgress = false;
            setCurrentTransaction(null);
        }
    }

    /**
     * Takes no lock itself; every caller in this class calls it inside a LOCK block.
     */
    ReservedTransaction getCurrentTransaction() {
        return currentTransaction;
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        synchronized (LOCK) {
            // This one test chooses among three paths below: OK with no purchases, OK with
            // purchases, and any failure.
            final boolean ok = BillingResultUtil.isOk(billingResult);

            // e.g. an OK result with a null or empty list while no flow runs becomes
            // onPurchasesUpdatedWithoutData; during a flow it is dropped and purchaseInProgress
            // stays set.
            if (ok && (purchases == null || purchases.isEmpty())) {
                if (purchaseInProgress) {
                    // 결제 진행 중에는 구매 정보가 없는 갱신을 무시한다.
                    VelreVo.d(TAG, "Purchases updated without data while a purchase is in progress. Ignored.");
                    return;
                }
                // OK 상태 응답이고 구매 리스트가 비었으면 아무 구매 정보도 없는 정상 응답을 통보한다.
                notifyNoPurchases();
                return;
            }

            // Read once, so every purchase in this update is compared with the same transaction.
            final ReservedTransaction transaction = getCurrentTransaction();

            List<GoogleIapClient.UpdatedPurchase> result = null;

            // Several purchases may each match the same transaction and each gets its own
            // UpdatedPurchase; purchaseInProgress is left unchanged here.
            if (ok && purchases != null) {
                result = new ArrayList<>();

                for (final Purchase purchase : purchases) {
                    if (isMatchingPurchase(purchase, transaction)) {
                        result.add(new GoogleIapClient.UpdatedPurchase(purchase, transaction));
                    } else {
                        // 일치하지 않는 구매는 거래 정보 없이 전달한다.
                        result.add(new GoogleIapClient.UpdatedPurchase(purchase, null));
                    }
                }
            } else if (!ok) {
                // A failed result carries no purchase, so one entry with a null purchase passes
                // the current transaction (possibly null) to the listener.
                result = new ArrayList<>();

                result.add(new GoogleIapClient.UpdatedPurchase(null, transaction));
            }

            // By this point result is always a list, because OK with a null list already returned
            // above; the code and debug message of billingResult become the IapResult.
            notifyPurchaseResult(IapResultConverter.toIapResult(billingResult), result);
        }
    }

    @Override
    public void onUserSelectedDeveloperBilling(DeveloperProvidedBillingDetails developerProvidedBillingDetails) {
        // Without a listener, whether because external payment was not enabled or because none was
        // given, the selection is ignored.
        if (externalPaymentListener == null) {
            return;
        }

        // Each store product is copied field by field (id, offer token, type) into an
        // IapExternalPaymentProduct, keeping the store's order.
        List<IapExternalPaymentProduct> productList = new ArrayList<>();
        for (DeveloperProvidedBillingDetails.Product product : developerProvidedBillingDetails.getProducts()) {
            productList.add(
                    IapExternalPaymentProduct.newBuilder()
                            .setProductId(product.getId())
                            .setOfferToken(product.getOfferToken())
                            .setType(product.getType())
                            .build()
            );
        }

        IapExternalPaymentBillingDetails iapExternalPaymentBillingDetails = IapExternalPaymentBillingDetails.newBuilder()
                .setLinkUri(developerProvidedBillingDetails.getLinkUri())
                .setOriginalExternalTransactionId(developerProvidedBillingDetails.getOriginalExternalTransactionId())
                .setProductList(productList)
                .build();

        // Called directly on the thread that runs this callback, not posted through UiThreadHelper
        // like the purchase results.
        externalPaymentListener.onExternalPaymentSelected(iapExternalPaymentBillingDetails);
    }

    private void notifyNoPurchases() {
        // The listener is reached through UiThreadHelper, the same way notifyPurchaseResult
        // delivers its results.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdatedWithoutData();
            }
        });
    }

    @Override
    public void initialize(final IapClient.OnSetupFinishedListener listener) {
        // 메인 스레드에서 호출되어야 한다.
        Validate.runningOnUiThread();

        // billing client setup을 수행한다.
        billingClient.startConnection(new BillingClientWrapper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // The setup BillingResult is converted with the same IapResultConverter as
                // purchase results, so callers see one set of result codes.
                listener.onSetupFinished(IapResultConverter.toIapResult(result));
            }
        });
    }

    /**
     * Google Play Billing 객체 생성.
     *
     * @param context      Application Context
     * @param externalPay  외부 결제 여부
     * @return {@link BillingClientWrapper} 객체
     */
    private static BillingClientWrapper createBillingClient(final Context context, boolean externalPay) {
        BillingClientWrapper.Builder builder = new BillingClientWrapper.Builder(context);

        // External payment is switched on in the builder only when requested; otherwise the
        // builder's own setting is kept.
        if (externalPay) {
            builder.enableExternalPayment(true);
        }

        return builder.build();
    }

    /**
     * Registers this object as the purchases listener before any flow can start, then initializes
     * the lifecycle tracker with the given context.
     */
    GoogleIapClientImpl(final Context context, final MobillClient mobillClient, final BillingClientWrapper billingClient,
                        final GoogleIapClient.PurchaseUpdatedListener listener, final AppLifecycleTracker lifecycleTracker) {
        // The context and Mobill client are handed to BaseIapClient.
        super(context, mobillClient);

        this.billingClient = billingClient;
        this.billingClient.setPurchasesUpdatedListener(this);

        this.listener = listener;
        this.lifecycleTracker = lifecycleTracker;
        // Tracking uses the context given here, and awaitForeground and isInForeground rely on it.
        this.lifecycleTracker.startTracking(context);
    }

    @Override
    public void awaitForeground() throws IapException {
        // 가급적 백그라운드 스레드에서 실행한다.
        Validate.runningNotOnUiThread();

        try {
            // Blocks until the app is in the foreground, which is why the call is refused on the UI
            // thread.
            lifecycleTracker.awaitForeground();
        } catch (InterruptedException e) {
            // The interruption is wrapped into an IapException, as in the other waiting calls.
            throw IapExceptions.newInterruptedException(e);
        }
    }

    /**
     * 모빌 네트워크 요청 객체 생성.
     *
     * @param context     application context
     * @param appKey      앱 키
     * @param serviceZone 서비스 존
     * @return {@link MobillClient} 객체
     */
    public static MobillClient createMobillClient(final Context context, final String appKey, final ServiceZone serviceZone) {
        // The store code is fixed to Google and the package name comes from the context, so only
        // the app key and service zone vary per caller.
        final MobillClient mobillClient = new MobillClient.Builder().packageName(context.getPackageName())
                .appKey(appKey)
                .serviceZone(serviceZone)
                .storeCode(IapConfiguration.STORE_GOOGLE)
                .build();

        // 국가 코드를 SIM 정보나 기기의 Locale로부터 가져온다.
        final String countryCode = IapHelper.getCountryCode(context);

        // 한국(``KR``)과 일본(``JP``)이 아닌 경우에는 가속 도메인을 활성화한다.
        if (!"KR".equalsIgnoreCase(countryCode)
                && !"JP".equalsIgnoreCase(countryCode)) {
            // e.g. country "us" or a null code turns the acceleration domain on, since
            // equalsIgnoreCase(null) is false; "kr" or "JP" leave the client's default.
            mobillClient.setEnabledAccelerationDomain(true);
        }

        return mobillClient;
    }

    @Override
    public void acknowledgePurchase(final Purchase purchase) throws IapException {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        // Only the purchase token identifies the purchase to acknowledge.
        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        try {
            // A BillingException from the wrapper is mapped through IapExceptionConverter so it
            // keeps its billing code; an interruption becomes an interrupted IapException.
            billingClient.acknowledgePurchase(params);
        } catch (BillingException e) {
            throw IapExceptionConverter.toIapException(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    @Override
    public boolean isInForeground() {
        return lifecycleTracker.isInForeground();
    }

    @Override
    public String getBillingVersion() {
        return billingClient.getBillingVersion();
    }

    @Override
    public List<ProductDetails> queryProductDetails(final String productType, List<String> productIds) throws IapException {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        // Every id is queried with the same productType; e.g. ids ["a","b"] with type "inapp"
        // build two entries of that type.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
            );
        }

        // 요청 파라미터 생성
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        try {
            // queryProductDetail treats an id that is absent from this returned list as not
            // registered.
            return billingClient.queryProductDetails(params);
        } catch (BillingException e) {
            throw IapExceptionConverter.toIapException(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    public GoogleIapClientImpl(final Context context, final String appKey, final ServiceZone serviceZone,
                               final GoogleIapClient.PurchaseUpdatedListener listener, GoogleIapClient.ExternalBillingListener externalPaymentListener, final boolean supportExternalPay) {
        // The wrapper is built with external payment on or off to match the flag checked just
        // below.
        this(context, createMobillClient(context, appKey, serviceZone), createBillingClient(context, supportExternalPay), listener);

        // The developer billing listener and externalPaymentListener are set only when
        // supportExternalPay is true; otherwise externalPaymentListener stays null.
        if (supportExternalPay) {
            this.externalPaymentListener = externalPaymentListener;
            this.billingClient.setDeveloperProvidedBillingListener(this);
        }
    }

    @Override
    public ProductDetails queryProductDetail(final String productType, final String productId) throws IapException {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        // Queries one id and returns the first result whose id equals it ignoring case, e.g.
        // "Gem_100" finds "gem_100".
        for (ProductDetails product : queryProductDetails(productType, Collections.singletonList(productId))) {
            if (productId.equalsIgnoreCase(product.getProductId())) {
                return product;
            }
        }

        // 조회 결과에 상품이 없으면 등록되지 않은 상품으로 처리한다.
        throw IapExceptions.newProductNotRegistered(productId);
    }

    @Override
    public void launchPurchaseFlow(final Activity activity, final ProductDetails product, final ReservedTransaction transaction, String linkUri, int launchMode) {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        // 결제가 진행 중인 경우는 새 결제를 시작하지 않는다.
        synchronized (LOCK) {
            // 결제가 이미 시작되었다면 바로 거래 실패(즉, 진행 중)를 리턴한다.
            if (purchaseInProgress) {
                // A second caller gets PURCHASE_IN_PROGRESS with null purchases, and the running
                // flow's transaction is left in place.
                notifyPurchaseResult(IapResults.PURCHASE_IN_PROGRESS, null);
                return;
            }

            // Transaction and flag are set in the same lock block, so onPurchasesUpdated never
            // sees one without the other from this call.
            setCurrentTransaction(transaction);

            purchaseInProgress = true;
        }

        // The transaction's account id and purchase token go into the flow's account id and
        // profile id fields; isProfileMatch later checks that profile id when the store reports
        // the purchase.
        final BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product);

        if (IapProductHelper.hasSubscriptionOffers(product)) {
            // 구독 상품은 기본 요금제의 offer token을 지정한다.
            productBuilder.setOfferToken(IapProductHelper.getOfferToken(product));
        } else {
            // 그 외에는 offer token이 있을 때만 지정한다.
            String productOfferToken = IapProductHelper.getOneTimeOfferToken(product);
            if (productOfferToken != null) {
                productBuilder.setOfferToken(productOfferToken);
            }
        }

        // 최종 파라미터 구성
        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productBuilder.build()))
                .setObfuscatedAccountId(transaction.getObfuscatedAccountId())
                .setObfuscatedProfileId(transaction.getPurchaseToken());

        // 외부 결제 링크가 있는 경우 developerBillingOption 적용.
        if (!TextUtils.isEmpty(linkUri)) {
            // launchMode is passed unchanged with the link, and a null or empty linkUri leaves the
            // developer billing option out entirely.
            paramsBuilder.enableDeveloperBillingOption(DeveloperBillingOptionParams.newBuilder()
                    .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_PAYMENTS)
                    .setLinkUri(Uri.parse(linkUri))
                    .setLaunchMode(launchMode)
                    .build()
            );
        }

        final BillingFlowParams params = paramsBuilder.build();

        // Launched outside LOCK; the outcome arrives later through onPurchasesUpdated, not as a
        // return value.
        billingClient.launchBillingFlow(activity, params);
    }

    private static boolean isProfileMatch(final Purchase purchase, final ReservedTransaction transaction) {
        // A purchase without account identifiers never matches; otherwise the profile id stored at
        // launch is checked by transaction.verifySignature.
        final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            return transaction.verifySignature(accountIdentifiers.getObfuscatedProfileId());
        }
        return false;
    }

    /**
     * Changes only the flag; currentTransaction is left as it is.
     */
    void setPurchaseInProgress(final boolean purchaseInProgress) {
        synchronized (LOCK) {
            this.purchaseInProgress = purchaseInProgress;
        }
    }

    /**
     * Takes no lock itself; in this class it is called only inside LOCK blocks.
     */
    void setCurrentTransaction(final ReservedTransaction currentTransaction) {
        this.currentTransaction = currentTransaction;
    }

    /**
     * paymentSeq is sent as the payment sequence. The original JSON and signature are passed
     * unchanged for verification by the Mobill server.
     */
    @Override
    public IapPurchase verifyReservedPurchase(
            final Purchase purchase,
            final String productId,
            final String paymentSeq) throws IapException {
        return verifyReservedPurchase(ReservedVerificationParams
                .newBuilder()
                .setProductId(productId)
                .setPaymentSequence(paymentSeq)
                .setPurchaseData(purchase.getOriginalJson())
                .setPurchaseSignature(purchase.getSignature())
                .build());
    }

    @Override
    public IapPurchase verifyUnreservedPurchase(
            final Purchase purchase,
            final String productId,
            final float price,
            final String priceCurrencyCode,
            final String userId) throws IapException {
        // Besides the store data and signature, the price, currency code, user id and the base
        // class's country code are sent; no payment sequence is included.
        return verifyUnreservedPurchase(UnreservedVerificationParams
                .newBuilder()
                .setProductId(productId)
                .setPurchaseData(purchase.getOriginalJson())
                .setPurchaseSignature(purchase.getSignature())
                .setPrice(price)
                .setPriceCurrencyCode(priceCurrencyCode)
                .setUserId(userId)
                .setCountryCode(getCountryCode())
                .build());
    }

    @Override
    public List<Purchase> queryPurchases(String skuType) throws IapException {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        try {
            // skuType is passed to the wrapper as given.
            return billingClient.queryPurchases(skuType);
        } catch (BillingException e) {
            throw IapExceptionConverter.toIapException(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    @Override
    public List<Purchase> queryPurchases(String skuType, Predicate<Purchase> selector) throws IapException {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        // A new list is filled, in the order the query returned them, with the purchases the
        // selector accepts; an empty list means none passed.
        final List<Purchase> selected = new ArrayList<>();

        for (Purchase purchase : queryPurchases(skuType)) {
            if (selector.test(purchase)) {
                selected.add(purchase);
            }
        }

        return selected;
    }

    @Override
    public void consumePurchase(Purchase purchase) throws IapException {
        // 가급적 백그라운드 스레드에서 수행한다.
        Validate.runningNotOnUiThread();

        // The purchase is consumed by its purchase token only.
        final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        try {
            billingClient.consumePurchase(params);
        } catch (BillingException e) {
            throw IapExceptionConverter.toIapException(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    /**
     * 결제 결과와 구매 목록을 UI 스레드에서 리스너에 전달한다.
     *
     * @param result    결제 결과 정보
     * @param purchases 구매 목록
     */
    private void notifyPurchaseResult(final IapResult result, final List<GoogleIapClient.UpdatedPurchase> purchases) {
        // purchases may be null, as with the PURCHASE_IN_PROGRESS result from launchPurchaseFlow.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
    }

    @Override
    public void isExternalPaymentAvailable(GoogleIapClient.ExternalPaymentAvailabilityListener listener) {
        billingClient.isBillingProgramAvailable((billingResult, available) -> {
            // The BillingResult is converted to an IapResult before it reaches the listener.
            listener.onExternalPaymentAvailabilityResponse(IapResultConverter.toIapResult(billingResult));
        });
    }

    @Override
    public void createExternalPaymentReportingDetails(GoogleIapClient.ExternalPaymentDetailsListener listener) {
        billingClient.createBillingProgramReportingDetails((billingResult, billingProgramReportingDetails) -> {
            IapExternalPaymentReportingDetails reportingDetails = null;
            // Details are built only for an OK result with non-null store details; otherwise the
            // listener gets the converted result with null details.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingProgramReportingDetails != null) {
                reportingDetails = IapExternalPaymentReportingDetails.newBuilder()
                        .setExternalTransactionToken(billingProgramReportingDetails.getExternalTransactionToken())
                        .setBillingProgram(billingProgramReportingDetails.getBillingProgram())
                        .build();
            }
            listener.onExternalPaymentDetailsResponse(IapResultConverter.toIapResult(billingResult), reportingDetails);
        });
    }
}
