package com.cynovio.android.iap.mobill;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.util.Validate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * 스토어 결제 검증 요청을 담당하는 클래스입니다.
 */
public interface MobillClient {
    /**
     * MobillClient 를 생성하는 {@link Builder} 입니다.
     */
    class Builder {

        /**
         * These stay null until set. build() rejects a null or empty value for each of the three
         * strings.
         */
        private String appKey;
        private String packageName;
        private String storeCode;
        private ServiceZone serviceZone;

        /**
         * Without a call to serviceZone(), the client targets the REAL zone.
         */
        public Builder() {
            serviceZone = ServiceZone.REAL;
        }

        /**
         * AppKey 를 설정합니다.
         *
         * @param appKey App Key
         * @return Builder
         */
        public Builder appKey(String appKey) {
            // The value is not checked here. A null or empty app key is only reported when build()
            // runs.
            this.appKey = appKey;
            return this;

        }

        /**
         * App PackageName 을 설정합니다.
         *
         * @param packageName packageName
         * @return Builder
         */
        public Builder packageName(String packageName) {
            // The value is not checked until build().
            this.packageName = packageName;
            return this;
        }

        /**
         * NHN Mobill 스토어 코드를 설정합니다.
         *
         * @param storeCode 스토어 코드
         * @return Builder
         */
        public Builder storeCode(String storeCode) {
            // The value is not checked until build().
            this.storeCode = storeCode;
            return this;
        }

        /**
         * 요청을 처리할 Service Zone 을 설정합니다.
         *
         * @param serviceZone service zone
         * @return Builder
         */
        public Builder serviceZone(ServiceZone serviceZone) {
            // Passing null here replaces the REAL default, and build() then throws.
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * {@link MobillClient} 를 생성합니다.
         *
         * @return MobillClient
         */
        public MobillClient build() {
            // The checks run in this order, so when several values are missing, the app key
            // message is the one reported. The builder keeps its values, so each later build()
            // call yields a new client with the current settings.
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNullOrEmpty(storeCode, "Store code cannot be null or empty.");
            Validate.notNullOrEmpty(packageName, "Package name cannot be null or empty.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");
            // The constructor takes appKey, storeCode, packageName in that order, which differs
            // from the field order above. All three are Strings, so swapping two of them would
            // still compile.
            return new MobillClientV3Impl(appKey, storeCode, packageName, serviceZone);
        }
    }

    /**
     * {@link MobillClient} 결과를 전달받기 위한 콜백
     */
    interface VerificationCallback {
        /**
         * SDK 호출 결과
         *
         * @param result Mobill 에 결제 결과를 검증한 응답입니다.
         * @see MobillPurchase
         */
        void onResult(MobillResult result, MobillPurchase mobillPurchase);
    }

    /**
     * 결제 정보를 기록하기 위한 콜백
     */
    interface ResultCallback {
        /**
         * 기록 결과를 전달합니다.
         *
         * @param result 기록 결과
         */
        void onResult(MobillResult result);
    }

    /**
     * 결제 예약을 성공한 후 전달받는 콜백
     */
    interface ReservationCallback {
        /**
         * SDK 호출 결과
         *
         * @param result        Mobill 결제 예약
         * @param reservation   결제 예약 정보
         * @see MobillReservation
         */
        void onResult(MobillResult result, MobillReservation reservation);
    }

    /**
     * 구독 상태에 대한 정보를 전달받는 콜백
     */
    interface SubscriptionsStatusCallback {
        /**
         * SDK 호출 결과
         *
         * @param result        Mobill 구독 상태
         * @param subscriptions 구독 상태 리스트
         * @see MobillPurchase
         */
        void onResult(MobillResult result, List<MobillPurchase> subscriptions);
    }

    /**
     * 상품 목록을 전달받는 콜백
     */
    interface ProductListCallback {
        /**
         * SDK 호출 결과
         *
         * @param result   Mobill 호출 결과
         * @param products 상품 목록
         * @see MobillProduct
         */
        void onResult(MobillResult result, List<MobillProduct> products);
    }

    /**
     * 구매 목록을 전달받는 콜백
     */
    interface ConsumablePurchasesCallback {
        /**
         * SDK 호출 결과
         *
         * @param result    Mobill 호출 결과
         * @param purchases 구매 목록
         * @see MobillPurchase
         */
        void onResult(MobillResult result, List<MobillPurchase> purchases);
    }

    /**
     * 결제 결과를 검증하기 위해 스토어 결제 요청을 보냅니다.
     *
     * @param params 검증을 위해 필요한 파라미터
     * @return {@link MobillPurchase} 결제 결과
     * @throws MobillException 요청이 실패한 경우
     */
    MobillPurchase verifyReservedPurchase(ReservedVerificationParams params)
            throws MobillException;

    /**
     * 반환된 콜백에서 결제 결과를 전달받습니다.
     *
     * @param params 영수증 검증 파라미터
     * @param callback Mobill 구매정보 콜백
     * @see MobillPurchase
     */
    void verifyReservedPurchase(ReservedVerificationParams params,
                                VerificationCallback callback);

    /**
     * 사전 예약 없이 이루어진 스토어 결제의 결과를 검증합니다.
     *
     * @param params 검증을 위해 필요한 파라미터
     * @return {@link MobillPurchase} 결제 결과
     * @throws MobillException 요청이 실패한 경우
     */
    MobillPurchase verifyUnreservedPurchase(UnreservedVerificationParams params)
            throws MobillException;

    /**
     * 반환된 콜백에서 결제 결과를 전달받습니다.
     *
     * @param params 영수증 검증 파라미터
     * @param callback Mobill 구매정보 콜백
     * @see MobillPurchase
     */
    void verifyUnreservedPurchase(UnreservedVerificationParams params,
                                  VerificationCallback callback);

    /**
     * 결제를 예약합니다.
     *
     * @param params 결제와 관련된 구매 정보
     * @return {@link MobillReservation} 예약 정보
     * @throws MobillException 요청이 실패한 경우
     */
    MobillReservation reserve(ReservationParams params) throws MobillException;

    /**
     * 결제를 예약하고 콜백으로 예약 정보를 전달받습니다.
     *
     * @param params 결제와 관련된 구매 정보
     * @param callback Mobill 예약 콜백
     * @see MobillReservation
     */
    void reserve(ReservationParams params, ReservationCallback callback);

    /**
     * 클라이언트 측 결제 관련 정보를 Mobill 서버에 기록합니다.
     *
     * @param params 기록할 결제 이벤트 정보
     * @throws MobillException 기록 요청이 실패한 경우
     */
    void logPurchaseEvent(PurchaseEventParams params) throws MobillException;

    /**
     * 클라이언트 측 결제 관련 정보를 Mobill 서버에 기록하고 결과를 콜백으로 전달받습니다.
     *
     * @param event 기록할 결제 이벤트
     * @param listener 기록 결과 콜백
     * @see PurchaseEventParams
     */
    void logPurchaseEvent(final PurchaseEventParams event,
                          final ResultCallback listener);

    /**
     * 구매의 서버 상태를 변경합니다. (예: VERIFY_COMPLETED 로 소비 처리)
     *
     * @param params 결제 번호, 구매 토큰과 변경할 상태
     * @throws MobillException 요청이 실패한 경우
     */
    void changeStatus(ChangeStatusParams params) throws MobillException;

    /**
     * 구매의 서버 상태를 변경하고 결과를 콜백으로 전달받습니다.
     *
     * @param params 결제 번호, 구매 토큰과 변경할 상태
     * @param callback 변경 결과 콜백
     */
    void changeStatus(ChangeStatusParams params, ResultCallback callback);

    /**
     * 사용자의 구독 구매 목록을 조회합니다. 각 구매의 상태는 marketPurchaseStatus 에 있습니다.
     *
     * @param params 사용자, 조회할 스토어, 비활성 구독 포함 여부
     * @return {@link MobillPurchase} 구독 구매 리스트
     * @throws MobillException 요청이 실패한 경우
     */
    List<MobillPurchase> querySubscriptions(SubscriptionListParams params) throws MobillException;

    /**
     * 사용자의 구독 구매 목록을 콜백으로 전달받습니다.
     *
     * @param params 사용자, 조회할 스토어, 비활성 구독 포함 여부
     * @param callback 구매 목록 콜백
     */
    void querySubscriptions(SubscriptionListParams params, ConsumablePurchasesCallback callback);

    /**
     * 사용자의 구독 상태 목록을 조회합니다.
     *
     * @param params 구독에 대한 정보 파라미터
     * @return {@link MobillPurchase} 구독 상태 리스트
     * @throws MobillException 요청이 실패한 경우
     */
    List<MobillPurchase> querySubscriptionsStatus(QuerySubscriptionsStatusParams params)
            throws MobillException;

    /**
     * 사용자가 구독한 아이템 목록에 대한 콜백을 전달받습니다.
     *
     * @param params 구독에 대한 정보 파라미터
     * @param callback Mobill 구독 상태 콜백
     * @see MobillPurchase
     */
    void querySubscriptionsStatus(QuerySubscriptionsStatusParams params,
                                  SubscriptionsStatusCallback callback);

    /**
     * 소모성 상품 구매 목록을 조회합니다.
     *
     * @param params 소모성 상품 구매 목록 호출 파라미터
     * @return {@link MobillPurchase} 결제 결과를 담은 리스트
     * @throws MobillException 요청이 실패한 경우
     */
    List<MobillPurchase> queryConsumablePurchases(QueryConsumablePurchasesParams params)
            throws MobillException;

    /**
     * 소모성 상품 구매 목록을 콜백으로 전달받습니다.
     *
     * @param params 소모성 상품 구매 목록 호출 파라미터
     * @param callback 구매 목록 콜백
     */
    void queryConsumablePurchases(QueryConsumablePurchasesParams params,
                                  ConsumablePurchasesCallback callback);

    /**
     * NHN Mobill 에 등록된 상품 목록을 전달받습니다.
     *
     * @param params 상품 목록 호출 파라미터
     * @return {@link MobillProduct} 으로 구성된 상품 목록
     * @throws MobillException 요청이 실패한 경우
     */
    List<MobillProduct> queryProducts(ProductListParams params)
            throws MobillException;

    /**
     * NHN Mobill 에 등록된 상품 목록을 비동기로 전달받습니다.
     *
     * @param params 상품 목록 호출에 필요한 파라미터
     * @param callback 상품 목록에 대한 콜백
     */
    void queryProducts(ProductListParams params,
                       ProductListCallback callback);

    /**
     * 사용자의 구매 목록을 조회합니다.
     *
     * @param params 사용자에 대한 파라미터
     * @return {@link MobillPurchase} 결제 결과를 담은 리스트
     * @throws MobillException 요청이 실패한 경우
     */
    List<MobillPurchase> queryUserPurchases(UserPurchasesParams params)
            throws MobillException;

    /**
     * 사용자의 구매 목록을 콜백으로 전달받습니다.
     *
     * @param params 사용자에 대한 파라미터
     * @param callback {@link MobillPurchase} 콜백
     */
    void queryUserPurchases(UserPurchasesParams params,
                            ConsumablePurchasesCallback callback);

    /**
     * 현재 {@link MobillClient} 에 설정된 AppKey를 반환합니다.
     *
     * @return App Key
     */
    String getAppKey();

    /**
     * 현재 {@link MobillClient} 에 설정된 PackageName 을 반환합니다.
     *
     * @return Package name
     */
    String getAppId();

    /**
     * 현재 {@link MobillClient} 에 설정된 NHN Mobill 의 스토어 코드를 반환합니다.
     *
     * @return Store code
     */
    String getStoreCode();

    /**
     * 현재 {@link MobillClient}가 서버 요청을 보낼 {@link URL}을 반환합니다.
     *
     * @return 서버 {@link URL}
     * @throws MalformedURLException URL 조합 중 에러가 발생한 경우
     */
    URL getUrl() throws MalformedURLException;

    /**
     * 현재 {@link MobillClient}가 서버 요청을 보낼 Service Zone 값을 반환합니다.
     *
     * @return {@link ServiceZone}
     * @see ServiceZone
     */
    ServiceZone getServiceZone();

    /**
     * IAP SDK 버전을 반환합니다.
     *
     * @return IAP SDK 버전
     */
    String getSdkVersion();

    /**
     * 가속 도메인 사용 여부를 설정합니다.
     *
     * @param enabled 가속 도메인 사용 여부
     */
    void setEnabledAccelerationDomain(boolean enabled);
}
