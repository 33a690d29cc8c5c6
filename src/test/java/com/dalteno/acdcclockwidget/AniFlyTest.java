package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AniFlyTest {

    /**
     * A fly that walked or flew past an edge is put back on it and its next step heads inside
     * (GAPS.md: each edge's headings were a quarter turn off, half of them pointing out).
     */
    @Test
    public void flyPastAnEdgeStepsBackInside() throws Exception {
        // Half resolution on a square surface: the fly may use the whole 640 x 640 base.
        FragmentLiveWallpaperTest.prefs().edit().putInt("ani_global_resolution", 0).commit();
        WallpaperHost host = new WallpaperHost(AniFly.class, false, 640, 640);
        // Each point lies one pixel past a different edge (left, right, top, bottom). i % 4 tries
        // every edge ten times while walking and ten times while flying.
        float[][] outside = {{-1, 320}, {641, 320}, {320, -1}, {320, 641}};
        for (int i = 0; i < 40; i++) {
            setField(host.engine, "flyX", outside[i % 4][0]);
            setField(host.engine, "flyY", outside[i % 4][1]);
            setField(host.engine, "flyStage", i < 20 ? 1 : 2); // walking, then flying
            assertTrue(host.play(1, 33));
            float x = getField(host.engine, "flyX"), y = getField(host.engine, "flyY");
            // The 0.01 slack lets a fly set exactly on an edge, 0 or 640, pass despite float
            // rounding.
            assertTrue("step " + i + ": " + x + ", " + y, x > -0.01f && x < 640.01f && y > -0.01f && y < 640.01f);
        }
    }
}
