/*
 * Checks IapTaskExecutor: tasks passed to execute run one after another on a single background
 * thread, and each callback gets a result and a value. It also checks that shutdownNow interrupts
 * the running task and returns the ones still queued. Test tasks record their name and thread in
 * synchronized lists, because the worker thread writes them and the test thread reads them.
 */
package com.cynovio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IapTaskExecutorTest {

    /**
     * Records its name and thread when it runs; "fail" ends with an IapException.
     */
    private static IapTask<String> task(String name, List<String> runOrder, List<Thread> threads) {
        return new IapTask<String>() {
            @Override
            public String call() throws IapException {
                runOrder.add(name);
                threads.add(Thread.currentThread());
                if (name.equals("fail")) {
                    // The exception's result code reaches the callback, with null in place of a
                    // value.
                    throw IapExceptions.USER_ID_NOT_REGISTERED;
                }
                return name + "-done";
            }
        };
    }

    @Test
    public void execute_runsTasksInOrderOnOneBackgroundThreadAndReportsEachResult() throws Exception {
        IapTaskExecutor executor = new IapTaskExecutor();
        List<String> runOrder = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        List<IapResult> results = Collections.synchronizedList(new ArrayList<>());
        List<String> data = Collections.synchronizedList(new ArrayList<>());
        // One count per task, so the latch opens only after all three callbacks, the failing one
        // included, have run.
        CountDownLatch done = new CountDownLatch(3);

        for (String name : Arrays.asList("first", "fail", "third")) {
            executor.execute(task(name, runOrder, threads), (result, value) -> {
                results.add(result);
                data.add(value);
                done.countDown();
            });
        }

        // Shutdown is called only after every task has reported, so it cannot cut any of them
        // short.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdown();
        assertEquals(Arrays.asList("first", "fail", "third"), runOrder);
        // Comparing threads by identity shows that one worker ran all three tasks and that it is
        // not the test thread.
        assertSame(threads.get(0), threads.get(1));
        assertSame(threads.get(0), threads.get(2));
        assertNotSame(Thread.currentThread(), threads.get(0));
        assertTrue(results.get(0).isSuccess());
        // The middle task fails with USER_ID_NOT_REGISTERED and a null value, yet the third task
        // still runs after it.
        assertEquals(IapResult.USER_ID_NOT_REGISTERED, results.get(1).getCode());
        assertTrue(results.get(2).isSuccess());
        assertEquals(Arrays.asList("first-done", null, "third-done"), data);
    }

    @Test
    public void shutdownNow_dropsTheTasksStillWaiting() throws Exception {
        IapTaskExecutor executor = new IapTaskExecutor();
        // started ensures the first task is inside sleep before shutdownNow, so the second task is
        // still in the queue.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        List<String> runOrder = Collections.synchronizedList(new ArrayList<>());
        executor.execute(new IapTask<Void>() {
            @Override
            public Void call() throws IapException {
                started.countDown();
                try {
                    // The interrupt from shutdownNow makes sleep throw, and
                    // newInterruptedException turns that into an IapException.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    throw IapExceptions.newInterruptedException(e);
                }
                return null;
            }
        }, (result, value) -> {
            runOrder.add("blocking:" + result.getCode());
            interrupted.countDown();
        });
        executor.execute(task("waiting", runOrder, new ArrayList<>()), (result, value) -> { });
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // Exactly one queued task comes back unrun. The interrupted task's callback still runs
        // with IapResult.ERROR, and "waiting" never records itself.
        assertEquals(1, executor.shutdownNow().size());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("blocking:" + IapResult.ERROR), runOrder);
    }
}
