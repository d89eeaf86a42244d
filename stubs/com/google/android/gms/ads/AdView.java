// Stand-in for Google Mobile Ads' AdView (ad services are not rebuilt): a banner slot, declared
// in layouts, that never gets an ad and so stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
