// Stand-in for the native-ad template view of the ads SDK's templates: no ad is ever served, so it shows nothing.
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    /**
     * Empty here, unlike the real template view, which fills its views from the ad.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
