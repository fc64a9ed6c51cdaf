package com.cynovio.android.iap.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.cynovio.android.iap.VelreVo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Tracks whether the application is currently in the foreground or in the background.
 *
 * <p>This class uses the {@link Activity} lifecycle as the standard criterion for entering the
 * foreground or background. It considers the application to be in the foreground while at least one
 * {@code Activity} is started, and in the background otherwise.
 *
 * <h3>Prerequisite</h3>
 * <p>{@link #startTracking(Context)} must be called in {@link android.app.Application#onCreate()}.
 * If it is invoked after the first {@code Activity} has already started, the foreground transition
 * has already occurred and cannot be observed as a callback.
 *
 * <p>A {@link ForegroundChecker} implementation can be injected through the package-private
 * constructor to determine the foreground state when no activity is started.
 */
public final class AppLifecycleTracker {
    /**
     * Log tag.
     */
    private static final String TAG = "IapAppLifecycleTracker";
    /**
     * Default interval used by {@link #awaitForeground(long)} to poll the foreground state, in
     * milliseconds.
     */
    static final long DEFAULT_POLL_INTERVAL_MS = 1000L;

    /**
     * The singleton uses the process-state checker and a 1 s poll. The package-private constructor
     * lets other instances take a different checker or interval.
     */
    private static final AppLifecycleTracker INSTANCE =
            new AppLifecycleTracker(new ProcessForegroundChecker(), DEFAULT_POLL_INTERVAL_MS);

    /**
     * Guards application, startedActivityCount and inForeground. Listeners are kept outside it in
     * a copy-on-write set, so they can be added or removed during a notification without
     * ConcurrentModificationException. A listener added twice is kept once.
     */
    private final Object lock = new Object();
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Only started and stopped are counted. When one activity opens another, the new one starts
     * before the old one stops, so the count stays above 0 and no transition is reported.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(android.app.Activity activity) {
            handleActivityStarted();
        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
            handleActivityStopped();
        }

        @Override
        public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
            // nop
        }

        @Override
        public void onActivityResumed(android.app.Activity activity) {
            // nop
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) {
            // nop
        }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
            // nop
        }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) {
            // nop
        }
    };

    private final ForegroundChecker foregroundChecker;
    private final long pollIntervalMs;

    private Application application;
    private int startedActivityCount;
    private boolean inForeground;

    AppLifecycleTracker(ForegroundChecker foregroundChecker, long pollIntervalMs) {
        this.foregroundChecker = foregroundChecker;
        this.pollIntervalMs = pollIntervalMs;
    }

    /**
     * Returns the singleton instance.
     *
     * @return the instance.
     */
    public static AppLifecycleTracker getInstance() {
        return INSTANCE;
    }


    /**
     * An event is raised only when the flag was false, so repeated starts raise it once. Listeners
     * run outside the lock, so their code does not block other threads that read the state.
     */
    private void handleActivityStarted() {
        boolean enteredForeground;

        synchronized (lock) {
            startedActivityCount++;
            enteredForeground = !inForeground;
            inForeground = true;
        }

        if (enteredForeground) {
            VelreVo.d(TAG, "The application entered the foreground.");
            for (Listener listener : listeners) {
                // Each listener is isolated, so one failure neither skips the rest nor escapes
                // into the lifecycle callback.
                try {
                    listener.onEnterForeground();
                } catch (RuntimeException e) {
                    VelreVo.e(TAG, "A listener threw an exception in onEnterForeground().", e);
                }
            }
        }
    }

    private void handleActivityStopped() {
        boolean enteredBackground = false;

        synchronized (lock) {
            // Keeps the count from going negative when an activity that started before tracking
            // began is stopped. For example, tracking starts while one activity is started, and
            // its stop leaves the count at 0, not -1.
            if (startedActivityCount > 0) {
                startedActivityCount--;
            }
            // The flag check prevents a second background event. It also lets the first stop
            // report background when the initial state came from the checker.
            if (startedActivityCount == 0 && inForeground) {
                inForeground = false;
                enteredBackground = true;
            }
        }

        if (enteredBackground) {
            VelreVo.d(TAG, "The application entered the background.");
            for (Listener listener : listeners) {
                try {
                    listener.onEnterBackground();
                } catch (RuntimeException e) {
                    VelreVo.e(TAG, "A listener threw an exception in onEnterBackground().", e);
                }
            }
        }
    }

    /**
     * Returns the number of registered listeners.
     *
     * @return the number of listeners.
     */
    int listenerCount() {
        return listeners.size();
    }

    /**
     * Returns whether the application is in the background.
     *
     * @return the caller's app is in the background.
     */
    public boolean isInBackground() {
        return !isInForeground();
    }

    /**
     * Returns whether the application is in the foreground.
     *
     * @return the caller's app is in the foreground.
     */
    public boolean isInForeground() {
        // A started activity settles the answer. Otherwise the process state decides, which also
        // covers the case where tracking never started.
        synchronized (lock) {
            if (startedActivityCount > 0) {
                return true;
            }
        }
        return foregroundChecker.isInForeground();
    }

    /**
     * Returns whether the tracking of the application is already running.
     *
     * @return Lifecycle tracking has started.
     */
    public boolean isTracking() {
        // Stays false when startTracking() returned early because the context was not an
        // Application.
        synchronized (lock) {
            return application != null;
        }
    }

    /**
     * Stops lifecycle tracking.
     */
    void stopTracking() {
        Application previousApplication;
        // State is reset under the lock and callbacks are unregistered outside it. A second call
        // sees null and does nothing.
        synchronized (lock) {
            previousApplication = application;
            application = null;
            startedActivityCount = 0;
            inForeground = false;
        }

        if (previousApplication != null) {
            previousApplication.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            VelreVo.d(TAG, "Stopped tracking the application lifecycle.");
        }
    }

    /**
     * Starts tracking the application's {@link android.app.Activity} lifecycle. The caller must call
     * this method in {@link Application#onCreate()}.
     *
     * <p>The initial state is determined by the current process state. If it is called after the
     * first activity has been started, the {@code onEnterForeground()} call for the transition to the
     * foreground is omitted because the transition has already occurred.
     *
     * @param context a {@link Context}.
     */
    public void startTracking(Context context) {
        Context applicationContext = context.getApplicationContext();

        if (!(applicationContext instanceof Application)) {
            VelreVo.w(TAG, "The application context is not an Application instance. " +
                    "Activity lifecycle tracking is unavailable; process state will be used.");
            // Tracking stays off, so isInForeground() relies only on the checker from here on.
            return;
        }

        Application app = (Application) applicationContext;
        boolean initialInForeground;
        synchronized (lock) {
            // Do not start up more than once.
            if (application != null) {
                return;
            }
            application = app;
            // Activities started earlier were never seen, so the count restarts at 0. The flag
            // takes the process state, so an already-foreground process gets no enter event.
            startedActivityCount = 0;
            initialInForeground = foregroundChecker.isInForeground();
            inForeground = initialInForeground;
        }

        // Registered only after the state is set, so an immediate callback cannot be undone by the
        // reset above.
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        VelreVo.d(TAG, "Started tracking the application lifecycle. Initial state: " +
                (initialInForeground ? "foreground (no transition event will be emitted)" : "background"));
    }

    /**
     * Removes an {@link Listener} from being notified of foreground and background transitions.
     *
     * @param listener the listener.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the {@link Application.ActivityLifecycleCallbacks} instance registered with the
     * application when tracking starts.
     *
     * @return the callbacks.
     */
    Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Adds an {@link Listener} to be notified of foreground and background transitions.
     *
     * @param listener the listener.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Waits indefinitely until the application enters the foreground. If the application is already
     * running in the foreground, it returns immediately.
     *
     * <p>This method assumes that the foreground transition is delivered asynchronously by a
     * listener. It must therefore be called from a thread other than the main thread.
     *
     * @throws InterruptedException on interruptions.
     */
    public void awaitForeground() throws InterruptedException {
        awaitForeground(0L);
    }

    /**
     * Waits until the application enters the foreground or a timeout elapses.
     *
     * <p>This method must be called from a thread other than the main thread.
     *
     * @param timeoutMs the maximum waiting time, in milliseconds. The value less than or equal to
     *                  zero is the same as an infinite wait.
     * @return {@code true} if the application is in the foreground, {@code false} if the timeout
     * has elapsed.
     * @throws InterruptedException on interruptions.
     */
    public boolean awaitForeground(long timeoutMs) throws InterruptedException {
        // Fast path that avoids registering a listener.
        if (isInForeground()) {
            return true;
        }

        // Use a Semaphore with the initial number of permits equal to 0. A planted permit prevents a
        // foreground transition that occurs between a state check and its wait from being missed. The
        // foreground check occurs after the listener has been registered. A release permit remains even
        // after the listener has been removed. If a permit remains, an error will not occur because the
        // foreground state is checked after waiting.
        Semaphore semaphore = new Semaphore(0);
        Listener listener = new Listener() {
            @Override
            public void onEnterForeground() {
                semaphore.release();
            }

            @Override
            public void onEnterBackground() {
                // nop
            }
        };

        addListener(listener);
        try {
            // Long.MAX_VALUE marks an unbounded wait; it is kept when timeoutMs <= 0.
            long deadlineNanos = Long.MAX_VALUE;
            if (timeoutMs > 0L) {
                deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            }

            while (!isInForeground()) {
                // The wait always ends within one poll interval even without a release, because a
                // foreground state found only by the checker raises no event. For example, with a
                // 1000 ms interval and a 2500 ms timeout the waits are about 1000, 1000 and 500
                // ms.
                long waitMs = pollIntervalMs;
                if (deadlineNanos != Long.MAX_VALUE) {
                    // Recomputed each pass from the monotonic nanoTime, so wall-clock changes do
                    // not affect the deadline.
                    long remainingMs = TimeUnit.NANOSECONDS
                            .toMillis(deadlineNanos - System.nanoTime());
                    if (remainingMs <= 0L) {
                        return false;
                    }
                    waitMs = Math.min(waitMs, remainingMs);
                }
                // The result is ignored; the loop condition re-checks the real state, so a
                // leftover permit costs only one extra check.
                semaphore.tryAcquire(waitMs, TimeUnit.MILLISECONDS);
            }
            return true;
        } finally {
            // Runs on success, timeout and interruption alike, so the listener never outlives the
            // call.
            removeListener(listener);
        }
    }

    /**
     * Foreground and background transition listener.
     */
    public interface Listener {
        /**
         * Called when the application enters the foreground.
         */
        void onEnterForeground();

        /**
         * Called when the application enters a background.
         */
        void onEnterBackground();
    }

    /**
     * Indicates whether the current process is in the foreground regardless of the recognized
     * activity lifecycle event. Used when no activity is started and to determine the initial state
     * of tracking.
     */
    interface ForegroundChecker {
        /**
         * Returns whether the current process is in the foreground.
         *
         * @return {@code true} if the current process is in the foreground.
         */
        boolean isInForeground();
    }

    /**
     * A foreground checker that uses only the Android process state.
     */
    static final class ProcessForegroundChecker implements ForegroundChecker {
        @Override
        public boolean isInForeground() {
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            // Lower importance values mean more important, so foreground or anything above it
            // counts as foreground.
            return processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
    }
}
