/*
 * Two launch-type string constants; AuditInfo stores its launch type as a plain String.
 */
package com.cynovio.android.iap.onestore.audit;

public final class LaunchType {
    public static final String LOGIN = "LAUNCH_LOGIN";
    public static final String UPDATE_OR_INSTALL = "LAUNCH_UPDATE_OR_INSTALL";
}
