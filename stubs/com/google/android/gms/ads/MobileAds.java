/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it only keeps the
 * request configuration it is given.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
