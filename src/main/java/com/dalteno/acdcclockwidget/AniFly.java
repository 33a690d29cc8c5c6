/*
 * Animates a live wallpaper in which a fly walks, idles and flies over a scene while a face's iris
 * turns toward it and the eye closes when the fly comes near. setConfiguration reads the
 * preferences, decodes the bitmaps into a square off-screen bitmap of side baseLength, and scales
 * every layout constant to that size. Each draw call advances the fly and eye state machines,
 * paints the layers into that bitmap, scales it onto the surface and reposts itself through the
 * Handler about every 33 ms. Reposting stops once the keep-alive deadline passes; visibility and
 * touch events set a new deadline and restart the loop.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
 * Each engine from onCreateEngine keeps its own bitmaps, timers and animation state.
 */
public class AniFly extends WallpaperService {

    /**
     * Read in setConfiguration. Higher values make walking and flying likelier and raise the
     * per-frame take-off chance.
     */
    static final String PREF_KEY_FLY_AGGRESSIVENESS =
            "ani_fly_fly_aggressiveness";
    static final int AGGRESSIVENESS_DEFAULT = 2;

    /**
     * Read in setConfiguration. Higher values shorten the frames between iris re-aims and lower
     * the chance of looking straight ahead.
     */
    static final String PREF_KEY_EYE_NERVOUSNESS =
            "ani_fly_eye_nervousness";
    static final int EYE_NERVOUSNESS_DEFAULT = 2;

    private class FlyEngine extends Engine {

        /**
         * Positions and sizes are in the full-resolution 1280-pixel base space. setConfiguration
         * multiplies them by 0.5 when the half-resolution setting is active.
         */
        static final int EYE_BALL_X = 535;
        static final int EYE_BALL_Y = 435;
        static final int EYE_BLINK_COUNTER_MAX = 5;
        static final int EYE_BLINK_PROBABILITY = 70;
        static final int EYE_SWITCH_TARGET_COUNTDOWN_MAX = 5;
        static final int EYE_SWITCH_TARGET_PROBABILITY = 50;
        static final int EYE_THREAT_COUNTER_MAX = 25;
        static final int FACE_X = 410;
        static final int FACE_Y = 328;
        static final int FLY_STAGE_FLY = 2;
        static final int FLY_STAGE_IDLE = 0;
        static final int FLY_STAGE_WALK = 1;
        /**
         * Target frame period in milliseconds, about 30 frames per second; draw subtracts its own
         * run time from it.
         */
        static final int IN_FRAME_DELAY = 33;
        static final int IRIS_SHIFT_RADIUS = 16;
        static final int IRIS_X = 580;
        static final int IRIS_Y = 486;
        /**
         * The zone spans 200 by 200 units from (478, 378) to (678, 578) at full resolution. While
         * the fly is inside it, the eye stays closed.
         */
        static final int NO_FLY_ZONE_LENGTH = 200;
        static final int NO_FLY_ZONE_X = 478;
        static final int NO_FLY_ZONE_Y = 378;

        private boolean visible;
        private boolean isPreview;
        /**
         * Side of the square off-screen bitmap: 1280 at full resolution, 640 at half.
         */
        private int baseLength;
        private int baseLengthHalf;
        private int flyStage;
        private boolean flyWalk1 = true;
        private float flyX;
        private float flyY;
        /**
         * Bounds where the fly may walk or fly, recomputed in draw so they match the part of the
         * base bitmap the current canvas shows.
         */
        private float flyXMax;
        private float flyXMin;
        private float flyYMax;
        private float flyYMin;
        private float flyAngle;
        private int faceX;
        private int faceY;
        private int eyeBallX;
        private int eyeBallY;
        private int irisX;
        private int irisY;
        private int irisLengthHalf;
        private int noFlyZoneX1;
        private int noFlyZoneY1;
        private int noFlyZoneX2;
        private int noFlyZoneY2;
        private int eyeClosedXModifier;
        private int flyWidthHalf;
        private int flyHeightHalf;
        private float flyWalkDistanceMin;
        private float flyWalkDistanceDelta;
        private float flyFlyDistanceMax;
        private float flyFlyHeight;
        private int irisShiftRadius;
        private boolean onEyeShut;
        private boolean onEyeClosed;
        private boolean onLookingFront;
        /**
         * Percentage chance that a target switch makes the iris look straight ahead instead of at
         * the fly.
         */
        private int eyeLookingFrontThreshold;
        private boolean eyeCanSwitchTarget = true;
        private int eyeSwitchTargetCountdown;
        private int eyeClosedCounter;
        private int irisUpdateFrameCounterMax;
        private int irisUpdateFrameCounter;
        private Bitmap bitmapFlyFly;
        private Bitmap bitmapFlyWalk1;
        private Bitmap bitmapFlyWalk2;
        private Bitmap bitmapBase;
        private Bitmap bitmapWall;
        private Bitmap bitmapFace;
        private Bitmap bitmapEyeBall;
        private Bitmap bitmapIris;
        private Bitmap bitmapPause;
        private final Random random = new Random();
        private final Matrix baseMatrix = new Matrix();
        private Canvas canvasBase;
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Rotating and translating the origin in flyPointSource through matrix yields the fly's
         * step offset in flyPointTarget.
         */
        private final float[] flyPointSource = new float[] {0, 0};
        private final float[] flyPointTarget = new float[] {0, 0};
        private int flyAggressiveness;
        private int userKeepAliveTime;
        private boolean showPaused;
        private float irisAngle = 0;
        /**
         * -1 never equals a real canvas size, so the next draw rebuilds baseMatrix and the fly
         * bounds.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private final android.graphics.Matrix matrix = new android.graphics.Matrix();
        private final android.graphics.Matrix matrixPause = new android.graphics.Matrix();
        /**
         * A single Runnable instance lets removeCallbacks cancel exactly the frames this engine
         * posted.
         */
        private final Runnable drawAnimation = this::draw;
        private final Resources resources = AniFly.this.getResources();
        private SurfaceHolder holder;
        private final Handler handler = new Handler();
        private long nextPauseTime;
        private final SharedPreferences pref = AniFly.this.getApplicationContext()
                .getSharedPreferences(
                        "acdcclockwidget_v2.0",
                        Context.MODE_PRIVATE
                );
        private long lastTimeSettingsUpdate;

        private FlyEngine() {
        }

        /**
         * Rebuilds all bitmaps and resets the fly and eye state. It runs at creation and whenever
         * draw sees a new settings timestamp.
         */
        private void setConfiguration() {

            int globalResolution = pref.getInt("ani_global_resolution",
                    1);

            int eyeNervousness = pref.getInt(
                    PREF_KEY_EYE_NERVOUSNESS,
                    EYE_NERVOUSNESS_DEFAULT
            );

            flyAggressiveness = pref.getInt(
                    PREF_KEY_FLY_AGGRESSIVENESS,
                    AGGRESSIVENESS_DEFAULT
            );

            boolean globalSmoothEdges = pref.getBoolean(
                    "ani_global_smooth_edges",
                    true
            );

            showPaused = pref.getBoolean(
                    "ani_global_show_paused",
                    true
            );

            // The preview always uses 4, and draw never pauses when the value is 4.
            userKeepAliveTime = isPreview
                    ? 4
                    : pref.getInt
                    (
                            "ani_global_keep_alive",
                            2
                    );

            float factor;

            // Resolution 1 decodes drawables at full size. Any other value halves them through
            // inSampleSize, and factor scales the constants to match. For example, EYE_BALL_X 535
            // × 0.5 = 267.5, which becomes 267 after the int cast.
            if (globalResolution == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                factor = 1.0f;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
                factor = 0.5f;
            }

            // baseLength may have changed, so the next draw is forced to recompute the canvas
            // mapping.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            baseLengthHalf = baseLength >> 1;
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength,
                    Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            // LOAD ALL BITMAPS
            bitmapFlyFly = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_fly_fly, opt);
            bitmapFlyWalk1 = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_fly_walk_1, opt);
            bitmapFlyWalk2 = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_fly_walk_2, opt);
            bitmapWall = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_wall, opt);
            bitmapFace = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_face, opt);
            bitmapEyeBall = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_eyeball, opt);
            bitmapIris = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_fly_iris, opt);

            // PREP VARIABLES
            onEyeShut = false;
            onEyeClosed = false;
            onLookingFront = true;

            faceX = (int) (FACE_X * factor);
            faceY = (int) (FACE_Y * factor);
            eyeBallX = (int) (EYE_BALL_X * factor);
            eyeBallY = (int) (EYE_BALL_Y * factor);
            irisX = (int) (IRIS_X * factor);
            irisY = (int) (IRIS_Y * factor);
            irisShiftRadius = (int) (IRIS_SHIFT_RADIUS * factor);

            // When the eye is closed, the face is drawn shifted left by half its bitmap width.
            eyeClosedXModifier = bitmapFace.getWidth() >> 1;
            irisLengthHalf = bitmapIris.getWidth() >> 1;
            irisUpdateFrameCounter = 0;
            // With nervousness 2, this gives 20 frames between iris re-aims and a 50% look-front
            // threshold. Values of 6 or more make the maximum 0 or below, so the iris re-aims
            // every frame.
            irisUpdateFrameCounterMax = 30 - eyeNervousness * 5;
            d("irisUpdateFrameCounterMax = " + irisUpdateFrameCounterMax);
            eyeLookingFrontThreshold = 80 - eyeNervousness * 15;
            d("eyeLookingFrontThreshold = " + eyeLookingFrontThreshold);
            flyStage = FLY_STAGE_IDLE;
            flyAngle = random.nextFloat() * 360;
            flyXMin = 0;
            flyXMax = baseLength;
            flyYMin = 0;
            flyYMax = baseLength;
            flyX = flyY = baseLengthHalf;

            final int flyWidth = bitmapFlyFly.getWidth();
            final int flyHeight = bitmapFlyFly.getHeight();

            flyWidthHalf = flyWidth >> 1;
            flyHeightHalf = flyHeight >> 1;
            // At baseLength 1280, a walk step is 6.4 to 12.8 units and a flight step 51.2. The
            // flying sprite is also drawn 25.6 units higher.
            flyWalkDistanceMin = baseLength * 0.005f;
            flyWalkDistanceDelta = baseLength * 0.01f - flyWalkDistanceMin;
            flyFlyDistanceMax = baseLength * 0.04f;
            flyFlyHeight = baseLength * 0.02f;

            final int noFlyZoneLength = (int) (NO_FLY_ZONE_LENGTH * factor);

            noFlyZoneX1 = (int) (NO_FLY_ZONE_X * factor);
            noFlyZoneY1 = (int) (NO_FLY_ZONE_Y * factor);
            // The zone is a square, so both far edges add the same scaled length.
            noFlyZoneX2 = noFlyZoneX1 + noFlyZoneLength;
            noFlyZoneY2 = noFlyZoneY1 + noFlyZoneLength;

            calculateIrisAngle();

            paintBase.setFilterBitmap(globalSmoothEdges);

            bitmapPause = BitmapFactory.decodeResource(resources,
                    R.drawable.ani_pause, opt);

            // Offsetting by half the leftover space centres the pause icon in the base bitmap.
            final int pauseOffset = (baseLength - bitmapPause.getWidth()) >> 1;
            matrixPause.reset();
            matrixPause.postTranslate(pauseOffset, pauseOffset);

            nextPauseTime = getNextPauseTime();

            // The stored timestamp lets draw detect a later settings change and reload.
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {

            // Frames that arrive after the engine becomes hidden do nothing and are not reposted.
            if (!visible) return;

            // Reloading here puts new settings into effect without recreating the engine.
            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                setConfiguration();

            long frameStartTime = SystemClock.elapsedRealtime();
            // A keep-alive value of 4 means never pause; any other value pauses after
            // nextPauseTime.
            boolean paused = userKeepAliveTime != 4
                        && SystemClock.elapsedRealtime() > nextPauseTime;

            Canvas c = holder.lockHardwareCanvas();
            // With no canvas, the method returns before reposting, so animation resumes only after
            // the next visibility, touch or surface-change call.
            if (c == null) return;
            c.save();

            int canvasWidth = c.getWidth();
            int canvasHeight = c.getHeight();

            if ((canvasWidth != oldCanvasWidth) || (canvasHeight != oldCanvasHeight)) {

                // Scaling by the larger side makes the square base bitmap cover the whole canvas,
                // cropping the shorter direction. For example, a 1080×2400 canvas at baseLength
                // 1280 gives zoom 1.875.
                final float zoom = Math.max(canvasWidth, canvasHeight) / (float) baseLength;
                final int canvasWidthHalf = canvasWidth >> 1;
                final int canvasHeightHalf = canvasHeight >> 1;

                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;

                // The fly's horizontal range narrows to the visible band. For 1080×2400 at 1280,
                // the band is 1080/2400 × 1280 = 576 wide, so flyXMin is 352 and flyXMax is 928.
                if (canvasWidth < canvasHeight) {
                    // PORTRAIT
                    final float virtualLandscapeLength =
                            canvasWidth / (float) canvasHeight * baseLength;
                    flyXMin = baseLengthHalf - virtualLandscapeLength / 2;
                    flyXMax = flyXMin + virtualLandscapeLength;
                    flyYMin = 0;
                    flyYMax = baseLength;
                } else if (canvasWidth > canvasHeight) {
                    // LANDSCAPE
                    final float virtualPortraitLength =
                            canvasHeight / (float) canvasWidth * baseLength;
                    flyXMin = 0;
                    flyXMax = baseLength;
                    flyYMin = baseLengthHalf - virtualPortraitLength / 2;
                    flyYMax = flyYMin + virtualPortraitLength;
                } else {
                    // SQUARE
                    flyXMin = 0;
                    flyXMax = baseLength;
                    flyYMin = 0;
                    flyYMax = baseLength;
                }

                // The mapping centres the base bitmap on the origin, scales it, then moves it to
                // the canvas centre, so cropping is symmetric.
                baseMatrix.reset();
                baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                baseMatrix.postScale(zoom, zoom);
                baseMatrix.postTranslate(canvasWidthHalf, canvasHeightHalf);
            }

            // randomStage weights stay-versus-switch choices. At aggressiveness 2, idle turns to
            // walking with chance 3/13, walking turns to idle with chance 1/9, and flying lands
            // with chance 1/8.
            switch (flyStage) {

                case FLY_STAGE_IDLE:
                    flyStage = randomStage(FLY_STAGE_IDLE, 10, FLY_STAGE_WALK, flyAggressiveness + 1);
                    break;

                case FLY_STAGE_WALK:

                    // Angles are clockwise from straight up, so 0 moves up and 90 moves right. A
                    // fly that left the bounds is clamped back and given a random heading with an
                    // inward component; for example, at the left edge 0–180 always points
                    // rightward.
                    if (flyX < flyXMin) {
                        flyX = flyXMin;
                        flyAngle = random.nextFloat() * 180;
                    } else if (flyX > flyXMax) {
                        flyX = flyXMax;
                        flyAngle = 180 + random.nextFloat() * 180;
                    } else if (flyY < flyYMin) {
                        flyY = flyYMin;
                        flyAngle = 90 + random.nextFloat() * 180;
                    } else if (flyY > flyYMax) {
                        flyY = flyYMax;
                        flyAngle = 270 + random.nextFloat() * 180;
                    } else {
                        flyAngle += random.nextFloat()
                                * (random.nextBoolean() ? 1 : -1)
                                * 30;
                    }

                    // This keeps headings such as 270 + 180 = 450 within range. Java's remainder
                    // keeps the sign, so the angle can be negative, which postRotate handles.
                    flyAngle %= 360;

                    final float flyWalkDistance = flyWalkDistanceMin
                            + random.nextFloat() * flyWalkDistanceDelta;
                    matrix.reset();
                    matrix.postTranslate(0, -flyWalkDistance);
                    matrix.postRotate(flyAngle);
                    // Mapping the origin through the translate-then-rotate matrix gives the step
                    // vector along flyAngle.
                    matrix.mapPoints(flyPointTarget, flyPointSource);
                    flyX += flyPointTarget[0];
                    flyY += flyPointTarget[1];

                    // Alternating between the two walk bitmaps each walking frame produces the leg
                    // animation.
                    flyWalk1 = !flyWalk1;
                    flyStage = randomStage(FLY_STAGE_IDLE, 1, FLY_STAGE_WALK, flyAggressiveness + 6);
                    break;

                case FLY_STAGE_FLY:

                    if (flyX < flyXMin) {
                        flyX = flyXMin;
                        flyAngle = random.nextFloat() * 180;
                    } else if (flyX > flyXMax) {
                        flyX = flyXMax;
                        flyAngle = random.nextFloat() * 180 + 180;
                    } else if (flyY < flyYMin) {
                        flyY = flyYMin;
                        flyAngle = random.nextFloat() * 180 + 90;
                    } else if (flyY > flyYMax) {
                        flyY = flyYMax;
                        flyAngle = random.nextFloat() * 180 + 270;
                    } else {
                        flyAngle += random.nextFloat()
                                * (random.nextBoolean() ? 1 : -1)
                                * 45;
                    }

                    flyAngle %= 360;

                    matrix.reset();
                    matrix.postTranslate(0, -flyFlyDistanceMax);
                    matrix.postRotate(flyAngle);
                    matrix.mapPoints(flyPointTarget, flyPointSource);
                    flyX += flyPointTarget[0];
                    flyY += flyPointTarget[1];

                    // Landing always switches to walking, never directly to idle.
                    flyStage = randomStage(FLY_STAGE_FLY, flyAggressiveness + 5, FLY_STAGE_WALK, 1);
                    break;
            }

            // RANDOMLY MAKE THE FLY TAKE OFF
            if (random.nextInt(1000) <= flyAggressiveness * 10)
                flyStage = FLY_STAGE_FLY;

            // TURN THE IRIS
            irisUpdateFrameCounter++;
            if (irisUpdateFrameCounter > irisUpdateFrameCounterMax) {
                calculateIrisAngle();
                irisUpdateFrameCounter = 0;
            }

            // VERIFY IF IS TIME TO OPEN EYES
            if (onEyeClosed && --eyeClosedCounter <= 0) onEyeClosed = false;

            // VERIFY THREAT LEVEL
            if ((flyX > noFlyZoneX1 && flyX < noFlyZoneX2 && flyY > noFlyZoneY1 && flyY < noFlyZoneY2)) {
                onEyeClosed = true;
                eyeClosedCounter = EYE_THREAT_COUNTER_MAX;
            }
            // MAYBE BLINK?
            else if (random.nextInt(EYE_BLINK_PROBABILITY) == 0) {
                onEyeClosed = true;
                eyeClosedCounter = EYE_BLINK_COUNTER_MAX;
            }

            // DRAW THE EYE BALL
            canvasBase.drawBitmap(bitmapEyeBall, eyeBallX, eyeBallY, null);

            // SET THE IRIS DIRECTION
            if (eyeCanSwitchTarget) {
                if (random.nextInt(EYE_SWITCH_TARGET_PROBABILITY) == 0) {
                    onLookingFront = random.nextInt(100) < eyeLookingFrontThreshold;
                    eyeCanSwitchTarget = false;
                    eyeSwitchTargetCountdown = EYE_SWITCH_TARGET_COUNTDOWN_MAX;
                }
            }

            if (eyeSwitchTargetCountdown > 0) {
                eyeSwitchTargetCountdown--;
                if (eyeSwitchTargetCountdown <= 0) eyeCanSwitchTarget = true;
            }

            // CALCULATE ITS LOCATION
            matrix.reset();
            // Looking front centres the iris on (irisX, irisY). Otherwise it is pushed
            // irisShiftRadius units from centre along irisAngle, toward the fly's position at the
            // last re-aim.
            if (onLookingFront) {
                matrix.postTranslate(-irisLengthHalf, -irisLengthHalf);
            } else {
                matrix.postTranslate(-irisLengthHalf, -irisLengthHalf - irisShiftRadius);
                matrix.postRotate(irisAngle);
            }

            matrix.postTranslate(irisX, irisY);

            // PAINT THE IRIS
            canvasBase.drawBitmap(bitmapIris, matrix, paintBase);

            // DRAW THE FACE
            matrix.reset();
            if (onEyeShut || onEyeClosed) matrix.postTranslate(-eyeClosedXModifier, 0);
            matrix.postTranslate(faceX, faceY);
            canvasBase.drawBitmap(bitmapFace, matrix, null);

            // PAINT THE WALL
            canvasBase.drawBitmap(bitmapWall, 0, 0, null);

            // PAINT THE FLY
            switch (flyStage) {
                case FLY_STAGE_FLY:
                    // FLY
                    matrix.reset();
                    matrix.postTranslate(-flyWidthHalf, -flyHeightHalf);
                    matrix.postRotate(flyAngle);
                    // The flying sprite is raised by flyFlyHeight above its ground position.
                    matrix.postTranslate(flyX, flyY - flyFlyHeight);
                    canvasBase.drawBitmap(bitmapFlyFly, matrix, paintBase);
                    break;
                case FLY_STAGE_WALK:
                // The idle fly reuses whichever walk bitmap was shown last.
                case FLY_STAGE_IDLE:
                    // WALK
                    matrix.reset();
                    matrix.postTranslate(-flyWidthHalf, -flyHeightHalf);
                    matrix.postRotate(flyAngle);
                    matrix.postTranslate(flyX, flyY);
                    canvasBase.drawBitmap(flyWalk1
                                    ? bitmapFlyWalk1
                                    : bitmapFlyWalk2,
                            matrix, paintBase
                    );
                    break;
            }

            if (paused && showPaused)
                canvasBase.drawBitmap(bitmapPause, matrixPause, null);

            // The finished base bitmap reaches the surface only through baseMatrix, so every
            // earlier drawing stays in base coordinates.
            c.drawBitmap(bitmapBase, baseMatrix, paintBase);
            c.restore();

            try {

                holder.unlockCanvasAndPost(c);

            } catch (Exception e) {
            }

            long frameTime = SystemClock.elapsedRealtime() - frameStartTime;
            // For example, a 10 ms frame waits 23 ms, and a frame longer than 33 ms waits 0.
            long waitTime = frameTime >= 0 ? IN_FRAME_DELAY - frameTime : 0;

            if (waitTime < 0) waitTime = 0;

            // Clearing pending posts first keeps a single frame chain when draw is also triggered
            // by touch, surface-change or visibility posts.
            handler.removeCallbacks(drawAnimation);
            // Once paused, no further frame is posted, so the last frame, with its pause icon if
            // enabled, stays on screen.
            if (!paused) handler.postDelayed(drawAnimation, waitTime);
        }

        /**
         * atan2(dx, -dy) measures the angle clockwise from up, matching postRotate. A fly directly
         * to the right gives 90 degrees, and one directly above gives 0.
         */
        void calculateIrisAngle() {
            irisAngle = (float) Math.toDegrees(Math.atan2(
                    flyX - irisX,
                    -(flyY - irisY)
            ));
        }

        /**
         * Chooses stage1 with probability stage1Chance / (stage1Chance + stage2Chance). For
         * example, weights 10 and 3 pick stage1 about 77% of the time.
         */
        private int randomStage(int stage1, int stage1Chance,
                                int stage2, int stage2Chance) {
            return random.nextFloat() < stage1Chance / (float) (stage1Chance + stage2Chance)
                    ? stage1 : stage2;
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(true);
            this.holder = holder;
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
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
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
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        /**
         * Uses userKeepAliveTime as an index into C.KEEP_ALIVE_TIME and adds that entry to the
         * current elapsed-time clock.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

    }

    /**
     * Debug log helper. The iris settings are logged with a shared tag and a fixed prefix.
     */
    private void d(String s) {
        Log.d("ACDCAPP", "[FLLY] " + s);
    }

    @Override
    public Engine onCreateEngine() {
        return new FlyEngine();
    }
}
