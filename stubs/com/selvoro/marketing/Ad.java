// Stand-in for the publisher's marketing service: its ad banner, shown in the ad bar
// LinearLayoutMainAd. The service is not rebuilt here; this keeps Main's calls working and shows
// no ad.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class Ad {

    public Ad(Activity activity, LinearLayout linearLayout) {
    }

    public void start(int delay) {
    }

    public void stop() {
    }

    public void destroy(boolean clearCache) {
    }
}
