/*
 * Stand-in for Play Games' AnnotatedData: a loaded result. The stand-in's answers always come
 * from the server, never from a stale cache.
 */
package com.google.android.gms.games;

/**
 * Play Games' AnnotatedData also answers isStale(); this stub has no such method.
 */
public class AnnotatedData<T> {

    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
