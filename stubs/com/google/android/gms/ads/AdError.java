// Stand-in for Google Mobile Ads SDK (not served here): com.google.android.gms.ads.AdError.
package com.google.android.gms.ads;

/**
 * An error about an ad. The stand-in never fails to show an ad, so it creates none; the type
 * exists for FullScreenContentCallback.onAdFailedToShowFullScreenContent.
 */
public class AdError {
}
