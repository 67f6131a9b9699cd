// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter (not served here): com.google.ads.mediation.admob.AdMobAdapter.
package com.google.ads.mediation.admob;

/**
 * The AdMob adapter; its class names whose extras bundle an AdRequest carries.
 */
public class AdMobAdapter {
}
