/*
 * Runs an animated live wallpaper in which random lightning bolts strike out from the centre of a
 * square off-screen bitmap over a background, with a logo on top, and then fade over the following
 * frames. The engine renders into a bitmap baseLength pixels square, 1280 or 640 depending on the
 * saved resolution setting, and then scales that bitmap onto the screen canvas through baseMatrix.
 * A Handler loop drives drawing: draw() reposts itself roughly every 33 ms while the wallpaper is
 * visible and not paused. Visibility changes and touches restart the loop and push back the pause
 * deadline, and draw() reloads the settings whenever the shared settings-change stamp differs from
 * the one it last saw.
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
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniHighVoltage extends WallpaperService {

    /**
     * Because lightningProbability is 5 minus this setting, the default of 2 gives a new strike a
     * 1 in 3 chance on each frame.
     */
    static final int LIGHTNING_DEFAULT = 2;
    static final String PREF_KEY_LIGHTNING = "ani_high_voltage_lightning";

    @Override
    public Engine onCreateEngine() {
        return new HighVoltageEngine();
    }

    private class HighVoltageEngine extends Engine {

        /**
         * IN_FRAME_DELAY is the target frame period in milliseconds. LIGHTNING_BRANCH_MAX caps the
         * forks per strike, and the branch arrays hold one extra slot because index 0 is the main
         * bolt.
         */
        private static final int IN_FRAME_DELAY = 33, LIGHTNING_BRANCH_MAX = 100;
        private static final int RANDOM_MAIN_ANGLE_SPAN = 50;
        private static final int RANDOM_BRANCH_ANGLE_SPAN = 70;

        private final Random random=new Random();
        private final Matrix backgroundMatrix =new Matrix();
        private final Matrix baseMatrix=new Matrix();
        private final BitmapFactory.Options decodeOptions=new BitmapFactory.Options();
        private final Paint paintBase=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintLightning=new Paint(Paint.ANTI_ALIAS_FLAG);

        private boolean visible;

        private int baseLength;
        private int baseLengthHalf;

        private int oldCanvasWidth =-1;
        private int oldCanvasHeight=-1;

        private int lightningLineLengthSeed;
        private int lightningLineLengthFixed;
        private float lightningBranchWidthSeed;
        private float lightningBranchWidthFixed;
        private float lightningBranchWidthReducer;
        private int lightningProbability;

        /**
         * These are parallel arrays of branch start points, widths and angles. Slot 0 is the main
         * bolt, and slots 1..branchCount are forks queued while the strike is being drawn.
         */
        float[] branchX =new float[LIGHTNING_BRANCH_MAX+1];
        float[] branchY =new float[LIGHTNING_BRANCH_MAX+1];
        float[] branchLineWidth=new float[LIGHTNING_BRANCH_MAX+1];
        float[] branchAngle=new float[LIGHTNING_BRANCH_MAX+1];

        private Canvas canvasBase, canvasLightning;
        private Bitmap bitmapBase, bitmapBackground, bitmapLightning;

        private SurfaceHolder holder;

        /**
         * LOGO_Y is the logo's top edge in full-resolution base pixels and is scaled by logoRatio
         * for low resolution. Drawn with DST_IN, the 0xEE alpha of FADE_COLOR keeps about 93% of
         * the lightning's alpha on each frame.
         */
        private static final int LOGO_Y=390, FADE_COLOR=0xEE000000;
        private Bitmap bitmapLogo;
        private int logoY;

        /**
         * draw() compares this stamp with the current one to notice when the settings have
         * changed.
         */
        private long lastTimeSettingsUpdate;

        private final Resources resources =getResources();
        private final Handler handler=new Handler();
        private final SharedPreferences pref=
                getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0",Context.MODE_PRIVATE);

        private int userKeepAliveTime; // index into C.KEEP_ALIVE_TIME
        /**
         * This is an elapsedRealtime deadline; once it passes, draw() stops reposting itself.
         */
        private long nextPauseTime;
        private boolean isPreview;
        private boolean showPaused;
        private Bitmap bitmapPause;
        private final Matrix matrixPause=new Matrix();

        /**
         * A single Runnable instance is kept so that removeCallbacks can cancel any pending frame
         * posted by draw, touch or visibility.
         */
        private final Runnable drawAnimation =this::draw;

        private HighVoltageEngine() {
            super();
            paintLightning.setColor(Color.WHITE);
        }

        /**
         * Reads the preferences, decodes the resources and reallocates the base and lightning
         * bitmaps, so any strike in progress is discarded. It runs from onCreate and again from
         * draw whenever the settings stamp changes.
         */
        private void setConfiguration() {
            final int resolutionSetting=pref.getInt("ani_global_resolution",1);
            final int lightningSetting=pref.getInt(PREF_KEY_LIGHTNING,LIGHTNING_DEFAULT);
            final boolean smoothEdges=pref.getBoolean("ani_global_smooth_edges",true);
            // The preview always uses index 4, which draw() treats as never pausing.
            userKeepAliveTime=isPreview ? 4 :
                    pref.getInt("ani_global_keep_alive",2);
            showPaused=pref.getBoolean("ani_global_show_paused",true);

            float logoRatio;

            if (resolutionSetting==1) {
                decodeOptions.inSampleSize=1;
                baseLength=1280;
                bitmapLogo=BitmapFactory.decodeResource(resources,R.drawable.ani_high_voltage_logo);
                logoRatio=1f;
            } else {
                decodeOptions.inSampleSize=2;
                baseLength=640;
                bitmapLogo=BitmapFactory.decodeResource(resources,R.drawable.ani_high_voltage_logo_lo);
                logoRatio=0.5f;
            }

            oldCanvasWidth=-1; // force base matrix update
            oldCanvasHeight=-1;
            baseLengthHalf=baseLength/2;
            bitmapBase=Bitmap.createBitmap(baseLength,baseLength,Bitmap.Config.ARGB_8888);
            bitmapLightning=Bitmap.createBitmap(bitmapBase); // same size
            bitmapBackground=BitmapFactory.decodeResource(resources,R.drawable.ani_high_voltage_background,
                    decodeOptions); // inSampleSize reduces the decoded size in low resolution
            backgroundMatrix.reset();
            backgroundMatrix.postScale(
                    2f,2f // absolute scale, independent of baseLength
            );
            logoY=(int)(LOGO_Y*logoRatio);
            canvasBase =new Canvas(bitmapBase);
            canvasLightning =new Canvas(bitmapLightning);
            lightningProbability=5-lightningSetting; // a new strike starts with a chance of 1 in lightningProbability per frame
            // At 1280 this gives segment lengths of 4 to 11 px and a starting width of 2.56 to
            // 5.12 px. At 640 the segments are 2 to 5 px long and the widths are halved.
            lightningLineLengthSeed=baseLength/150;
            lightningLineLengthFixed=baseLength/275;
            lightningBranchWidthSeed=baseLength*.002f;
            lightningBranchWidthFixed=baseLength*.002f;
            // Each fork segment is thinned by this amount: 0.0384 px at 1280.
            lightningBranchWidthReducer=baseLength*.00003f;
            paintBase.setFilterBitmap(smoothEdges);
            paintLightning.setFilterBitmap(smoothEdges);

            bitmapPause=BitmapFactory.decodeResource(resources,R.drawable.ani_pause,
                    decodeOptions);
            // The same offset is used on both axes, so the pause image sits centred horizontally
            // and that same distance from the top.
            int pauseOffset=(baseLength-bitmapPause.getWidth())>>1;
            matrixPause.reset();
            matrixPause.postTranslate(pauseOffset,pauseOffset);
            nextPauseTime=getNextPauseTime();

            lastTimeSettingsUpdate=C.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {
            if (!visible) return;
            if (C.getTimeLiveWallpaperSettingsChanged()!=lastTimeSettingsUpdate)
                setConfiguration();

            long frameStart=SystemClock.elapsedRealtime();
            // keep-alive index 4 never pauses
            boolean paused=userKeepAliveTime!=4 &&
                    SystemClock.elapsedRealtime()>nextPauseTime;

            // If no canvas is available, the frame is skipped and no next frame is posted.
            Canvas c=holder.lockHardwareCanvas();
            if (c==null) return;

            c.save();
            int canvasWidth=c.getWidth();
            int canvasHeight=c.getHeight();
            if (canvasWidth!= oldCanvasWidth || canvasHeight!= oldCanvasHeight) {
                // For example, a 1080x2400 canvas with baseLength 1280 gives a scale of
                // 2400/1280*1.25 = 2.34375, so the centred base bitmap overfills the longer side
                // by 25%.
                float scale=(float)Math.max(canvasWidth,canvasHeight)/baseLength*1.25f;
                oldCanvasWidth=canvasWidth;
                oldCanvasHeight=canvasHeight;
                baseMatrix.reset();
                baseMatrix.postTranslate(-baseLengthHalf,-baseLengthHalf);
                baseMatrix.postScale(scale,scale);
                baseMatrix.postTranslate(canvasWidth>>1,canvasHeight>>1);
            }
            // The background is redrawn on every frame, which overwrites whatever the base bitmap
            // held from the previous frame.
            canvasBase.drawBitmap(bitmapBackground,backgroundMatrix,paintBase);

            // Multiplies the existing alpha by 0xEE/255, so an old bolt drops to about 13% opacity
            // after 30 frames, roughly one second.
            canvasLightning.drawColor(FADE_COLOR,PorterDuff.Mode.DST_IN);

            if (random.nextInt(lightningProbability)==0) {
                branchX[0]=baseLengthHalf;
                random.nextInt(canvasWidth);
                branchY[0]=baseLengthHalf;
                // Every strike starts at the centre of the base bitmap.
                branchAngle[0]=random.nextInt(360); // first main only
                branchLineWidth[0]=lightningBranchWidthSeed*random.nextFloat()+lightningBranchWidthFixed;

                int branchCount=0;

                // branchCount can grow inside this loop, so forks added while a branch is walked
                // are drawn later in the same frame.
                for (int i=0;i<=branchCount;i++) {
                    // follow this path and grow the lightning, line by line until it leaves the canvas, or until its width runs out
                    float startX=branchX[i];
                    float startY=branchY[i];
                    float branchingAngle=branchAngle[i]; // fixed param
                    float lightningWidth=branchLineWidth[i];
                    do {
                        int lineLength=random.nextInt(lightningLineLengthSeed)+lightningLineLengthFixed;
                        // slightly modified angle
                        float smallRandomAngle=branchingAngle+random.nextInt(RANDOM_MAIN_ANGLE_SPAN)*plusMinus();
                        // draw the line
                        float endX=(float)(Math.cos(Math.toRadians(smallRandomAngle))*lineLength)+startX;
                        float endY=(float)(Math.sin(Math.toRadians(smallRandomAngle))*lineLength)+startY;
                        paintLightning.setStrokeWidth(lightningWidth);
                        canvasLightning.drawLine(
                                startX, startY, endX, endY,
                                paintLightning
                        );

                        // Only forks get thinner, so the main bolt ends only when it leaves the
                        // base square, while a fork also ends once its width is 0.5 px or less.
                        if (i>0) lightningWidth-=lightningBranchWidthReducer;

                        // possible branch
                        if (random.nextInt(30)==0) { // 1 in 30 chance to fork a new branch
                            // Once 100 forks exist, further fork chances are ignored for this
                            // strike.
                            if (branchCount<LIGHTNING_BRANCH_MAX) {
                                ++branchCount;
                                branchX[branchCount]=endX;
                                branchY[branchCount]=endY;
                                branchAngle[branchCount]=smallRandomAngle+random.nextInt(RANDOM_BRANCH_ANGLE_SPAN)*plusMinus();
                                // A fork starts no wider than the current segment, scaled by a
                                // random factor between 0 and 1.
                                branchLineWidth[branchCount]=lightningWidth*random.nextFloat();
                            }
                        }

                        // move the cursor forward
                        startX=endX;
                        startY=endY;
                    } while (inCanvas(startX,startY) && lightningWidth>0.5f);
                }
            }
            // The lightning layer, including the fading bolts from earlier frames, is composited
            // over the fresh background before the logo is drawn.
            canvasBase.drawBitmap(bitmapLightning,0,0,null);
            canvasBase.drawBitmap(bitmapLogo,0,logoY,paintBase);

            if (paused && showPaused) {
                canvasBase.drawBitmap(bitmapPause,matrixPause,null);
            }

            // baseMatrix maps the centre of the square bitmap to the centre of the screen.
            c.drawBitmap(bitmapBase,baseMatrix,paintBase);
            c.restore();
            try {
                holder.unlockCanvasAndPost(c);
            } catch (Exception ignored) {
            }
            long timeFrameSpent=SystemClock.elapsedRealtime()-frameStart;
            long timeToGo;
            // When a frame takes 10 ms, the next one waits 23 ms. When it takes 33 ms or more,
            // the next frame is posted with no delay.
            if (timeFrameSpent>=0 && (timeToGo=IN_FRAME_DELAY-timeFrameSpent)>=0) {
                // wait out the rest of the frame
            } else {
                timeToGo=0; // post the next frame immediately
            }
            // Removing any pending post first ensures that a frame posted from a touch or
            // visibility change does not start a second loop.
            handler.removeCallbacks(drawAnimation);
            // When paused, nothing is reposted; a touch or becoming visible again restarts the
            // loop.
            if (!paused) handler.postDelayed(drawAnimation,timeToGo);
        }

        // checks point position inside base dimension rectangle
        private boolean inCanvas(float x, float y) {
            // The bounds are in base-bitmap pixels, not screen pixels, and a point lying exactly
            // on an edge still counts as inside.
            return !(x<0 || y<0) && !(x>baseLength || y>baseLength);
        }

        private int plusMinus() {
            return random.nextBoolean() ? 1 : -1;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Touch events are enabled so that onTouchEvent can wake a paused animation.
            setTouchEventsEnabled(true);

            holder=surfaceHolder;

            isPreview=isPreview();

            // setConfiguration runs after isPreview is set because the keep-alive index depends on
            // it.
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
            visible =isVisible;
            // Becoming visible pushes back the pause deadline and starts the loop, while hiding
            // cancels any pending frame.
            if (isVisible) {
                nextPauseTime=getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder=surfaceHolder;
            // Draws straight away with the new surface size; draw() returns at once if the
            // wallpaper is not visible.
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
            // Any touch pushes back the pause deadline and posts a frame, which resumes a paused
            // animation.
            nextPauseTime=getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // userKeepAliveTime selects the keep-alive duration from C.KEEP_ALIVE_TIME, and that
            // duration is added to the current time.
            return SystemClock.elapsedRealtime()+C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

    } // end engine

} // end class
