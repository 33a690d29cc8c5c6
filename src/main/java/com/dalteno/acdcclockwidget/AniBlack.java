/*
 * Runs a live wallpaper engine that composes each frame on a square off-screen bitmap and scales
 * it to cover the screen, about 30 times a second. setConfiguration reads the shared preferences,
 * decodes the logo bitmaps at full or half size, and derives the steady light level and the
 * flicker odds. draw reloads that configuration whenever C's settings stamp changes. It then moves
 * the light level, paints the dark logo, the optional glow, the lit logo and the pause mark, and
 * posts itself again through the Handler. Touches and becoming visible push the pause deadline
 * forward and restart the frame chain; hiding and teardown remove pending frames.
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
 * Live wallpaper that draws a dark logo on black and lights it up like a tube on an unsteady
 * supply: the lit logo is faded in over it at a level set by the voltage, with random flickers,
 * and an optional glow around it.
 */
public class AniBlack extends WallpaperService {

    /**
     * Preference keys and defaults for this wallpaper's two settings. The default voltage 2 gives
     * a steady light of 75 + 2 * 45 = 165 and a flicker chance of 1 in 90 per frame.
     */
    static final String PREF_KEY_VOLTAGE = "ani_black_voltage";
    static final String PREF_KEY_GLOW_EFFECT = "ani_black_glow_effect";
    static final int VOLTAGE_DEFAULT = 2;
    static final boolean GLOW_EFFECT_DEFAULT = true;

    @Override
    public Engine onCreateEngine() {
        // Each engine holds its own bitmaps, Handler and light state, so a preview and the running
        // wallpaper do not share them.
        return new BlackEngine();
    }

    private void log(String msg) {
        Log.d("ACDCAPP", "[BLCK] " + msg);
    }

    private class BlackEngine extends Engine {

        /**
         * Target frame period in milliseconds; draw subtracts the time the frame itself took
         * before posting the next one.
         */
        static final int IN_FRAME_DELAY = 33;

        /**
         * The glow copy is drawn 8% larger than the lit logo, so it shows as a rim around it.
         */
        static final float GLOW_SCALE = 1.08f;
        /**
         * Fraction of the gap to the steady level that light closes each frame, so recovery is
         * exponential: from 0 toward 165 it reaches 24.75 after one frame and about 45.8 after
         * two.
         */
        static final float LIGHT_RISE = 0.15f;

        private final Random random = new Random();
        /**
         * Shared decode options; inSampleSize is set before every decode, so all bitmaps come in
         * at the same scale as the base.
         */
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        /**
         * Maps the base bitmap onto the screen canvas; it is rebuilt only when the canvas size
         * differs from the last one seen.
         */
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrixGlow = new Matrix();
        private final Matrix matrixPause = new Matrix();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintLit = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Replaced on every reconfiguration: bitmapBase is the square frame of baseLength pixels,
         * and canvasBase draws into it.
         */
        private Bitmap bitmapBase;
        private Bitmap bitmapLogo;
        private Bitmap bitmapLogoLit;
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
         * Top-left corner that centers the logo bitmaps in the base.
         */
        private int logoX;
        private int logoY;

        private boolean glowEffect;
        private int lightSteady;
        /**
         * Bound for Random.nextInt; a flicker starts when the draw is 0, so the chance per frame
         * is 1 in this value.
         */
        private int flickerProbability;
        private float light; // current alpha of the lit logo, 0..255

        private SurfaceHolder holder;
        private boolean visible;
        private boolean isPreview;
        private boolean showPaused;
        private int userKeepAliveTime; // index into C.KEEP_ALIVE_TIME
        /**
         * Time on the elapsedRealtime clock after which draw stops posting frames.
         */
        private long nextPauseTime;
        /**
         * Settings stamp from C seen at the last reconfiguration; a different stamp in draw
         * triggers a reload.
         */
        private long lastTimeSettingsUpdate;

        private final Resources resources = getResources();
        private final Handler handler = new Handler();
        private final SharedPreferences pref =
                getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);

        /**
         * A single Runnable instance, so removeCallbacks finds and drops every pending frame.
         */
        private final Runnable drawAnimation = this::draw;

        /**
         * Rebuilds everything derived from the settings; called from onCreate and from draw
         * whenever C's stamp has moved.
         */
        private void setConfiguration() {
            final int resolutionSetting = pref.getInt("ani_global_resolution", 1);
            final int voltageSetting = pref.getInt(PREF_KEY_VOLTAGE, VOLTAGE_DEFAULT);
            final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", true);
            glowEffect = pref.getBoolean(PREF_KEY_GLOW_EFFECT, GLOW_EFFECT_DEFAULT);
            // A preview always uses keep-alive index 4, so it never pauses.
            userKeepAliveTime = isPreview ? 4 :
                    pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);

            log("voltage = " + voltageSetting + ", glow = " + glowEffect);

            // Any resolution value other than 1 decodes at half size onto a 640-pixel base,
            // keeping every resource in the same proportion to the base.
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

            bitmapLogo = BitmapFactory.decodeResource(resources, R.drawable.ani_black_logo, opt);
            bitmapLogoLit = BitmapFactory.decodeResource(resources, R.drawable.ani_black_logo_lit, opt);
            logoX = (baseLength - bitmapLogo.getWidth()) >> 1;
            logoY = (baseLength - bitmapLogo.getHeight()) >> 1;

            // The glow is the lit logo again, a little larger and about its center.
            matrixGlow.reset();
            // Moves the lit logo's center to the origin, scales there, then moves it to the base
            // center, so the enlargement stays centered.
            matrixGlow.postTranslate(-(bitmapLogoLit.getWidth() >> 1), -(bitmapLogoLit.getHeight() >> 1));
            matrixGlow.postScale(GLOW_SCALE, GLOW_SCALE);
            matrixGlow.postTranslate(baseLengthHalf, baseLengthHalf);

            // Voltage 0 glows dimly (alpha 75) and rarely flickers; 4 is at full light (255) and
            // flickers about once a second. Like the other wallpapers' sliders, the setting must
            // stay below 5.
            lightSteady = 75 + voltageSetting * 45;
            // The flicker odds are 150, 120, 90, 60 and 30 for settings 0 to 4, while lightSteady
            // runs from 75 to 255 in steps of 45.
            flickerProbability = (5 - voltageSetting) * 30;

            paintBase.setFilterBitmap(smoothEdges);
            paintLit.setFilterBitmap(smoothEdges);

            // Centers the pause mark on the base, using the same offset for both axes.
            bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
            int pauseOffset = (baseLength - bitmapPause.getWidth()) >> 1;
            matrixPause.reset();
            matrixPause.postTranslate(pauseOffset, pauseOffset);
            // Restarts the keep-alive period, since the keep-alive setting may have changed.
            nextPauseTime = getNextPauseTime();

            // Recorded only after everything is rebuilt, so draw sees the new stamp once the new
            // state is in place.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Draws one frame and schedules the next. If the engine is invisible or no canvas can be
         * locked, it returns without posting, and the chain waits for a visibility change, a touch
         * or a surface change.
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
                // Centers the base on the origin, scales it, then moves it to the canvas center.
                // For example, a 1080 x 2400 canvas with a 1280 base gives scale 1.875: the base
                // becomes 2400 pixels square, and 660 pixels are cropped on each side.
                baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
            }

            // A flicker drops the light to a random level; it then rises back to the steady level.
            if (random.nextInt(flickerProbability) == 0) {
                // nextInt(lightSteady) gives 0 to lightSteady - 1, so a flicker never lands at or
                // above the steady level.
                light = random.nextInt(lightSteady);
            } else {
                light += (lightSteady - light) * LIGHT_RISE;
            }

            // Cleared each frame because the lit layers are translucent and would otherwise build
            // up from frame to frame.
            bitmapBase.eraseColor(Color.BLACK);
            canvasBase.drawBitmap(bitmapLogo, logoX, logoY, paintBase);

            if (glowEffect) {
                // The glow takes a third of the current light, so it dims and flickers with the
                // logo; at 165 it is 55.
                paintLit.setAlpha((int) light / 3);
                canvasBase.drawBitmap(bitmapLogoLit, matrixGlow, paintLit);
            }
            paintLit.setAlpha((int) light);
            // Drawn last, over the dark logo, so the dark logo shows through wherever the light is
            // low.
            canvasBase.drawBitmap(bitmapLogoLit, logoX, logoY, paintLit);

            if (paused && showPaused) {
                canvasBase.drawBitmap(bitmapPause, matrixPause, null);
            }

            // paintBase's filtering setting also smooths the scaling of the whole frame onto the
            // screen.
            c.drawBitmap(bitmapBase, baseMatrix, paintBase);
            c.restore();
            try {
                // Any exception from posting the canvas is ignored, so the scheduling below still
                // runs.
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
            // Touch events let onTouchEvent restart the keep-alive period. The preview flag must
            // be set before setConfiguration, which reads it to choose the keep-alive index.
            super.onCreate(surfaceHolder);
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
            // Becoming visible restarts the keep-alive period and the frame chain; hiding drops
            // the pending frames.
            visible = isVisible;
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
            // Each touch extends the keep-alive period and posts a frame. If a chain is already
            // pending, the first draw to run removes the other callback, so only one chain
            // remains.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        /**
         * At index 4 this adds 0, but draw never pauses at that index.
         */
        private long getNextPauseTime() {
            // userKeepAliveTime is an index into C.KEEP_ALIVE_TIME.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

    } // end engine

} // end class
