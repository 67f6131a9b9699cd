// Stand-in for Play Core (not served here): com.google.android.play.core.tasks.Task.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an asynchronous Play Core call. The stand-in's calls succeed at once, so each
 * task is complete and successful when made; listeners are called on the main thread, as in
 * Play Core.
 */
public class Task<ResultT> {

    private final ResultT result;

    private Task(ResultT result) {
        this.result = result;
    }

    /**
     * A task that completed successfully with the given result.
     */
    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * The listener is kept by nobody: a successful task never calls it.
     */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
