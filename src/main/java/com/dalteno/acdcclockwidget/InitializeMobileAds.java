/*
 * Initializes the Mobile Ads SDK and registers C.TEST_DEVICES as test device ids. The public
 * static flag guards this so it runs only while the flag is false. Later constructions only log.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class InitializeMobileAds {

    public static boolean isMobileAdsInitialized = false;

    public InitializeMobileAds(Context context) {
        if (!isMobileAdsInitialized) {
            d("Initializing Mobile Ad");
            // The completion callback is empty, so the flag is set right after the call returns,
            // not when initialization finishes.
            MobileAds.initialize(context, initializationStatus -> {
            });

            List<String> testDeviceIds = Arrays.asList(C.TEST_DEVICES);
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build());

            isMobileAdsInitialized = true;
        } else {
            d("Mobile Ad already initialized");
        }
    }


    void d(String message) {
        Log.d("ACDCAPP", "[ADINIT] " + message);
    }
}
