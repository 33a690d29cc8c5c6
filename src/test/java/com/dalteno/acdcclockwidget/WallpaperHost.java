package com.dalteno.acdcclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Does the system's part for a live wallpaper under Robolectric (BUILD-NOTES.md, "Robolectric as
 * the host"): starts the service, attaches its engine as a wallpaper or a preview, gives it a
 * surface over a bitmap, shows it, runs its clock and main looper frame by frame, and touches it.
 */
class WallpaperHost {
    final Bitmap surface;
    final WallpaperService.Engine engine;
    /** Frames posted to the surface; the bitmap the engine last drew onto it and whether filtered. */
    int frames;
    Bitmap drawn;
    boolean smooth;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    WallpaperHost(Class<? extends WallpaperService> service, boolean preview, int width, int height) throws Exception {
        engine = Robolectric.setupService(service).onCreateEngine();
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // The wrapper is allocated without running any constructor, so every field keeps its
        // default except those set below.
        Object wrapper = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        // The engine's isPreview() reads this flag on the wrapper it is attached to.
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Only this drawBitmap overload updates drawn and smooth; the other overloads draw without
        // recording.
        Canvas canvas = new Canvas(surface) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn = bitmap;
                smooth = paint != null && paint.isFilterBitmap();
                super.drawBitmap(bitmap, matrix, paint);
            }
        };
        // Unlisted methods return false or null. One returning another primitive type would throw
        // NullPointerException on unboxing.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                        case "lockHardwareCanvas":
                            // The same canvas is handed out every time, so the surface keeps the
                            // last frame drawn.
                            return canvas;
                        case "unlockCanvasAndPost":
                            frames++;
                            return null;
                        case "getSurfaceFrame":
                            return new Rect(0, 0, width, height);
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // The order is the system's: create, surface size, then visible.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        show(true);
    }

    void show(boolean visible) {
        engine.onVisibilityChanged(visible);
    }

    /**
     * Runs n frames, each after ms of the clock; false if the engine stopped posting them. The
     * engines measure a frame's time on SystemClock, which stands still while one draws, so they
     * post the next frame with no delay: looper.idle() would never return.
     */
    boolean play(int n, long ms) {
        for (int i = 0; i < n; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            // An empty queue means the engine posted no next frame: it paused or stopped.
            if (looper.isIdle()) return false;
            // Only one task runs per frame, because the engines repost at once and idle() would
            // never return.
            looper.runOneTask();
        }
        return true;
    }

    /** A tap; the system delivers it only to a wallpaper window that setTouchEventsEnabled(true) made touchable. */
    void touch() {
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        // The tap is dropped, as the system would drop it, unless touch events were enabled.
        if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) return;
        long now = SystemClock.uptimeMillis();
        // Down and up land at the surface centre, 50 ms apart.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
    }
}
