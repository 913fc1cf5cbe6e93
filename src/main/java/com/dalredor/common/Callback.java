package com.dalredor.common;

/**
 * Receives the result of an operation that finishes later.
 */
public interface Callback<T> {

    void onResult(T result);
}
