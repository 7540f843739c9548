// Stand-in for the ad SDK: there is no ad network here, so nothing is set up.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds
{
    public static void initialize(Context context)
    {
    }
}
