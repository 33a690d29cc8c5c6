/*
 * Animates a neon tube that flickers between a lit and a dead bitmap, with bursts of sparks flying
 * out of its holder, as a live wallpaper. Each frame is composed on a square off-screen bitmap,
 * 1280 or 640 pixels a side depending on the resolution setting, and then scaled onto the hardware
 * canvas around the screen center. draw() runs on the engine's Handler and reposts itself about
 * every 33 ms until the keep-alive time runs out; a touch or becoming visible restarts the timer
 * and the loop. Settings are read in setConfiguration(), first from onCreate() and again from
 * draw() whenever C.getTimeLiveWallpaperSettingsChanged() differs from the value saved at the last
 * load.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Live wallpaper which shows neon holder.
 * The neon flickers randomly between a dead tube and a lit tube in its socket holder, and sparks fly out of
 * the holder from time to time.
 *
 * This wallpaper uses hardware acceleration. Onscreen neon is rendered in a special "Invisible Canvas",
 * which is then rendered to a "Visible canvas" with hardware acceleration.
 * Anti-aliasing is always enabled.
 *
 * Settings:
 *          Spark frequency: higher values for more sparks. Default 2.
 *          Spark size: higher values for bigger sparks. Default 2.
 */
public class AniNeonClassic extends WallpaperService {

    /**
     * Preference keys and fallback values for the two spark settings, read from the shared
     * preferences file in setConfiguration().
     */
    final static String PREF_KEY_SPARK_FREQUENCY = "ani_neon_classic_spark_frequency";
    final static int SPARK_FREQUENCY_DEFAULT = 2;
    final static String PREF_KEY_SPARK_SIZE = "ani_neon_classic_spark_size";
    final static int SPARK_SIZE_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new NeonClassicEngine();
    }

    /**
     * Holds the off-screen bitmaps, a pool of 100 reusable sparks and the pause timer that draw()
     * and the lifecycle callbacks share.
     */
    private class NeonClassicEngine extends Engine {

        private SurfaceHolder holder;
        /**
         * Kept as one Runnable object so that removeCallbacks() can cancel whatever frame is
         * pending before a new one is posted.
         */
        private final Runnable drawAnimation = this::draw;
        private final Random random = new Random();
        private final Resources resources;
        private final Handler handler;
        private Bitmap bitmapBase, bitmapNeonNormal, bitmapNeonDead, bitmapMask, bitmapPause;
        private Canvas canvasBase;
        /**
         * neonState picks the lit or the dead tube for the next frame, and visible makes draw()
         * return at once while the wallpaper is hidden.
         */
        private boolean neonState = true, visible;
        private int baseLength, userKeepAliveTime;
        private final BitmapFactory.Options opt;
        private final Paint paintBase, paintSpark;
        /**
         * sourcePoint stays at the origin, so mapping it through the launch matrix leaves a
         * spark's starting velocity in targetPoint.
         */
        private final float[] sourcePoint = {0, 0}, targetPoint = {0, 0};
        /**
         * A size of -1 never matches a real canvas, so the first draw after setConfiguration()
         * rebuilds baseMatrix.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;
        private float gravityMin, gravityDelta, sparkSpeedMax;
        private int detectionTop, detectionLeft, detectionHeight, detectionWidth, sparksProbability, sparksEachMax;
        private OneSpark[] sparks;
        private final Matrix matrix, baseMatrix, matrixPause;
        private final SharedPreferences pref;
        private long nextPauseTime, lastTimeSettingsUpdate;
        private boolean showPaused, isPreview;

        /**
         * FRAME_TIME is the target frame length in milliseconds; SPARK_COUNT_MAX sizes the pool
         * and so caps how many sparks can be alive at once.
         */
        private static final int
                FRAME_TIME = 33,
                SPARK_COUNT_MAX = 100;

        /** Area in which spark origins are picked; a spark only starts where the mask isn't white. */
        private static final int
                DETECTION_TOP = 553,
                DETECTION_BOTTOM = 870,
                DETECTION_LEFT = 677,
                DETECTION_RIGHT = 883;

        /**
         * The speed multiplier is drawn from 0.95 to 0.999 on each frame, so a spark loses between
         * 0.1% and 5% of its speed per frame.
         */
        private static final float
                SPEED_DAMPENER_MIN = 0.95f,
                SPEED_DAMPENER_DELTA = 0.049f;


        private NeonClassicEngine() {
            super();
            handler = new Handler();
            resources = getResources();
            opt = new BitmapFactory.Options();
            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBase.setColor(Color.BLACK);
            paintSpark = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintSpark.setColor(Color.rgb(255, 204, 170));
            matrix = new Matrix();
            baseMatrix = new Matrix();
            matrixPause = new Matrix();
            pref = getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
        }

        /**
         * Rebuilds every size-dependent value from the preferences, so draw() can call it again at
         * any time; all coordinates set here are in base-bitmap pixels.
         */
        private void setConfiguration() {
            // Load preferences
            int resolution = pref.getInt("ani_global_resolution", 1),
                sparkFrequency = pref.getInt(PREF_KEY_SPARK_FREQUENCY, SPARK_FREQUENCY_DEFAULT),
                sparkSize = pref.getInt(PREF_KEY_SPARK_SIZE, SPARK_SIZE_DEFAULT);
            boolean
                smoothEdges = pref.getBoolean("ani_global_smooth_edges", true);
            // Never pause in preview mode, we don't want it to stop when user selects to use it.
            userKeepAliveTime = isPreview ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);
            // Qualities and resolution
            float defaultScale;
            if (resolution == 1) {
                opt.inSampleSize = 1; baseLength = 1280; defaultScale = 1f;		// 1280x1280
            } else {
                // inSampleSize 2 makes BitmapFactory decode every drawable at half width and half
                // height, which matches the 640 base.
                opt.inSampleSize = 2; baseLength = 640; defaultScale = .5f;		// 640x640
            }
            oldCanvasWidth = oldCanvasHeight = -1;      // Forces canvas to be centered on first draw.
            bitmapBase 					= Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            bitmapNeonNormal 			= BitmapFactory.decodeResource(resources, R.drawable.ani_neon_classic_good, opt);
            bitmapNeonDead 				= BitmapFactory.decodeResource(resources, R.drawable.ani_neon_classic_bad, opt);
            bitmapMask 					= BitmapFactory.decodeResource(resources, R.drawable.ani_neon_classic_mask, opt);
            canvasBase 					= new Canvas(bitmapBase);

            // At 1280, each spark gets a gravity between 0.32 and 0.96 pixels per frame, added to
            // its fall speed on every frame.
            gravityMin 					= baseLength * .00025f;
            gravityDelta 				= baseLength * .0005f;
            paintSpark.setStrokeWidth(baseLength * .0035f);
            sparks = new OneSpark[SPARK_COUNT_MAX];

            for(int i = 0; i < sparks.length; i++) sparks[i] = new OneSpark();
            // With the default size 2 at 1280, the highest launch speed is 1280 × (0.015 + 0.0025)
            // = 22.4 pixels per frame.
            sparkSpeedMax = baseLength * (.015f + sparkSize * .00125f);
            // This is the bound passed to random.nextInt() in draw(), so the default frequency 2
            // gives a 1 in 3 chance of a burst on a frame whose sampled pixel qualifies.
            sparksProbability = 5 - sparkFrequency;
            // With the default size 2 this is 11, so a burst asks for between 11 and 21 sparks.
            sparksEachMax = 2 + (sparkSize + 1) * 3;

            paintSpark.setFilterBitmap(smoothEdges);	// Smooth edges
            paintBase.setFilterBitmap(smoothEdges);
            // At 640 the casts truncate, giving a top of 276, a height of 158, a left of 338 and a
            // width of 103.
            detectionTop				= (int) (DETECTION_TOP * defaultScale);
            detectionHeight			= (int) ((DETECTION_BOTTOM - DETECTION_TOP) * defaultScale);
            detectionLeft 				= (int) (DETECTION_LEFT * defaultScale);
            detectionWidth 			= (int) ((DETECTION_RIGHT - DETECTION_LEFT) * defaultScale);

            // Pause symbol
            bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
            int pauseOffset = (baseLength - bitmapPause.getWidth()) >> 1;     // Center the pause icon.
            matrixPause.reset();
            matrixPause.postTranslate(pauseOffset, pauseOffset);
            nextPauseTime = getNextPauseTime();
            // Saved so that draw() can notice any later settings change and reload.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {
            if(!visible) return;
            // Reload preferences if the settings were changed since the last load.
            if(C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();

            long startTime = SystemClock.elapsedRealtime();
            int canvasWidth, canvasHeight;
            float scaleFactor;
            // Once paused, the frame is still drawn, with the pause icon if enabled, but no next
            // frame is posted.
            boolean isPaused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

            // If no canvas is returned, nothing is drawn and no next frame is scheduled.
            Canvas canvasScreen = holder.lockHardwareCanvas();
            if (canvasScreen != null) {
                canvasScreen.save();
                canvasWidth = canvasScreen.getWidth();
                canvasHeight = canvasScreen.getHeight();

                if(canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {		// If device is rotated, change drawing matrix.
                    // Scaling by the longer side makes the square cover the whole screen; a
                    // 1080x2340 canvas gives 2340/1280 ≈ 1.83, and the square is cropped evenly
                    // along the shorter side.
                    scaleFactor = (float) Math.max(canvasWidth, canvasHeight) / baseLength;
                    oldCanvasWidth = canvasWidth; oldCanvasHeight = canvasHeight;
                    baseMatrix.reset();
                    baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));		// Center on (0, 0) all values.
                    baseMatrix.postScale(scaleFactor, scaleFactor);
                    baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);			// Translate to center of canvas.
                }

                // Paint base bitmap.
                canvasBase.drawBitmap(neonState ? bitmapNeonNormal : bitmapNeonDead, 0, 0, null);

                // Flashing effect, change neon state randomly.
                if(random.nextInt(10) == 0) neonState = !neonState;

                // Paint sparks in detected area
                int rx = detectionLeft + random.nextInt(detectionWidth),
                    ry = detectionTop + random.nextInt(detectionHeight);
                // A burst starts from a random point in the detection area, and only if the mask
                // pixel there isn't white and the random check passes.
                if(bitmapMask.getPixel(rx, ry) != Color.WHITE && random.nextInt(sparksProbability) == 0) {
                    // Start bursting sparks! Define how many of the available sparks will be used.
                    int sparksUsable = sparksEachMax + random.nextInt(sparksEachMax), sparksUsed = 0;
                    // Dead slots are reused in pool order; if fewer than sparksUsable are free,
                    // the burst is smaller.
                    for(OneSpark s : sparks) {
                        if(s.isAlive) continue;

                        matrix.reset();
                        // Rotating a vertical vector by a random angle gives a speed from 0 to
                        // sparkSpeedMax in any direction.
                        matrix.postTranslate(0, -random.nextFloat() * sparkSpeedMax);	// Speed range going up: -sparkSpeedMax to 0.
                        matrix.postRotate(random.nextInt(360));
                        matrix.mapPoints(targetPoint, sourcePoint);

                        s.x = rx;  s.y = ry;
                        s.oldX = s.x; s.oldY = s.y;
                        s.xSpeed = targetPoint[0];
                        s.ySpeed = targetPoint[1];
                        s.yGravityTotal = 0;
                        // A spark lives from 5 to 59 frames.
                        s.life = 5 + random.nextInt(55);
                        s.gravity = gravityMin + random.nextFloat() * gravityDelta;
                        s.isAlive = true;

                        if(++sparksUsed >= sparksUsable) break;
                    }
                }

                // Draw sparks
                for(OneSpark s : sparks) {
                    if(!s.isAlive) continue;
                    s.x += s.xSpeed;
                    // The accumulated gravity is added on top of the damped speed, so each path
                    // bends downward over time.
                    s.y += s.ySpeed + s.yGravityTotal;

                    canvasBase.drawLine(s.oldX, s.oldY, s.x, s.y, paintSpark);

                    s.xSpeed *= SPEED_DAMPENER_MIN + random.nextFloat() * SPEED_DAMPENER_DELTA;
                    s.ySpeed *= SPEED_DAMPENER_MIN + random.nextFloat() * SPEED_DAMPENER_DELTA;
                    s.yGravityTotal += s.gravity;
                    s.oldX = s.x; s.oldY = s.y;
                    s.life--;

                    // The top edge isn't checked, so sparks that fly upward end when their life
                    // runs out.
                    if(s.life <= 0 || s.x < 0 || s.x > baseLength || s.y > baseLength) s.isAlive = false;
                }

                // The pause icon is drawn after the neon and the sparks so that it sits on top of
                // them.
                if(isPaused && showPaused)  canvasBase.drawBitmap(bitmapPause, matrixPause, null);

                canvasScreen.drawBitmap(bitmapBase, baseMatrix, paintBase);
                canvasScreen.restore();								// After restore() do not rely on saved info.

                try {
                    holder.unlockCanvasAndPost(canvasScreen);		// Send canvas to render it.
                } catch(Exception e) { }

                // The delay is FRAME_TIME minus the time spent drawing, never negative, aiming at
                // about 30 frames per second; a negative elapsed time leaves the delay at 0.
                long diff = SystemClock.elapsedRealtime() - startTime;
                // For example, a 10 ms frame waits 23 ms, and a 40 ms frame waits 0 ms.
                long nextWait = 0;
                if(diff >= 0) {
                    long candidateTime = FRAME_TIME - diff;
                    if(candidateTime >= 0) nextWait = candidateTime;
                }

                // Cancels any pending frame first, so extra posts from touches, visibility changes
                // or onSurfaceChanged() don't start loops that run side by side.
                handler.removeCallbacks(drawAnimation);
                if(!isPaused) handler.postDelayed(drawAnimation, nextWait);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            this.holder = surfaceHolder;
            // Stored before setConfiguration() runs, because setConfiguration() reads it to choose
            // the keep-alive index.
            isPreview = isPreview();
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {
                // Each time the wallpaper is shown, the keep-alive countdown starts again.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // Draws once right away with the new holder so the changed surface gets a frame;
            // draw() then schedules the frames that follow.
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch pushes the pause time back and, through the post, resumes a paused loop;
            // draw() drops any duplicate pending post.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // Adds the entry of C.KEEP_ALIVE_TIME at index userKeepAliveTime to the current
            // elapsedRealtime() milliseconds.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        /**
         * Pooled spark state; oldX and oldY keep the previous position so that each frame draws
         * one line segment of the trail.
         */
        class OneSpark {
            float x, y, xSpeed, ySpeed, oldX, oldY, yGravityTotal, gravity;
            boolean isAlive = false;
            int life;
        }

    };
}
