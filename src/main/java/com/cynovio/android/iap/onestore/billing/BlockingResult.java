package com.cynovio.android.iap.onestore.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.IapResult;

/**
 * Blocks the thread to return the result.
 *
 * @param <T> The type of data.
 */
final class BlockingResult<T> {
    /**
     * Guards result and data, because set() and get() run on different threads.
     */
    private final Object lock = new Object();
    private final long timeoutMillis;
    private IapResult result;
    private T data;

    /**
     * Constructs with default.
     */
    BlockingResult() {
        this(0);
    }

    /**
     * Constructs with timeout.
     *
     * @param timeoutMillis Timeout milliseconds or 0 for no timeout.
     */
    BlockingResult(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Sets the result and notifies the thread is ready to return the result.
     *
     * @param result Result.
     * @param data   Response data.
     */
    void set(@NonNull IapResult result, @Nullable T data) {
        synchronized (lock) {
            this.result = result;
            this.data = data;
            lock.notifyAll();
        }
    }

    /**
     * Returns the data. If the result is not present, the thread will be blocked.
     *
     * @return The response data.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    @Nullable
    T get() throws BillingException, InterruptedException {
        synchronized (lock) {
            while (result == null) {
                // With the default timeout of 0 it waits again after a wake-up without set(). A
                // timed wait ends once; if result is still null then, NO_RESPONSE is thrown below.
                lock.wait(timeoutMillis);
                if (timeoutMillis > 0) {
                    break;
                }
            }

            if (result == null) {
                throw new BillingException(BillingResults.NO_RESPONSE);
            }

            // Failure results become exceptions, so a returned value always came with a success
            // result. The data itself may still be null.
            if (result.isFailure()) {
                throw new BillingException(result);
            }

            return data;
        }
    }
}
