// Stand-in for Google Mobile Ads SDK (not served here): com.google.android.gms.ads.LoadAdError.
package com.google.android.gms.ads;

/**
 * An error about loading an ad. The stand-in's loads always succeed, so it creates none; the type
 * exists for the load callbacks' onAdFailedToLoad.
 */
public class LoadAdError extends AdError {
}
