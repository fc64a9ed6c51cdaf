package com.cynovio.android.iap.onestore.audit;

/**
 * 감사 로그 생성시 사용되는 action name.
 */
public final class AuditActions {

    /**
     * Action name used when the login flow is launched.
     * @hide
     */
    public static final String LAUNCH_LOGIN = "LAUNCH_LOGIN";

    /**
     * Action name used when the update or install flow is launched.
     * @hide
     */
    public static final String LAUNCH_UPDATE_OR_INSTALL = "LAUNCH_UPDATE_OR_INSTALL";

}
