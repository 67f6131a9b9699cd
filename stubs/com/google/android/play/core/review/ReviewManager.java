// Stand-in for Play Core (not served here): com.google.android.play.core.review.ReviewManager.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Starts the in-app review. requestReviewFlow always grants a ReviewInfo; launchReviewFlow
 * completes successfully, as Play Core does whether or not the user rated.
 */
public class ReviewManager {

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.forResult(null);
    }
}
