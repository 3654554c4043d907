/*
 * Lists the titles from Options one per row and, on a tap, sends an ACTION_VIEW intent for the
 * link at the same position.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Lists the maker's games from Options and opens the market page of the one tapped.
public class Hub extends ListActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Options.AD_INTERN_TITLE));
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        // The position indexes the link array directly, so titles and links must stay in the same
        // order; row 1 opens AD_INTERN_LINK[1].
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.AD_INTERN_LINK[position])));
    }
}
