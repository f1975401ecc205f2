// Stand-in for the Facebook Audience Network SDK, which is not served here: only the members the app calls, and no ad network.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner with no network behind it: it loads nothing and stays empty. */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize adSize) { super(context); }

    /** No ad is ever filled, so the banner takes no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void loadAd() {}

    public void destroy() {}
}
