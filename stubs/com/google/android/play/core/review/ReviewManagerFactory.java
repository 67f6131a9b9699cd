// Stand-in for Play Core (not served here): com.google.android.play.core.review.ReviewManagerFactory.
package com.google.android.play.core.review;

import android.content.Context;

/**
 * Makes the ReviewManager of an app.
 */
public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
