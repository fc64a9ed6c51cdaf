package com.cynovio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.util.Validate;

/**
 * Service of ONE store.<br>
 * ONE store 서비스.
 *
 * @see IapService
 */
public abstract class OneStoreIapService implements IapService {

    /**
     * Copies the shared configuration into the builder. build() then validates it, so a
     * configuration with no app key or listener throws here.
     */
    static OneStoreIapService newService(@NonNull IapConfiguration configuration) {
        return new Builder(configuration.getContext())
                       .setAppKey(configuration.getAppKey())
                       .setPurchasesUpdatedListener(configuration.getPurchasesUpdatedListener())
                       .setServiceZone(configuration.getServiceZone())
                       .build();
    }

    /**
     * The builder for {@link OneStoreIapService}.<br>
     * {@link OneStoreIapService}를 생성하기 위한 빌더입니다.
     */
    public static class Builder {

        /**
         * The context is stored as given and is never validated by build().
         */
        private final Context context;

        private String appKey;
        private PurchasesUpdatedListener purchasesUpdatedListener;
        private ServiceZone serviceZone;

        /**
         * Constructor for creating an instance of the {@link Builder} class.<br>
         * {@link Builder} 클래스의 인스턴스를 생성하기 위한 생성자입니다.
         *
         * @param context Context object. Cannot be {@code null}.<br>
         *                Context 객체. {@code null}일 수 없습니다.
         */
        public Builder(@NonNull Context context) {
            this.context = context;
            // REAL is the default, so callers that only need the real zone can skip
            // setServiceZone.
            this.serviceZone = ServiceZone.REAL;
        }

        /**
         * Set the app key. Cannot be {@code null} or empty string.<br>
         * 앱 키를 설정합니다. {@code null}이거나 빈 문자열일 수 없습니다.
         *
         * @param appKey The app key.<br>
         *               앱 키
         * @return Builder.
         */
        public Builder setAppKey(@NonNull String appKey) {
            // Setters do not validate. All checks are made once in build().
            this.appKey = appKey;
            return this;
        }

        /**
         * Set the {@link PurchasesUpdatedListener} to notify purchase update events. Cannot be {@code null}.<br>
         * 구매 업데이트 이벤트를 알리기 위한 {@link PurchasesUpdatedListener}를 설정합니다.
         * {@code null}일 수 없습니다.
         *
         * @param listener {@link PurchasesUpdatedListener}.
         * @return Builder.
         */
        public Builder setPurchasesUpdatedListener(@NonNull PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * Set the {@link ServiceZone} of the service. Default value is {@link ServiceZone#REAL}.
         * Cannot be {@code null}.<br>
         * 서비스의 {@link ServiceZone}을 설정합니다. 기본 값은 {@link ServiceZone#REAL}입니다.
         * {@code null}일 수 없습니다.
         *
         * @param serviceZone The service zone to set.<br>
         *                    설정할 서비스 존.
         * @return Builder.
         */
        public Builder setServiceZone(@NonNull ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * Create {@link OneStoreIapService} object.<br>
         * {@link OneStoreIapService} 오브젝트을 생성합니다.
         *
         * @return {@link OneStoreIapService} object. 오브젝트.
         */
        @NonNull
        public OneStoreIapService build() {
            // These checks throw for a null or empty app key, a null listener, or a null zone that
            // was set explicitly.
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNull(purchasesUpdatedListener, "Purchases updated listener cannot be null.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");

            return new OneStoreIapServiceImpl(context, appKey, purchasesUpdatedListener, serviceZone);
        }
    }

    /**
     * {@link OneStoreIapService} uses for launching to login UI and for receiving the login result.<br>
     * {@link OneStoreIapService}는 "로그인 UI"를 표시하고, 결과를 받기 위해 사용됩니다.
     */
    public interface LoginListener {

        /**
         * The callback when login UI is done.<br>
         * "로그인"이 완료되었을 때의 콜백
         *
         * @param result IAP result. IAP 결과.
         */
        void onResult(@NonNull IapResult result);
    }

    /**
     * {@link OneStoreIapService} uses for launching update/install agent UI and receiving the installation result.<br>
     * "{@link OneStoreIapService}"는 업데이트/설치 에이전트 UI를 시작하고 설치 결과를 받기 위해 사용됩니다.
     */
    public interface UpdateListener {

        /**
         * The callback when update/install agent is done.<br>
         * "업데이트/설치 에이전트"가 완료되었을 때의 콜백
         *
         * @param result IAP result. IAP 결과.
         */
        void onResult(@NonNull IapResult result);
    }

    /**
     * Package-private, so only this package can start these flows. Apps reach them through
     * OneStoreHelper.
     */
    abstract void launchLoginFlow(@NonNull Activity activity,
                                  @NonNull LoginListener listener);

    abstract void launchUpdateOrInstallFlow(@NonNull Activity activity,
                                            @NonNull UpdateListener listener);
}
