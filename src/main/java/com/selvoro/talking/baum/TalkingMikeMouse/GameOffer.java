/*
 * Rotates an ImageView through the entries of Options' parallel link and image arrays, and opens
 * the shown entry's link when the view is tapped. play starts a Timer whose task posts each step
 * to a Handler, so the view changes on the looper of the thread that called play; the first step
 * runs at once. offerShown is shared by the step and the click listener, and stop relies on play
 * having set timer.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

// Shows the maker's other games from Options on an ImageView, one after another, and opens the
// market page of the one shown when it is tapped.
public class GameOffer {
    
    private static final int        OFFER_INTERVAL                 = 20000;
    
    private final ImageView         imageView;
    private Timer                   timer;
    /**
     * -1 makes the first step land on index 0: (-1 + 1) % 2 = 0.
     */
    private int                     offerShown                     = -1;
    
    public GameOffer(ImageView imageView) {
        
        this.imageView = imageView;
        imageView.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.AD_INTERN_LINK[offerShown])));
            }
        });
    }
    
    public void play() {
        
        // The Handler binds to the calling thread's looper; the Timer's own thread only posts to
        // it and never touches the view.
        final Handler handler = new Handler();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        
                        // This app's own link is skipped.
                        do {
                            // Run as this package, entry 1's link ends with the package name, so
                            // each step from 0 goes to 1, skips it and wraps back to 0, keeping
                            // entry 0 shown. The loop ends only if some link does not end with the
                            // package name.
                            offerShown = (offerShown + 1) % Options.AD_INTERN_POOL.length;
                        } while (Options.AD_INTERN_LINK[offerShown].endsWith(imageView.getContext().getPackageName()));
                        imageView.setImageResource(Options.AD_INTERN_POOL[offerShown]);
                        imageView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 0, OFFER_INTERVAL);
    }
    
    public void stop() {
        
        timer.cancel();
        imageView.setVisibility(View.GONE);
    }
}
