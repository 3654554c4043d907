// Stand-in for the publisher's marketing service: its screen listing more apps, started with
// the extra CallBy. The service is not rebuilt here; this is an empty screen.
package com.selvoro.marketing;

import android.app.Activity;

public class AppList extends Activity {
}
