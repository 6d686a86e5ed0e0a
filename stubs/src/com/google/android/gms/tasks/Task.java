// Stand-in for Google Play services' Task: a result or an exception, handed to the listeners once complete.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    Task() {
    }

    // 完成后回调（已完成则立即回调）
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // The listener runs at once on the calling thread, where the real Task delivers it on the
        // main thread.
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // Wraps in a plain RuntimeException, where the real Task throws
            // RuntimeExecutionException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    // 失败时抛出指定类型的异常
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Exception getException() {
        return exception;
    }

    void finish(TResult result, Exception exception) {
        List<OnCompleteListener<TResult>> pending;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.result = result;
            this.exception = exception;
            complete = true;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : pending) {
            listener.onComplete(this);
        }
    }
}
