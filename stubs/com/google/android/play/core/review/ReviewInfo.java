// Stand-in for Play Core (not served here): com.google.android.play.core.review.ReviewInfo.
package com.google.android.play.core.review;

/**
 * The permission to show one in-app review flow, got from ReviewManager.requestReviewFlow.
 */
public class ReviewInfo {
}
