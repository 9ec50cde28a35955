/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: starting it and setting
 * its request configuration do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
