/*
 * Stand-in for the Heyzap ad SDK, which no registry serves: it starts no ad service and shows
 * no ads. Only the member that the game calls is here.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {
    public static void start(Activity activity) {
    }
}
