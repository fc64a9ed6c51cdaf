/*
 * Checks that IapLogger.log writes one entry to logcat at error priority under the tag Logger. The
 * entry is JSON holding the log type and message, the caller's extra fields, and common fields
 * such as the SDK version and the app's package name as appID.
 */
package velrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cynovio.android.logger.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IapLoggerTest {

    @Test
    public void logWritesTheEntryWithCommonAndCallerFieldsToLogcat() {
        // Clearing first makes the expected count of one cover only this call.
        ShadowLog.clear();
        IapLogger.getInstance(RuntimeEnvironment.getApplication())
                .log("PURCHASE", LogLevel.ERROR, "failed", Collections.<String, Object>singletonMap("task", "SETUP"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Logger");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        String msg = logs.get(0).msg;
        assertTrue(msg, msg.contains("\"logType\":\"PURCHASE\"") && msg.contains("\"logMessage\":\"failed\"")
                && msg.contains("\"task\":\"SETUP\"") && msg.contains("\"iapSdkVersion\":\"2.2.0\"")
                && msg.contains("\"appID\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\""));
    }
}
