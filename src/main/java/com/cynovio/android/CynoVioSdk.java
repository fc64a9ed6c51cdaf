package com.cynovio.android;

import android.content.Context;
import android.util.Log;

import com.cynovio.android.util.Validate;

import java.util.List;

/**
 * <p>
 * SDK 공통 기능을 static 메소드로 제공합니다.
 *
 * <ul>
 *     <li>{@link CynoVioSdk#getApplicationContext}</li>
 *     <li>{@link CynoVioSdk#getDeviceId}</li>
 *     <li>{@link CynoVioSdk#getUserId}</li>
 *     <li>{@link CynoVioSdk#setUserId}</li>
 *     <li>{@link CynoVioSdk#setOptionalPolicies}</li>
 * </ul>
 */
public class CynoVioSdk {

    private static final String LOG_TAG = "CynoVioSdk";
    private static boolean initialized = false;
    private static boolean debugMode = false;

    /**
     * Static-only holder; no instances are created.
     */
    private CynoVioSdk() {
    }

    /**
     * <p>
     * 어플리케이션 컨텍스트를 가져옵니다.
     */
    public static Context getApplicationContext() {
        return SdkManager.getInstance().getApplicationContext();
    }

    /**
     * <p>
     * 디바이스를 식별하는 ID를 가져옵니다.
     */
    public static String getDeviceId(Context context) {
        return SdkManager.getInstance().getDeviceId(context);
    }

    /**
     * <p>
     * 앱에서 관리하는 사용자ID 를 가져옵니다.
     */
    public static String getUserId() {
        return SdkManager.getInstance().getUserId();
    }

    /**
     * <p>
     * SDK를 초기화합니다. 이미 초기화된 경우 경고 로그만 남기고 반환합니다.
     *
     * @deprecated
     */
    @Deprecated
    public static synchronized void initialize(Context context) {
        // The check comes before validation, so once initialized, a later call with a null context
        // only logs a warning and never fails.
        if (initialized) {
            CynoVioLog.w(LOG_TAG, "It has already been initialized.");
            return;
        }

        Validate.notNull(context, "context cannot be null.");

        SdkManager.getInstance().initialize(context);
        // Set only after SdkManager.initialize returns, so if that throws, the flag stays false
        // and a later call tries again.
        initialized = true;
    }

    /**
     * <p>
     * SDK 의 디버그모드 여부를 조회합니다.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * <p>
     * SDK의 초기화 여부를 반환합니다.
     */
    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * <p>
     * SDK 의 디버그 모드 동작 여부를 결정합니다.
     * <p>
     * 디버그 모드가 활성화 되면 로그 레벨이 DEBUG, 아니면 WARN 으로 설정됩니다.
     *
     * @param enabled 디버그 모드 활성화 여부
     */
    public static void setDebugMode(boolean enabled) {
        CynoVioLog.setLogLevel(enabled ? Log.DEBUG : Log.WARN);
        debugMode = enabled;
    }

    /**
     * <p>SDK 가 사용할 선택 정책 목록을 설정합니다.</p>
     *
     * @param policies 선택 정책 목록
     */
    public static void setOptionalPolicies(List<String> policies) {
        SdkManager.getInstance().setOptionalPolicies(policies);
    }

    /**
     * <p>
     * 앱에서 관리하는 사용자ID 값을 설정합니다.
     */
    public static void setUserId(String userId) {
        SdkManager.getInstance().setUserId(userId);
    }

    /**
     * <p>
     * SDK의 버전명을 가져옵니다.
     */
    public static String getSdkVersion() {
        // Returned as a fixed literal, so it must be edited by hand whenever the version changes.
        return "1.12.1";
    }
}
