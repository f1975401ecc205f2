// Stand-in for the Google Mobile Ads SDK 19.x, which is not served here: only the members the app calls, and no ad network.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
