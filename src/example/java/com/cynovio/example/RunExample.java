/*
 * Drives ExampleActivity to completion under Robolectric. The test creates the activity through
 * setup, then pumps the main looper until the activity finishes or 30 seconds pass. Afterwards it
 * tears the activity down, prints every log line tagged ExampleActivity.TAG, and asserts that the
 * activity finished.
 */
package com.cynovio.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs {@link ExampleActivity} under Robolectric (the Android host here) and prints its log lines:
 * mvn -B test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < deadline) {
            // Idling runs the callbacks queued on the main looper. The short sleep between passes
            // keeps the loop from spinning while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.tag + ": " + item.msg);
        }
        // Checked after the logs are printed, so a timeout still shows how far the example got.
        assertTrue("the example did not finish in time", controller.get().isFinishing());
    }
}
