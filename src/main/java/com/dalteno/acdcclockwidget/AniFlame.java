/*
 * Renders an animated live wallpaper in which rising flame sprites, three logo images that
 * cross-fade in turn, and swaying sparks are painted into a square off-screen bitmap. A wandering
 * camera transform (two rotations, an oscillating offset and an eased zoom) copies that bitmap
 * into a second square bitmap, which is then scaled to cover the surface. setConfiguration reads
 * the user settings, sizes both bitmaps and decodes every image, so it runs in onCreate before any
 * frame and again whenever C.getTimeLiveWallpaperSettingsChanged() returns a different value. draw
 * re-posts itself through a Handler about 30 times a second, and all animation state lives in
 * engine fields advanced once per frame. Visibility and touch events restart drawing and move the
 * pause deadline forward; after that deadline one last frame is drawn and nothing more is
 * scheduled.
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

public class AniFlame extends WallpaperService {
    
    /**
     * Camera spin setting, read as an int with 0 as fallback; each step speeds up spin
     * acceleration, spin braking, top spin speed and zoom transitions (see setConfiguration).
     */
    static final String PREF_KEY_CAMERA_SPIN = "ani_flame_camera_spin";
    static final int CAMERA_SPIN_DEFAULT = 0;
    
    /**
     * Flame size setting; each step adds 10 frames of flame life and 1.0 to the final height
     * scale, so the default 2 gives 50 frames and a height scale approaching 3.25.
     */
    static final String PREF_KEY_SIZE = "ani_flame_size";
    static final int FLAME_SIZE_DEFAULT = 2;
    
    @Override
    public Engine onCreateEngine() {
        return new FlameEngine();
    }
        
    /**
     * One dot in a fixed pool that is reused. available means the slot is free; sparkStart claims
     * it, and sparkAnimate frees it once it rises past the top edge.
     */
    private class Spark {
        boolean available;
        float xCurrent;
        /**
         * Vertical position in working-bitmap pixels; it starts at the bottom edge (baseLength)
         * and falls toward 0 as the spark rises.
         */
        float y;
        /**
         * Left end of the sway: xCurrent moves between x and x + xAmplitudeDistance.
         */
        float x;
        float speedY;
        /**
         * Used as the side length of the square that draw paints, not as a circle radius.
         */
        float radius;
        int xAmplitudeDirection;
        float xAmplitudeDistance;
        /**
         * Sway progress kept within 0..1; xAmplitudeDirection (+1 or -1) bounces it between the
         * ends, and it passes through easeInOut before use.
         */
        float xAmplitudeInDecimal;
        float xAmplitudeModifier;
        
        Spark(){
            available = true;
        }
    }
    
    /**
     * One of FLAME_COUNT recycled flame sprites. frameCounter runs from 0 to flameFrameMax - 1 and
     * selects the sprite's scale and its alpha from flameAlpha.
     */
    private class Flame {
        boolean available;
        int frameCounter;
        /**
         * In draw, ids 1 and 2 select flame images 1 and 2, and any other value selects image 3.
         */
        int flameBitmapId;
        
        Flame(){
            available = true;
        }
    }
                
    private class FlameEngine extends Engine {
        
        /**
         * Integer division gives a 33 ms frame budget, about 30 frames per second.
         */
        static final int IN_FRAME_DELAY = 1000/30;
        
        /**
         * Over a flame's life its width scale shrinks linearly from 2 to 1.5, and its height scale
         * grows from 0, so a new flame has no height.
         */
        static final float FLAME_SCALE_X_INIT = 2f;
        static final float FLAME_SCALE_Y_INIT = 0f;
        static final float FLAME_SCALE_X_FINAL = 1.5f;
        /**
         * Alpha reached at the middle of a flame's life; easeInOutFlame brings it up from 0 and
         * back down.
         */
        static final int FLAME_OPACITY_MAX = 220;
        /**
         * The front logo falls from 255 to 5 after 25 frames and below zero on the 26th, so each
         * cross-fade lasts 26 frames.
         */
        static final int LOGO_OPACITY_REDUCER = 10;
        
        static final int CAM_SCALE_STAGE_IDLE = 0;
        static final int CAM_SCALE_STAGE_CHANGING = 1;
        /**
         * Every zoom value chosen lies in [1.25, 2.75): the minimum plus the delta times a random
         * fraction.
         */
        static final float CAM_SCALE_MIN = 1.25f;
        static final float CAM_SCALE_DELTA = 1.5f;    
        
        /**
         * Spin speed, in degrees per frame, at which a spin starts and below which a stopping spin
         * is set to zero.
         */
        static final float SPIN_ANGLE_SPEED_MIN = 0.01f;
        
        /**
         * Each spin axis cycles IDLE, SPEEDING, FREEWHEELING, STOPPING and back to IDLE; draw
         * keeps a separate stage for the inner and outer rotation.
         */
        static final int SPIN_STAGE_IDLE = 0;
        static final int SPIN_STAGE_SPEEDING = 1;
        static final int SPIN_STAGE_FREEWHEELING = 2;
        static final int SPIN_STAGE_STOPPING = 3;
        
        static final int FLAME_COUNT = 3;
        
        /**
         * Field initialisers run in textual order, so this must stay above the
         * getRandomDirection() initialisers further down.
         */
        final Random random = new Random();
        
        /**
         * Copy of the last onVisibilityChanged value; draw does nothing while it is false.
         */
        private boolean visible;
        
        private final Handler handler;
        /**
         * Holding draw as one Runnable lets removeCallbacks cancel the pending frame it posted.
         */
        private final Runnable drawAnimation;
        
        private boolean isPreview;
        /**
         * Index into C.KEEP_ALIVE_TIME; the value 4 turns off pausing in draw and is forced for
         * previews.
         */
        private int userKeepAliveTime;
        private boolean showPaused;
        
        /**
         * bitmapTemp receives the untransformed flames, logos and sparks. bitmapBase receives
         * bitmapTemp through the camera matrix plus the pause icon, and only bitmapBase is drawn
         * to the surface.
         */
        private Bitmap bitmapBase;
        private Canvas canvasBase;
        private Bitmap bitmapTemp;
        private Canvas canvasTemp;
        
        private Bitmap bitmapFlame1;
        private Bitmap bitmapFlame2;
        private Bitmap bitmapFlame3;
        private Bitmap bitmapLogo1;
        private Bitmap bitmapLogo2;
        private Bitmap bitmapLogo3;
        
        private Bitmap bitmapPause;
        /**
         * elapsedRealtime millisecond value after which draw stops scheduling frames.
         */
        private long nextPauseTime;
        /**
         * Value of C.getTimeLiveWallpaperSettingsChanged() captured by the last setConfiguration;
         * draw reloads when the current value differs.
         */
        private long lastTimeSettingsUpdate;
                        
        private final Resources resources;
        private final SharedPreferences pref;
        private SurfaceHolder holder;
        
        private Flame flames[];
        private Spark sparks[];        
        /**
         * Flame life in frames, and also the length of flameAlpha.
         */
        private int flameFrameMax;
        private int flameWidthHalf;
        private int flameHeight;
        private float flameScaleXStep;
        private float flameScaleYStep;
        
        /**
         * Number of the logo drawn on top while it fades out; the next logo in the 1, 2, 3, 1
         * cycle is drawn fully opaque beneath it.
         */
        private int logoFrontNumber = 1;
        private int logoOpacity = 255;
        
        /**
         * 1 at full resolution and 0.5 at half, so spark speed and size keep the same proportion
         * to the working bitmap.
         */
        private float globalScale;
        
        /**
         * Side of both square working bitmaps: 1280 at full resolution or 640 at half.
         */
        private int baseLength;
        private int baseLengthHalf;
        
        /**
         * Each direction is +1 or -1 and multiplies the matching per-frame step in draw.
         */
        private int camInnerSpinDirection = getRandomDirection();
        private int camOuterSpinDirection = getRandomDirection();
        private int camArmLengthDirection = getRandomDirection();
        
        /**
         * -1 never equals a real canvas size, so the first draw after construction or
         * setConfiguration rebuilds baseMatrix.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        
        /**
         * Shared by every decode; the inSampleSize chosen in setConfiguration halves all decoded
         * images at half resolution.
         */
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        
        private final Paint paintLogo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintFlame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintSpark = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Used both for the camera copy into bitmapBase and for the final draw to the surface, so
         * edge smoothing applies to both.
         */
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        private final Matrix matrixLogo = new Matrix();
        /**
         * Reused each frame: first for every flame, then for the camera transform.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrixPause = new Matrix();
        
        /**
         * Arm-length progress in 0..1, bounced by camArmLengthDirection and eased into a pixel
         * offset in draw.
         */
        private float camArmLengthInDecimal = 0f;
        private float camArmLengthModifier;
        private float camArmLengthMin;
        private float camArmLengthDelta;
        
        /**
         * camScaleOld and camScaleDelta hold the start and the distance of a zoom move;
         * camScaleFrameCurrent counts its frames up to camScaleFrameTotal.
         */
        private float camScaleCurrent;
        private float camScaleOld;
        private float camScaleDelta;
        private int camScaleFrameCurrent;
        private int camScaleFrameTotal;
        private int camScaleFrameFactor;
        private int camScaleStage;
        
        /**
         * Angles are in degrees and modifiers are unsigned speeds in degrees per frame; the
         * matching SpinDirection fields give the sign.
         */
        private float camInnerAngleCurrent;
        private int camInnerSpinStage;
        private float camInnerAngleModifier;
        private float camOuterAngleCurrent;
        private int camOuterSpinStage;
        private float camOuterAngleModifier;
        private int[] flameAlpha;
        private float spinAngleSpeedMultiplierFaster;
        private float spinAngleSpeedMultiplierSlower;
        private float angleModifierMax;
        
        /**
         * Claims a spark at the bottom edge in a random column. At full resolution it rises 1 to 9
         * pixels per frame, is 1 to 3 pixels wide, and sways up to 128 pixels, taking about 31 to
         * 400 frames per sweep.
         */
        void sparkStart(Spark spark) {
            spark.x = random.nextInt(baseLength);
            spark.y = baseLength;
            // Negative because y decreases toward the top of the bitmap.
            spark.speedY = (-1f - random.nextFloat() * 8f) * globalScale;
            spark.radius = (1f + random.nextFloat() * 2f) * globalScale;
            spark.xAmplitudeDistance = random.nextFloat() * (baseLength * 0.1f);
            spark.xAmplitudeInDecimal = random.nextFloat();
            spark.xAmplitudeModifier = 0.0025f + 0.0300f * random.nextFloat();
            spark.xAmplitudeDirection = random.nextBoolean() ? 1 : -1;
            // Marks the slot as in use, so draw paints and animates it from the next pass.
            spark.available = false;
        }
        
        /**
         * Advances a spark by one frame. xCurrent uses the sway value from before this frame's
         * step.
         */
        void sparkAnimate(Spark spark) {
            spark.y += spark.speedY;
            spark.xCurrent = spark.x + spark.xAmplitudeDistance * easeInOut(spark.xAmplitudeInDecimal);
            spark.xAmplitudeInDecimal += spark.xAmplitudeModifier * spark.xAmplitudeDirection;
            // Clamping and reversing keeps the sway argument to easeInOut within 0..1.
            if(spark.xAmplitudeInDecimal > 1f) {
                spark.xAmplitudeInDecimal = 1f;
                spark.xAmplitudeDirection *= -1;
            } else if(spark.xAmplitudeInDecimal < 0f) {
                spark.xAmplitudeInDecimal = 0f;
                spark.xAmplitudeDirection *= -1;
            }
            // A spark is freed only once it has moved past the top edge, so it stays drawn while
            // any of it can still be visible.
            if(spark.y < 0f){
                spark.available = true;
            }
        }
        
        /**
         * Rebuilds everything derived from the settings: it allocates new working bitmaps, decodes
         * every image, recomputes flame timing and the alpha table, recreates the flames and
         * sparks, and resets the camera. It runs from onCreate and from draw, and isPreview must
         * already be set.
         */
        private void setConfiguration(){
            
            int userResolution = pref.getInt("ani_global_resolution", 1);
            int userFlameSize = pref.getInt(PREF_KEY_SIZE, FLAME_SIZE_DEFAULT);
            int userCameraSpin = pref.getInt(PREF_KEY_CAMERA_SPIN, CAMERA_SPIN_DEFAULT);
            boolean userSmoothEdges = pref.getBoolean("ani_global_smooth_edges", true);
            // A preview is forced to setting 4, so it never pauses.
            userKeepAliveTime = isPreview ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);
            
            log("userCameraSpin = " + userCameraSpin);
            
            // Setting 1 means full resolution; any other value halves the decoded images and the
            // working size.
            if(userResolution == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                globalScale = 1f;
            }else{
                opt.inSampleSize = 2;
                baseLength = 640;
                globalScale = 0.5f;
            }
            baseLengthHalf = baseLength >> 1;
            
            // baseMatrix depends on baseLength, so draw must rebuild it even when the canvas size
            // is unchanged.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);            
            bitmapTemp = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasTemp = new Canvas(bitmapTemp);

            bitmapFlame1 = BitmapFactory.decodeResource(resources, R.drawable.ani_flame_flame_1, opt);
            bitmapFlame2 = BitmapFactory.decodeResource(resources, R.drawable.ani_flame_flame_2, opt);
            bitmapFlame3 = BitmapFactory.decodeResource(resources, R.drawable.ani_flame_flame_3, opt);
            
            bitmapLogo1 = BitmapFactory.decodeResource(resources, R.drawable.ani_flame_logo_1, opt);
            bitmapLogo2 = BitmapFactory.decodeResource(resources, R.drawable.ani_flame_logo_2, opt);
            bitmapLogo3 = BitmapFactory.decodeResource(resources, R.drawable.ani_flame_logo_3, opt);
            
            matrixLogo.reset();
            // Shift binds more loosely than minus, so this is (baseLength - width) / 2, which
            // centres logo 1; the same offset is used for all three logos.
            matrixLogo.postTranslate(baseLength - bitmapLogo1.getWidth() >> 1, baseLength - bitmapLogo1.getHeight() >> 1);
            
            // The size of flame 1 is used to anchor the bottom centre of all three flame images.
            flameWidthHalf = bitmapFlame1.getWidth() >> 1;
            flameHeight = bitmapFlame1.getHeight();
            
            // Example: size 2 gives 50 frames, an x step of (1.5 - 2) / 50 = -0.01 and a y step of
            // 3.25 / 50 = 0.065.
            flameFrameMax = userFlameSize * 10 + 30;
            flameScaleXStep = (FLAME_SCALE_X_FINAL - FLAME_SCALE_X_INIT) / flameFrameMax;
            flameScaleYStep = (userFlameSize + 1.25f) / flameFrameMax;
            
            flames = new Flame[FLAME_COUNT];
            for(int i = 0; i < FLAME_COUNT; i++) {
                flames[i] = new Flame();
                flames[i].available = false;                
                // This gives 0 to 2, and 0 selects image 3 in draw; after each recycle draw picks
                // 1 to 3.
                flames[i].flameBitmapId = random.nextInt(3);
                // Staggers the flames through their life. With 50 frames, (int)(50 / 3f) = 16, so
                // the counters start at 0, 16 and 32.
                flames[i].frameCounter = (int)(flameFrameMax / (float)FLAME_COUNT) * i;
            }
            
            sparks = new Spark[100];
            for(int i = 0; i < sparks.length; i++) {
                sparks[i] = new Spark();
                // About one spark in five starts at a random height, so the first frames show
                // sparks spread over the whole height instead of a row at the bottom.
                if(random.nextInt(5) == 0) {
                    sparkStart(sparks[i]);
                    sparks[i].y = random.nextInt(baseLength);
                }
            }
            
            flameAlpha = new int[flameFrameMax];
            for(int i = 0; i < flameFrameMax; i++) {
                // Example with 50 frames: i = 0 gives 0, i = 12 gives ratio 0.24 (just under
                // half-way up the ease), and i = 25 gives ratio 0.5, which is the full 220.
                flameAlpha[i] = (int)(easeInOutFlame(i / (float)flameFrameMax) * FLAME_OPACITY_MAX);
                log("flame alpha " + i + " = " + flameAlpha[i]);
            }
            
            camInnerSpinStage = SPIN_STAGE_IDLE;
            camOuterSpinStage = SPIN_STAGE_IDLE;
            
            // The arm swings between 0 and 0.4 of half the side, which is 0 to 256 pixels at 1280.
            camArmLengthMin = baseLengthHalf * 0.0f;
            camArmLengthDelta = baseLengthHalf * 0.4f;
            camInnerAngleCurrent = 0f;
            camInnerAngleModifier = 0f;
            // Picks an outer angle between 330 and 359 or between 0 and 29 degrees, within 30
            // degrees of upright.
            camOuterAngleCurrent = (330 + random.nextInt(60)) % 360;
            camOuterAngleModifier = 0f;
            
            // At 0.0025 per frame, one sweep of the arm takes 400 frames, about 13 seconds.
            camArmLengthModifier = 0.0025f;
            
            // Example: at spin 0 the speed grows 1% per frame from 0.01 to 0.1 (about 231 frames)
            // and brakes 1% per frame; at spin 1 it grows 6% per frame to 0.2 in about 52 frames.
            spinAngleSpeedMultiplierFaster = 1.01f + 0.05f * userCameraSpin;
            spinAngleSpeedMultiplierSlower = 0.99f - 0.05f * userCameraSpin;
            angleModifierMax = 0.1f + 0.1f * userCameraSpin;
            log("spinAngleSpeedMultiplierFaster = " + spinAngleSpeedMultiplierFaster);
            log("spinAngleSpeedMultiplierSlower = " + spinAngleSpeedMultiplierSlower);
            log("angleModifierMax = " + angleModifierMax);
            
            camScaleStage = CAM_SCALE_STAGE_IDLE;
            // The starting zoom is random within the allowed range.
            camScaleCurrent = CAM_SCALE_MIN + CAM_SCALE_DELTA * random.nextFloat();            
            // Frames per unit of zoom distance: 400 at spin 0, falling by 75 per step.
            camScaleFrameFactor = 400 - 75 * userCameraSpin;
            
            paintFlame.setFilterBitmap(userSmoothEdges);
            paintBase.setFilterBitmap(userSmoothEdges);
            
            bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
            // The pause icon's width alone gives both offsets, with the same precedence as the
            // logo offset above.
            int pauseTranslate = baseLength - bitmapPause.getWidth() >> 1;            
            matrixPause.reset();
            matrixPause.postTranslate(pauseTranslate, pauseTranslate);
            // Restarts the keep-alive window, because userKeepAliveTime may have changed.
            nextPauseTime = getNextPauseTime();
            
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }
        
        FlameEngine(){
            // The no-argument Handler uses the Looper of the constructing thread, so every posted
            // frame runs on that thread.
            handler = new Handler();
            
            drawAnimation = this::draw;
            resources = getResources();
            // The preference file read by setConfiguration for every setting.
            pref = getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
            
            paintSpark.setStyle(Paint.Style.FILL);
            // Fully opaque ARGB fill colour shared by all sparks.
            paintSpark.setColor(0xFFFFFF80);
        }
        
        @Override
        public void onCreate(SurfaceHolder holder){
            super.onCreate(holder);
            setTouchEventsEnabled(true);
            this.holder = holder;
            isPreview = isPreview();
            setConfiguration();
        }
        
        @Override
        public void onDestroy(){
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible){
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if(visible){
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            }else{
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
        
        private long getNextPauseTime() {
            // Any userKeepAliveTime in use, including the 4 forced for previews, must be a valid
            // index into C.KEEP_ALIVE_TIME.
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        /**
         * Renders one frame and schedules the next. Flames, logos and sparks go into bitmapTemp,
         * which is copied through the camera matrix into bitmapBase. Camera state then advances,
         * so each change shows on the next frame, and bitmapBase is drawn to the surface. If the
         * engine is invisible or no canvas can be locked, nothing is drawn or scheduled.
         */
        private void draw(){

            if(visible){
                
                if(C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate){
                    setConfiguration();
                }
                
                long millisStart = SystemClock.elapsedRealtime();
                
                // Decided before drawing, so the last frame before the pause already carries the
                // pause icon.
                boolean pause = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
                
                Canvas canvas = holder.lockHardwareCanvas();
                if(canvas != null){
                    
                    canvas.save();
                    
                    int canvasWidth = canvas.getWidth();
                    int canvasHeight = canvas.getHeight();
                    
                    if(canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight){
                        // The scale covers the whole surface and crops the shorter side. Example:
                        // 1080x2400 with baseLength 1280 gives 1.875, a 2400-pixel square centred
                        // with 660 pixels cut off each side.
                        float scale = Math.max(canvasWidth, canvasHeight) / (float) baseLength;
                        oldCanvasWidth = canvasWidth;
                        oldCanvasHeight = canvasHeight;
                        baseMatrix.reset();
                        baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                        baseMatrix.postScale(scale, scale);
                        baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                    }
                    
                    int i;
                    
                    // Clears the previous frame, because every layer below is drawn over it.
                    canvasTemp.drawColor(Color.BLACK);
                                        
                    float flameScaleXOffset;
                    float flameScaleYOffset;
                    for(Flame flame : flames) {
                        matrix.reset();
                        // Moves the bottom centre of the image to the origin, so scaling stretches
                        // it upward and sideways from that point. The last translate puts that
                        // point at the bottom centre of the working bitmap.
                        matrix.postTranslate(-flameWidthHalf, -flameHeight);
                        flameScaleXOffset = flameScaleXStep * flame.frameCounter + FLAME_SCALE_X_INIT;
                        flameScaleYOffset = flameScaleYStep * flame.frameCounter + FLAME_SCALE_Y_INIT;
                        // Example with 50 frames at frame 25: x scale 2 - 0.25 = 1.75 and y scale
                        // 1.625.
                        matrix.postScale(flameScaleXOffset, flameScaleYOffset);
                        matrix.postTranslate(baseLengthHalf, baseLength);
                        // The index stays valid because the counter is reset before it reaches
                        // flameFrameMax.
                        paintFlame.setAlpha(flameAlpha[flame.frameCounter]);
                        canvasTemp.drawBitmap(flame.flameBitmapId == 1 ? bitmapFlame1 : flame.flameBitmapId == 2 ? bitmapFlame2 : bitmapFlame3, matrix, paintFlame);
                        flame.frameCounter++;
                        if(flame.frameCounter >= flameFrameMax){
                            flame.frameCounter = 0;
                            flame.flameBitmapId = 1 + random.nextInt(3);
                        }
                    }

                    // The next logo in the cycle goes underneath, fully opaque, so the logo on top
                    // fades into it.
                    canvasTemp.drawBitmap(logoFrontNumber == 1 ? bitmapLogo2 : logoFrontNumber == 2 ? bitmapLogo3 : bitmapLogo1, matrixLogo, null);

                    paintLogo.setAlpha(logoOpacity);
                    canvasTemp.drawBitmap(logoFrontNumber == 1 ? bitmapLogo1 : logoFrontNumber == 2 ? bitmapLogo2 : bitmapLogo3, matrixLogo, paintLogo);

                    // When the opacity wraps, the logo that was underneath becomes the front logo
                    // at full opacity, so the swap shows no jump.
                    logoOpacity -= LOGO_OPACITY_REDUCER;
                    if(logoOpacity < 0) {
                        logoOpacity = 255;
                        logoFrontNumber++;
                        if(logoFrontNumber > 3) logoFrontNumber = 1;
                    }

                    // Active sparks are drawn and then advanced. Each free slot has a one-in-five
                    // chance per frame to restart and is first drawn on the next frame.
                    for(i = 0; i < sparks.length; i++) {
                        if(!sparks[i].available) {
                            canvasTemp.drawRect(sparks[i].xCurrent, sparks[i].y, sparks[i].xCurrent + sparks[i].radius, sparks[i].y + sparks[i].radius, paintSpark);
                            sparkAnimate(sparks[i]);
                        }else if(random.nextInt(5) == 0) {
                            sparkStart(sparks[i]);
                        }
                    }

                    // Converts the eased arm progress into a pixel offset from the centre.
                    float currentCamArmLength = camArmLengthMin + camArmLengthDelta * easeInOut(camArmLengthInDecimal);
                    
                    // Post-operations apply in order. The bitmap centre moves to the origin and
                    // turns by the outer angle, then shifts along x by the arm. The inner rotation
                    // swings that offset around the centre, and the zoom is applied before moving
                    // back to the centre.
                    matrix.reset();
                    matrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                    matrix.postRotate(camOuterAngleCurrent);
                    matrix.postTranslate(currentCamArmLength, 0f);
                    matrix.postRotate(camInnerAngleCurrent);
                    matrix.postScale(camScaleCurrent, camScaleCurrent);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);

                    // Cleared to black so areas the transformed bitmapTemp no longer covers do not
                    // keep old pixels.
                    canvasBase.drawColor(Color.BLACK);
                    canvasBase.drawBitmap(bitmapTemp, matrix, paintBase);

                    switch(camScaleStage){
                        case CAM_SCALE_STAGE_IDLE:
                            // A one-in-100 chance per frame gives an average wait of 100 frames,
                            // about 3.3 seconds, before a zoom move.
                            if(random.nextInt(100) == 0){
                                camScaleStage = CAM_SCALE_STAGE_CHANGING;
                                camScaleOld = camScaleCurrent;
                                // Retries until the target is at least 0.25 away; this always
                                // ends, because the range is 1.5 wide.
                                do {
                                    camScaleDelta = CAM_SCALE_MIN + CAM_SCALE_DELTA * random.nextFloat() - camScaleCurrent;
                                }while(Math.abs(camScaleDelta) < CAM_SCALE_MIN * 0.2f);
                                // Duration grows with the distance to travel: a delta of 0.5 takes
                                // 200 frames at spin setting 0 (factor 400) and 50 frames at
                                // setting 4 (factor 100).
                                camScaleFrameTotal = Math.abs((int) (camScaleDelta * camScaleFrameFactor));
                                camScaleFrameCurrent = 0;
                            }
                            break;
                        case CAM_SCALE_STAGE_CHANGING:
                            // Eases from camScaleOld toward camScaleOld + camScaleDelta as the
                            // frame ratio goes from 0 toward 1.
                            camScaleCurrent = camScaleOld + camScaleDelta * easeInOut(camScaleFrameCurrent / (float)camScaleFrameTotal);
                            camScaleFrameCurrent++;
                            if(camScaleFrameCurrent >= camScaleFrameTotal) {
                                camScaleStage = CAM_SCALE_STAGE_IDLE;
                            }
                            break;
                    }

                    // Bounces the arm progress between 0 and 1, reversing direction at each end.
                    camArmLengthInDecimal += camArmLengthModifier * camArmLengthDirection;
                    if(camArmLengthInDecimal < 0f) {
                        camArmLengthInDecimal = 0f;
                        camArmLengthDirection *= -1;
                    }else if(camArmLengthInDecimal > 1f){
                        camArmLengthInDecimal = 1f;
                        camArmLengthDirection *= -1;
                    }

                    // The inner and outer rotations use identical state machines, each with its
                    // own direction and speed.
                    switch(camInnerSpinStage){
                        case SPIN_STAGE_IDLE:
                            if(random.nextInt(100) == 0){
                                camInnerSpinStage = SPIN_STAGE_SPEEDING;
                                camInnerAngleModifier = SPIN_ANGLE_SPEED_MIN;
                                camInnerSpinDirection = getRandomDirection();
                            }                            
                            break;
                        case SPIN_STAGE_SPEEDING:
                            // Geometric growth until the speed exceeds angleModifierMax, which is
                            // then clamped and held during freewheeling.
                            camInnerAngleModifier *= spinAngleSpeedMultiplierFaster;
                            if(camInnerAngleModifier > angleModifierMax){
                                camInnerAngleModifier = angleModifierMax;
                                camInnerSpinStage = SPIN_STAGE_FREEWHEELING;
                            }
                            break;
                        case SPIN_STAGE_FREEWHEELING:
                            // A freewheeling spin ends with a one-in-100 chance per frame.
                            if(random.nextInt(100) == 0){
                                camInnerSpinStage = SPIN_STAGE_STOPPING;
                            }
                            break;
                        case SPIN_STAGE_STOPPING:
                            // Geometric decay until the speed drops below the minimum, when it is
                            // set to zero and the axis goes idle.
                            camInnerAngleModifier *= spinAngleSpeedMultiplierSlower;
                            if(camInnerAngleModifier < SPIN_ANGLE_SPEED_MIN){
                                camInnerAngleModifier = 0f;
                                camInnerSpinStage = SPIN_STAGE_IDLE;
                            }
                            break;
                    }
                    
                    switch(camOuterSpinStage){
                        case SPIN_STAGE_IDLE:
                            if(random.nextInt(100) == 0){
                                camOuterSpinStage = SPIN_STAGE_SPEEDING;
                                camOuterAngleModifier = SPIN_ANGLE_SPEED_MIN;
                                camOuterSpinDirection = getRandomDirection();
                            }                            
                            break;
                        case SPIN_STAGE_SPEEDING:
                            camOuterAngleModifier *= spinAngleSpeedMultiplierFaster;
                            if(camOuterAngleModifier > angleModifierMax){
                                camOuterAngleModifier = angleModifierMax;
                                camOuterSpinStage = SPIN_STAGE_FREEWHEELING;
                            }
                            break;
                        case SPIN_STAGE_FREEWHEELING:
                            if(random.nextInt(100) == 0){
                                camOuterSpinStage = SPIN_STAGE_STOPPING;
                            }
                            break;
                        case SPIN_STAGE_STOPPING:
                            camOuterAngleModifier *= spinAngleSpeedMultiplierSlower;
                            if(camOuterAngleModifier < SPIN_ANGLE_SPEED_MIN){
                                camOuterAngleModifier = 0f;
                                camOuterSpinStage = SPIN_STAGE_IDLE;
                            }
                            break;
                    }
                    
                    // The per-frame step is small, so one add or subtract of 360 brings each angle
                    // back into 0..360.
                    camInnerAngleCurrent += camInnerAngleModifier * camInnerSpinDirection;
                    if(camInnerAngleCurrent < 0){
                        camInnerAngleCurrent += 360;
                    }else if(camInnerAngleCurrent > 360){
                        camInnerAngleCurrent -= 360;
                    }
                    camOuterAngleCurrent += camOuterAngleModifier * camOuterSpinDirection;
                    if(camOuterAngleCurrent < 0){
                        camOuterAngleCurrent += 360;
                    }else if(camOuterAngleCurrent > 360){
                        camOuterAngleCurrent -= 360;
                    }

                    // The icon goes on bitmapBase after the camera copy, so it stays centred and
                    // upright.
                    if(pause && showPaused) {
                        canvasBase.drawBitmap(bitmapPause, matrixPause, null);
                    }

                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                    canvas.restore();

                    // Any exception from posting is ignored, so the code that schedules the next
                    // frame still runs.
                    try{
                        holder.unlockCanvasAndPost(canvas);
                    }catch (Exception ignored){}
                    
                    long millisEnd = SystemClock.elapsedRealtime();
                    long millisDiff = millisEnd - millisStart;
                    long millisDelay = 0;
                    // An elapsed time of 0 ms gives a full frame of delay;
                    // otherwise the delay fills up the 33 ms frame budget.
                    if(millisDiff >= 0){
                        millisDelay = IN_FRAME_DELAY - millisDiff;
                        if(millisDelay < 0){
                            millisDelay = 0;
                        }
                    }
                    
                    // Drops any frame already queued by a touch or visibility change, so exactly
                    // one frame stays pending.
                    handler.removeCallbacks(drawAnimation);
                    
                    // When paused, no frame is posted; only a touch or becoming visible again
                    // restarts drawing.
                    if(!pause){
                        handler.postDelayed(drawAnimation,  millisDelay);
                    }
                }
            }
        }
        
        // rises 0 -> 1 over the first half, falls back to 0 over the second half
        private float easeInOutFlame(float ratio){
            if(ratio < 0.5){
                return easeInOut(ratio * 2f);
            }else{
                return 1f - easeInOut((ratio - 0.5f) * 2f);
            }
        }
        
        /**
         * Smooth step from 0 to 1 for f in 0..1: f = 0.25 gives 0.0625 / 0.625 = 0.1, and f = 0.5
         * gives 0.5. The denominator 2f² - 2f + 1 is at least 0.5, so it is never zero.
         */
        private float easeInOut(float f){
            float sqr = f * f;
            return sqr / ((sqr - f) * 2f + 1f);
        }
        
        private int getRandomDirection(){
            // Returns +1 or -1 with equal chance.
            return random.nextBoolean() ? 1 : -1;
        }        
    }
    
    /**
     * Tags every message from this wallpaper with the same log tag and prefix.
     */
    private void log(String msg){
        Log.d("ACDCAPP", "[FLME] " + msg);
    }

}
