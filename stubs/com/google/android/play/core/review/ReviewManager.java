// Stand-in for Play Core (not served here): com.google.android.play.core.review.ReviewManager.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the in-app review. requestReviewFlow always grants a ReviewInfo; launchReviewFlow
 * records the flow it shows and completes successfully, as Play Core does whether or not the
 * user rated.
 */
public class ReviewManager {

    private static final List<ReviewInfo> launchedFlows = new ArrayList<>();

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    /**
     * Shows no review dialog, unlike Play Core; it only records reviewInfo.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        synchronized (launchedFlows) {
            launchedFlows.add(reviewInfo);
        }
        return Task.forResult(null);
    }

    public static List<ReviewInfo> getLaunchedFlows() {
        synchronized (launchedFlows) {
            return new ArrayList<>(launchedFlows);
        }
    }
}
