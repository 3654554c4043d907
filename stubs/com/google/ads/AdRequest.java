// Stand-in for the AdMob SDK's ad request. AdMob is not rebuilt here.
package com.google.ads;

public class AdRequest {
}
