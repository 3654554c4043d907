package com.selvoro.talking.baum.TalkingMikeMouse;

public class Options {
    
    // Slots the idle breaks pick from.
    public static final int[]       ANIMATION_IDLE                 = { 5, 8, 9, 14, 16 };
    
    // One vibration pattern per animation slot, played once each time the slot plays. The idle,
    // talking and listening slots 0-2 do not vibrate, the piano slots 18-31 only tick.
    public static final long[][]    VIBRATOR_POOL                  = {
            { 0 }, { 0 }, { 0 }, { 0, 80 }, { 0, 120 }, { 0, 60, 60, 60 }, { 0, 150 }, { 0, 40, 40, 40, 40, 40 },
            { 0, 200 }, { 0, 90 }, { 0, 60, 100, 60 }, { 0, 100 }, { 0, 50, 50, 100 }, { 0, 130 }, { 0, 70, 70, 70 },
            { 0, 110 }, { 0, 250 }, { 0, 30, 30, 30, 30, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 },
            { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 }, { 0, 30 } };
    
    // The maker's games: title, market link and image, at the same index in each.
    public static final String[]    AD_INTERN_TITLE                = { "Talking Mike Mouse Ad-Free", "Talking Mike Mouse" };
    public static final String[]    AD_INTERN_LINK                 = {
            "market://details?id=com.selvoro.talking.baum.TalkingMikeMouseAdFree",
            "market://details?id=com.selvoro.talking.baum.TalkingMikeMouse" };
    public static final int[]       AD_INTERN_POOL                 = { R.drawable.offer_adfree, R.drawable.offer_mouse };
}
