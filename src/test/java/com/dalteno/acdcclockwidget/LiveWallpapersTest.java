package com.dalteno.acdcclockwidget;

import static com.dalteno.acdcclockwidget.FragmentLiveWallpaperTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collection;

/** Each live wallpaper's engine run as the system runs it (WallpaperHost), on a 640 x 1280 surface. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpapersTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // These are the eleven services Screens' live job accepts by simple name.
        return Arrays.asList(new Object[][]{{AniDevil.class}, {AniHellsBells.class}, {AniDancingHorns.class},
                {AniFly.class}, {AniHighVoltage.class}, {AniBlackIce.class}, {AniThunderstruck.class},
                {AniFlame.class}, {AniBlack.class}, {AniNeon.class}, {AniNeonClassic.class}});
    }

    private final Class<? extends WallpaperService> service;

    public LiveWallpapersTest(Class<? extends WallpaperService> service) {
        this.service = service;
    }

    /** The pause image, two white bars on a dark disc, at the surface's centre. */
    static boolean pauseShown(Bitmap surface) {
        // On 640 x 1280 this samples (320, 664) for the gap and (288, 664) for the left bar.
        int x = surface.getWidth() / 2, y = surface.getHeight() / 2 + 24;
        int bar = surface.getPixel(x - 32, y), gap = surface.getPixel(x, y);
        // The bar must have every RGB channel at 0xF0 or above, and the gap every channel below
        // 0x80. Alpha is masked out.
        return (bar & 0xF0F0F0) == 0xF0F0F0 && (gap & 0x808080) == 0;
    }

    /** Frames of the full base, smoothed, by default; the saved half resolution without smoothing once the settings say they changed. */
    @Test
    public void drawsFramesAndRereadsSavedSettings() throws Exception {
        WallpaperHost host = new WallpaperHost(service, false, 640, 1280);
        assertTrue(host.play(3, 33));
        assertEquals(3, host.frames);
        int first = host.surface.getPixel(0, 0);
        boolean uniform = true;
        // Every 16th pixel is sampled. One colour everywhere would mean nothing real was drawn.
        for (int y = 0; y < 1280; y += 16) for (int x = 0; x < 640; x += 16) uniform &= host.surface.getPixel(x, y) == first;
        assertFalse(uniform);
        // The base is 1280 wide and drawn scaled onto the 640-wide surface. Resolution 0 halves it
        // to 640.
        assertEquals(1280, host.drawn.getWidth());
        assertTrue(host.smooth);

        prefs().edit().putInt("ani_global_resolution", 0).putBoolean("ani_global_smooth_edges", false).commit();
        C.setLiveWallpaperSettingsChanged();
        assertTrue(host.play(2, 33));
        assertEquals(640, host.drawn.getWidth());
        assertFalse(host.smooth);
        // The count runs on across both plays: 3 + 2.
        assertEquals(5, host.frames);
    }

    /** Keep-alive index 0 is 10 s: then a last frame with the pause image, and no more until shown again or touched. */
    @Test
    public void pausesAfterKeepAliveAndWakesWhenShownOrTouched() throws Exception {
        prefs().edit().putInt("ani_global_keep_alive", 0).commit();
        WallpaperHost host = new WallpaperHost(service, false, 640, 1280);
        // 3 x 33 + 9800 = 9899 ms, just under the 10 s, so no pause image yet.
        assertTrue(host.play(3, 33) && host.play(1, 9800));
        assertFalse(pauseShown(host.surface));
        // 200 ms more reaches 10099 ms, past 10 s, and the pause frame is drawn.
        assertTrue(host.play(1, 200));
        assertTrue(pauseShown(host.surface));
        assertFalse(host.play(1, 33));

        // Hiding and showing again restarts the keep-alive from zero.
        host.show(false);
        host.show(true);
        assertTrue(host.play(3, 33) && host.play(1, 9800));
        assertTrue(host.play(1, 300));
        assertFalse(host.play(1, 33));

        int frames = host.frames;
        host.touch();
        assertTrue(host.play(3, 33));
        // A touch resumes drawing: exactly three more frames posted.
        assertEquals(frames + 3, host.frames);
        assertFalse(pauseShown(host.surface));
    }

    /** A preview never pauses, whatever the keep-alive; nor does keep-alive index 4 ("never"). */
    @Test
    public void neverPausesInPreviewOrOnNever() throws Exception {
        for (int keepAlive : new int[]{0, 4}) {
            prefs().edit().putInt("ani_global_keep_alive", keepAlive).commit();
            // The preview uses index 0, the shortest keep-alive, so it not pausing shows the
            // preview overrides it. Index 4 runs as a real wallpaper.
            WallpaperHost host = new WallpaperHost(service, keepAlive == 0, 640, 1280);
            // 400 s passes index 0's 10 s many times over.
            assertTrue(host.play(1, 33) && host.play(1, 400_000) && host.play(2, 33));
            assertFalse(pauseShown(host.surface));
            // Both hosts share the main looper, so the first engine is hidden before the second
            // one plays.
            host.show(false);
        }
    }
}
