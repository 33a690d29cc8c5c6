// Stand-in for AndroidX RenderScript: no RenderScript runtime; the blur intrinsic blurs the bitmap in plain Java.
package androidx.renderscript;

import android.graphics.Bitmap;

/** Holds a copy of a bitmap's pixels (ARGB, not premultiplied). */
public class Allocation {
    final int width, height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Nothing native to free: the pixels are a Java array. */
    public void destroy() {
    }
}
