// Stand-in for AndroidX RenderScript: no RenderScript runtime; the blur intrinsic blurs the bitmap in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
