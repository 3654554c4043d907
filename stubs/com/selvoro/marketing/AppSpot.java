// Stand-in for the publisher's marketing service: an app promotion shown on an ImageView. The
// service is not rebuilt here; the view keeps the image the layout gives it.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.ImageView;

public class AppSpot {

    public AppSpot(Activity activity, ImageView imageView, String category) {
    }

    public void start(int delay) {
    }

    public void stop() {
    }
}
