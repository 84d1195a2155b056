// Stand-in for AdMob's AdView (ads are not served here): an empty frame that a layout inflates and that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads no ad: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
