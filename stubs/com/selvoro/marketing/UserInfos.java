// Stand-in for the publisher's marketing service: the URL parameters that describe the device
// to its ad server. The service is not rebuilt here; this gives the app's package and language.
package com.selvoro.marketing;

import android.content.Context;

import java.util.Locale;

public class UserInfos {

    public static StringBuilder UserParams(Context context) {
        return new StringBuilder("app=").append(context.getPackageName()).append("&lang=").append(Locale.getDefault().getLanguage());
    }
}
