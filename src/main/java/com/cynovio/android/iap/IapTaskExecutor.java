package com.cynovio.android.iap;

import android.os.SystemClock;

import com.cynovio.android.function.BiConsumer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class IapTaskExecutor {

    private static final String LOG_TAG = "IapTaskQueue";

    private final AtomicInteger taskSequence = new AtomicInteger();
    private final AtomicInteger waitingCount = new AtomicInteger();

    private final ExecutorService executor;
    private volatile String runningTaskName;

    public IapTaskExecutor() {
        // One worker thread runs tasks one at a time in submission order, which is what lets
        // runningTaskName hold a single name.
        this(Executors.newSingleThreadExecutor());
    }

    /**
     * <p>
     * 로그 출력용 결과 표기입니다.
     * </p>
     *
     * @param result 작업 결과
     * @return 성공이면 "SUCCESS", 실패이면 결과 코드를 포함한 표기
     */
    private static String resultLabel(IapResult result) {
        return result.isSuccess() ? "SUCCESS" : "FAILURE(code=" + result.getCode() + ")";
    }

    /**
     * <p>
     * 내부 비동기 작업 실행기
     * </p>
     *
     * @param executor 비동기 작업 동작을 위한 실행 객체
     */
    IapTaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * <p>
     * IapTask 를 실행합니다.
     * </p>
     *
     * @param task     실행 작업
     * @param callback 콜백 결과 처리 함수
     * @param <T>      반환 타입
     */
    public <T> void execute(IapTask<T> task, BiConsumer<IapResult, T> callback) {
        TaskRecord record = enqueue(task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                record.start();

                // One-element arrays let the anonymous consumer record what it saw, since captured
                // locals must be effectively final.
                final IapResult[] deliveredResult = new IapResult[1];
                final boolean[] callbackThrew = new boolean[1];

                try {
                    task.execute(new BiConsumer<IapResult, T>() {
                        @Override
                        public void accept(IapResult result, T data) {
                            deliveredResult[0] = result;
                            try {
                                // A throw from the caller's consumer is flagged so the outer catch
                                // can tell it apart from a failure of the task itself.
                                callback.accept(result, data);
                            } catch (RuntimeException e) {
                                callbackThrew[0] = true;
                                throw e;
                            }
                        }
                    });
                    IapResult delivered = deliveredResult[0];
                    // NO_RESULT means task.execute returned without invoking the consumer.
                    record.finish(delivered != null ? resultLabel(delivered) : "NO_RESULT");
                } catch (RuntimeException e) {
                    if (callbackThrew[0]) {
                        record.finish(resultLabel(deliveredResult[0]) + " but CONSUMER_FAILED(" + e + ")");
                    } else {
                        record.finish("FAILED(" + e + ")");
                    }
                    // Rethrown after logging so the failure still reaches the executor thread.
                    throw e;
                }
            }
        });
    }

    /**
     * <p>
     * 실행기를 종료합니다. 이미 등록된 작업은 실행되며, 새 작업은 받지 않습니다.
     * </p>
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * <p>
     * 실행기를 즉시 종료합니다. 실행 중인 작업의 중단을 시도하며, 대기 중인 작업은 실행되지 않습니다.
     * </p>
     *
     * @return 실행하기 위해 대기 중이던 작업 목록
     * @see IapTaskExecutor#shutdown()
     */
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }


    /**
     * <p>
     * IapTask 를 등록합니다.
     * 등록 결과를 반환합니다.
     * </p>
     *
     * @param task 실행 작업
     * @param <T>  반환 타입
     * @return 작업 결과 Future
     */
    public <T> Future<T> submit(IapTask<T> task) {
        TaskRecord record = enqueue(task);
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                record.start();
                try {
                    // Calls call() directly, bypassing IapTask.execute. An IapException surfaces
                    // from Future.get wrapped in ExecutionException.
                    T result = task.call();
                    record.finish("SUCCESS");
                    return result;
                } catch (IapException e) {
                    record.finish(resultLabel(e.getResult()));
                    throw e;
                } catch (RuntimeException e) {
                    record.finish("FAILED(" + e + ")");
                    throw e;
                }
            }
        });
    }

    private TaskRecord enqueue(IapTask<?> task) {
        String taskId = "#" + taskSequence.incrementAndGet() + " " + task.getTaskName();
        // Incremented at enqueue and decremented in TaskRecord.start, so it counts tasks queued
        // but not yet started.
        int waitingBefore = waitingCount.getAndIncrement();
        String running = runningTaskName;
        VelreVo.d(LOG_TAG, "[Task Queue] " + taskId + " enqueued "
                + "(waiting=" + waitingBefore + ", running=" + (running != null ? running : "none") + ")");
        return new TaskRecord(taskId);
    }

    private final class TaskRecord {
        private final String name;
        /**
         * Taken on the enqueuing thread. elapsedRealtime is monotonic, so the waited and ran times
         * ignore wall-clock changes.
         */
        private final long enqueuedAt = SystemClock.elapsedRealtime();
        private long startedAt;

        TaskRecord(String name) {
            this.name = name;
        }

        void start() {
            startedAt = SystemClock.elapsedRealtime();
            int waitingAfter = waitingCount.decrementAndGet();
            runningTaskName = name;
            long waitedMs = startedAt - enqueuedAt;
            VelreVo.d(LOG_TAG, "[Task Queue] " + name + " started "
                    + "(waited " + waitedMs + " ms, waiting=" + waitingAfter + ")");
        }

        void finish(String statusAndCode) {
            // Cleared before the next task's start sets it again, so enqueue logs "none" between
            // tasks.
            runningTaskName = null;
            long ranMs = SystemClock.elapsedRealtime() - startedAt;
            int waitingAfter = waitingCount.get();
            VelreVo.d(LOG_TAG, "[Task Queue] " + name + " finished " + statusAndCode
                    + " (ran " + ranMs + " ms, waiting=" + waitingAfter + ")");
        }
    }
}
