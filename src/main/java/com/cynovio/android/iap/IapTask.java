package com.cynovio.android.iap;

import com.cynovio.android.function.BiConsumer;

import java.util.concurrent.Callable;

/**
 * <p>
 * 상품 및 결제 처리를 하는 동작에 대한 작업입니다.
 * </p>
 *
 * @param <T> 반환 타입
 */
public abstract class IapTask<T> implements Callable<T> {

        /**
         * <p>작업 실행<p>
         *
         * @param callback 작업 결과를 전달받을 콜백
         */
        public void execute(BiConsumer<IapResult, T> callback) {
            // Runs call() on the caller's thread. Only IapException becomes a failure callback; a
            // RuntimeException escapes and the callback is never invoked.
            try {
                T result = call();
                callback.accept(IapResults.SUCCESS, result);
            } catch (IapException exception) {
                callback.accept(exception.getResult(), null);
            }
        }

        /**
         * <p>
         * 로그용 작업 이름. 하위 클래스는 고유한 의미 있는 이름을 반환할 수 있습니다.
         * </p>
         *
         * <p>
         * 기본 구현은 클래스의 simple name을 반환합니다. simple name이 없는 경우(예: 익명 클래스) "IapTask"를 반환합니다.
         * </p>
         *
         * @return 로그용 작업 이름
         */
        public String getTaskName() {
            String simpleName = this.getClass().getSimpleName();
            // Anonymous classes have an empty simple name.
            return simpleName.isEmpty() ? "IapTask" : simpleName;
        }

        @Override
        public abstract T call() throws IapException;
    }
