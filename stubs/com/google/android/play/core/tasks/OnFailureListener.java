// Stand-in for Play Core (not served here): com.google.android.play.core.tasks.OnFailureListener.
package com.google.android.play.core.tasks;

/**
 * Told when a Task fails.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
