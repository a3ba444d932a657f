// Stand-in for Facebook Audience Network: a banner. No ad network exists here, so loadAd shows a
// small "Ad" placeholder text of the banner's height; destroy clears it.
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    /**
     * placementId is ignored here, while the Audience Network AdView uses it to choose which ad to
     * request.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
        setText("Ad");
    }

    public void destroy() {
        setText("");
    }
}
