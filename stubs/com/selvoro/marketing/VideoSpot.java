// Stand-in for the publisher's marketing service: a video promotion shown on an ImageView. The
// service is not rebuilt here; the view keeps the image the layout gives it.
package com.selvoro.marketing;

import android.widget.ImageView;

public class VideoSpot {

    public VideoSpot(ImageView imageView) {
    }

    public void start() {
    }
}
