/*
 * Stand-in for Google Mobile Ads' request configuration: holds the test device ids it is made with.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public final List<String> testDeviceIds;

    public RequestConfiguration(int tagForChildDirectedTreatment, int tagForUnderAgeOfConsent,
                                String maxAdContentRating, List<String> testDeviceIds, String unused) {
        this.testDeviceIds = testDeviceIds;
    }
}
