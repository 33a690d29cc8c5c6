/*
 * Renders an animated live wallpaper: a bell swings on a pivot while jointed figures, built from
 * separate part bitmaps, move with it, and flames and sparks rise from the bottom edge. Each frame
 * is drawn into an off-screen square bitmap of side baseLength, then scaled and centred so it
 * covers the device canvas. setConfiguration reads preferences, decodes every bitmap and scales
 * all anchor points, and it must run before draw; onCreate calls it, and draw calls it again
 * whenever the settings-changed value moves. draw reposts itself through a Handler about every 33
 * ms while visible, until a keep-alive deadline passes. A touch restarts the swing and the
 * deadline.
 */
package com.dalteno.acdcclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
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

import static android.graphics.BitmapFactory.decodeResource;

/**
 * Wallpaper service whose only work is handing out engines; each engine holds its own animation
 * state.
 */
public class AniHellsBells extends WallpaperService {

    /**
     * Target frame period in milliseconds, about 30 frames per second; draw subtracts its own
     * running time from it before reposting.
     */
    private static final int IN_FRAME_DELAY = 33;

    /**
     * Bell force stages: accelerate adds 0.1 per frame, so force reaches 1 after about ten frames;
     * decelerate subtracts bellSwingDampening each frame; idle leaves force unchanged.
     */
    private static final int BELL_STAGE_IDLE = 0;
    private static final int BELL_STAGE_ACCELERATE = 1;
    private static final int BELL_STAGE_DECELERATE = 2;
    /**
     * Jaw stages are shared by both animated jaws: opening raises a 0..1 progress value, closing
     * lowers it, idle waits for a random trigger.
     */
    private static final int JAW_STAGE_IDLE = 0;
    private static final int JAW_STAGE_OPENING = 1;
    private static final int JAW_STAGE_CLOSING = 2;

    /**
     * Flame life cycle: fade in up to alphaMax, stay lit while life counts down, then fade out
     * until alpha reaches zero and the flame slot becomes free.
     */
    private static final int FLAME_STAGE_FADE_IN = 0;
    private static final int FLAME_STAGE_LIT = 1;
    private static final int FLAME_STAGE_FADE_OUT = 2;
    /**
     * Size of the reusable flame pool; at most this many flames are alive at once.
     */
    private static final int FLAME_COUNT_MAX = 10;
    private static final int FLAME_FRAME_COUNTER_MAX = 3;
    private static final int FLAME_TYPE_ROUND = 5;

    /**
     * Multiplied by (5 - userFlame) to get the per-frame force loss. With the default flame level
     * 2 it is 0.0075, so force falls from 1 below BELL_SWING_FORCE_MIN in about 133 frames,
     * roughly 4.4 s.
     */
    private static final float BELL_SWING_DAMPENING_FACTOR = 0.0025f;

    /**
     * Scaled by the flame multiplier 0.6 + 0.1 * userFlame. The default level 2 gives 0.8, so the
     * bell peaks at 40 degrees.
     */
    private static final float BELL_SWING_ANGLE_MAX = 50f;
    /**
     * Once decaying force drops below this, it is zeroed and the swing ends.
     */
    private static final float BELL_SWING_FORCE_MIN = 0.005f;
    /**
     * Peak joint angles in degrees. Torso, upper arm and skeleton-2 head maxima are scaled by the
     * flame multiplier in setConfiguration; the two jaw maxima are used as they stand. Negative
     * values rotate the other way.
     */
    private static final float SKELETON1_TORSO_ANGLE_MAX = 30f;
    private static final float SKELETON1_RIGHT_UPPER_ARM_ANGLE_MAX = -100f;
    private static final float SKELETON2_JAW_ANGLE_MAX = -15f;
    private static final float SKELETON2_HEAD_ANGLE_MAX = -15f;
    private static final float SKELETON3_JAW_ANGLE_MAX = -30f;
    /**
     * Swing phase step per frame. The phase runs 0 to 1 in about ten frames and back in about ten
     * more, and bellSwingDirection flips on each return to 0, so a full left-right period is about
     * 40 frames.
     */
    private static final float BELL_SWING_IN_DECIMAL_MODIFIER = 0.1f;
    /**
     * Jaw step per frame: 0, 0.35, 0.70, then 1.05 is clamped to 1, so opening takes three frames
     * and closing another three.
     */
    private static final float SKELETON2_JAW_PROGRESS_DECIMAL_MODIFIER = 0.35f;
    /**
     * BELL and CLAPPER are both indexed by the saved bell version, so entries at the same index
     * form a matching pair; the two arrays must keep the same order and length.
     */
    private static final int[] BELL = {
            R.drawable.ani_hells_bells_bell_0,
            R.drawable.ani_hells_bells_bell_1,
            R.drawable.ani_hells_bells_bell_2
    };
    private static final int[] CLAPPER = {
            R.drawable.ani_hells_bells_clapper_0,
            R.drawable.ani_hells_bells_clapper_1,
            R.drawable.ani_hells_bells_clapper_2
    };
    /**
     * Flame bitmaps; a flame's type is a random index into this array.
     */
    private static final int[] FLAME = {
            R.drawable.ani_hells_bells_flame_1,
            R.drawable.ani_hells_bells_flame_2,
            R.drawable.ani_hells_bells_flame_3,
            R.drawable.ani_hells_bells_flame_4
    };
    /**
     * Spark bitmaps; initial sparks pick from the first two entries, respawned sparks from all of
     * them.
     */
    private static final int[] SPARK = {
            R.drawable.ani_hells_bells_spark_small,
            R.drawable.ani_hells_bells_spark_medium,
            R.drawable.ani_hells_bells_spark_big
    };
    private static final int FLAME_BITMAP_COUNT_MAX = FLAME.length;
    private static final int SPARK_BITMAP_COUNT_MAX = SPARK.length;
    /**
     * Distance in full-resolution pixels from the bell pivot down to the top of the clapper
     * bitmap; it is halved at half resolution.
     */
    private static final int CLAPPER_HANG_DISTANCE = 420;
    /**
     * Anchor points in full-resolution base coordinates. Each A_TO_B point is the spot on part A
     * where part B attaches, and the matching B_TO_A point is the spot on B pinned there.
     * Rotations are taken about the B_TO_A point, and the result is moved onto A_TO_B.
     */
    private static final XPoint BELL_TO_SKELETON3_JAW_POINT = new XPoint(200, 110);
    private static final XPoint SKELETON3_JAW_TO_BELL_POINT = new XPoint(90, 10);
    private static final XPoint SKELETON1_FEET_POINT = new XPoint(420, 1000);
    /**
     * Derived from the feet position: (420 + 80, 1000 + 50) = (500, 1050), the place in the base
     * image where the torso pivot sits.
     */
    private static final XPoint SKELETON1_FEET_TO_TORSO_POINT = new XPoint(SKELETON1_FEET_POINT.x + 80, SKELETON1_FEET_POINT.y + 50);
    private static final XPoint SKELETON1_TORSO_TO_FEET_POINT = new XPoint(180, 180);
    private static final XPoint SKELETON1_TORSO_TO_HEAD_POINT = new XPoint(-40, -170);
    private static final XPoint SKELETON1_HEAD_TO_TORSO_POINT = new XPoint(60, 130);
    private static final XPoint SKELETON1_TORSO_TO_RIGHT_UPPER_ARM_POINT = new XPoint(-50, -95);
    private static final XPoint SKELETON1_RIGHT_UPPER_ARM_TO_TORSO_POINT = new XPoint(20, 25);
    private static final XPoint SKELETON1_RIGHT_UPPER_ARM_TO_LOWER_ARM_POINT = new XPoint(60, 45);
    private static final XPoint SKELETON1_RIGHT_LOWER_ARM_TO_UPPER_ARM_POINT = new XPoint(20, 690);
    private static final XPoint SKELETON2_BODY_POINT = new XPoint(740, 770);
    private static final XPoint SKELETON2_BODY_TO_HEAD_POINT = new XPoint(80, 120);
    private static final XPoint SKELETON2_HEAD_TO_BODY_POINT = new XPoint(80, 120);
    private static final XPoint SKELETON2_HEAD_TO_JAW_POINT = new XPoint(0, -30);
    private static final XPoint SKELETON2_JAW_TO_HEAD_POINT = new XPoint(80, 0);
    /**
     * HELL_TO_BELL is where the bell pivot sits in the base image; BELL_TO_HELL is that same pivot
     * measured inside the bell bitmap. The clapper also swings about the HELL_TO_BELL point.
     */
    private static final int HELL_TO_BELL_PIVOT_X = 640;
    private static final int HELL_TO_BELL_PIVOT_Y = 140;
    private static final int BELL_TO_HELL_PIVOT_X = 240;
    private static final int BELL_TO_HELL_PIVOT_Y = 80;
    /**
     * Defaults and preference keys have package visibility, so other classes in this package can
     * reference them.
     */
    static final int BELL_VERSION_DEFAULT = 0;
    static final int FLAME_DEFAULT = 2;
    static final String PREF_KEY_BELL_VERSION = "ani_hells_bells_bell_version";
    static final String PREF_KEY_FLAME = "ani_hells_bells_flame";

    /**
     * Each call builds a new engine with its own bitmaps, state and frame loop.
     */
    @Override
    public Engine onCreateEngine() {
        return new HellsBellsEngine();
    }

    /**
     * Owns all per-wallpaper state. draw runs on the Handler's thread, which is also where the
     * touch and visibility callbacks change the swing and pause state.
     */
    private class HellsBellsEngine extends Engine {

        private final SharedPreferences pref;
        private final String instruction;
        private final Bitmap[] bitmapFlame = new Bitmap[FLAME_BITMAP_COUNT_MAX];
        private final Bitmap[] bitmapSpark = new Bitmap[SPARK_BITMAP_COUNT_MAX];
        private final Options opt = new Options();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintFlame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Scratch arrays reused for every Matrix.mapPoints call, so no arrays are allocated per
         * frame.
         */
        private final float[] sourcePoint = new float[2];
        private final float[] targetPoint = new float[]{0, 0};
        /**
         * Scratch results for joint offsets after rotation; each is overwritten every frame before
         * use.
         */
        private final XPoint skeleton1TorsoToHeadPointRotated = new XPoint();
        private final XPoint skeleton1TorsoToRightUpperArmPointRotated = new XPoint();
        private final XPoint skeleton1RightUpperArmToLowerArmPointRotated = new XPoint();
        private final XPoint bellToSkeleton3JawPointRotated = new XPoint();
        private final XPoint skeleton2HeadToJawPointRotated = new XPoint();
        private final Random random = new Random();
        /**
         * matrix is reused for one part after another, so every use starts with reset. matrixTorso
         * is kept separate because both the head and the arm offsets are rotated by it. matrixHead
         * is kept because the head may be drawn after the arm. baseMatrix maps the base bitmap
         * onto the canvas, and matrixPause centres the pause icon.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix matrixTorso = new Matrix();
        private final Matrix matrixHead = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final Matrix matrixPause = new Matrix();
        private final Flame[] flames = new Flame[FLAME_COUNT_MAX];
        /**
         * A single Runnable instance, so removeCallbacks can cancel whatever draw is pending.
         */
        private final Runnable drawAnimation = HellsBellsEngine.this::draw;
        private final Resources resources;
        private final Handler handler;
        /**
         * -1 never equals a real canvas size, so the next draw recomputes the scaling;
         * setConfiguration resets these for the same reason.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private int canvasWidthHalf;
        private int canvasHeightHalf;
        private int baseLength;
        /**
         * Horizontal strip of base coordinates that is actually on screen after cropping; new
         * flames and sparks spawn only inside it.
         */
        private int screenVisibleWidth;
        private int screenVisibleStartX;
        private SurfaceHolder holder;
        /**
         * Starts true so the first frames animate a swing; touch sets it again.
         */
        private boolean bellSwinging = true;
        private int bellSwingStage;
        private float bellCurrentForce;
        private int bellToHellPivotX;
        private int bellToHellPivotY;
        private int hellToBellPivotX;
        private int hellToBellPivotY;
        private int skeleton2JawStage;
        private float clapperAngle;
        private int skeleton2JawOpenCount;
        /**
         * Sign of the current half-swing, +1 or -1. It flips each time the swing phase returns to
         * 0, and it also decides whether the skeleton-1 head is drawn before or after the arm.
         */
        private int bellSwingDirection = 1;
        private int skeleton3JawStage;
        private float skeleton2JawProgressDecimal;
        private float skeleton3JawProgressDecimal;
        private float skeleton3JawProgressDecimalModifier;
        private int bellSwingInDecimalDirection = 1;
        /**
         * Frames left to show the instruction text; 150 frames at 33 ms is about five seconds.
         */
        private int instructionTimeout = 150;
        private float bellSwingInDecimal;
        private float bellSwingDampening;
        private float bellSwingAngleMax;
        private int clapperHangDistance;
        private int clapperWidthHalf;
        private float skeleton1TorsoAngleMax;
        private float skeleton1RightUpperArmAngleMax;
        private float skeleton2HeadAngleMax;
        private boolean isPreview;
        /**
         * Index into C.KEEP_ALIVE_TIME; the value 4 disables pausing entirely, and preview mode
         * forces it.
         */
        private int userKeepAliveTime;
        private boolean showPaused;
        /**
         * elapsedRealtime deadline after which draw stops reposting itself.
         */
        private long nextPauseTime;
        private boolean visible;
        /**
         * Settings-changed value seen at the last setConfiguration; draw compares against it to
         * detect new preferences.
         */
        private long lastTimeSettingsUpdate;
        private XPoint skeleton1FeetPoint;
        private XPoint skeleton1FeetToTorsoPoint;
        private XPoint skeleton1TorsoToFeetPoint;
        private XPoint skeleton1TorsoToHeadPoint;
        private XPoint skeleton1HeadToTorsoPoint;
        private XPoint skeleton1TorsoToRightUpperArmPoint;
        private XPoint skeleton1RightUpperArmToTorsoPoint;
        private XPoint skeleton1RightUpperArmToLowerArmPoint;
        private XPoint skeleton1RightLowerArmToUpperArmPoint;
        private XPoint skeleton2BodyPoint;
        private XPoint skeleton2BodyToHeadPoint;
        private XPoint skeleton2HeadToBodyPoint;
        private XPoint skeleton2HeadToJawPoint;
        private XPoint skeleton2JawToHeadPoint;
        private XPoint bellToSkeleton3JawPoint;
        private XPoint skeleton3JawToBellPoint;
        /**
         * Off-screen square frame of side baseLength; canvasBase draws into it, and it is scaled
         * onto the real canvas at the end of draw.
         */
        private Bitmap bitmapBase;
        private Canvas canvasBase;
        private Bitmap bitmapBell;
        /**
         * Snapshot of the still scene, taken once the swing ends, so idle frames skip redrawing
         * every part.
         */
        private Bitmap bitmapIdle;
        private Bitmap bitmapClapper;
        private Bitmap bitmapSkeleton1Feet;
        private Bitmap bitmapSkeleton1Torso;
        private Bitmap bitmapSkeleton1Head;
        private Bitmap bitmapSkeleton1RightUpperArm;
        private Bitmap bitmapSkeleton1RightLowerArmAndChain;
        private Bitmap bitmapSkeleton2HeadJawless;
        private Bitmap bitmapSkeleton2Jaw;
        private Bitmap bitmapSkeleton2Body;
        private Bitmap bitmapSkeleton3Jaw;
        private boolean idleBitmapCaptured = false;
        /**
         * Flame spawning waits until flameFrameCounter reaches flameFrameCounterMax.
         */
        private int flameFrameCounterMax;
        private int flameFrameCounter;
        private int flameWidthHalf;
        private int flameHeight;
        private int flameLifeMax;
        private float flameYScaleModifierRandom;
        private int flameAlphaMin;
        private int flameFadeSpeedMin;
        private int flameFadeSpeedRandom;
        private int sparkWidthHalf;
        private float sparkYSpeedMin;
        private float sparkYSpeedRandom;
        private Bitmap bitmapPause;

        /**
         * The Handler built without a Looper argument binds to the constructing thread's looper,
         * so draw runs there. Paints are set up once; setConfiguration only changes their
         * filtering.
         */
        private HellsBellsEngine() {
            resources = getResources();
            handler = new Handler();
            pref = getApplicationContext().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
            paintBase.setColor(Color.BLACK);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
            instruction = resources.getString(R.string.ani_hells_bells_bell_instruction);
        }

        /**
         * Rebuilds everything from preferences: base size, decode sample size, bitmaps, scaled
         * anchor points, swing tuning, and the flame and spark pools. It also restarts the swing
         * and clears the idle snapshot, so calling it mid-animation starts the scene over.
         */
        private void setConfiguration() {
            int userFlame = pref.getInt(PREF_KEY_FLAME, FLAME_DEFAULT);
            int userBellVersion = pref.getInt(PREF_KEY_BELL_VERSION, BELL_VERSION_DEFAULT);
            // Resolution 1 keeps full size; any other value halves it.
            int userResolution = pref.getInt("ani_global_resolution", 1);
            boolean userSmoothEdge = pref.getBoolean("ani_global_smooth_edges", true);
            // Preview always uses value 4, so the preview never pauses.
            userKeepAliveTime = isPreview ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);
            log("userFlame = " + userFlame);
            log("userBellVersion = " + userBellVersion);
            float resScaler;
            // Every bitmap is decoded with opt. A sample size of 2 halves bitmap dimensions,
            // matched by baseLength 640 and resScaler 0.5 on every anchor point, so parts still
            // line up.
            if (userResolution == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                resScaler = 1f;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
                resScaler = 0.5f;
            }

            // Forces the next draw to recompute baseMatrix and the visible strip for the new
            // baseLength. Until then the strip spans the whole base width.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            screenVisibleStartX = 0;
            screenVisibleWidth = baseLength;

            // Fresh base and idle bitmaps of the new size; canvasBase must wrap the new base
            // bitmap.
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Config.ARGB_8888);
            bitmapBell = decodeResource(resources, BELL[userBellVersion], opt);
            bitmapClapper = decodeResource(resources, CLAPPER[userBellVersion], opt);
            canvasBase = new Canvas(bitmapBase);

            bitmapIdle = Bitmap.createBitmap(baseLength, baseLength, Config.ARGB_8888);
            idleBitmapCaptured = false;

            // Pivots scaled like the anchor points; at half resolution 640 becomes 320.
            hellToBellPivotX = (int) (HELL_TO_BELL_PIVOT_X * resScaler);
            hellToBellPivotY = (int) (HELL_TO_BELL_PIVOT_Y * resScaler);
            bellToHellPivotX = (int) (BELL_TO_HELL_PIVOT_X * resScaler);
            bellToHellPivotY = (int) (BELL_TO_HELL_PIVOT_Y * resScaler);

            // Flame level drives most tuning: level 0 gives 0.6, level 2 gives 0.8, level 4 gives
            // 1.0.
            float userFlameMultiplier = 0.6f + 0.1f * userFlame;
            // Restart the swing from zero force and phase; the accelerate stage builds force
            // again.
            bellSwingStage = BELL_STAGE_ACCELERATE;
            bellSwinging = true;
            bellSwingAngleMax = BELL_SWING_ANGLE_MAX * userFlameMultiplier;
            bellCurrentForce = 0f;
            bellSwingInDecimal = 0f;
            // Higher flame levels lose force more slowly, so the swing lasts longer.
            bellSwingDampening = BELL_SWING_DAMPENING_FACTOR * (5 - userFlame);

            // Half the clapper width, used to hang it centred under the pivot.
            clapperWidthHalf = bitmapClapper.getWidth() >> 1;
            clapperAngle = 0f;
            clapperHangDistance = (int) (CLAPPER_HANG_DISTANCE * resScaler);

            bitmapSkeleton1Feet = decodeResource(resources, R.drawable.ani_hells_bells_skeleton1_feet, opt);
            bitmapSkeleton1Torso = decodeResource(resources, R.drawable.ani_hells_bells_skeleton1_torso, opt);
            bitmapSkeleton1Head = decodeResource(resources, R.drawable.ani_hells_bells_skeleton1_head, opt);
            bitmapSkeleton1RightUpperArm = decodeResource(resources, R.drawable.ani_hells_bells_skeleton1_right_upper_arm, opt);
            bitmapSkeleton1RightLowerArmAndChain = decodeResource(resources, R.drawable.ani_hells_bells_skeleton1_right_lower_arm_and_chain, opt);
            bitmapSkeleton2HeadJawless = decodeResource(resources, R.drawable.ani_hells_bells_skeleton2_head_jawless, opt);
            bitmapSkeleton2Jaw = decodeResource(resources, R.drawable.ani_hells_bells_skeleton2_jaw, opt);
            bitmapSkeleton2Body = decodeResource(resources, R.drawable.ani_hells_bells_skeleton2_body, opt);
            bitmapSkeleton3Jaw = decodeResource(resources, R.drawable.ani_hells_bells_skeleton3_jaw, opt);

            skeleton1TorsoAngleMax = SKELETON1_TORSO_ANGLE_MAX * userFlameMultiplier;
            skeleton1RightUpperArmAngleMax = SKELETON1_RIGHT_UPPER_ARM_ANGLE_MAX * userFlameMultiplier;
            skeleton1FeetPoint = SKELETON1_FEET_POINT.scale(resScaler);
            skeleton1FeetToTorsoPoint = SKELETON1_FEET_TO_TORSO_POINT.scale(resScaler);
            skeleton1TorsoToFeetPoint = SKELETON1_TORSO_TO_FEET_POINT.scale(resScaler);
            skeleton1TorsoToHeadPoint = SKELETON1_TORSO_TO_HEAD_POINT.scale(resScaler);
            skeleton1HeadToTorsoPoint = SKELETON1_HEAD_TO_TORSO_POINT.scale(resScaler);
            skeleton1TorsoToRightUpperArmPoint = SKELETON1_TORSO_TO_RIGHT_UPPER_ARM_POINT.scale(resScaler);
            skeleton1RightUpperArmToTorsoPoint = SKELETON1_RIGHT_UPPER_ARM_TO_TORSO_POINT.scale(resScaler);
            skeleton1RightUpperArmToLowerArmPoint = SKELETON1_RIGHT_UPPER_ARM_TO_LOWER_ARM_POINT.scale(resScaler);
            skeleton1RightLowerArmToUpperArmPoint = SKELETON1_RIGHT_LOWER_ARM_TO_UPPER_ARM_POINT.scale(resScaler);

            skeleton2HeadAngleMax = SKELETON2_HEAD_ANGLE_MAX * userFlameMultiplier;
            skeleton2BodyPoint = SKELETON2_BODY_POINT.scale(resScaler);
            skeleton2BodyToHeadPoint = SKELETON2_BODY_TO_HEAD_POINT.scale(resScaler);
            skeleton2HeadToBodyPoint = SKELETON2_HEAD_TO_BODY_POINT.scale(resScaler);
            skeleton2HeadToJawPoint = SKELETON2_HEAD_TO_JAW_POINT.scale(resScaler);
            skeleton2JawToHeadPoint = SKELETON2_JAW_TO_HEAD_POINT.scale(resScaler);
            skeleton2JawStage = JAW_STAGE_IDLE;

            bellToSkeleton3JawPoint = BELL_TO_SKELETON3_JAW_POINT.scale(resScaler);
            skeleton3JawToBellPoint = SKELETON3_JAW_TO_BELL_POINT.scale(resScaler);
            skeleton3JawStage = JAW_STAGE_IDLE;

            for (int i = 0; i < FLAME_BITMAP_COUNT_MAX; i++)
                bitmapFlame[i] = decodeResource(resources, FLAME[i], opt);

            // Half-width and height of the first flame bitmap are the drawing anchor for every
            // flame type.
            flameWidthHalf = bitmapFlame[0].getWidth() >> 1;
            flameHeight = bitmapFlame[0].getHeight();
            // With level 2: lit life up to 6 frames, alpha floor 140, fade step 8 plus 0..12, and
            // a spawn threshold of 5.
            flameLifeMax = 4 + userFlame;
            flameYScaleModifierRandom = 0.025f * (userFlame + 1);
            flameFrameCounter = 0;
            flameAlphaMin = 100 + 20 * userFlame;
            flameFadeSpeedMin = 10 - userFlame;
            flameFadeSpeedRandom = 15 - userFlame;
            flameFrameCounterMax = 3 + userFlame;

            // Fresh flame objects start dead, so the pool fills gradually.
            for (int i = 0; i < FLAME_COUNT_MAX; i++)
                flames[i] = new Flame();

            for (int i = 0; i < SPARK_BITMAP_COUNT_MAX; i++)
                bitmapSpark[i] = decodeResource(resources, SPARK[i], opt);

            sparkWidthHalf = bitmapSpark[0].getWidth() >> 1;
            // Spark pool size grows with flame level; level 2 gives 75 sparks.
            int sparkCount = 25 * (userFlame + 1);
            // Rise speed in pixels per frame is proportional to base size; at 1280 it is 1.6 plus
            // up to 9.6.
            sparkYSpeedMin = baseLength * 0.00125f;
            sparkYSpeedRandom = baseLength * 0.0075f;
            sparks = new Spark[sparkCount];
            for (int i = 0; i < sparkCount; i++)
                sparks[i] = new Spark();

            // Initial sparks start alive and scattered over the full height with a random zigzag
            // phase, so the first frame is already populated rather than empty at the top.
            for (Spark spark : sparks) {
                spark.isAlive = true;
                spark.type = random.nextInt(2);
                spark.x = screenVisibleStartX + random.nextInt(screenVisibleWidth);
                spark.y = random.nextInt(baseLength);
                spark.ySpeed = randomSparkYSpeed();
                spark.xSpeedInDecimal = random.nextFloat();
                spark.xSpeedInDecimalModifier = randomSparkXSpeedInDecimalModifier();
                spark.xSpeedFactor = randomSparkXSpeedFactor();
                spark.xDirection = randomPlusMinus();
                spark.life = randomSparkLife();
            }

            // Bitmap filtering smooths scaled and rotated parts when the smooth-edge preference is
            // on.
            paintBase.setFilterBitmap(userSmoothEdge);
            paintFlame.setFilterBitmap(userSmoothEdge);
            bitmapPause = decodeResource(resources, R.drawable.ani_pause, opt);
            // Translates by the same amount on both axes, computed from the icon width, to centre
            // the pause icon in the square base.
            int pauseTranslate = ((baseLength - bitmapPause.getWidth()) >> 1);
            matrixPause.reset();
            matrixPause.postTranslate(pauseTranslate, pauseTranslate);
            // Starts a fresh keep-alive window and records the settings value, so draw does not
            // reconfigure again immediately.
            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = C.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Rise speed in [sparkYSpeedMin, sparkYSpeedMin + sparkYSpeedRandom).
         */
        private float randomSparkYSpeed() {
            return sparkYSpeedMin + random.nextFloat() * sparkYSpeedRandom;
        }

        /**
         * Zigzag phase step from 0.01 to 0.05, so one zigzag lasts roughly 20 to 100 frames.
         */
        private float randomSparkXSpeedInDecimalModifier() {
            return 0.01f + random.nextFloat() * 0.04f;
        }

        /**
         * Sideways amplitude multiplier from 0.5 to 2.5 pixels per frame at the peak of the
         * zigzag.
         */
        private float randomSparkXSpeedFactor() {
            return 0.5f + random.nextFloat() * 2f;
        }

        /**
         * Lifetime of 10 to 309 frames.
         */
        private int randomSparkLife() {
            return 10 + random.nextInt(300);
        }

        /**
         * Random sign, +1 or -1, used for spark and flame drift directions.
         */
        private int randomPlusMinus() {
            return random.nextBoolean() ? 1 : -1;
        }

        /**
         * One frame: update the swing and jaw state machines and draw all parts into the base
         * bitmap, or reuse the idle snapshot; then spawn and draw flames and sparks, scale the
         * base onto the canvas, and repost itself with the remaining frame budget.
         */
        private void draw() {
            // Not reposting when hidden ends the loop; onVisibilityChanged restarts it.
            if (!visible) return;
            if (C.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
                setConfiguration();

            long start = SystemClock.elapsedRealtime();
            // Decided before drawing. A pausing frame is still drawn, with the pause icon, but is
            // not reposted.
            boolean isPausing = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
            // When no canvas is available the frame is skipped and nothing is reposted; a later
            // visibility change, touch or surface change posts draw again.
            Canvas canvas = holder.lockHardwareCanvas();
            if (canvas == null) return;

            canvas.save();
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            // Recompute scaling only when the canvas size changes, including after
            // setConfiguration resets the stored size.
            if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                // Scaling by the longer side makes the square base cover the canvas and crop the
                // shorter side. For a 1080x2400 canvas with base 1280, ratio is 1.875, the visible
                // width is 576 base pixels, and it starts at x 352.
                float ratio = (float) Math.max(canvasWidth, canvasHeight) / baseLength;
                canvasWidthHalf = canvasWidth >> 1;
                canvasHeightHalf = canvasHeight >> 1;
                oldCanvasWidth = canvasWidth;
                oldCanvasHeight = canvasHeight;
                baseMatrix.reset();
                // Order matters: move the base centre to the origin, scale about it, then move it
                // to the canvas centre.
                baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                baseMatrix.postScale(ratio, ratio);
                baseMatrix.postTranslate(canvasWidthHalf, canvasHeightHalf);
                screenVisibleWidth = (int) (canvasWidth / ratio);
                screenVisibleStartX = (baseLength - screenVisibleWidth) >> 1;
                int canvasBiggest = Math.max(canvasWidth, canvasHeight);
                paintText.setTextSize(0.02f * canvasBiggest);
                paintText.setShadowLayer(0.002f * canvasBiggest, 0, 0, Color.BLACK);
            }

            // Draw Base Image
            canvasBase.drawColor(Color.BLACK);
            // While swinging, every part is redrawn from the current angles; otherwise the idle
            // snapshot stands in.
            if (bellSwinging) {
                // Eased phase times force times direction, in the range -1 to 1. For phase 0.5,
                // force 1 and direction -1, this is -0.75, giving a bell angle of -30 degrees with
                // the default 40-degree maximum.
                float swingProgress = easeOutQuadratic(bellSwingInDecimal) * bellCurrentForce * bellSwingDirection;
                float bellAngle = bellSwingAngleMax * swingProgress;
                float bellAngleMagnitude = Math.abs(bellAngle);
                boolean boolBellAngleMagnitudeAt40Degree = bellAngleMagnitude > 40f;
                boolean boolBellAngleMagnitudeAt30Degree = bellAngleMagnitude > 30f;
                // The force update comes after swingProgress is computed, so it affects the next
                // frame. When the swing ends here, this frame still draws the full scene and the
                // idle snapshot is taken below.
                switch (bellSwingStage) {
                    case BELL_STAGE_IDLE:
                        break;
                    case BELL_STAGE_ACCELERATE:
                        bellCurrentForce += 0.1f;
                        if (bellCurrentForce > 1f) {
                            bellCurrentForce = 1f;
                            bellSwingStage = BELL_STAGE_DECELERATE;
                        }
                        break;
                    case BELL_STAGE_DECELERATE:
                        bellCurrentForce -= bellSwingDampening;
                        if (bellCurrentForce < BELL_SWING_FORCE_MIN) {
                            bellCurrentForce = 0f;
                            bellSwingStage = BELL_STAGE_IDLE;
                            bellSwinging = false;
                        }
                        break;
                }

                // Skeleton 1 Feet
                canvasBase.drawBitmap(bitmapSkeleton1Feet, skeleton1FeetPoint.x, skeleton1FeetPoint.y, paintBase);

                // Skeleton 1 Torso
                float torsoAngle = skeleton1TorsoAngleMax * swingProgress - 15f;
                // The torso leans by 15 degrees at rest and tilts with the swing, rotating about
                // its feet contact point placed at the feet-to-torso position.
                matrix.reset();
                matrix.postTranslate(-skeleton1TorsoToFeetPoint.x, -skeleton1TorsoToFeetPoint.y);
                matrix.postRotate(torsoAngle);
                matrix.postTranslate(skeleton1FeetToTorsoPoint.x, skeleton1FeetToTorsoPoint.y);
                canvasBase.drawBitmap(bitmapSkeleton1Torso, matrix, paintBase);

                // Skeleton 1 Head
                matrixTorso.reset();
                // Rotation only, with no translation, so mapping a torso-relative offset through
                // it gives that offset after the torso tilt.
                matrixTorso.postRotate(torsoAngle);

                sourcePoint[0] = skeleton1TorsoToHeadPoint.x;
                sourcePoint[1] = skeleton1TorsoToHeadPoint.y;
                matrixTorso.mapPoints(targetPoint, sourcePoint);
                skeleton1TorsoToHeadPointRotated.x = targetPoint[0];
                skeleton1TorsoToHeadPointRotated.y = targetPoint[1];

                // The head is only translated, not rotated: its neck point follows the rotated
                // torso neck point.
                matrixHead.reset();
                matrixHead.postTranslate(-skeleton1HeadToTorsoPoint.x, -skeleton1HeadToTorsoPoint.y);
                matrixHead.postTranslate(skeleton1FeetToTorsoPoint.x + skeleton1TorsoToHeadPointRotated.x,
                        skeleton1FeetToTorsoPoint.y + skeleton1TorsoToHeadPointRotated.y);
                // With a positive direction the head is drawn before the arm, so the arm overlaps
                // it; with a negative direction it is drawn after.
                if (bellSwingDirection > 0)
                    canvasBase.drawBitmap(bitmapSkeleton1Head, matrixHead, paintBase);

                // Skeleton 1 Right Upper Arm
                float armAngle = skeleton1RightUpperArmAngleMax * swingProgress + 5f;
                // The arm angle is relative to the torso, with a 5-degree rest offset; the
                // absolute rotation is torso plus arm. The shoulder is placed at the torso pivot
                // plus the rotated torso-to-shoulder offset.
                sourcePoint[0] = skeleton1TorsoToRightUpperArmPoint.x;
                sourcePoint[1] = skeleton1TorsoToRightUpperArmPoint.y;
                matrixTorso.mapPoints(targetPoint, sourcePoint);
                skeleton1TorsoToRightUpperArmPointRotated.x = targetPoint[0];
                skeleton1TorsoToRightUpperArmPointRotated.y = targetPoint[1];

                matrix.reset();
                matrix.postTranslate(-skeleton1RightUpperArmToTorsoPoint.x, -skeleton1RightUpperArmToTorsoPoint.y);
                matrix.postRotate(torsoAngle + armAngle);
                matrix.postTranslate(skeleton1FeetToTorsoPoint.x + skeleton1TorsoToRightUpperArmPointRotated.x,
                        skeleton1FeetToTorsoPoint.y + skeleton1TorsoToRightUpperArmPointRotated.y);
                canvasBase.drawBitmap(bitmapSkeleton1RightUpperArm, matrix, paintBase);

                // Skeleton 1 Right Lower Arm and Chain
                sourcePoint[0] = skeleton1RightUpperArmToLowerArmPoint.x;
                // The elbow is found by chaining offsets: torso pivot, plus rotated shoulder
                // offset, plus the upper-arm-to-elbow offset rotated by the absolute arm angle.
                // The lower arm and chain then hang at a fixed -2 degrees from that point.
                sourcePoint[1] = skeleton1RightUpperArmToLowerArmPoint.y;
                matrix.reset();
                matrix.postRotate(torsoAngle + armAngle);
                matrix.mapPoints(targetPoint, sourcePoint);
                skeleton1RightUpperArmToLowerArmPointRotated.x = targetPoint[0];
                skeleton1RightUpperArmToLowerArmPointRotated.y = targetPoint[1];

                matrix.reset();
                matrix.postTranslate(-skeleton1RightLowerArmToUpperArmPoint.x, -skeleton1RightLowerArmToUpperArmPoint.y);
                matrix.postRotate(-2f);
                matrix.postTranslate(skeleton1FeetToTorsoPoint.x + skeleton1TorsoToRightUpperArmPointRotated.x + skeleton1RightUpperArmToLowerArmPointRotated.x,
                        skeleton1FeetToTorsoPoint.y + skeleton1TorsoToRightUpperArmPointRotated.y + skeleton1RightUpperArmToLowerArmPointRotated.y);
                canvasBase.drawBitmap(bitmapSkeleton1RightLowerArmAndChain, matrix, paintBase);
                if (bellSwingDirection < 0)
                    canvasBase.drawBitmap(bitmapSkeleton1Head, matrixHead, paintBase);

                // Skeleton 2 Body
                canvasBase.drawBitmap(bitmapSkeleton2Body, skeleton2BodyPoint.x, skeleton2BodyPoint.y, paintBase);

                // Skeleton 2 Head
                float bodyHeadAngle = swingProgress * skeleton2HeadAngleMax + 25f;
                // The skeleton-2 body is static; the head rests at 25 degrees and tilts with the
                // swing about its neck point.
                matrix.reset();
                matrix.postTranslate(-skeleton2HeadToBodyPoint.x, -skeleton2HeadToBodyPoint.y);
                matrix.postRotate(bodyHeadAngle);
                matrix.postTranslate(skeleton2BodyPoint.x + skeleton2BodyToHeadPoint.x, skeleton2BodyPoint.y + skeleton2BodyToHeadPoint.y);
                canvasBase.drawBitmap(bitmapSkeleton2HeadJawless, matrix, paintBase);

                // Skeleton 2 Jaw
                matrix.reset();
                // Rotation-only matrix that carries the head-to-jaw offset along with the head
                // tilt.
                matrix.postRotate(bodyHeadAngle);

                sourcePoint[0] = skeleton2HeadToJawPoint.x;
                sourcePoint[1] = skeleton2HeadToJawPoint.y;
                matrix.mapPoints(targetPoint, sourcePoint);
                skeleton2HeadToJawPointRotated.x = targetPoint[0];
                skeleton2HeadToJawPointRotated.y = targetPoint[1];

                // When idle, a 1-in-100 chance per frame opens the jaw, but only while the bell is
                // past 40 degrees. The count 2..6 gives count + 1 open-close cycles: count 2
                // closes at 1, 0 and -1, so three cycles of six frames each.
                switch (skeleton2JawStage) {
                    case JAW_STAGE_IDLE:
                        if (random.nextInt(100) == 0) {
                            if (boolBellAngleMagnitudeAt40Degree) {
                                skeleton2JawStage = JAW_STAGE_OPENING;
                                skeleton2JawProgressDecimal = 0f;
                                skeleton2JawOpenCount = 2 + random.nextInt(5);
                            }
                        }
                        break;
                    case JAW_STAGE_OPENING:
                        skeleton2JawProgressDecimal += SKELETON2_JAW_PROGRESS_DECIMAL_MODIFIER;
                        if (skeleton2JawProgressDecimal > 1f) {
                            skeleton2JawProgressDecimal = 1f;
                            skeleton2JawStage = JAW_STAGE_CLOSING;
                        }
                        break;
                    case JAW_STAGE_CLOSING:
                        skeleton2JawProgressDecimal -= SKELETON2_JAW_PROGRESS_DECIMAL_MODIFIER;
                        if (skeleton2JawProgressDecimal < 0f) {
                            skeleton2JawProgressDecimal = 0f;
                            skeleton2JawOpenCount--;
                            if (skeleton2JawOpenCount < 0)
                                skeleton2JawStage = JAW_STAGE_IDLE;
                            else
                                skeleton2JawStage = JAW_STAGE_OPENING;
                        }
                        break;
                }
                // The jaw opens up to -15 degrees relative to the head as progress goes from 0 to
                // 1.
                float skeleton2JawAngle = SKELETON2_JAW_ANGLE_MAX * skeleton2JawProgressDecimal;

                matrix.reset();
                matrix.postTranslate(-skeleton2JawToHeadPoint.x, -skeleton2JawToHeadPoint.y);
                matrix.postRotate(bodyHeadAngle + skeleton2JawAngle);
                matrix.postTranslate(skeleton2BodyPoint.x + skeleton2BodyToHeadPoint.x + skeleton2HeadToJawPointRotated.x,
                        skeleton2BodyPoint.y + skeleton2BodyToHeadPoint.y + skeleton2HeadToJawPointRotated.y);
                canvasBase.drawBitmap(bitmapSkeleton2Jaw, matrix, paintBase);

                // Clapper
                float bellAngleMin = bellAngle - 20f;
                // The clapper lags the bell: it is clamped within 20 degrees of the bell angle,
                // and inside that band it decays toward 0 by 5% per frame, snapping to 0 below
                // 0.1. With the bell at 40 and the clapper at 0, the clapper is pulled to 20.
                float bellAngleMax = bellAngle + 20f;
                if (clapperAngle > bellAngleMax)
                    clapperAngle = bellAngleMax;
                else if (clapperAngle < bellAngleMin)
                    clapperAngle = bellAngleMin;
                else {
                    if (Math.abs(clapperAngle) > 0.1f)
                        clapperAngle *= 0.95f;
                    else
                        clapperAngle = 0f;
                }

                matrix.reset();
                // Centre the clapper horizontally and hang it below the origin, rotate about the
                // origin, then move the origin to the bell pivot. It is drawn before the bell so
                // the bell covers its top.
                matrix.postTranslate(-clapperWidthHalf, clapperHangDistance);
                matrix.postRotate(clapperAngle);
                matrix.postTranslate(hellToBellPivotX, hellToBellPivotY);
                canvasBase.drawBitmap(bitmapClapper, matrix, paintBase);

                // Bell
                matrix.reset();
                // The bell rotates about its own pivot point, which lands on the pivot position in
                // the base image.
                matrix.postTranslate(-bellToHellPivotX, -bellToHellPivotY);
                matrix.postRotate(bellAngle);
                matrix.postTranslate(hellToBellPivotX, hellToBellPivotY);
                canvasBase.drawBitmap(bitmapBell, matrix, paintBase);

                // Skeleton 3 Jaw
                matrix.reset();
                // This jaw rides on the bell, so its attach point is the bell offset rotated by
                // the bell angle.
                matrix.postRotate(bellAngle);

                // When idle, a 1-in-10 chance per frame triggers a single open-close while the
                // bell is past 30 degrees. The step 0.3..0.9 makes each direction last about two
                // to four frames.
                switch (skeleton3JawStage) {
                    case JAW_STAGE_OPENING:
                        skeleton3JawProgressDecimal += skeleton3JawProgressDecimalModifier;
                        if (skeleton3JawProgressDecimal > 1f) {
                            skeleton3JawProgressDecimal = 1f;
                            skeleton3JawStage = JAW_STAGE_CLOSING;
                        }
                        break;
                    case JAW_STAGE_CLOSING:
                        skeleton3JawProgressDecimal -= skeleton3JawProgressDecimalModifier;
                        if (skeleton3JawProgressDecimal < 0f) {
                            skeleton3JawProgressDecimal = 0f;
                            skeleton3JawStage = JAW_STAGE_IDLE;
                        }
                        break;
                    case JAW_STAGE_IDLE:
                        if (random.nextInt(10) == 0) {
                            if (boolBellAngleMagnitudeAt30Degree) {
                                skeleton3JawStage = JAW_STAGE_OPENING;
                                skeleton3JawProgressDecimal = 0f;
                                skeleton3JawProgressDecimalModifier = 0.3f + 0.6f * random.nextFloat();
                            }
                        }
                        break;
                }
                // The jaw angle is 30 degrees at progress 0 and falls to 0 at progress 1.
                float skeleton3JawAngle = 30 + SKELETON3_JAW_ANGLE_MAX * skeleton3JawProgressDecimal;

                sourcePoint[0] = bellToSkeleton3JawPoint.x;
                sourcePoint[1] = bellToSkeleton3JawPoint.y;
                matrix.mapPoints(targetPoint, sourcePoint);
                bellToSkeleton3JawPointRotated.x = targetPoint[0];
                bellToSkeleton3JawPointRotated.y = targetPoint[1];

                matrix.reset();
                matrix.postTranslate(-skeleton3JawToBellPoint.x, -skeleton3JawToBellPoint.y);
                matrix.postRotate(bellAngle + skeleton3JawAngle);
                matrix.postTranslate(hellToBellPivotX + bellToSkeleton3JawPointRotated.x,
                        hellToBellPivotY + bellToSkeleton3JawPointRotated.y);
                canvasBase.drawBitmap(bitmapSkeleton3Jaw, matrix, paintBase);
                // Only the first swing end after a configuration copies the base, which at this
                // point holds the still scene without flames, sparks or pause icon. The flag is
                // cleared only in setConfiguration.
                if (!bellSwinging && !idleBitmapCaptured) {
                    Canvas newCanvas = new Canvas(bitmapIdle);
                    newCanvas.drawBitmap(bitmapBase, 0f, 0f, null);
                    idleBitmapCaptured = true;
                }

                // Ping-pong the phase between 0 and 1. Flipping bellSwingDirection at 0 makes
                // successive half-swings alternate sides.
                bellSwingInDecimal += BELL_SWING_IN_DECIMAL_MODIFIER * bellSwingInDecimalDirection;
                if (bellSwingInDecimal > 1f) {
                    bellSwingInDecimal = 1f;
                    bellSwingInDecimalDirection *= -1;
                } else if (bellSwingInDecimal < 0f) {
                    bellSwingInDecimal = 0f;
                    bellSwingInDecimalDirection *= -1;
                    bellSwingDirection *= -1;
                }
            } else if (idleBitmapCaptured)
                canvasBase.drawBitmap(bitmapIdle, 0f, 0f, null);

            // Add New Flame
            if (flameFrameCounter == flameFrameCounterMax) {
                // When the counter reaches its threshold, the first dead flame is revived and the
                // counter reset. If every flame is alive, the counter stays at the threshold and
                // the spawn is retried next frame. With threshold 5, a flame spawns every sixth
                // frame.
                for (Flame flame : flames) {
                    if (!flame.isAlive) {
                        flame.isAlive = true;
                        flame.stage = FLAME_STAGE_FADE_IN;
                        flame.type = random.nextInt(FLAME_BITMAP_COUNT_MAX);
                        // A new flame starts on the bottom edge inside the visible strip; drawing
                        // anchors it at its bottom centre, so it grows upward.
                        flame.x = screenVisibleStartX + random.nextFloat() * screenVisibleWidth;
                        flame.y = baseLength;
                        flame.xScale = 4.5f + random.nextFloat() * 0.5f;
                        flame.yScale = 0.25f + random.nextFloat() * 0.5f;
                        // By precedence the sign applies only to the random part, so
                        // xScaleModifier falls between -0.03 and 0.07.
                        flame.xScaleModifier = 0.02f + random.nextFloat() * 0.05f * randomPlusMinus();
                        flame.yScaleModifier = 0.03f + random.nextFloat() * flameYScaleModifierRandom;
                        // Sideways drift at base 1280 is 0.96 to 4.16 pixels per frame, in either
                        // direction.
                        flame.xModifier = (0.00075f + random.nextFloat() * 0.0025f) * baseLength * randomPlusMinus();
                        flame.yModifier = 0;
                        flame.alpha = 0;
                        flame.alphaMax = flameAlphaMin + random.nextInt(40);
                        // The lit stage lasts 1 to flameLifeMax frames; the fade speeds set how
                        // many frames the fades take.
                        flame.life = 1 + random.nextInt(flameLifeMax);
                        flame.fadeInSpeed = flameFadeSpeedMin + random.nextInt(flameFadeSpeedRandom);
                        flame.fadeOutSpeed = flameFadeSpeedMin + random.nextInt(flameFadeSpeedRandom);
                        flameFrameCounter = 0;
                        break;
                    }
                }
            } else
                flameFrameCounter++;

            // Draw Flame
            for (Flame flame : flames) {
                // Each flame is drawn first and then advanced, so a new flame shows at alpha 0 on
                // its first frame. A fading flame whose alpha goes to 0 or below is marked dead
                // before it can be drawn with that alpha.
                if (flame.isAlive) {
                    matrix.reset();
                    matrix.postTranslate(-flameWidthHalf, -flameHeight);
                    matrix.postScale(flame.xScale, flame.yScale);
                    matrix.postTranslate(flame.x, flame.y);
                    paintFlame.setAlpha(flame.alpha);
                    canvasBase.drawBitmap(bitmapFlame[flame.type], matrix, paintFlame);
                    if (flame.type == FLAME_TYPE_ROUND)
                        flame.y -= flame.yModifier;
                    else
                        flame.x += flame.xModifier;
                    flame.xScale += flame.xScaleModifier;
                    flame.yScale += flame.yScaleModifier;
                    switch (flame.stage) {
                        case FLAME_STAGE_FADE_IN:
                            flame.alpha += flame.fadeInSpeed;
                            if (flame.alpha > flame.alphaMax) {
                                flame.alpha = flame.alphaMax;
                                flame.stage = FLAME_STAGE_LIT;
                            }
                            break;
                        case FLAME_STAGE_LIT:
                            flame.life--;
                            if (flame.life < 1)
                                flame.stage = FLAME_STAGE_FADE_OUT;
                            break;
                        case FLAME_STAGE_FADE_OUT:
                            flame.alpha -= flame.fadeOutSpeed;
                            if (flame.alpha <= 0)
                                flame.isAlive = false;
                            break;
                    }
                }
            }

            // Add Spark
            for (Spark spark : sparks) {
                // Each dead spark has a 1-in-3 chance per frame to respawn on the bottom edge,
                // which spreads respawns out.
                if (!spark.isAlive && random.nextInt(3) == 0) {
                    spark.isAlive = true;
                    spark.type = random.nextInt(SPARK_BITMAP_COUNT_MAX);
                    spark.x = screenVisibleStartX + random.nextInt(screenVisibleWidth);
                    spark.y = baseLength;
                    spark.ySpeed = randomSparkYSpeed();
                    spark.xSpeedInDecimal = 0;
                    spark.xSpeedInDecimalModifier = randomSparkXSpeedInDecimalModifier();
                    spark.xSpeedFactor = randomSparkXSpeedFactor();
                    spark.xDirection = randomPlusMinus();
                    spark.life = randomSparkLife();
                }
            }

            // Draw Spark
            for (Spark spark : sparks) {
                // A spark is drawn offset by half its width on both axes, then moved. Its sideways
                // step follows the zigzag ease, from 0 up to xSpeedFactor and back, and a new
                // direction is chosen each time the phase wraps. It dies when its life ends or it
                // leaves the base bounds.
                if (spark.isAlive) {
                    matrix.reset();
                    matrix.postTranslate(-sparkWidthHalf + spark.x, -sparkWidthHalf + spark.y);
                    canvasBase.drawBitmap(bitmapSpark[spark.type], matrix, paintBase);
                    spark.life--;
                    spark.x += easeParticleZigZag(spark.xSpeedInDecimal) * spark.xSpeedFactor * spark.xDirection;
                    spark.y -= spark.ySpeed;
                    if (spark.life < 1 || spark.y < 0 || spark.x < 0 || spark.x > baseLength)
                        spark.isAlive = false;
                    else {
                        spark.xSpeedInDecimal += spark.xSpeedInDecimalModifier;
                        if (spark.xSpeedInDecimal > 1f) {
                            spark.xSpeedInDecimal = 0f;
                            spark.xDirection = randomPlusMinus();
                        }
                    }
                }
            }

            // The icon is drawn into the base before scaling, so it scales with the scene.
            if (isPausing && showPaused)
                canvasBase.drawBitmap(bitmapPause, matrixPause, null);

            // One scaled blit of the finished base onto the real canvas.
            canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

            // The text goes directly onto the canvas, so its size and position follow the canvas
            // size set above, not the base bitmap.
            if (instructionTimeout > 0) {
                canvas.drawText(instruction, canvasWidthHalf, canvasHeightHalf, paintText);
                instructionTimeout--;
            }

            canvas.restore();
            // An exception from posting is swallowed so that the frame still reaches the repost
            // below.
            try {
                holder.unlockCanvasAndPost(canvas);
            } catch (Exception ignore) {
            }

            long diff;
            // Frame delay is whatever is left of the 33 ms budget after drawing; e.g. a 12 ms draw
            // waits 21 ms. A draw longer than 33 ms posts with no delay.
            long delay = (diff = SystemClock.elapsedRealtime() - start) >= 0 && (diff = (IN_FRAME_DELAY - diff)) >= 0 ? diff : 0;
            // Clearing any pending draw first keeps at most one queued: touch, visibility and
            // surface changes can post or call draw while one is already waiting.
            handler.removeCallbacks(drawAnimation);
            // After the deadline the loop stops; touch or becoming visible again restarts it.
            if (!isPausing)
                handler.postDelayed(drawAnimation, delay);
        }

        /**
         * isPreview must be cached before setConfiguration, which reads it to choose the
         * keep-alive value.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(true);
            this.holder = holder;
            isPreview = isPreview();
            setConfiguration();
        }

        /**
         * Cancels the pending frame so the Handler does not run draw for a destroyed engine.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        /**
         * The visible flag also gates draw itself. Becoming visible opens a new keep-alive window
         * and starts the loop.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else
                handler.removeCallbacks(drawAnimation);
        }

        /**
         * Drawing at once lets the new size take effect; draw recomputes the scaling itself and
         * reposts.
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
         * Any touch event restarts acceleration from the current force and opens a new keep-alive
         * window. The post wakes a paused loop, and draw's removeCallbacks collapses a duplicate
         * post.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            nextPauseTime = getNextPauseTime();
            bellSwinging = true;
            bellSwingStage = BELL_STAGE_ACCELERATE;
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        /**
         * Deadline is now plus the keep-alive duration at index userKeepAliveTime.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + C.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        void log(String s) {
            Log.d("ACDCAPP", "[HLLS] " + s);
        }

        /**
         * The pre-decrement makes this 1 - (v - 1)^2: 0 gives 0, 0.5 gives 0.75, 1 gives 1. It is
         * fast near 0 and slow near 1, so the bell lingers at its extremes.
         */
        private float easeOutQuadratic(float value) {
            return 1f - (--value) * value;
        }

        /**
         * Maps 0..0.5 to an ease over 0..1, and 0.5..1 back down over 1..0. For example 0.25 gives
         * easeInOut(0.5), which is 0.5.
         */
        private float easeParticleZigZag(float value) {
            return value < 0.5f ? easeInOut(value * 2f) : easeInOut(1f - (value - 0.5f) * 2f);
        }

        /**
         * S-curve v^2 / (2v^2 - 2v + 1), with 0 giving 0, 0.5 giving 0.5 and 1 giving 1. The
         * denominator is at least 0.5, so it never divides by zero.
         */
        private float easeInOut(float value) {
            return value * value / (value * value * 2f - value * 2f + 1f);
        }

        /**
         * Created in setConfiguration with a size that depends on the flame level; draw relies on
         * it being set.
         */
        private Spark[] sparks;

        /**
         * Mutable particle reused in place; isAlive marks a free slot.
         */
        private class Spark {
            int life, xDirection, type;
            float x, y, xSpeedInDecimal, xSpeedInDecimalModifier, ySpeed, xSpeedFactor;
            boolean isAlive = false;
        }

        /**
         * Mutable flame reused in place; stage holds a FLAME_STAGE value, and type indexes the
         * flame bitmaps.
         */
        private class Flame {
            int life, alpha, stage, type, alphaMax, fadeInSpeed, fadeOutSpeed;
            float x, y, xScale, yScale, xScaleModifier, yScaleModifier, xModifier, yModifier;
            boolean isAlive = false;
        }
    }
}
