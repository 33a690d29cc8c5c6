/*
 * Rounded-corner image view that ignores the height spec and measures its height as 1.8 times the
 * width it is given.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.util.AttributeSet;

public class CustomWallpaperRoundedImageView extends CustomRoundedImageView {

    public CustomWallpaperRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float wallpaperScale = 1.8f;
        // For example, a width of 400 gives a height of 720.
        int height = (int) (width * wallpaperScale);
        setMeasuredDimension(width, height);
    }
}
