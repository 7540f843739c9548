/*
 * Shows a full-screen interstitial ad for one of two placements, one at start and one on return.
 * Each call builds a new ad, registers a listener and starts loading, and the ad is shown only
 * from the listener's load callback.
 */
package com.evnoto.supercamerazoom;

import android.app.Activity;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class Ads
{
    private static final String START_PLACEMENT = "scale_start";
    private static final String RETURN_PLACEMENT = "scale_return";

    public static void showInterstitial(Activity activity)
    {
        show(activity, START_PLACEMENT);
    }

    public static void showReturnInterstitial(Activity activity)
    {
        show(activity, RETURN_PLACEMENT);
    }

    // loads an interstitial and shows it once it is loaded
    private static void show(Activity activity, String placementId)
    {
        // Nothing is cached between calls, so two quick calls load and show two separate ads.
        InterstitialAd ad = new InterstitialAd(activity, placementId);
        ad.setAdListener(new InterstitialAdListener()
        {
            @Override
            public void onAdLoaded(InterstitialAd loaded)
            {
                loaded.show();
            }
        });
        // The listener is set before loading starts, so the load callback always has a listener to
        // reach.
        ad.loadAd();
    }
}
