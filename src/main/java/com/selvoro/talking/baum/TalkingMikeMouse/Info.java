/*
 * Shows the info_text string in a single TextView set as the whole content view, with no layout
 * file.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Tells how to play.
public class Info extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        final TextView textView = new TextView(this);
        textView.setText(R.string.info_text);
        setContentView(textView);
    }
}
