package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AniNeonTest {

    /**
     * A spark that passes its floor is moved back to its previous y and turned upwards
     * (GAPS.md: its previous y was overwritten first, so it stayed below the floor).
     */
    @Test
    public void aSparkPastItsFloorIsMovedBackAndBounces() throws Exception {
        WallpaperHost host = new WallpaperHost(AniNeon.class, false, 640, 1280);
        // A first frame is played so the engine's sparks exist before the first one is edited.
        assertTrue(host.play(1, 33));
        Object spark = ((Object[]) getField(host.engine, "sparks"))[0];
        // With no sideways speed and no gravity, only ySpeed moves the spark, so one frame at
        // ySpeed 50 carries it from 500 past its floor at 520.
        for (String field : new String[]{"x", "oldX"}) setField(spark, field, 320f);
        for (String field : new String[]{"y", "oldY"}) setField(spark, field, 500f);
        for (String field : new String[]{"xSpeed", "yGravityTotal", "gravity"}) setField(spark, field, 0f);
        setField(spark, "ySpeed", 50f);
        setField(spark, "yBounce", 520f);
        setField(spark, "life", 50);
        setField(spark, "isAlive", true);

        assertTrue(host.play(1, 33));
        // Back at 500, the y it had before the frame, not held at the floor at 520.
        assertEquals(500f, (float) getField(spark, "y"), 0.01f);
        assertTrue((float) getField(spark, "ySpeed") < 0);
    }
}
