// Stand-in for the ad SDK: told when an interstitial has loaded.
package com.facebook.ads;

public interface InterstitialAdListener
{
    void onAdLoaded(InterstitialAd ad);
}
