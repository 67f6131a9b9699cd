// Stand-in for Google Mobile Ads SDK (not served here): com.google.android.gms.ads.rewarded.RewardItem.
package com.google.android.gms.ads.rewarded;

/**
 * The reward a rewarded ad hands to OnUserEarnedRewardListener.
 */
public class RewardItem {
}
