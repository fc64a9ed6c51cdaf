/*
 * Holds process-wide SDK state in a single eagerly created instance. The application context, user
 * ID and policy list live in volatile fields. getDeviceId persists a random UUID in private
 * SharedPreferences on first use and returns it after that.
 */
package com.cynovio.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide state behind {@link CynoVioSdk}: the application context, the device ID, the user ID
 * and the optional policies.
 */
final class SdkManager {

    private static final String PREFERENCES_NAME = "com.cynovio.android.sdk";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SdkManager INSTANCE = new SdkManager();

    /**
     * Null until initialize runs.
     */
    private volatile Context applicationContext;
    private volatile String userId;
    private volatile List<String> optionalPolicies = Collections.emptyList();

    private SdkManager() {
    }

    static SdkManager getInstance() {
        return INSTANCE;
    }

    void initialize(Context context) {
        // Only the application context is stored, so an Activity passed in is not held by this
        // singleton.
        this.applicationContext = context.getApplicationContext();
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The ID is made once per installation (a random UUID kept in the app's preferences), so every
     * call returns the same value.
     */
    synchronized String getDeviceId(Context context) {
        // Synchronized so two concurrent first calls cannot each create and store a different
        // UUID. It reads the preferences through the context argument, not the stored one, so it
        // works even before initialize.
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so the next call in this process finds it.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Keeps a copy of the list; null clears it.
     */
    void setOptionalPolicies(List<String> policies) {
        // The unmodifiable wrapper stops readers from changing the stored list.
        this.optionalPolicies = policies == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(policies));
    }
}
