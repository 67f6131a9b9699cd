// Stand-in for Google Mobile Ads SDK (not served here): com.google.android.gms.ads.FullScreenContentCallback.
package com.google.android.gms.ads;

/**
 * Receives the events of a full-screen ad. As in the SDK, every method does nothing by default
 * and the app overrides the ones it needs.
 */
public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
