/*
 * Animated live wallpaper that draws a drifting devil head with a snapping jaw onto a square
 * offscreen bitmap, then copies that bitmap onto the wallpaper surface, scaled to cover the
 * screen. Each frame feeds the previous image back in slightly enlarged, nudged upward and
 * darkened, so the head leaves a fading trail. DevilEngine's draw reschedules itself through a
 * Handler about every 33 ms while visible. setConfiguration runs from onCreate and again whenever
 * the settings timestamp read from C changes; it rebuilds the bitmaps, the matrices and every
 * heat-dependent tuning value. Touches and becoming visible restart the loop and push back an
 * automatic pause, after which draw stops posting frames.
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
 * Hands out a new DevilEngine per onCreateEngine call; all drawing state lives in that engine.
 */
public class AniDevil extends WallpaperService {

    /**
     * Preference key for the heat level, an integer that setConfiguration uses to scale speed,
     * tilt, trail length and transparency; HEAT_DEFAULT is used when it is unset.
     */
    static final String PREF_KEY_HEAT = "ani_devil_heat";
    static final int HEAT_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new DevilEngine();
    }

    private void log(String msg) {
        Log.d("ACDCAPP", "[DEVL] " + msg);
    }

    private class DevilEngine extends Engine {

        /**
         * Target frame period in milliseconds, used by draw when it schedules itself.
         */
        static final int IN_FRAME_DELAY = 33;

        /**
         * Number of frames the jaw takes to open fully, and again to close.
         */
        static final int JAW_FRAME_MAX = 7;

        /**
         * Random head-scale targets fall in [HEAD_SCALE_MIN, HEAD_SCALE_MAX), because they are
         * computed as min plus nextFloat times delta.
         */
        static final float HEAD_SCALE_DELTA = 0.85f;
        static final float HEAD_SCALE_MIN = 1.5f - HEAD_SCALE_DELTA;       // 0.65
        static final float HEAD_SCALE_MAX = HEAD_SCALE_MIN + HEAD_SCALE_DELTA; //1.5

        static final float JAW_SCALE_MIN = 1.0f;
        static final float JAW_SCALE_MAX = 6f / 5f; //1.2;
        static final float JAW_SCALE_DELTA = JAW_SCALE_MAX - JAW_SCALE_MIN; //0.2;


        /**
         * Base tilt bound in degrees. setConfiguration widens it by 4 degrees per heat step, so
         * heat 2 gives a range from -18 to just under 18.
         */
        static final float HEAD_TILT_MIN = -10f;
        /**
         * Feedback scales: the base is shrunk by 0.8 into bitmapTemp and blown back up by 1.28, so
         * the trail grows by 0.8 × 1.28 = 1.024 about the centre each frame.
         */
        static final float IMPLODE_SCALE = 0.8f;
        static final float EXPLODE_SCALE = 1.28f;

        /**
         * The head alternates between two states: IDLE picks new targets for one frame, and MOVING
         * interpolates toward them.
         */
        static final int HEAD_STATE_IDLE = 0;
        static final int HEAD_STATE_MOVING = 1;

        /**
         * The jaw cycles CLOSED, OPENING, OPENED, CLOSING, then CLOSED again.
         */
        static final int JAW_STATE_CLOSED = 0;
        static final int JAW_STATE_OPENING = 1;
        static final int JAW_STATE_OPENED = 2;
        static final int JAW_STATE_CLOSING = 3;

        private final Random random = new Random();
        /**
         * Shared decode options. inSampleSize is set per resolution before the decodes, so the
         * decoded bitmaps shrink together with baseLength.
         */
        private final BitmapFactory.Options opt = new BitmapFactory.Options();

        private Bitmap bitmapHead;
        private Bitmap bitmapJaw;
        /**
         * bitmapBase is the square baseLength image that everything is composed on; bitmapTemp
         * holds the shrunk copy of it that is fed back on the next frame.
         */
        private Bitmap bitmapBase;
        private Bitmap bitmapPause;
        private Bitmap bitmapTemp;

        private final Paint paintHead = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * paintExplode draws the feedback copy with filtering and near-full alpha; paintHead draws
         * both head and jaw semi-transparently so they blend into the trail.
         */
        private final Paint paintExplode = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Translucent black laid over bitmapTemp each frame so that older trail layers fade out.
         */
        private int colorErase;

        private int headWidthHalf;
        private int headHeightHalf;
        private int jawWidthHalf;

        /**
         * Side length of the square working bitmap: 1280 at full resolution, 640 otherwise.
         */
        private int baseLength;
        private int baseLengthHalf;

        /**
         * A head move lasts headMovingFrameMin frames plus a random 0 to headMovingFrameDelta-1
         * more.
         */
        private int headMovingFrameMin;
        private int headMovingFrameDelta;

        /**
         * Used as random.nextInt bounds: a new Y or scale target is picked with a chance of 1 in
         * this value per move. nextInt needs a positive bound, so each value must stay above zero.
         */
        private int changeHeadYProbability;
        private int changeHeadScaleProbability;

        /**
         * Each animated head property keeps Current (the drawn value), Old (its value when the
         * move began) and Difference (target minus Old). Current is Old plus Difference times the
         * eased progress.
         */
        private float headScaleCurrent = 1f;
        private float headScaleOld = 1f;
        private float headScaleDifference;

        private float headTiltMin;
        private float headTiltDelta;

        private float headTiltCurrent = 0;
        private float headTiltOld = 0;
        private float headTiltDifference;

        private float headXMin;
        private float headYMin;
        private float headXDelta;
        private float headYDelta;

        private float headXCurrent = 0;
        private float headXOld = 0;
        private float headXDifference;

        private float headYCurrent = 0;
        private float headYOld = 0;
        private float headYDifference;

        /**
         * Small oscillation layered over the main head motion. Distance is the full swing, Half
         * centres it on zero, and Modifier is the per-frame step of the matching phase.
         */
        private float headFloatXDistance;
        private float headFloatXModifier;
        private float headFloatXDistanceHalf;

        private float headFloatYDistance;
        private float headFloatYModifier;
        private float headFloatYDistanceHalf;

        private float headFloatAngleDelta;
        private float headFloatAngleModifier;
        private float headFloatAngleDeltaHalf;

        /**
         * Oscillation phases held in [0, 1]. They bounce between the ends, moved by the matching
         * Direction field of +1 or -1.
         */
        private float headFloatXInDecimal;
        private float headFloatYInDecimal;
        private float headFloatAngleInDecimal;

        /**
         * Vertical stretch of the jaw, from 1.0 when closed to 1.2 when open.
         */
        private float jawScaleCurrent = 1f;

        private int headState = HEAD_STATE_IDLE;
        private int jawState = JAW_STATE_CLOSED;

        private int headMovingFrameCurrent;
        private int headMovingFrameMax;

        private int jawFrameCurrent = 0;

        private int headFloatXDirection;
        private int headFloatYDirection;
        private int headFloatAngleDirection;

        /**
         * Last surface size seen by draw; -1 forces baseMatrix to be rebuilt on the next frame.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;

        /**
         * matrix is rebuilt for the head and again for the jaw on every frame; the other matrices
         * are built in setConfiguration or on a size change.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix implodeMatrix = new Matrix();
        private final Matrix explodeMatrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrixPause = new Matrix();

        private Canvas canvasBase;
        private Canvas canvasTemp;

        /**
         * Index into C.KEEP_ALIVE_TIME. The value 4 disables pausing in draw, and preview mode
         * forces it.
         */
        private int userKeepAliveTime;
        private final Handler handler;
        private final Runnable drawAnimation;

        private SurfaceHolder holder;
        private boolean visible;

        private boolean isPreview;

        /**
         * Settings timestamp recorded at the last setConfiguration; draw reloads the settings when
         * the current value differs.
         */
        private long lastTimeSettingsUpdate;
        /**
         * Elapsed-realtime millisecond mark after which draw stops scheduling frames.
         */
        private long nextPauseTime;

        private final SharedPreferences pref;

        private boolean showPaused;

        private final Resources resources;

        /**
         * Random starting directions and phases mean the float motion does not begin from the same
         * pose each time; drawAnimation wraps draw so the same Runnable can be posted and removed.
         */
        private DevilEngine() {
            super();

            resources = getResources();

            drawAnimation = this::draw;

            handler = new Handler();

            pref = getApplicationContext()
                    .getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);

            headFloatXDirection = getRandomDirection();
            headFloatYDirection = getRandomDirection();
            headFloatAngleDirection = getRandomDirection();

            headFloatXInDecimal = getRandomDecimal();
            headFloatYInDecimal = getRandomDecimal();
            headFloatAngleInDecimal = getRandomDecimal();
        }

        /**
         * Reads settings and rebuilds the bitmaps, matrices and heat-derived values. Because
         * bitmapBase is recreated, the trail restarts from black.
         */
        private void setConfiguration() {
            final int userResolution = pref.getInt("ani_global_resolution", 1);
            final int heat = pref.getInt(PREF_KEY_HEAT, HEAT_DEFAULT);

            final boolean userSmoothEdges = pref.getBoolean("ani_global_smooth_edges", true);

            // Preview forces 4, so a preview never pauses.
            userKeepAliveTime = isPreview ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);

            if (userResolution == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }
            baseLengthHalf = baseLength >> 1;

            bitmapHead = BitmapFactory.decodeResource(resources, R.drawable.ani_devil_face, opt);
            headWidthHalf = bitmapHead.getWidth() >> 1;
            headHeightHalf = bitmapHead.getHeight() >> 1;


            bitmapJaw = BitmapFactory.decodeResource(resources, R.drawable.ani_devil_jaw, opt);
            jawWidthHalf = bitmapJaw.getWidth() >> 1;

            // Default heat 2 gives moves of 70 to 89 frames; higher heat shortens them.
            headMovingFrameMin = 110 - (heat * 20);
            headMovingFrameDelta = 30 - (heat * 5);

            // A delta of -2 times the minimum spans a range symmetric about zero.
            headTiltMin = HEAD_TILT_MIN - (heat * 4);
            headTiltDelta = headTiltMin * -2;

            // Target offsets span 15% of baseLength horizontally and 25% vertically, centred on
            // zero; at 1280 this is -96 to 96 for X and -160 to 160 for Y.
            headXDelta = ((float) baseLength) * 0.15f; //192
            headYDelta = ((float) baseLength) * 0.25f; //320
            headXMin = headXDelta * -0.5f;
            headYMin = headYDelta * -0.5f;

            // At heat 2, Y changes on 1 in 15 moves and scale on 1 in 30; at heat 5 or more these
            // bounds reach zero.
            changeHeadYProbability = 25 - (heat * 5);
            changeHeadScaleProbability = 50 - (heat * 10);

            // At 1280 the X swing is 28.8 px, drawn as ±14.4. At heat 2 the step is 0.03592, so
            // one end-to-end sweep takes about 28 frames.
            headFloatXDistance = ((float) baseLength) * 0.0225f; //28.8
            headFloatXDistanceHalf = headFloatXDistance * 0.5f;
            headFloatXModifier = 0.01592f + (0.01f * (float) heat);


            headFloatYDistance = ((float) baseLength) * 0.0150f; //19.2
            headFloatYDistanceHalf = headFloatYDistance * 0.5f;
            headFloatYModifier = 0.01410f + (0.01f * (float) heat);

            // Float tilt swings ±2.5 degrees around the main tilt.
            headFloatAngleDelta = 5f;
            headFloatAngleDeltaHalf = headFloatAngleDelta * 0.5f;
            headFloatAngleModifier = 0.01130f + (0.01f * (float) heat);

            // At heat 2 the head alpha is 76, the feedback alpha 240 and the erase alpha 16. More
            // heat gives a fainter head and a slower-fading trail.
            paintHead.setAlpha(100 - (heat * 12));
            paintExplode.setAlpha(230 + (heat * 5));

            colorErase = Color.argb(28 - (heat * 6), 0, 0, 0);

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);


            // 1024 at a baseLength of 1280.
            int tempBitmapLength = (int) (((float) baseLength) * IMPLODE_SCALE);
            int tempBitmapLengthHalf = tempBitmapLength >> 1;

            log("tempBitmapLength = " + tempBitmapLength);

            bitmapTemp = Bitmap.createBitmap(tempBitmapLength, tempBitmapLength, Bitmap.Config.ARGB_8888);
            canvasTemp = new Canvas(bitmapTemp);


            // Maps the base centre to the temp centre at 0.8 scale, so a 1280 square fits exactly
            // into 1024.
            implodeMatrix.reset();
            implodeMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
            implodeMatrix.postScale(IMPLODE_SCALE, IMPLODE_SCALE);
            implodeMatrix.postTranslate(tempBitmapLengthHalf, tempBitmapLengthHalf);

            // At 1280 and heat 2 this is 2.56 px per frame, so the trail creeps upward.
            float explodeYTranslate = ((float) baseLength) * (0.001f * (float) heat);

            // Maps the temp centre back to the base centre at 1.28 scale, giving 1310.72 px, so
            // the copy slightly overflows the base edges.
            explodeMatrix.reset();
            explodeMatrix.postTranslate(-tempBitmapLengthHalf, -tempBitmapLengthHalf);
            explodeMatrix.postScale(EXPLODE_SCALE, EXPLODE_SCALE);
            explodeMatrix.postTranslate(baseLengthHalf, baseLengthHalf - explodeYTranslate);


            // baseLength may have changed, so the screen mapping must be recomputed.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            // The same paint copies base into temp and base onto the screen, so this setting
            // affects both.
            paintBase.setFilterBitmap(userSmoothEdges);
            canvasBase.drawColor(Color.BLACK);

            bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);

            // The offset is computed from the pause bitmap's width and applied to both axes.
            final int pauseTranslate = (baseLength - bitmapPause.getWidth()) >> 1;
            matrixPause.reset();
            matrixPause.postTranslate(pauseTranslate, pauseTranslate);

            // Must follow the userKeepAliveTime assignment, because it indexes with that value.
            nextPauseTime = getNextPauseTime();

            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Builds and shows one frame, then posts itself again unless paused. When it is not
         * visible or gets no canvas, it returns without posting, so only onVisibilityChanged,
         * onTouchEvent or onSurfaceChanged restarts it.
         */
        private void draw() {

            if (!visible) return;

            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            final long frameStart = SystemClock.elapsedRealtime();

            // Decided before drawing, so the final frame can carry the pause icon.
            boolean paused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;

            final Canvas canvas = holder.lockHardwareCanvas();
            if (canvas != null) {
                canvas.save();

                final int canvasWidth = canvas.getWidth();
                final int canvasHeight = canvas.getHeight();

                // Scales by the longer side so the square covers the screen. For 1080×2400 at 1280
                // the scale is 1.875, giving a 2400 px square with 660 px cut off each side
                // horizontally.
                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                    final float scale = (float) Math.max(canvasWidth, canvasHeight) / (float) baseLength;

                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;

                    baseMatrix.reset();
                    baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                    baseMatrix.postScale(scale, scale);
                    baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                }

                // Feedback runs first, then head and jaw are drawn over it, so the newest head
                // sits crisp above its trail.
                canvasBase.drawBitmap(bitmapTemp, explodeMatrix, paintExplode);

                //head moving

                switch (headState) {
                    // Picks targets and changes nothing drawn this frame. X and tilt get a new
                    // target on every move; Y and scale only by chance, and otherwise keep a zero
                    // difference.
                    case HEAD_STATE_IDLE:
                        headXOld = headXCurrent;
                        headXDifference = headXMin + (random.nextFloat() * headXDelta) - headXOld;

                        headYOld = headYCurrent;

                        if (random.nextInt(changeHeadYProbability) == 0) {
                            headYDifference = headYMin + (random.nextFloat() * headYDelta) - headYOld;
                        } else {
                            headYDifference = 0f;
                        }

                        headScaleOld = headScaleCurrent;
                        if (random.nextInt(changeHeadScaleProbability) == 0) {
                            headScaleDifference = HEAD_SCALE_MIN + (random.nextFloat() * HEAD_SCALE_DELTA) - headScaleOld;
                        } else {
                            headScaleDifference = 0f;
                        }

                        headTiltOld = headTiltCurrent;
                        headTiltDifference = headTiltMin + (random.nextFloat() * headTiltDelta) - headTiltOld;

                        headMovingFrameCurrent = 0;
                        headMovingFrameMax = headMovingFrameMin + (random.nextInt(headMovingFrameDelta));

                        headState = HEAD_STATE_MOVING;
                        break;
                    // The last frame gives k = easeInOut(1) = 1, so the values land exactly on
                    // target. At frame 35 of 70, k is 0.5 and eases to 0.5, the halfway point.
                    case HEAD_STATE_MOVING:
                        float k = ((float) (++headMovingFrameCurrent)) / ((float) headMovingFrameMax);

                        k = easeInOut(k);

                        headXCurrent = headXOld + (headXDifference * k);
                        headYCurrent = headYOld + (headYDifference * k);

                        headScaleCurrent = headScaleOld + (headScaleDifference * k);
                        headTiltCurrent = headTiltOld + (headTiltDifference * k);

                        if (headMovingFrameCurrent >= headMovingFrameMax) {
                            headState = HEAD_STATE_IDLE;
                        }
                        break;
                }


                float headFloatX;
                float headFloatY;
                float headFloatAngle;

                // Steps the phase and, on overshoot, clamps it to the end and reverses direction.
                headFloatXInDecimal = headFloatXInDecimal + (headFloatXModifier * (float) headFloatXDirection);

                if (headFloatXInDecimal < 0f) {
                    headFloatXInDecimal = 0f;
                    headFloatXDirection *= -1;
                } else if (headFloatXInDecimal > 1f) {
                    headFloatXInDecimal = 1f;
                    headFloatXDirection *= -1;
                }

                headFloatYInDecimal = headFloatYInDecimal + (headFloatYModifier * (float) headFloatYDirection);

                if (headFloatYInDecimal < 0f) {
                    headFloatYInDecimal = 0f;
                    headFloatYDirection *= -1;
                } else if (headFloatYInDecimal > 1f) {
                    headFloatYInDecimal = 1f;
                    headFloatYDirection *= -1;
                }


                // Unlike X and Y, the angle step is scaled by a random factor each frame, so the
                // sway speed varies.
                headFloatAngleInDecimal = headFloatAngleInDecimal + (headFloatAngleModifier * random.nextFloat() * (float) headFloatAngleDirection);

                if (headFloatAngleInDecimal < 0f) {
                    headFloatAngleInDecimal = 0f;
                    headFloatAngleDirection *= -1;
                } else if (headFloatAngleInDecimal > 1f) {
                    headFloatAngleInDecimal = 1f;
                    headFloatAngleDirection *= -1;
                }

                //JAW

                switch (jawState) {
                    // Starts opening with a chance of 1 in 25 per frame.
                    case JAW_STATE_CLOSED:
                        if (random.nextInt(25) == 0) {
                            jawState = JAW_STATE_OPENING;
                            jawFrameCurrent = 0;
                        }
                        break;
                    case JAW_STATE_OPENING:
                        // Frames 1 to 7 ease the scale from 1.0 up to 1.2; frame 7 gives exactly
                        // 1.2.
                        jawScaleCurrent = JAW_SCALE_MIN + easeInOut(((float) (++jawFrameCurrent)) / ((float) JAW_FRAME_MAX)) * JAW_SCALE_DELTA;

                        if (jawFrameCurrent >= JAW_FRAME_MAX) {
                            jawState = JAW_STATE_OPENED;
                        }
                        break;
                    case JAW_STATE_OPENED:
                        if (random.nextInt(25) == 0) {
                            jawState = JAW_STATE_CLOSING;
                            // Closing counts down from the maximum so the same curve runs in
                            // reverse and ends at 1.0.
                            jawFrameCurrent = JAW_FRAME_MAX;
                        }
                        break;
                    case JAW_STATE_CLOSING:
                        jawScaleCurrent = JAW_SCALE_MIN + easeInOut((float) (--jawFrameCurrent) / (float) JAW_FRAME_MAX) * JAW_SCALE_DELTA;

                        if (jawFrameCurrent <= 0) {
                            jawState = JAW_STATE_CLOSED;
                        }
                        break;
                }

                // Maps the phases to signed offsets: easeInOutQuadratic(0.25) = 0.125 gives 0.125
                // × 28.8 - 14.4 = -10.8 px.
                headFloatX = easeInOutQuadratic(headFloatXInDecimal) * headFloatXDistance - headFloatXDistanceHalf;
                headFloatY = easeInOutQuadratic(headFloatYInDecimal) * headFloatYDistance - headFloatYDistanceHalf;
                headFloatAngle = easeInOut(headFloatAngleInDecimal) * headFloatAngleDelta - headFloatAngleDeltaHalf;

                // Order: centre the head on the origin, rotate about its centre, offset, scale,
                // then move to the base centre. Because the scale comes after the offset, it also
                // scales the offset: X 96 at scale 1.5 puts the centre at 640 + 144 = 784.
                matrix.reset();
                matrix.postTranslate(-headWidthHalf, -headHeightHalf);
                matrix.postRotate(headTiltCurrent + headFloatAngle);
                matrix.postTranslate(headXCurrent + headFloatX, headYCurrent + headFloatY);
                matrix.postScale(headScaleCurrent, headScaleCurrent);
                matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                canvasBase.drawBitmap(bitmapHead, matrix, paintHead);


                //draw jaw
                matrix.reset();
                // Only X is centred, so the jaw's top edge sits on the head's centre and the
                // stretch pulls it downward. The steps after that match the head's, so the jaw
                // moves with it.
                matrix.postTranslate(-jawWidthHalf, 0);
                matrix.postScale(1f, jawScaleCurrent);
                matrix.postRotate(headTiltCurrent + headFloatAngle);
                matrix.postTranslate(headXCurrent + headFloatX, headYCurrent + headFloatY);
                matrix.postScale(headScaleCurrent, headScaleCurrent);
                matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                canvasBase.drawBitmap(bitmapJaw, matrix, paintHead);


                // The copy is taken after head and jaw are drawn, so they join next frame's trail;
                // the erase then darkens the copy.
                canvasTemp.drawBitmap(bitmapBase, implodeMatrix, paintBase);
                canvasTemp.drawColor(colorErase);

                // Drawn after the copy into temp, so the icon does not enter the feedback.
                if (paused && showPaused) {
                    canvasBase.drawBitmap(bitmapPause, matrixPause, null);
                }

                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                canvas.restore();
                // Any exception from posting is ignored so that the scheduling below still runs.
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ignored) {
                }


                long renderTime = SystemClock.elapsedRealtime() - frameStart;
                long delay = 0L;
                // Aims for a frame about every 33 ms by subtracting render time and never going
                // below 0. When render time measures 0, the delay is the full 33 ms.
                if (renderTime >= 0) {
                    delay = IN_FRAME_DELAY - renderTime;
                    if (delay < 0) delay = 0;
                }
                // Keeps at most one pending frame, since touches and visibility changes also post
                // draw.
                handler.removeCallbacks(drawAnimation);
                if (!paused) {
                    handler.postDelayed(drawAnimation, delay);
                }
            }
        }

        private float getRandomDecimal() {
            return random.nextFloat();
        }

        private int getRandomDirection() {
            return random.nextBoolean() ? 1 : -1;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Enabled so that onTouchEvent can wake a paused wallpaper.
            setTouchEventsEnabled(true);

            this.holder = surfaceHolder;
            // Set before setConfiguration, which reads it.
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
                // Gives a full keep-alive period each time the wallpaper becomes visible.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Draws at once with the new holder; the call does nothing while the engine is not
            // visible.
            this.holder = holder;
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
            // The extra post does not double the frame rate, because draw removes pending
            // callbacks before it reposts.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // Adds the entry at index userKeepAliveTime to the current elapsed-realtime
            // milliseconds.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        /**
         * S-curve with f(0) = 0, f(0.5) = 0.5 and f(1) = 1. The denominator bottoms out at 0.5
         * when t = 0.5, so it never reaches zero.
         */
        private float easeInOut(float t) {
            return (t * t) / ((2.0f * (t * t)) - (2.0f * t) + 1.0f);
        }


        /**
         * Piecewise quadratic: 2t² below 0.5 and 1 - 2(t-1)² above, so 0.25 gives 0.125 and 0.75
         * gives 0.875.
         */
        float easeInOutQuadratic(float t) {
            float result;
            float td = t * 2.0f;
            if (td < 1.0f) {
                result = t * td;
            } else {
                t = t - 1.0f;
                result = 1.0f - (2.0f * (t * t));
            }

            return result;
        }
    }
}
