// Stand-in for Google Mobile Ads' RewardItem (play-services-ads is not served): the reward handed to OnUserEarnedRewardListener.
package com.google.android.gms.ads.rewarded;

/**
 * Has no getAmount or getType, which the library's RewardItem declares.
 */
public interface RewardItem {}
