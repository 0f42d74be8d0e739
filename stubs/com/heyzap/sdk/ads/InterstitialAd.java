/*
 * Stand-in for the Heyzap ad SDK's interstitial, which no registry serves: it shows no ads and
 * only counts and logs the places where the game would show one.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {
    public static int displayed = 0;

    public static void display(Activity activity) {
        displayed++;
        System.out.println("Interstitial ad (stand-in): none shown");
    }
}
