/*
 * Chooses the store's service class by store code and creates it through reflection, by calling
 * that class's static newService with the configuration. The result is kept in a volatile static
 * field for getService, so initialize must run before getService returns anything but null. A
 * missing store class or a rejected configuration surfaces as a RuntimeException from initialize.
 */
package com.cynovio.android.iap;

import com.cynovio.android.util.Reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * The entry point of the IAP SDK: it holds the one {@link IapService} of the app.
 */
public final class CynoVioIap {

    private static final String GOOGLE_SERVICE_CLASS = "com.cynovio.android.iap.google.GoogleIapService";
    private static final String ONESTORE_SERVICE_CLASS = "com.cynovio.android.iap.onestore.OneStoreIapService";

    /**
     * Volatile so a service set by initialize on one thread is seen by getService on another. A
     * later initialize overwrites it.
     */
    private static volatile IapService service;

    private CynoVioIap() {
    }

    /**
     * Creates the service of the configured store through that store's package-private
     * newService factory, which checks the configuration, and keeps it for {@link #getService()}.
     * A later call replaces the service kept.
     *
     * @param configuration The store and its settings.
     * @throws IllegalArgumentException If the store is unknown or the configuration is rejected.
     */
    public static void initialize(IapConfiguration configuration) {
        final String className;
        // Matched with equals against the constants, so a null code or a lower-case "gg" falls
        // through to the exception.
        if (IapConfiguration.STORE_GOOGLE.equals(configuration.getStoreCode())) {
            className = GOOGLE_SERVICE_CLASS;
        } else if (IapConfiguration.STORE_ONESTORE.equals(configuration.getStoreCode())) {
            className = ONESTORE_SERVICE_CLASS;
        } else {
            throw new IllegalArgumentException("Unsupported store code: " + configuration.getStoreCode());
        }

        try {
            // Null is passed as the target, with the configuration as newService's only argument.
            service = (IapService) Reflect.invoke(Class.forName(className), null, "newService", configuration);
        } catch (InvocationTargetException e) {
            // The factory's own exception, such as a missing app key, reaches the caller as is.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            // A checked exception from the factory is wrapped, keeping the factory's cause rather
            // than the reflection wrapper.
            throw new IllegalArgumentException("Cannot create the IAP service.", e.getCause());
        } catch (Exception e) {
            // Reached, for example, when Class.forName cannot find the store class; the class name
            // appears in the message.
            throw new IllegalArgumentException("Cannot create the IAP service of " + className, e);
        }
    }

    /**
     * @return The service created by {@link #initialize(IapConfiguration)}, or null before it.
     */
    public static IapService getService() {
        return service;
    }
}
