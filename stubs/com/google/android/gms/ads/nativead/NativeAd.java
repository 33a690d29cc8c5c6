// Stand-in for the Google Mobile Ads SDK: no ad is ever served; loads fail through the callbacks.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
