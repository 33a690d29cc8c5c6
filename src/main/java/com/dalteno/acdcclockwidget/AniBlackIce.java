/*
 * Draws a live wallpaper in which two wheels turn at the centre of a square off-screen bitmap,
 * with a fixed image on top and an optional pause badge. The bitmap is then scaled to cover the
 * whole surface. Each wheel runs its own cycle of idling, accelerating, spinning and decelerating,
 * with a random direction and a random moment to start braking. A Handler reruns draw() about
 * every 33 ms until the keep-alive deadline passes; touching the wallpaper or making it visible
 * again sets a new deadline. Settings are reloaded whenever
 * C.getTimeLiveWallpaperSettingsChanged() returns a value other than the one stored at the last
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniBlackIce extends WallpaperService {
  /**
   * Preference key for the spin speed, visible to the rest of the package so that other code can
   * read and write the same entry.
   */
  static final String PREF_KEY_SPIN_SPEED = "ani_black_ice_spin_speed";

  static final int SPIN_SPEED_DEFAULT = 1;

  @Override
  public Engine onCreateEngine() {
    return new BlackIceEngine();
  }

  private void logDebug(String desc) {
    Log.d("ACDCAPP", "[BLCKICE] " + desc);
  }

  private class BlackIceEngine extends Engine {
  /**
   * Target frame period in milliseconds; draw() subtracts the time each frame took from it.
   */
  static final int IN_FRAME_DELAY = 33;

    static final float ANGULAR_SPEED_INITIAL = 0.01f;
    /**
     * A decelerating wheel whose speed has fallen to this value or below stops and returns to
     * idling.
     */
    static final float ANGULAR_BRAKE_THRESHOLD = 0.01f;

    /**
     * Stage values for each wheel, which advance in order and wrap from decelerating back to
     * idling.
     */
    static final int STAGE_IDLING = 0;
    static final int STAGE_ACCELERATING = 1;
    static final int STAGE_SPINNING = 2;
    static final int STAGE_DECELERATING = 3;

    /**
     * Position of the top image in the full-size 1280 px base; both values are halved for the 640
     * px base.
     */
    static final int ANGUS_ORIGINAL_X = 560;
    static final int ANGUS_ORIGINAL_Y = 445;

    // -------------------------------- USER-CONFIGURABLE VARIABLES --------------------------------

    private SurfaceHolder holder;

    /**
     * Side of the square off-screen bitmap, either 1280 or 640, set by setConfiguration().
     */
    private int baseLength;
    private int baseLengthHalf;

    private Bitmap bitmapBase;
    private Bitmap bitmapWheelBig;
    private Bitmap bitmapWheelSmall;
    private Bitmap bitmapAngus;
    private Bitmap bitmapPause;

    /**
     * Per-frame factors: the accelerating speed is multiplied by the multiplier and capped at the
     * max, and the decelerating speed is multiplied by the brake.
     */
    private float wheelBigAngularSpeedBrake;
    private float wheelBigAngularSpeedMax;
    private float wheelBigAngularSpeedMultiplier;

    private float wheelSmallAngularSpeedBrake;
    private float wheelSmallAngularSpeedMax;
    private float wheelSmallAngularSpeedMultiplier;

    /**
     * Half the width of each wheel bitmap, used as its pivot on both axes.
     */
    private int wheelBigMidLength;
    private int wheelSmallMidLength;

    /**
     * Canvas over bitmapBase, replaced together with it on each configuration load.
     */
    private Canvas canvasBase;

    // ------------------------------ END USER-CONFIGURABLE VARIABLES ------------------------------

    private final Random random = new Random();

    /**
     * Reused for each wheel in every frame and reset before use, so nothing carries over between
     * the two wheels.
     */
    private final Matrix matrixRotation = new Matrix();
    private final Matrix baseMatrix = new Matrix();

    /**
     * The sample size is set per resolution but is passed only when decoding the top image and the
     * pause badge.
     */
    private final BitmapFactory.Options opt = new BitmapFactory.Options();

    private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintWheel = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int wheelBigStage = STAGE_IDLING;
    private int wheelSmallStage = STAGE_IDLING;

    private int angusX = ANGUS_ORIGINAL_X;
    private int angusY = ANGUS_ORIGINAL_Y;

    private int wheelBigDirection;
    private int wheelSmallDirection;

    // We need to know if canvas size changed, so we don't re-apply
    // scale and translate to matrix every frame (it doesn't reset automatically).
    private int oldCanvasWidth = -1;
    private int oldCanvasHeight = -1;

    /**
     * Angles are in degrees, speeds in degrees per frame.
     */
    private float wheelBigAngularSpeed = ANGULAR_SPEED_INITIAL;
    private float wheelBigAngleCurrent = 0;
    private float wheelSmallAngularSpeed = ANGULAR_SPEED_INITIAL;
    private float wheelSmallAngleCurrent = 0;

    private boolean visible;
    private boolean showPaused;
    private boolean isPreview;

    /**
     * Index into C.KEEP_ALIVE_TIME; the value 4 turns off pausing.
     */
    private int userKeepAliveTime;

    /**
     * Value of C.getTimeLiveWallpaperSettingsChanged() at the last load, compared on every frame.
     */
    private long lastTimeSettingsUpdate;
    private long nextPauseTime;

    private final Matrix matrixPause = new Matrix();

    /**
     * A single Runnable instance, so removeCallbacks() can cancel every pending frame.
     */
    private final Runnable drawAnimation = this::draw;

    private final Resources resources = getResources();
    /**
     * Created while the engine is being constructed, so it posts to the thread that built the
     * engine.
     */
    private final Handler handler = new Handler();
    private final SharedPreferences pref = getApplicationContext().getSharedPreferences(
        "acdcclockwidget_v2.0", Context.MODE_PRIVATE
    );

    /**
     * Loads every preference and rebuilds the bitmaps, speed limits and pause placement; it runs
     * from onCreate() and from draw() when settings have changed.
     */
    private void setConfiguration() {
      int gblResolution = pref.getInt("ani_global_resolution", 1);
      int userSpinSpeed = pref.getInt(PREF_KEY_SPIN_SPEED, SPIN_SPEED_DEFAULT);
      boolean gblSmoothEdges = pref.getBoolean("ani_global_smooth_edges", true);
      showPaused = pref.getBoolean("ani_global_show_paused", true);

      // 4 keeps the animation alive without pausing
      userKeepAliveTime = isPreview ? 4 :
          pref.getInt("ani_global_keep_alive", 2);

      logDebug("userSpinSpeed = " + userSpinSpeed);

      // Setup everything
      if(gblResolution == 1) {
        // A resolution of 1 picks the full-size assets; any other value falls back to the
        // low-resolution set.
        opt.inSampleSize = 1;
        baseLength = 1280;
        angusX = ANGUS_ORIGINAL_X;
        angusY = ANGUS_ORIGINAL_Y;
        bitmapWheelBig = BitmapFactory.decodeResource(resources, R.drawable.ani_black_ice_wheel_big);
        bitmapWheelSmall = BitmapFactory.decodeResource(resources, R.drawable.ani_black_ice_wheel_small);
      } else {
        opt.inSampleSize = 2;
        baseLength = 640;
        angusX = ANGUS_ORIGINAL_X / 2;
        angusY = ANGUS_ORIGINAL_Y / 2;
        bitmapWheelBig = BitmapFactory.decodeResource(resources, R.drawable.ani_black_ice_wheel_big_lo);
        bitmapWheelSmall = BitmapFactory.decodeResource(resources, R.drawable.ani_black_ice_wheel_small_lo);
      }

      // Setting -1 forces draw() to rebuild baseMatrix, because baseLength may have changed.
      oldCanvasWidth = -1;
      oldCanvasHeight = -1;
      baseLengthHalf = baseLength >> 1;
      bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
      canvasBase = new Canvas(bitmapBase);

      wheelBigMidLength = bitmapWheelBig.getWidth() >> 1;
      wheelSmallMidLength = bitmapWheelSmall.getWidth() >> 1;

      bitmapAngus = BitmapFactory.decodeResource(resources, R.drawable.ani_black_ice_angus, opt);

      // With a spin speed of 1, the big wheel peaks at 0.6 degrees per frame and the small wheel
      // at 7.5. Starting from 0.01, the big wheel needs 43 frames at ×1.1 to reach its cap and the
      // small wheel 17 frames at ×1.5.
      wheelBigAngularSpeedMax = (userSpinSpeed * 0.2f) + 0.4f;
      wheelBigAngularSpeedMultiplier = 1.1f;
      wheelBigAngularSpeedBrake = 0.9f;
      wheelSmallAngularSpeedMax = (userSpinSpeed * 1.5f) + 6f;
      wheelSmallAngularSpeedMultiplier = 1.5f;
      wheelSmallAngularSpeedBrake = 0.65f;

      // Bitmap filtering applies only to draws that use these paints; the top image and the pause
      // badge are drawn with a null paint.
      paintBase.setFilterBitmap(gblSmoothEdges);
      paintWheel.setFilterBitmap(gblSmoothEdges);
      bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
      // Centres the pause badge in the base square, using the badge width for both offsets.
      int shift = (baseLength - bitmapPause.getWidth()) >> 1;
      matrixPause.reset();
      matrixPause.postTranslate(shift, shift);
      nextPauseTime = getNextPauseTime();
      // Recorded last, so a settings change made during this load triggers another load on the
      // next frame.
      lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
    }

    /**
     * Renders one frame and schedules the next; it does nothing while the wallpaper is hidden.
     */
    private void draw() {
      if(!visible) return;

      if(C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();

      long lastFrameStarted = SystemClock.elapsedRealtime();
      // Once paused, the frame is still drawn (with the badge if enabled), but no next frame is
      // posted, so the loop stops until a touch or a visibility change.
      boolean isPaused = userKeepAliveTime != 4 &&
                             SystemClock.elapsedRealtime() > nextPauseTime;

      Canvas canvas;

      // When no canvas is returned, the frame is skipped and nothing is rescheduled.
      canvas = holder.lockHardwareCanvas();

      if(canvas != null) {
        canvas.save();

        // Get preview canvas sizes (get screen sizes for normal canvas)
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // The base matrix only needs rebuilding when the canvas size changes.
        if(canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {

          // Scale keeping the aspect ratio so the base bitmap covers the larger canvas side
          float ratio = (float)Math.max(canvasWidth, canvasHeight) / (float)baseLength;

          // Example: a 1080×2400 canvas with a 1280 base gives a ratio of 1.875, so the base
          // becomes 2400 px square, centred, with its left and right edges cropped.
          oldCanvasWidth = canvasWidth;
          oldCanvasHeight = canvasHeight;

          // It doesn't automatically reset when size changes
          baseMatrix.reset();

          // Move the center of the base bitmap to the origin
          baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);

          baseMatrix.postScale(ratio, ratio);

          // Take the origin from left top corner to the center of canvas View
          baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
        }

        // The base is cleared every frame because each wheel is redrawn at a new angle.
        bitmapBase.eraseColor(Color.BLACK);

        // From idle, a wheel picks a new random direction and restarts at the initial speed on the
        // next frame.
        switch(wheelBigStage) {
          case STAGE_IDLING:
            wheelBigDirection = getRandomDirection();
            wheelBigAngularSpeed = ANGULAR_SPEED_INITIAL;
            wheelBigStage = STAGE_ACCELERATING;
            break;
          case STAGE_ACCELERATING:
            wheelBigAngularSpeed *= wheelBigAngularSpeedMultiplier;

            if(wheelBigAngularSpeed > wheelBigAngularSpeedMax) {
              wheelBigAngularSpeed = wheelBigAngularSpeedMax;
              wheelBigStage = STAGE_SPINNING;
            }

            break;
          case STAGE_SPINNING:
            // A spinning big wheel starts braking with a chance of 6 in 1000 per frame; the small
            // wheel's chance is 6 in 300.
            if(random.nextInt(1_000) <= 5) wheelBigStage = STAGE_DECELERATING;
            break;
          case STAGE_DECELERATING:
            // From 0.6, the ×0.9 brake reaches the threshold after about 39 frames. The speed is
            // then set to 0, so the wheel stays still for one idle frame.
            if(wheelBigAngularSpeed <= ANGULAR_BRAKE_THRESHOLD) {
              wheelBigStage = STAGE_IDLING;
              wheelBigAngularSpeed = 0;
            } else {
              wheelBigAngularSpeed *= wheelBigAngularSpeedBrake;
            }

            break;
        }

        // Java's float remainder keeps the sign, so a wheel turning backwards holds angles between
        // -360 and 0.
        wheelBigAngleCurrent = (wheelBigAngleCurrent + wheelBigAngularSpeed * wheelBigDirection) % 360;
        matrixRotation.reset();
        // Moves the wheel centre to the origin, rotates it, and places it at the centre of the
        // base.
        matrixRotation.postTranslate(-wheelBigMidLength, -wheelBigMidLength);
        matrixRotation.postRotate(wheelBigAngleCurrent);
        matrixRotation.postTranslate(baseLengthHalf, baseLengthHalf);
        canvasBase.drawBitmap(bitmapWheelBig, matrixRotation, paintWheel);

        switch(wheelSmallStage) {
          case STAGE_IDLING:
            wheelSmallDirection = getRandomDirection();
            wheelSmallAngularSpeed = ANGULAR_SPEED_INITIAL;
            wheelSmallStage = STAGE_ACCELERATING;
            break;
          case STAGE_ACCELERATING:
            wheelSmallAngularSpeed *= wheelSmallAngularSpeedMultiplier;

            if(wheelSmallAngularSpeed > wheelSmallAngularSpeedMax) {
              wheelSmallAngularSpeed = wheelSmallAngularSpeedMax;
              wheelSmallStage = STAGE_SPINNING;
            }

            break;
          case STAGE_SPINNING:
            if(random.nextInt(300) <= 5) wheelSmallStage = STAGE_DECELERATING;
            break;
          case STAGE_DECELERATING:
            if(wheelSmallAngularSpeed <= ANGULAR_BRAKE_THRESHOLD) {
              wheelSmallStage = STAGE_IDLING;
              wheelSmallAngularSpeed = 0;
            } else {
              wheelSmallAngularSpeed *= wheelSmallAngularSpeedBrake;
            }

            break;
        }

        wheelSmallAngleCurrent = (wheelSmallAngleCurrent + wheelSmallAngularSpeed * wheelSmallDirection) % 360;
        matrixRotation.reset();
        matrixRotation.postTranslate(-wheelSmallMidLength, -wheelSmallMidLength);
        matrixRotation.postRotate(wheelSmallAngleCurrent);
        matrixRotation.postTranslate(baseLengthHalf, baseLengthHalf);
        canvasBase.drawBitmap(bitmapWheelSmall, matrixRotation, paintWheel);

        // Drawn after both wheels so the image sits on top of them.
        canvasBase.drawBitmap(bitmapAngus, angusX, angusY, null);

        if(isPaused && showPaused) canvasBase.drawBitmap(bitmapPause, matrixPause, null);

        // baseMatrix maps the square onto the surface as computed when the size last changed.
        canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
        canvas.restore();

        // A failure to post the frame is ignored, and the frame timing and rescheduling below
        // still run.
        try {
          holder.unlockCanvasAndPost(canvas);
        } catch(Exception ex) {
          // Not much we can do here...
        }

        long frameTimeTaken = SystemClock.elapsedRealtime() - lastFrameStarted;
        long nextFrameDelay = 0;

        // Elapsed time has millisecond resolution, so a frame that took under 1 ms waits the full
        // 33 ms; a frame taking 10 ms waits 23 ms, one taking 40 ms
        // waits 0.
        if(frameTimeTaken >= 0) {
          nextFrameDelay = IN_FRAME_DELAY - frameTimeTaken;

          if(nextFrameDelay < 0) nextFrameDelay = 0;
        }

        // Removing first keeps at most one pending frame, even when a touch or a surface change
        // has already queued a draw.
        handler.removeCallbacks(drawAnimation);

        if(!isPaused) handler.postDelayed(drawAnimation, nextFrameDelay);
      }
    }

    private int getRandomDirection() {
      return random.nextBoolean() ? 1 : -1;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      // Touch events are enabled so that touching the wallpaper can resume a paused animation.
      setTouchEventsEnabled(true);
      holder = surfaceHolder;
      // A preview always gets keep-alive index 4, so it never pauses.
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

      // Becoming visible starts a new keep-alive period and restarts the loop, which may have
      // stopped while paused.
      if(visible) {
        nextPauseTime = getNextPauseTime();
        handler.post(drawAnimation);
      } else {
        handler.removeCallbacks(drawAnimation);
      }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      this.holder = holder;
      // Draws at once so that the new surface size is applied without waiting for the next
      // scheduled frame.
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
      // A touch extends the keep-alive deadline and wakes a paused loop.
      nextPauseTime = getNextPauseTime();
      handler.post(drawAnimation);

      super.onTouchEvent(event);
    }

    private long getNextPauseTime() {
      // Deadline is the current elapsed time plus the keep-alive entry at index userKeepAliveTime.
      return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
    }
  }
}
