// Stand-in for Play Core (not served here): com.google.android.play.core.tasks.OnCompleteListener.
package com.google.android.play.core.tasks;

/**
 * Told when a Task completes, successfully or not.
 */
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
