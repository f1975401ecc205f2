// Stand-in for the Facebook Audience Network SDK, which is not served here: only the members the app calls, and no ad network.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {}
}
