/*
 * Stand-in for Google Play services' Task, part of the Firebase stand-in: an operation that has
 * already ended. Listeners run on the main looper, as they do on a device; one added with an
 * Activity is skipped once that activity is destroyed.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public boolean isSuccessful() { return failure == null; }

    public T getResult() {
        if (failure != null) throw new IllegalStateException(failure);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed()) listener.onComplete(this);
        });
        return this;
    }
}
