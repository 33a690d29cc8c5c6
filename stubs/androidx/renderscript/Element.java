// Stand-in for AndroidX RenderScript: no RenderScript runtime; the blur intrinsic blurs the bitmap in plain Java.
package androidx.renderscript;

/** Only 8-bit RGBA exists here. */
public class Element {
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
