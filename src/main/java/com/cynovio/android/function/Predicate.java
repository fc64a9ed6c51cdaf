/*
 * A one-value test the SDK declares for itself. It has a single abstract method, so lambdas fit it
 * even without the annotation.
 */
package com.cynovio.android.function;

/**
 * A test on one value.
 */
public interface Predicate<T> {
    boolean test(T t);
}
