/*
 * Checks that BlockingResult.get keeps waiting through a wake-up that brings no result and returns
 * the value once set is called. get runs on its own thread through a FutureTask, and the test
 * reaches the private lock by reflection.
 */
package com.cynovio.android.iap.onestore.billing;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BlockingResultTest {

    @Test
    public void getWaitsOnAfterAWakeUpThatCameWithoutAResult() throws Exception {
        BlockingResult<String> holder = new BlockingResult<>();
        Field lockField = BlockingResult.class.getDeclaredField("lock");
        lockField.setAccessible(true);
        Object lock = lockField.get(holder);
        FutureTask<String> getter = new FutureTask<>(holder::get);
        Thread thread = new Thread(getter);
        thread.start();
        awaitState(thread, Thread.State.WAITING);

        // A wake-up that no set() caused, as the JVM may give.
        synchronized (lock) {
            lock.notifyAll();
        }
        Thread.sleep(100);
        awaitState(thread, Thread.State.WAITING);
        holder.set(BillingResults.SUCCESS, "details");

        assertEquals("details", getter.get(5, TimeUnit.SECONDS));
    }

    /**
     * Also stops when the thread has ended, so a get that returned early cannot leave this loop
     * spinning.
     */
    private static void awaitState(Thread thread, Thread.State state) throws InterruptedException {
        while (thread.getState() != state && thread.isAlive()) {
            Thread.sleep(10);
        }
    }
}
