// Stand-in for Google Mobile Ads SDK (not served here): com.google.android.gms.ads.initialization.InitializationStatus.
package com.google.android.gms.ads.initialization;

/**
 * The state the ads SDK reports once initialize has finished.
 */
public class InitializationStatus {
}
