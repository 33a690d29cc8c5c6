/*
 * Runs a live wallpaper engine that paints a centered logo on a square off-screen bitmap each
 * frame and scales it to cover the screen. setConfiguration reads the shared preferences, decodes
 * the logo and glow bitmaps at full or half size, and derives the strike odds, the flash strength
 * and the bolt's stroke width. On each frame, draw may start a strike: newBolt fills the segment
 * array, and the strike and flash alphas are set to their peaks. Both alphas then decay
 * geometrically until they fall below 1. Touches and visibility changes restart the keep-alive
 * period and the Handler-driven frame chain.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Live wallpaper that draws a logo on black, struck now and then by a jagged bolt from the top
 * edge, with a glow at the point of impact and a fading flash over the whole screen.
 */
public class AniThunderstruck extends WallpaperService {

    /**
     * Preference keys and defaults. Lightning 2 gives strike odds of 1 in 60 per frame, and flash
     * 1 gives a peak flash alpha of 60.
     */
    static final String PREF_KEY_LIGHTNING = "ani_thunderstruck_lightning";
    static final String PREF_KEY_FLASH = "ani_thunderstruck_flash";
    static final int LIGHTNING_DEFAULT = 2;
    static final int FLASH_DEFAULT = 1;

    @Override
    public Engine onCreateEngine() {
        // Each engine keeps its own bolt, alphas, bitmaps and Handler.
        return new ThunderstruckEngine();
    }

    private void log(String msg) {
        Log.d("ACDCAPP", "[THND] " + msg);
    }

    private class ThunderstruckEngine extends Engine {

        /**
         * Target frame period in milliseconds; draw subtracts the frame's own time before posting
         * the next.
         */
        static final int IN_FRAME_DELAY = 33;

        /**
         * Segments per bolt; the bolt array holds four floats each, 64 in all.
         */
        static final int BOLT_SEGMENTS = 16;
        static final int STRIKE_ALPHA_MAX = 255;
        /**
         * Each drawn frame multiplies the strike alpha by 0.75. From 255 it stays at or above 1
         * for 20 frames (255 * 0.75^19 is about 1.08), roughly two thirds of a second.
         */
        static final float STRIKE_FADE = 0.75f;
        /**
         * Each drawn frame multiplies the flash alpha by 0.7. From 60 it is drawn for 12 frames
         * before it falls to about 0.83.
         */
        static final float FLASH_FADE = 0.7f;

        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Matrix baseMatrix = new Matrix();
        /**
         * Scratch matrix, reset and rebuilt each time the flash is drawn.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix matrixPause = new Matrix();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared by the full-screen flash and the impact glow; its alpha is set just before each
         * of those draws.
         */
        private final Paint paintGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintBolt = new Paint(Paint.ANTI_ALIAS_FLAG);

        private Bitmap bitmapBase;
        private Bitmap bitmapLogo;
        private Bitmap bitmapGlowPoint;
        private Bitmap bitmapGlowTranslucent;
        private Bitmap bitmapPause;
        private Canvas canvasBase;

        private int baseLength;
        private int baseLengthHalf;
        /**
         * -1 never matches a real canvas size, so the first frame after a reconfiguration always
         * rebuilds baseMatrix.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;

        /**
         * Bound for Random.nextInt: values run 100, 80, 60, 40 and 20 for settings 0 to 4, and a
         * strike starts when the draw is 0.
         */
        private int strikeProbability;
        /**
         * Peak flash alpha: 60 per step, so 0, 60, 120, 180 or 240.
         */
        private int flashAlphaMax;

        // each segment is four floats (x0, y0, x1, y1) as drawLines takes them
        private final float[] bolt = new float[BOLT_SEGMENTS * 4];
        /**
         * Both alphas start at 0, so nothing is drawn from the bolt array, which is still all
         * zeros, until the first strike.
         */
        private float strikeAlpha;
        private float flashAlpha;

        private SurfaceHolder holder;
        private boolean visible;
        private boolean isPreview;
        private boolean showPaused;
        private int userKeepAliveTime; // index into C.KEEP_ALIVE_TIME
        private long nextPauseTime;
        private long lastTimeSettingsUpdate;

        private final Resources resources = getResources();
        private final Handler handler = new Handler();
        private final SharedPreferences pref =
                getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);

        /**
         * A single Runnable instance, so removeCallbacks drops every pending frame.
         */
        private final Runnable drawAnimation = this::draw;

        /**
         * Colour and cap do not depend on any setting, so they are set once here. Stroke width
         * depends on baseLength and is set in setConfiguration.
         */
        private ThunderstruckEngine() {
            super();
            paintBolt.setColor(Color.WHITE);
            paintBolt.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Rebuilds all settings-derived state; called from onCreate and from draw whenever C's
         * settings stamp has moved.
         */
        private void setConfiguration() {
            final int resolutionSetting = pref.getInt("ani_global_resolution", 1);
            final int lightningSetting = pref.getInt(PREF_KEY_LIGHTNING, LIGHTNING_DEFAULT);
            final int flashSetting = pref.getInt(PREF_KEY_FLASH, FLASH_DEFAULT);
            final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", true);
            // A preview always uses keep-alive index 4, so it never pauses.
            userKeepAliveTime = isPreview ? 4 :
                    pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);

            log("lightning = " + lightningSetting + ", flash = " + flashSetting);

            // Any resolution value other than 1 decodes at half size onto a 640-pixel base.
            if (resolutionSetting == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }

            // baseLength may have changed, so the next draw must rebuild baseMatrix.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            baseLengthHalf = baseLength >> 1;
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            bitmapLogo = BitmapFactory.decodeResource(resources, R.drawable.ani_thunderstruck_logo, opt);
            // All three decodes use the same inSampleSize, so the glows keep their size relative
            // to the logo and the base.
            bitmapGlowPoint = BitmapFactory.decodeResource(resources, R.drawable.ani_thunderstruck_glow_point, opt);
            bitmapGlowTranslucent = BitmapFactory.decodeResource(resources, R.drawable.ani_thunderstruck_glow_translucent, opt);

            // A strike starts with a chance of 1 in strikeProbability per frame: about every 3 s
            // at setting 0, 2 s at the default 2 and 0.7 s at 4. Like the other wallpapers'
            // sliders, the setting must stay below 5.
            strikeProbability = (5 - lightningSetting) * 20;
            // Flash 0 never lights the screen; 4 lights it almost fully.
            flashAlphaMax = flashSetting * 60;
            // 8 pixels on a 1280 base and 4 on a 640 base, so the bolt keeps the same relative
            // thickness.
            paintBolt.setStrokeWidth(baseLength / 160f);

            paintBase.setFilterBitmap(smoothEdges);
            paintGlow.setFilterBitmap(smoothEdges);

            bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
            // Centers the pause mark, using the same offset for both axes.
            int pauseOffset = (baseLength - bitmapPause.getWidth()) >> 1;
            matrixPause.reset();
            matrixPause.postTranslate(pauseOffset, pauseOffset);
            // Restarts the keep-alive period, since that setting may have changed.
            nextPauseTime = getNextPauseTime();

            // Recorded last, once every derived value is rebuilt.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        // A zigzag from a random point on the top edge down to a random point on the logo's band.
        private void newBolt() {
            // The start x lies in the middle 60% of the width and the end x in the middle 40%.
            // endY stays within half the logo's height of the base center.
            float x = baseLength * (0.2f + 0.6f * random.nextFloat());
            float y = 0;
            float endX = baseLength * (0.3f + 0.4f * random.nextFloat());
            float endY = baseLengthHalf + (random.nextFloat() - 0.5f) * bitmapLogo.getHeight();
            // y advances evenly, so the last segment ends exactly at endY; endY 640 on a 1280 base
            // gives 40 per segment.
            float stepX = (endX - x) / BOLT_SEGMENTS;
            float stepY = endY / BOLT_SEGMENTS;
            // 51.2 pixels on a 1280 base: each step drifts by up to 25.6 either way, and the
            // drifts add up, so the path wanders before snapping to endX.
            float jitter = baseLength / 25f;
            for (int i = 0; i < BOLT_SEGMENTS; i++) {
                // Each segment starts where the previous one ended, so drawLines, which draws
                // segments separately, still shows one connected path.
                bolt[i * 4] = x;
                bolt[i * 4 + 1] = y;
                // The last segment ends exactly on the impact point.
                x = i == BOLT_SEGMENTS - 1 ? endX : x + stepX + (random.nextFloat() - 0.5f) * jitter;
                y += stepY;
                bolt[i * 4 + 2] = x;
                bolt[i * 4 + 3] = y;
            }
        }

        /**
         * Draws one frame and schedules the next. It returns without posting when invisible or
         * when no canvas can be locked, and the chain then waits for a visibility change, touch or
         * surface change.
         */
        private void draw() {
            if (!visible) return;
            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                setConfiguration();

            final long frameStart = SystemClock.elapsedRealtime();
            // keep-alive index 4 never pauses
            boolean paused = userKeepAliveTime != 4 &&
                    SystemClock.elapsedRealtime() > nextPauseTime;

            Canvas c = holder.lockHardwareCanvas();
            if (c == null) return;

            c.save();
            int canvasWidth = c.getWidth();
            int canvasHeight = c.getHeight();
            if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                // The square base covers the larger canvas side and the overflow is cropped.
                float scale = (float) Math.max(canvasWidth, canvasHeight) / baseLength;
                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;
                baseMatrix.reset();
                // Centers the base on the origin, scales it, then moves it to the canvas center; a
                // 1080 x 2400 canvas with a 1280 base gives scale 1.875.
                baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
            }

            // Cleared every frame so the fading layers do not build up.
            bitmapBase.eraseColor(Color.BLACK);

            // A strike can begin while the last one is still fading; it replaces the bolt and
            // resets both alphas to their peaks.
            if (random.nextInt(strikeProbability) == 0) {
                newBolt();
                strikeAlpha = STRIKE_ALPHA_MAX;
                flashAlpha = flashAlphaMax;
            }

            // The flash: the translucent glow stretched over the whole base, fading each frame.
            if (flashAlpha >= 1) {
                matrix.reset();
                // Stretches the glow bitmap to exactly baseLength by baseLength, whatever its
                // decoded size.
                matrix.postScale((float) baseLength / bitmapGlowTranslucent.getWidth(),
                        (float) baseLength / bitmapGlowTranslucent.getHeight());
                paintGlow.setAlpha((int) flashAlpha);
                canvasBase.drawBitmap(bitmapGlowTranslucent, matrix, paintGlow);
                flashAlpha *= FLASH_FADE;
            }

            // Drawn after the flash, so the flash lies behind the logo, and before the bolt, so
            // the bolt crosses it.
            canvasBase.drawBitmap(bitmapLogo, (baseLength - bitmapLogo.getWidth()) >> 1,
                    (baseLength - bitmapLogo.getHeight()) >> 1, paintBase);

            // The bolt and the glow at its impact point fade out over a few frames.
            if (strikeAlpha >= 1) {
                paintBolt.setAlpha((int) strikeAlpha);
                canvasBase.drawLines(bolt, paintBolt);
                paintGlow.setAlpha((int) strikeAlpha);
                // The last two floats are the final segment's end, the impact point; subtracting
                // half the glow's size centers the glow there.
                canvasBase.drawBitmap(bitmapGlowPoint,
                        bolt[bolt.length - 2] - (bitmapGlowPoint.getWidth() >> 1),
                        bolt[bolt.length - 1] - (bitmapGlowPoint.getHeight() >> 1), paintGlow);
                strikeAlpha *= STRIKE_FADE;
            }

            if (paused && showPaused) {
                canvasBase.drawBitmap(bitmapPause, matrixPause, null);
            }

            c.drawBitmap(bitmapBase, baseMatrix, paintBase);
            c.restore();
            try {
                // Any exception from posting the canvas is ignored, so scheduling still runs.
                holder.unlockCanvasAndPost(c);
            } catch (Exception ignored) {
            }
            long timeFrameSpent = SystemClock.elapsedRealtime() - frameStart;
            long delay = 0;
            // A frame taking 10 ms waits 23 ms; one taking 33 ms or more waits 0.
            if (timeFrameSpent >= 0) {
                delay = IN_FRAME_DELAY - timeFrameSpent;
                if (delay < 0) delay = 0;
            }
            // Removing pending callbacks keeps only one frame chain alive. Once paused, nothing
            // is posted until a touch or a visibility change.
            handler.removeCallbacks(drawAnimation);
            if (!paused) handler.postDelayed(drawAnimation, delay);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Touch events let onTouchEvent extend the keep-alive period. isPreview must be set
            // before setConfiguration reads it.
            setTouchEventsEnabled(true);
            holder = surfaceHolder;
            isPreview = isPreview();
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            visible = isVisible;
            // Becoming visible restarts the keep-alive period and the frame chain; hiding drops
            // pending frames.
            if (isVisible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;
            // Draws at once, so a resized surface shows a frame without waiting for the chain.
            draw();
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch posts a frame even if one is pending; the first draw to run removes the
            // other, leaving one chain.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // userKeepAliveTime is an index into C.KEEP_ALIVE_TIME.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

    } // end engine

} // end class
