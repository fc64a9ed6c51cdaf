package com.cynovio.android.iap.onestore;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.cynovio.android.iap.CynoVioIap;
import com.cynovio.android.util.Reflect;

/**
 * OneStore Helper provides flows specific to ONE store.<br>
 * ONE store Helper에는 ONE store 전용 기능들이 정의되어 있습니다.
 */
public final class OneStoreHelper {

    /**
     * It drives to login. The result will be reported via the given listener.<br>
     * 로그인을 진행합니다. 결과는 대기하고 있는 리스너를 통해 전달됩니다.
     *
     * @param activity An {@link Activity} to show the page. 페이지를 띄울 {@link Activity}.
     * @param listener A {@link OneStoreIapService.LoginListener} to be called when any result is
     *                 done. 결과가 만들어졌을 때 호출될 {@link OneStoreIapService.LoginListener}.
     */
    public static void launchLoginFlow(@NonNull Activity activity,
                                       @NonNull OneStoreIapService.LoginListener listener) {
        // The service is fetched through a static reflective call. An exception from that lookup
        // is swallowed and ends in the IllegalStateException below; one thrown by the flow launch
        // itself reaches the caller.
        Object service = null;
        try {
            service = Reflect.invoke(CynoVioIap.class, null, "getService");
        } catch (Exception ignored) { }
        if (service instanceof OneStoreIapService) {
            ((OneStoreIapService) service).launchLoginFlow(activity, listener);
            return;
        }

        // Reached when no service is returned, the service has another type, or the lookup threw.
        throw new IllegalStateException("IapService is not OneStoreIapService.");
    }

    /**
     * Guides to download and install the latest version your app depends on.<br>
     * 앱이 작동하기 위한 최신 버전을 다운로드할 수 있도록 안내합니다.
     *
     * @param activity An {@link Activity} to show the page.
     *                 페이지를 띄울 {@link Activity}.
     * @param listener A {@link OneStoreIapService.UpdateListener} to be called when any result is done.
     *                 결과가 만들어졌을 때 호출될 {@link OneStoreIapService.UpdateListener}.
     */
    public static void launchUpdateOrInstallFlow(@NonNull Activity activity,
                                                 @NonNull OneStoreIapService.UpdateListener listener) {
        // Same lookup and failure rule as launchLoginFlow.
        Object service = null;
        try {
            service = Reflect.invoke(CynoVioIap.class, null, "getService");
        } catch (Exception ignored) { }
        if (service instanceof OneStoreIapService) {
            ((OneStoreIapService) service).launchUpdateOrInstallFlow(activity, listener);
            return;
        }

        throw new IllegalStateException("IapService is not OneStoreIapService.");
    }
}
