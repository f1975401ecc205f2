// Stand-in for the Google Mobile Ads SDK 19.x, which is not served here: only the members the app calls, and no ad network.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
