// Stand-in for the AdMob SDK's banner sizes. AdMob is not rebuilt here.
package com.google.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
