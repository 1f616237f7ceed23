/*
 * The stub ad only ever calls onRewardedVideoAdFailedToLoad.
 */
package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ads SDK's rewarded video listener: the callbacks the app implements.
 */
public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();
}
