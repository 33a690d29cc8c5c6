// Stand-in for the Google Mobile Ads SDK: no ad is ever served; loads fail through the callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
