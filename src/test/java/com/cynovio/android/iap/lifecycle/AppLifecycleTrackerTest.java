/*
 * Checks that AppLifecycleTracker follows started activities and reports the app's foreground and
 * background state, both to listeners and to threads blocked in awaitForeground. Each test starts
 * tracking on the Robolectric application and stops it before it ends. Activities are driven
 * through ActivityController, so every lifecycle change happens on the test thread.
 */
package com.cynovio.android.iap.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTrackerTest {

    /** The process itself reports background, so only started activities count. */
    private final AppLifecycleTracker tracker = new AppLifecycleTracker(() -> false, 20L);

    @Test
    public void activities_reportForegroundAndBackgroundToListeners() {
        List<String> events = new ArrayList<>();
        tracker.addListener(new AppLifecycleTracker.Listener() {
            @Override
            public void onEnterForeground() {
                events.add("foreground");
            }

            @Override
            public void onEnterBackground() {
                events.add("background");
            }
        });
        tracker.startTracking(RuntimeEnvironment.getApplication());
        assertTrue(tracker.isTracking());
        assertTrue(tracker.isInBackground());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the first activity while the second is still started leaves the app in the
        // foreground, because the tracker turns to background only when no started activity
        // remains.
        first.pause().stop();
        assertTrue(tracker.isInForeground());
        second.pause().stop();

        assertTrue(tracker.isInBackground());
        // Two activities started and stopped, yet each listener method ran once, so listeners hear
        // only the switch between states and not each activity.
        assertEquals(Arrays.asList("foreground", "background"), events);
        tracker.stopTracking();
    }

    @Test
    public void awaitForeground_returnsOnceAnActivityStartsOrFalseOnTimeout() throws Exception {
        tracker.startTracking(RuntimeEnvironment.getApplication());
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // No activity starts during the 50 ms wait, so it ends with false; get caps the test
            // at 5 seconds should the wait never return.
            assertFalse(background.submit(() -> tracker.awaitForeground(50L)).get(5, TimeUnit.SECONDS));

            Future<Boolean> waiting = background.submit(() -> tracker.awaitForeground(5000L));
            // Sleeping 100 ms and then finding the future not done shows the wait really blocks
            // while nothing is started.
            Thread.sleep(100);
            assertFalse(waiting.isDone());
            Robolectric.buildActivity(Activity.class).setup();

            assertTrue(waiting.get(5, TimeUnit.SECONDS));
            // Both waits, the timed-out one and the answered one, leave no listener behind on the
            // tracker.
            assertEquals(0, tracker.listenerCount());
        } finally {
            // Ends the waiting thread and the tracking even when an assertion above fails.
            background.shutdownNow();
            tracker.stopTracking();
        }
    }
}
