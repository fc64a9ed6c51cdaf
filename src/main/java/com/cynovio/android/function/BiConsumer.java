/*
 * A two-value callback the SDK declares for itself; accept returns nothing.
 */
package com.cynovio.android.function;

/**
 * An operation on two values; a functional interface, so it accepts lambdas.
 */
@FunctionalInterface
public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
