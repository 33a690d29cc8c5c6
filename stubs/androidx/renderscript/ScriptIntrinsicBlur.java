// Stand-in for AndroidX RenderScript: no RenderScript runtime; the blur intrinsic blurs the bitmap in plain Java.
package androidx.renderscript;

/** Near-gaussian blur: three box passes per axis over premultiplied ARGB, edges clamped. */
public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is accepted here, unlike AndroidX RenderScript, which throws outside 0 < radius
     * <= 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width, h = input.height, n = w * h;
        int[][] ch = new int[4][n];
        for (int i = 0; i < n; i++) {
            int p = input.pixels[i], a = p >>> 24;
            ch[0][i] = a;
            for (int c = 1; c < 4; c++) ch[c][i] = ((p >> (24 - 8 * c)) & 255) * a / 255;
        }
        // Three box passes of half-width k approximate a gaussian of sigma 0.4 * radius.
        int k = Math.max(1, Math.round(0.4f * radius));
        for (int[] plane : ch) {
            for (int pass = 0; pass < 3; pass++) {
                box(plane, w, h, k, 1, w);
                box(plane, h, w, k, w, 1);
            }
        }
        for (int i = 0; i < n; i++) {
            int a = ch[0][i], p = a << 24;
            for (int c = 1; c < 4; c++) p |= (a == 0 ? 0 : Math.min(255, ch[c][i] * 255 / a)) << (24 - 8 * c);
            output.pixels[i] = p;
        }
    }

    /** Box-blurs lines of length len (element step) lying lineStep apart, clamping at the ends. */
    private static void box(int[] a, int len, int lines, int k, int step, int lineStep) {
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int x = 0; x < len; x++) line[x] = a[base + x * step];
            int sum = 0;
            for (int x = -k - 1; x < k; x++) sum += line[Math.min(len - 1, Math.max(0, x))];
            for (int x = 0; x < len; x++) {
                sum += line[Math.min(len - 1, x + k)] - line[Math.max(0, x - k - 1)];
                a[base + x * step] = sum / (2 * k + 1);
            }
        }
    }
}
