/*
 * Runs an animated wallpaper. Each frame it builds the picture on an offscreen square bitmap and
 * then scales that square onto the surface. The picture is the neon image, randomly switched
 * between a normal and a dead version. On it go bursts of sparks thrown from six fixed points,
 * which fall under gravity and bounce, plus optional flash images and a pause image. A Handler
 * re-posts draw about 30 times a second. setConfiguration must run, from onCreate, before the
 * first draw, since it builds the bitmaps and the spark pool. Once the keep-alive time passes, the
 * loop stops posting until a touch or a visibility change restarts it.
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
 * Live wallpaper that draws a neon image flickering between two states, with sparks thrown from
 * fixed points that fall, bounce once per floor hit and vanish when their life runs out or they
 * leave the image.
 */
public class AniNeon extends WallpaperService {

    static final String PREF_KEY_SPARK_FREQUENCY = "ani_neon_spark_frequency";
    static final String PREF_KEY_SPARK_SIZE = "ani_neon_spark_size";

    static final int SPARK_FREQUENCY_DEFAULT = 2;
    static final int SPARK_SIZE_DEFAULT = SPARK_FREQUENCY_DEFAULT;

    public Engine onCreateEngine() {
        return new NeonEngine();
    }

    private class NeonEngine extends Engine {

        /**
         * Integer division gives 33 ms per frame.
         */
        private static final int IN_FRAME_DELAY = 1000 / 30;

        /**
         * Points are in full-resolution 1280-pixel coordinates and are multiplied by globalScale
         * when used, so {636,578} becomes (318,289) at half resolution.
         */
        private final int[][] SPARK_START = { {636,578}, {700,578}, {714,654}, {660,728}, {586,822}, {590,698} };
        private int sparkStartLength;

        private float globalScale;

        private int sparksEachMax;
        private int sparksProbability;

        /**
         * Each frame, each speed component is multiplied by a random factor in [0.95, 0.999).
         */
        private static final float SPEED_DAMPENER_MIN = 0.95f;
        private static final float SPEED_DAMPENER_DELTA = 0.049f;
        private float gravityMin;
        private float gravityDelta;
        private float sparkSpeedMax;

        /**
         * Every spark gets its own floor height in [1140, 1299] at full scale, scaled by
         * globalScale.
         */
        private static final int SPARK_BOUNCE_Y_MIN = 1140;
        private static final int SPARK_BOUNCE_Y_DELTA = 160;
        private int sparkYBounceMin;
        private int sparkYBounceDelta;

        /**
         * A fixed pool that is reused; when every spark is alive, new bursts make fewer sparks or
         * none.
         */
        private static final int SPARK_COUNT_MAX = 100;
        private OneSpark[] sparks;

        /**
         * Index into C.KEEP_ALIVE_TIME; the value 4 also stops draw from ever pausing.
         */
        private int userKeepAliveTime;

        private final Resources resources = AniNeon.this.getResources();
        private final Handler handler = new Handler();
        /**
         * A single Runnable instance, so that removeCallbacks matches what post and postDelayed
         * queued.
         */
        private final Runnable drawAnimation = this::draw;
        private final SharedPreferences pref = AniNeon.this.getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
        private SurfaceHolder holder;

        private Bitmap bitmapBase, bitmapNeonNormal, bitmapNeonDead, bitmapFlash, bitmapPause;
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private int baseLength;

        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintSpark = new Paint(Paint.ANTI_ALIAS_FLAG);

        private boolean visible;
        private Canvas canvasBase;
        private boolean flashOn = false;
        private boolean neonState = true;
        private final Random random = new Random();
        /**
         * Mapping this origin through the spawn matrix yields the matrix's translation, which
         * becomes the spark's velocity.
         */
        private final float[] sourcePoint = {0f,0f};
        private final float[] targetPoint = {0f,0f};
        /**
         * Set when a point emits a burst, and cleared once its flash is drawn.
         */
        private boolean[] isPointLit;
        private int flashLengthHalf;
        /**
         * The value -1 forces draw to rebuild baseMatrix on its first frame and after each
         * reconfiguration.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrixPause = new Matrix();
        private long lastTimeSettingsUpdate;
        private long nextPauseTime;
        private boolean showPaused;
        private boolean isPreview;

        private NeonEngine() {
            paintBase.setColor(Color.BLACK);
            paintSpark.setColor(0xFFFFCCAA);
        }

        /**
         * Reads the preferences and rebuilds every size-dependent value, bitmap and spark. A
         * resolution setting of 1 selects the 1280 square; any other value decodes at inSampleSize
         * 2 into a 640 square with half-scaled coordinates.
         */
        private void setConfiguration() {

            int globalResolution = pref.getInt("ani_global_resolution", 1);
            int sparkFrequency = pref.getInt(PREF_KEY_SPARK_FREQUENCY, SPARK_FREQUENCY_DEFAULT);
            int sparkSize = pref.getInt(PREF_KEY_SPARK_SIZE, SPARK_SIZE_DEFAULT);
            boolean smooth = pref.getBoolean("ani_global_smooth_edges", true);
            // Preview always uses 4, so a preview never pauses.
            userKeepAliveTime = isPreview ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);

            if (globalResolution == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                globalScale = 1;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
                globalScale = 0.5f;
            }

            // baseLength may have changed, so the next draw must recompute the surface matrix.
            oldCanvasWidth = oldCanvasHeight = -1;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            bitmapNeonNormal = BitmapFactory.decodeResource(resources, R.drawable.ani_neon_4, opt);
            bitmapNeonDead = BitmapFactory.decodeResource(resources, R.drawable.ani_neon_4_dead, opt);
            bitmapFlash = BitmapFactory.decodeResource(resources, R.drawable.ani_neon_3_flash, opt);

            canvasBase = new Canvas(bitmapBase);

            // At baseLength 1280, each spark's per-frame gravity falls between 0.32 and 0.96
            // pixels.
            gravityMin = baseLength * 0.00025f;
            gravityDelta = baseLength * 0.0005f;
            paintSpark.setStrokeWidth(baseLength * 0.0035f);

            sparks = new OneSpark[SPARK_COUNT_MAX];
            for (int i = 0; i < SPARK_COUNT_MAX; i++) {
                sparks[i] = new OneSpark();
            }

            // With sparkSize 2 at 1280: 1280 * (0.0025 + 0.015) = 22.4 pixels per frame at most.
            sparkSpeedMax = baseLength * (0.00125f * sparkSize + 0.015f);
            // With frequency 2 this is 300, so each point fires with chance 1/300 per frame.
            sparksProbability = 500 - (100 * sparkFrequency);
            // With sparkSize 2 this is 3 * 5 + 2 = 17, so a burst makes 17 to 33 sparks.
            sparksEachMax = (1 + sparkSize) * 5 + 2;

            sparkYBounceMin = (int) (SPARK_BOUNCE_Y_MIN * globalScale);
            sparkYBounceDelta = (int) (SPARK_BOUNCE_Y_DELTA * globalScale);

            sparkStartLength = SPARK_START.length;
            isPointLit = new boolean[sparkStartLength];
            for (int i = 0; i < sparkStartLength; i++) {
                isPointLit[i] = false;
            }

            // Half the flash width, used to center the flash on its point.
            flashLengthHalf = bitmapFlash.getWidth() >> 1;
            // Flashes are drawn only when sparkSize is above 2.
            flashOn = sparkSize > 2;

            paintSpark.setFilterBitmap(smooth);
            paintBase.setFilterBitmap(smooth);

            bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
            // Subtraction binds tighter than the shift, so this is (baseLength - width) / 2, which
            // centers the pause image in the square.
            int pauseOffset = baseLength - bitmapPause.getWidth() >> 1;
            matrixPause.reset();
            matrixPause.postTranslate(pauseOffset, pauseOffset);

            nextPauseTime = getNextPauseTime();

            // Stored so draw can tell when the settings stamp changes.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Renders one frame and schedules the next. It rebuilds the configuration first when the
         * value from C.getTimeLiveWallpaperSettingsChanged differs from the stored one. If
         * lockCanvas returns null, nothing is drawn and no next frame is posted.
         */
        private void draw() {
            if (!visible) {
                return;
            }

            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            long frameStart = SystemClock.elapsedRealtime();
            // Past nextPauseTime this frame is the last one: it is drawn, but no next frame is
            // scheduled.
            boolean isPaused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

            Canvas canvas = null;

            canvas = holder.lockCanvas();
            if (canvas != null) {

                canvas.save();

                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();

                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {

                    // Scaling by the longer side makes the square cover the whole surface. A
                    // 1080x2340 canvas at 1280 gets a scale of about 1.83, so the sides are
                    // cropped.
                    float baseScale = (float) Math.max(canvasWidth, canvasHeight) / baseLength;

                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;
                    baseMatrix.reset();
                    // Move the square's center to the origin, scale it, then move it to the canvas
                    // center.
                    baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                    baseMatrix.postScale(baseScale, baseScale);
                    baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                }

                canvasBase.drawBitmap(neonState ? bitmapNeonNormal : bitmapNeonDead, 0, 0, null);
                // There is a one in ten chance each frame to toggle the state; the toggle shows on
                // the next frame.
                if (random.nextInt(10) == 0) {
                    neonState = !neonState;
                }

                for (int i = 0; i < sparkStartLength; i++) {
                    if (random.nextInt(sparksProbability) == 0) {
                        // The burst size lies between sparksEachMax and 2 * sparksEachMax - 1.
                        int sparksEach = sparksEachMax + random.nextInt(sparksEachMax);
                        int sparksMade = 0;
                        // Only dead sparks are reused; the scan stops when the burst is complete
                        // or the pool runs out.
                        for (OneSpark spark : sparks) {
                            if (!spark.isAlive) {

                                matrix.reset();
                                // An upward vector of random length up to sparkSpeedMax, rotated
                                // by a random whole number of degrees, gives a random direction.
                                matrix.postTranslate(0, -sparkSpeedMax * random.nextFloat());
                                matrix.postRotate(random.nextInt(360));
                                matrix.mapPoints(targetPoint, sourcePoint);

                                spark.x = SPARK_START[i][0] * globalScale;
                                spark.y = SPARK_START[i][1] * globalScale;
                                spark.oldX = spark.x;
                                spark.oldY = spark.y;
                                spark.xSpeed = targetPoint[0];
                                spark.ySpeed = targetPoint[1];
                                spark.yGravityTotal = 0;
                                spark.yBounce = sparkYBounceMin + random.nextInt(sparkYBounceDelta);
                                // The spark lives 5 to 59 frames.
                                spark.life = 5 + random.nextInt(55);
                                spark.gravity = gravityMin + gravityDelta * random.nextFloat();
                                spark.isAlive = true;

                                if (++sparksMade >= sparksEach) {
                                    break;
                                }
                            }
                        }
                        // The point is marked even if no spark could be spawned.
                        isPointLit[i] = true;
                    }
                }

                for (OneSpark spark : sparks) {
                    if (!spark.isAlive) {
                        continue;
                    }

                    spark.x += spark.xSpeed;
                    // Gravity builds up in its own total, so the damping below slows only the
                    // launch speed, not the fall.
                    spark.y += spark.ySpeed + spark.yGravityTotal;
                    canvasBase.drawLine(spark.oldX, spark.oldY, spark.x, spark.y, paintSpark);

                    spark.xSpeed *= SPEED_DAMPENER_MIN + random.nextFloat() * SPEED_DAMPENER_DELTA;
                    spark.ySpeed *= SPEED_DAMPENER_MIN + random.nextFloat() * SPEED_DAMPENER_DELTA;

                    spark.yGravityTotal += spark.gravity;

                    spark.oldX = spark.x;

                    // On passing its floor, y goes back to the previous position and oldY keeps
                    // the below-floor point, so the next line starts there. The new speed is half
                    // the combined fall, reversed: ySpeed 2 with total gravity 6 gives -4.
                    if (spark.y > spark.yBounce) {
                        float newY = spark.oldY;
                        spark.oldY = spark.y;
                        spark.y = newY;

                        spark.ySpeed = -0.5f * (spark.ySpeed + spark.yGravityTotal);
                        spark.yGravityTotal = 0;
                    } else {
                        spark.oldY = spark.y;
                    }

                    spark.life--;

                    // There is no check at the top edge, so a spark above the image lives until
                    // its life ends.
                    if (spark.life <= 0 || spark.x < 0 || spark.x > baseLength || spark.y > baseLength) {
                        spark.isAlive = false;
                    }
                }

                if (flashOn) {
                    // Flashes are drawn after the sparks, so they cover them.
                    for (int i = 0; i < SPARK_START.length; i++) {
                        if (isPointLit[i]) {
                            matrix.reset();
                            matrix.postTranslate(
                                    SPARK_START[i][0] * globalScale - flashLengthHalf,
                                    SPARK_START[i][1] * globalScale - flashLengthHalf);
                            canvasBase.drawBitmap(bitmapFlash, matrix, null);
                            isPointLit[i] = false;
                        }
                    }
                }

                if(isPaused && showPaused) {
                    canvasBase.drawBitmap(bitmapPause, matrixPause, null);
                }

                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                canvas.restore();
                // A failure to post is ignored, and scheduling still runs.
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ex) {}

                long loopDelay = 0;
                long frameTime = SystemClock.elapsedRealtime() - frameStart;

                // Aims for about 30 frames per second; a frame that took at least 33 ms is
                // rescheduled at once.
                if (frameTime >= 0) {
                    loopDelay = IN_FRAME_DELAY - frameTime;
                    if (loopDelay < 0) {
                        loopDelay = 0;
                    }
                }

                // Removing first keeps a single chain of frames, since touch and visibility also
                // post draw.
                handler.removeCallbacks(drawAnimation);
                // While paused the loop stays stopped until onTouchEvent or onVisibilityChanged
                // posts again.
                if (!isPaused) {
                    handler.postDelayed(drawAnimation, loopDelay);
                }
            }
        }

        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            holder = surfaceHolder;
            // Must be set before setConfiguration, which picks the keep-alive value from it.
            isPreview = isPreview();
            setConfiguration();
        }

        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            this.visible = visible;
            if (visible) {
                // Becoming visible restarts the keep-alive period.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // Drawing at once applies the new size, because draw rebuilds the matrix when the
            // canvas dimensions differ.
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        public void onTouchEvent(MotionEvent event) {
            // Any touch extends the keep-alive period and restarts a paused loop.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // Current elapsed time plus the C.KEEP_ALIVE_TIME entry at userKeepAliveTime.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        /**
         * Mutable spark state; oldX and oldY hold the previous position, so each frame draws the
         * line moved along.
         */
        class OneSpark {
            float x;
            float y;
            float oldX;
            float oldY;
            float xSpeed;
            float ySpeed;
            float yGravityTotal;
            float gravity;
            float yBounce;
            int life;
            boolean isAlive = false;
        }
    }
}
