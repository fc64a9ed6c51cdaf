/*
 * Robolectric tests of the SDK's static entry point: initialize rejecting null, a device id kept
 * in shared preferences, and debug mode raising or lowering the log threshold. The SDK keeps
 * static state across tests in one process. So setUp resets the initialized flag and the captured
 * log, and tearDown turns debug mode off again.
 */
package com.cynovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CynoVioSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // CynoVioSdk and SdkManager are process singletons: start each test uninitialized.
        ReflectionHelpers.setStaticField(CynoVioSdk.class, "initialized", false);
        // Clearing the captured log lets each test count only its own entries.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        CynoVioSdk.setDebugMode(false);
    }

    @Test
    public void initializeFailsOnNullFirstThenOnlyWarnsOnSecondCall() {
        // Before any successful call, a null application is rejected with IllegalArgumentException
        // and the flag stays false.
        try {
            CynoVioSdk.initialize(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(CynoVioSdk.isInitialized());

        CynoVioSdk.initialize(app);
        assertTrue(CynoVioSdk.isInitialized());
        assertSame(app, CynoVioSdk.getApplicationContext());

        // Once the SDK is initialized, a repeated call is ignored even with null. Nothing is
        // thrown, the first context is kept, and exactly one warning is logged under the class
        // tag.
        CynoVioSdk.initialize(null);
        assertTrue(CynoVioSdk.isInitialized());
        assertSame(app, CynoVioSdk.getApplicationContext());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CynoVioSdk");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
    }

    @Test
    public void deviceIdIsTheSameOnEveryCall() {
        // The first call creates the id, and the second must return the same value. That value is
        // also read back from the preferences file, where it is stored under device_id.
        String deviceId = CynoVioSdk.getDeviceId(app);
        assertNotNull(deviceId);
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, CynoVioSdk.getDeviceId(app));
        assertEquals(deviceId, app.getSharedPreferences("com.cynovio.android.sdk", Context.MODE_PRIVATE).getString("device_id", null));
    }

    @Test
    public void debugModeSetsLogLevelDebugOtherwiseWarn() {
        CynoVioSdk.setDebugMode(true);
        assertTrue(CynoVioSdk.isDebugMode());
        CynoVioLog.d("T", "shown");

        CynoVioSdk.setDebugMode(false);
        assertFalse(CynoVioSdk.isDebugMode());
        CynoVioLog.i("T", "hidden");
        CynoVioLog.w("T", "warned");

        // With debug mode on, the debug line is written. With it off, the info line is dropped and
        // the warning kept, so exactly two lines reach tag "T", in call order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(2, logs.size());
        assertEquals("shown", logs.get(0).msg);
        assertEquals("warned", logs.get(1).msg);
    }
}
