/*
 * Stand-in for Google Mobile Ads' request configuration, made with the app's test device ids; with
 * no ad service behind it, it keeps nothing.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public RequestConfiguration(int tagForChildDirectedTreatment, int tagForUnderAgeOfConsent,
                                String maxAdContentRating, List<String> testDeviceIds, String unused) {
    }
}
