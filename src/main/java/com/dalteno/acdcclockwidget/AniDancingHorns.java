/*
 * Runs an animated live wallpaper in which a set of horn sprites wander, tilt, sway, bounce and
 * pulse in brightness. The sprites are drawn onto an offscreen square bitmap, which is then scaled
 * onto the surface. setConfiguration reads the shared preferences, decodes the bitmaps, derives
 * every motion constant from the excitement level and builds the horns. draw renders one frame and
 * reposts itself through a Handler until it is paused, and the lifecycle callbacks start or stop
 * that loop. A touch or a return to visibility pushes the pause deadline forward and restarts
 * drawing.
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

public class AniDancingHorns extends WallpaperService {

  /**
   * Preference keys read in setConfiguration; the defaults below apply when a key has never been
   * stored.
   */
  static final String PREF_KEY_COUNT      = "ani_dancing_horns_count",
                      PREF_KEY_EXCITEMENT = "ani_dancing_horns_excitement",
                      PREF_KEY_FLASH      = "ani_dancing_horns_flash";
  static final boolean FLASH_DEFAULT      = true;
  static final int     COUNT_DEFAULT      = 2,
                       EXCITEMENT_DEFAULT = 2;

  @Override
  public Engine onCreateEngine() {
    return new DancingHornsEngine();
  }

  /**
   * Holds all animation state; every method runs on the handler's thread, so fields are shared
   * without locking.
   */
  private class DancingHornsEngine extends Engine {

    /**
     * hornsCountMax is count * 4 + 1, so the default count of 2 gives 9 horns.
     */
    int hornsCountMax, baseLength, hornsWidthHalf, hornsHeight, hornsHeightHalf, baseLengthHalf;

    int hornsTiltFrameRandom, hornsTiltFrameMin, hornsTiltStateProbability, hornsMoveStateProbability;

    private final Random random = new Random();

    private SurfaceHolder holder;
    private boolean visible;

    private final BitmapFactory.Options opt = new BitmapFactory.Options();
    private Bitmap bitmapHornsLit, bitmapHornsDim,
                   bitmapPause,
                   bitmapBase;

    private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG),
                        paintLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvasBase;

    private boolean flash;

    private float globalScale = 1f;
    private float hornsXMin, hornsXDelta, hornsYMin, hornsYDelta;

    private float hornsFloatXDistance, hornsFloatYDistance, hornsBounceDistance;
    private float hornsFloatXDistanceHalf, hornsFloatYDistanceHalf;

    /**
     * Converts a move distance in full-resolution units into a frame count for that move.
     */
    private float distanceToFrameFactor = 1f;

    private float hornsFloatXModifier, hornsFloatYModifier, hornsBounceModifier;

    private float hornsTiltMin, hornsTiltDelta;
    private long lastTimeSettingsUpdate;

    int userKeepAliveTime;
    private long nextPauseTime;
    private boolean showPaused;

    /**
     * Starts at -1 so the first draw always builds baseMatrix and the visible bounds.
     */
    int oldCanvasWidth = -1, oldCanvasHeight = -1;

    private final Matrix matrix = new Matrix(),
                         baseMatrix = new Matrix(),
                         matrixPause = new Matrix();

    /**
     * One Runnable instance, so removeCallbacks can cancel exactly what post and postDelayed
     * queued.
     */
    private final Runnable drawAnimation = this::draw;
    private boolean isPreview;

    private final Resources resources = getResources();
    private final Handler handler = new Handler();

    private Horn[] horns;

    /**
     * Light levels run from -255 to 510, but alpha is clamped to 0..255, so each horn spends part
     * of its cycle fully dim and part fully lit.
     */
    static final float HORNS_SCALE_BASE = 0.5f,
                       HORNS_SCALE_DYNAMIC = 0.3f,
                       HORNS_TILT_MIN = -15f;
    static final int HORNS_MOVE_STATE_IDLE = 0,
                     HORNS_MOVE_STATE_MOVING = 1,
                     HORNS_MOVE_STATE_WAITING = 2,
                     HORNS_LIGHT_LEVEL_MIN = -255,
                     HORNS_LIGHT_LEVEL_MAX = 255 * 2;
    static final int HORNS_TILT_STATE_IDLE = 0,
                     HORNS_TILT_STATE_MOVING = 1;
    /**
     * Target frame period of about 30 frames per second.
     */
    static final long IN_FRAME_DELAY = 33L;

    private final SharedPreferences pref = getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);

    private DancingHornsEngine() {
      super();
    }

    /**
     * Called from onCreate and again from draw whenever the settings timestamp changes; it
     * rebuilds the bitmaps and horns from scratch, so all animation state is reset.
     */
    private void setConfiguration() {
      int globalResolution = pref.getInt("ani_global_resolution", 1),
          hornsCount = pref.getInt(PREF_KEY_COUNT, COUNT_DEFAULT),
          hornsExcitement = pref.getInt(PREF_KEY_EXCITEMENT, EXCITEMENT_DEFAULT);
      boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", true);

      flash = pref.getBoolean(PREF_KEY_FLASH, FLASH_DEFAULT);

      // A preview always gets 4, and draw never pauses when the value is 4; the value is also an
      // index into C.KEEP_ALIVE_TIME.
      userKeepAliveTime = isPreview ? 4 : pref.getInt("ani_global_keep_alive", 2);
      showPaused = pref.getBoolean("ani_global_show_paused", true);

      // Resolution 1 decodes at full size into a 1280 base; any other value halves both, and
      // globalScale records that factor for getDistance.
      if (globalResolution == 1) {
        opt.inSampleSize = 1;
        baseLength = 1280;
        globalScale = 1f;
      } else {
        opt.inSampleSize = 2;
        baseLength = 640;
        globalScale = 0.5f;
      }
      baseLengthHalf = baseLength >> 1;

      bitmapHornsLit = BitmapFactory.decodeResource(resources, R.drawable.ani_dancing_horns_horns_lit, opt);
      bitmapHornsDim = BitmapFactory.decodeResource(resources, R.drawable.ani_dancing_horns_horns_dim, opt);

      hornsWidthHalf = bitmapHornsLit.getWidth() >> 1;
      hornsHeightHalf = (hornsHeight = bitmapHornsLit.getHeight()) >> 1;

      // With excitement e, the chance per frame that an idle horn starts a move is 1 / (50 - 10e),
      // which is 1/30 at the default of 2. Random.nextInt needs a positive bound, so e must keep
      // this and the tilt bounds above zero.
      hornsMoveStateProbability = 50 - hornsExcitement * 10;
      // Tilt targets span [-15 - 5e, 15 + 5e] degrees; at e = 2 that is -25 to 25.
      hornsTiltMin = HORNS_TILT_MIN - hornsExcitement * 5;
      hornsTiltDelta = -2f * hornsTiltMin;
      // At e = 2, a tilt starts with a chance of 1/24 per frame and lasts 40 + [0, 30) frames.
      hornsTiltStateProbability = 40 - hornsExcitement * 8;
      hornsTiltFrameRandom = 50 - hornsExcitement * 10;
      hornsTiltFrameMin = 60 - hornsExcitement * 10;

      d("hornsTiltFrameMin = " + hornsTiltFrameMin);
      d("hornsTiltFrameRandom = " + hornsTiltFrameRandom);

      // Initial spread of start positions, centred on zero; draw replaces these bounds with the
      // visible area once the canvas size is known.
      hornsXDelta = 0.15f * baseLength;
      hornsXMin = -0.5f * hornsXDelta;

      hornsYDelta = 0.25f * baseLength;
      hornsYMin = -0.5f * hornsYDelta;

      // Sway amplitudes: at a base of 1280, X swings 28.8 and Y swings 19.2, each centred by
      // subtracting half.
      hornsFloatXDistance = 0.0225f * baseLength;
      hornsFloatXDistanceHalf = 0.5f * hornsFloatXDistance;

      // Per-frame phase steps; at e = 2 the X phase moves by about 0.056, crossing 0..1 in about
      // 18 frames.
      hornsFloatXModifier = 0.03592f + 0.01f * hornsExcitement;

      hornsFloatYDistance = 0.015f * baseLength;
      hornsFloatYDistanceHalf = 0.5f * hornsFloatYDistance;

      hornsFloatYModifier = 0.0141f + 0.01f * hornsExcitement;

      // At e = 2 and a base of 1280, a bounce rises 89.6 units, and a phase step of 0.074 gives
      // about 14 frames per bounce.
      hornsBounceDistance = (0.01f * hornsExcitement + 0.03f) * baseLength;
      hornsBounceModifier = 0.07f + 0.002f * hornsExcitement;

      // Offscreen square canvas that every horn is drawn into before compositing.
      bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
      canvasBase = new Canvas(bitmapBase);

      // At e = 2 the factor is 0.26, so a move of 500 units takes 130 frames.
      distanceToFrameFactor = (0.3f - 0.02f * hornsExcitement);

      horns = new Horn[hornsCountMax = hornsCount * 4 + 1];
      for (int i = 0; i < hornsCountMax; i++) {
        horns[i] = new Horn();
        horns[i].moveState = HORNS_MOVE_STATE_IDLE;
        horns[i].xCurrent = hornsXMin + random.nextFloat() * hornsXDelta;
        horns[i].yCurrent = hornsYMin + random.nextFloat() * hornsYDelta;
        horns[i].xOld = horns[i].xCurrent;
        horns[i].yOld = horns[i].yCurrent;

        horns[i].floatXInDecimal = getRandomDecimal();
        horns[i].floatYInDecimal = getRandomDecimal();

        horns[i].floatXDirection = getRandomDirection();
        horns[i].floatYDirection = getRandomDirection();

        horns[i].moveState = HORNS_MOVE_STATE_IDLE;
        horns[i].tiltCurrent = hornsTiltMin + random.nextFloat() * hornsTiltDelta;
        horns[i].tiltOld = horns[i].tiltCurrent;

        horns[i].bounceInDecimal = 0;

        // Start brightness is spread over [-96, 350] and the step over [32, 95], so the horns
        // pulse out of phase.
        horns[i].lightLevel = random.nextInt(447) - 96;
        horns[i].lightLevelStep = random.nextInt(64) + 32;
        horns[i].lightDirection = getRandomDirection();
      }

      // baseLength may have changed, so the next draw must rebuild baseMatrix and the visible
      // bounds.
      oldCanvasWidth = oldCanvasHeight = -1;

      paintLight.setFilterBitmap(smoothEdges);
      paintBase.setFilterBitmap(smoothEdges);

      canvasBase.drawColor(Color.BLACK);

      bitmapPause = BitmapFactory.decodeResource(resources, R.drawable.ani_pause, opt);
      // Shift binds looser than minus, so this is (baseLength - iconWidth) / 2, which centres the
      // icon; the same offset is used for both axes.
      int x = baseLength - bitmapPause.getWidth() >> 1;
      matrixPause.reset();
      matrixPause.postTranslate(x, x);
      nextPauseTime = getNextPauseTime();

      // Remembered so draw can detect a later settings change.
      lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
    }

    /**
     * Renders one frame and schedules the next one. If the canvas is null, nothing is reposted and
     * the loop waits for a visibility change, a touch or a surface change.
     */
    private void draw() {
      if (visible) {
        if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
          setConfiguration();

        boolean paused = false;
        long startTime = SystemClock.elapsedRealtime();
        // A keep-alive value of 4 disables pausing; otherwise, once the deadline passes, one last
        // frame is drawn and then the loop stops.
        if (userKeepAliveTime != 4) {
          if (SystemClock.elapsedRealtime() > nextPauseTime) {
            paused = true;
          }
        }
        Canvas canvas = holder.lockHardwareCanvas();
        if (canvas != null) {
          canvas.save();

          int width = canvas.getWidth(),
              height = canvas.getHeight();

          if (width != oldCanvasWidth || height != oldCanvasHeight) {
            // Uses the larger side so the square base covers the whole surface and is cropped on
            // the shorter side. For example, 1080x2340 with a 1280 base gives a scale of about
            // 1.83 and visible bounds of about 591 by 1280 base units.
            float scaleFactor = (float) Math.max(width, height) / baseLength;
            oldCanvasWidth = width;
            oldCanvasHeight = height;
            baseMatrix.reset();
            // Centres the base at the origin, scales it, then moves it to the surface centre.
            baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
            baseMatrix.postScale(scaleFactor, scaleFactor);
            baseMatrix.postTranslate(width >> 1, height >> 1);

            // Move targets are limited to the visible part of the base, in coordinates centred on
            // zero.
            hornsXDelta = width / scaleFactor;
            hornsXMin = -0.5f * hornsXDelta;
            hornsYDelta = height / scaleFactor;
            hornsYMin = -0.5f * hornsYDelta;
          }

          //clear previous frame
          canvasBase.drawColor(Color.BLACK);

          for (Horn horn : horns) {
            switch (horn.moveState) {
              case HORNS_MOVE_STATE_IDLE:
                if (random.nextInt(hornsMoveStateProbability) == 0) {
                  horn.xOld = horn.xCurrent;
                  horn.yOld = horn.yCurrent;

                  float xNew = hornsXMin + random.nextFloat() * hornsXDelta,
                        yNew = hornsYMin + random.nextFloat() * hornsYDelta;
                  horn.xDifference = xNew - horn.xOld;
                  horn.yDifference = yNew - horn.yOld;
                  horn.moveFrameCurrent = 0;
                  // Duration is proportional to the distance, with a floor of 20 frames, so short
                  // hops do not snap.
                  horn.moveFrameMax = (int) (getDistance(xNew, yNew, horn.xOld, horn.yOld) * distanceToFrameFactor);
                  if (horn.moveFrameMax < 20) horn.moveFrameMax = 20;
                  horn.moveState = HORNS_MOVE_STATE_MOVING;
                  // Bouncing starts with each move, so horns hop while travelling.
                  horn.bouncing = true;
                }
                break;
              case HORNS_MOVE_STATE_MOVING:
                horn.moveFrameCurrent++;
                // easeInOut maps 0..1 onto 0..1 with a slow start and end; halfway gives 0.25 /
                // 0.5 = 0.5.
                horn.xCurrent = horn.xOld + easeInOut((float) horn.moveFrameCurrent / horn.moveFrameMax) * horn.xDifference;
                horn.yCurrent = horn.yOld + easeInOut((float) horn.moveFrameCurrent / horn.moveFrameMax) * horn.yDifference;
                // On arrival the horn waits until its current bounce cycle ends, so it never lands
                // in mid-air.
                if (horn.moveFrameCurrent >= horn.moveFrameMax && horn.bouncing)
                  horn.moveState = HORNS_MOVE_STATE_WAITING;
                break;
              case HORNS_MOVE_STATE_WAITING:
                break;
            }
            switch (horn.tiltState) {
              case HORNS_TILT_STATE_IDLE:
                if (random.nextInt(hornsTiltStateProbability) == 0) {
                  horn.tiltOld = horn.tiltCurrent;
                  horn.tiltDifference = hornsTiltMin + random.nextFloat() * hornsTiltDelta - horn.tiltOld;
                  horn.tiltFrameMax = hornsTiltFrameMin + random.nextInt(hornsTiltFrameRandom);
                  horn.tiltFrameCurrent = 0;
                  horn.tiltState = HORNS_TILT_STATE_MOVING;
                }
                break;
              // The fraction is taken before the increment, so the last step uses (max-1)/max and
              // stops just short of the target; the next tilt starts from wherever this one
              // stopped.
              case HORNS_TILT_STATE_MOVING:
                horn.tiltCurrent = horn.tiltOld +
                    easeHornTilt((float) horn.tiltFrameCurrent / horn.tiltFrameMax) * horn.tiltDifference;
                horn.tiltFrameCurrent++;
                if (horn.tiltFrameCurrent >= horn.tiltFrameMax)
                  horn.tiltState = HORNS_TILT_STATE_IDLE;
                break;
            }

            // Ping-pongs each sway phase within 0..1, clamping at the edge and reversing
            // direction.
            if ((horn.floatXInDecimal += hornsFloatXModifier * horn.floatXDirection) < 0f) {
              horn.floatXInDecimal = 0f;
              horn.floatXDirection *= -1;
            } else
              if (horn.floatXInDecimal > 1f) {
                horn.floatXInDecimal = 1f;
                horn.floatXDirection *= -1;
            }
            if ((horn.floatYInDecimal += hornsFloatYModifier * horn.floatYDirection) < 0f) {
              horn.floatYInDecimal = 0f;
              horn.floatYDirection *= -1;
            } else
            if (horn.floatYInDecimal > 1f) {
              horn.floatYInDecimal = 1f;
              horn.floatYDirection *= -1;
            }
            // The bounce phase wraps at 1. A horn that is waiting returns to idle only at that
            // wrap, which resets the bounce.
            if (horn.bouncing) {
              horn.bounceInDecimal += hornsBounceModifier;
              if (horn.bounceInDecimal > 1f) {
                horn.bounceInDecimal -= 1f;
                if (horn.moveState == HORNS_MOVE_STATE_WAITING) {
                  horn.moveState = HORNS_MOVE_STATE_IDLE;
                  horn.bounceInDecimal = 0f;
                  horn.bouncing = false;
                }
              }
            }

            // Brightness ping-pongs between the min and max levels by the horn's own step.
            if (horn.lightDirection > 0) {
              horn.lightLevel += horn.lightLevelStep;
              if (horn.lightLevel >= HORNS_LIGHT_LEVEL_MAX) {
                horn.lightLevel = HORNS_LIGHT_LEVEL_MAX;
                horn.lightDirection *= -1;
              }
            } else {
              horn.lightLevel -= horn.lightLevelStep;
              if (horn.lightLevel <= HORNS_LIGHT_LEVEL_MIN) {
                horn.lightLevel = HORNS_LIGHT_LEVEL_MIN;
                horn.lightDirection *= -1;
              }
            }

            // Sway offsets are centred on zero; the bounce is subtracted because up is negative Y.
            float xTweaked = easeInOutQuadratic(horn.floatXInDecimal) * hornsFloatXDistance - hornsFloatXDistanceHalf,
                  yTweaked = easeInOutQuadratic(horn.floatYInDecimal) * hornsFloatYDistance - hornsFloatYDistanceHalf,
                  bounceTweaker = easeWalkBounce(horn.bounceInDecimal) * hornsBounceDistance;

            // Horns lower on screen are drawn larger: scale is 0.5 at y = 0 and 0.8 at y =
            // baseLengthHalf.
            float hornScale = HORNS_SCALE_BASE + (horn.yCurrent / baseLengthHalf) * HORNS_SCALE_DYNAMIC;
            matrix.reset();
            // Anchors at the bitmap's bottom centre so rotation pivots there, then applies sway
            // and bounce, scales, places the horn and finally shifts from centred coordinates into
            // base pixels.
            matrix.postTranslate(-hornsWidthHalf, -hornsHeight);
            matrix.postRotate(horn.tiltCurrent);
            matrix.postTranslate(xTweaked, hornsHeightHalf + yTweaked - bounceTweaker);
            matrix.postScale(hornScale, hornScale);
            matrix.postTranslate(horn.xCurrent, horn.yCurrent);
            matrix.postTranslate(baseLengthHalf, baseLengthHalf);

            // The lit bitmap is layered over the dim one with alpha from the clamped level; a
            // level of -96 shows only dim, and 350 shows fully lit.
            if (flash) {
              canvasBase.drawBitmap(bitmapHornsDim, matrix, paintBase);
              paintLight.setAlpha(horn.lightLevel > 255 ? 255 : (horn.lightLevel < 0 ? 0 : horn.lightLevel));
              canvasBase.drawBitmap(bitmapHornsLit,
                                    matrix,
                                    paintLight);
            } else {
              canvasBase.drawBitmap(bitmapHornsLit,
                                    matrix,
                                    paintBase);
            }
          }

          // The pause icon goes into the base bitmap, so it is scaled along with everything else.
          if (paused) {
            if (showPaused) {
              canvasBase.drawBitmap(bitmapPause, matrixPause, null);
            }
          }

          canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
          canvas.restore();

          // Any exception from posting is swallowed, and the loop still reschedules.
          try {
            holder.unlockCanvasAndPost(canvas);
          } catch (Exception ignore) {
          }

          // Waits for the rest of the 33 ms period; a 12 ms frame gets a 21 ms delay, and an
          // overrun or a negative elapsed time gets 0.
          long delay = 0;
          long timeTaken = SystemClock.elapsedRealtime() - startTime;
          if (timeTaken >= 0) {
            if ((delay = IN_FRAME_DELAY - timeTaken) < 0)
              delay = 0;
          }
          // Clearing first stops touches and visibility changes from stacking extra loops.
          handler.removeCallbacks(drawAnimation);
          if (!paused)
            handler.postDelayed(drawAnimation, delay);
        }
      }
    }

    /**
     * Dividing by globalScale expresses the distance in full-resolution units, so move durations
     * match at both resolutions; 250 at half resolution counts as 500.
     */
    private float getDistance(float x2, float y2, float x1, float y1) {
      return (float) Math.sqrt(sqr(x1 - x2) + sqr(y1 - y2)) / globalScale;
    }

    private float getRandomDecimal() {
      return random.nextFloat();
    }

    private int getRandomDirection() {
      return random.nextBoolean()
             ? 1
             : -1;
    }

    /**
     * Rational S-curve with f(0)=0, f(0.5)=0.5 and f(1)=1.
     */
    private float easeInOut(float x) {
      return x * x / (2 * x * x - 2 * x + 1);
    }

    /**
     * Overshoots on both ends; for example, v = 0.25 gives about -0.1, so a tilt briefly swings
     * away before heading to its target.
     */
    private float easeHornTilt(float v) { //Back Ease In/Out
      float
          x = v - 1,
          y = 2.5949094f;
      return v < 0.5f
             ? 2 * v * v * ((y + 1) * 2 * v - y)
             : 2 * x * x * ((y + 1) * 2 * x + y) + 1;
    }

    /**
     * Rises from 0 to 1 over phase 0..0.4, falls back to 0 over 0.4..0.8, then rests on the ground
     * until the phase wraps.
     */
    private float easeWalkBounce(float v) {
      return v < 0.4f
             ? easeInOutQuadratic(2.5f * v)
             : v < 0.8f
              ? easeOutQuadratic(1 - (v - 0.4f) * 2.5f)
              : 0;
    }

    /**
     * Piecewise quadratic: 2t² below 0.5 and 1 - 2(t-1)² above, meeting at 0.5.
     */
    float easeInOutQuadratic(float t){
      return t * 2 < 1.0f
             ? t * t * 2
             : 1.0f - (t -= 1.0f) * t * 2;
    }

    /**
     * Decelerating curve 1 - (t-1)², going from 0 at t=0 to 1 at t=1.
     */
    float easeOutQuadratic(float t){
      return 1.0f - (t -= 1.0f) * t;
    }

    private float sqr(float x) {
      return x * x;
    }

    /**
     * Mutable per-horn state, advanced once per frame by draw.
     */
    private class Horn {

      int moveState = HORNS_MOVE_STATE_IDLE;
      int tiltState = HORNS_TILT_STATE_IDLE;
      int lightLevel, lightLevelStep, lightDirection,
          floatXDirection, floatYDirection,
          tiltFrameCurrent, tiltFrameMax,
          moveFrameCurrent, moveFrameMax;

      boolean bouncing = false;

      float xCurrent, yCurrent, xDifference, yDifference, xOld, yOld,
            tiltCurrent, tiltDifference, tiltOld,
            floatXInDecimal, floatYInDecimal,
            bounceInDecimal;

    }

    /**
     * isPreview must be cached before setConfiguration, which reads it to pick the keep-alive
     * value.
     */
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

    /**
     * Becoming visible restarts the pause countdown and the loop; hiding cancels any pending
     * frame.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      if ((this.visible = visible)) {
        nextPauseTime = getNextPauseTime();
        handler.post(drawAnimation);
      } else {
        handler.removeCallbacks(drawAnimation);
      }
    }

    /**
     * Draws at once for the new surface; draw itself schedules further frames only while visible.
     */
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

    /**
     * A touch extends the keep-alive window and restarts a paused loop; draw removes any duplicate
     * callback.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
      nextPauseTime = getNextPauseTime();
      handler.post(drawAnimation);
      super.onTouchEvent(event);
    }

    /**
     * The deadline is measured on elapsedRealtime, the same clock draw compares against.
     */
    private long getNextPauseTime() {
      return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
    }

  }

  /**
   * Debug logging used for the derived tilt timings.
   */
  private void d(String m) {
    Log.d("ACDCAPP", "[DNCING] " + m);
  }
}
