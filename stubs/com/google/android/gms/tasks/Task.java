/*
 * Stand-in for Google Play services' Task: the result of an asynchronous call. The stand-ins
 * complete it with setResult or setException; its listeners run on the main looper, also when
 * they are added after completion.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /**
     * In Play services this factory is on Tasks, and setResult and setException are on
     * TaskCompletionSource, not on Task.
     */
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    public void setResult(TResult result) {
        complete(result, null);
    }

    public void setException(Exception e) {
        complete(null, e);
    }

    private void complete(TResult result, Exception e) {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = e;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toCall) {
            post(listener);
        }
    }

    private void post(final OnCompleteListener<TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // Play services throws RuntimeExecutionException, a subclass of RuntimeException,
            // while this stub throws a plain RuntimeException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    /**
     * This stub ignores the activity. Play services removes the listener when that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.isSuccessful()) {
                    listener.onSuccess(task.getResult());
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.getException() != null) {
                    listener.onFailure(task.getException());
                }
            }
        });
    }
}
