/*
 * Runs the live wallpaper settings screen. Per-wallpaper seek bars and switches write staged
 * "_temp" preference keys. Each wallpaper's save button commits its own keys and opens the system
 * screen for that wallpaper. The global switches and the keep-alive bar write their real keys at
 * once. On a fresh start, onCreate copies the committed values into the staged keys and then
 * updateUI pushes staged and global values into the views; on recreation the staged keys and the
 * per-wallpaper unsaved-change flags are kept. Two native ads and one interstitial load at start,
 * and back navigation asks for confirmation while any unsaved-change flag is set.
 */
package com.dalteno.acdcclockwidget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen for the live wallpapers. Every wallpaper control writes a "_temp" key in the shared
 * preferences, and only that wallpaper's save button copies its "_temp" keys onto the real keys
 * the wallpaper reads. The save button then opens the system chooser for that wallpaper's service.
 */
public class ActivityWallpaperLive extends AppCompatActivity {

    /**
     * Used only by setLiveWallpaper, to check that some activity can handle the wallpaper intent
     * before launching it.
     */
    private PackageManager packageManager;
    /**
     * Application context, used only to read the package name when building the wallpaper
     * component.
     */
    private Context context;

    /**
     * Assigned in onCreate before any listener can fire. Every staged key, committed key and
     * global setting on this screen goes through it.
     */
    private SharedPreferences pref;

    /**
     * Overlay made visible while the interstitial is on screen and hidden again when it is
     * dismissed.
     */
    private ConstraintLayout maskAd;

    /**
     * Display labels for the keep-alive seek bar, indexed directly by its progress value.
     */
    private String[] keepAliveStrings;

    // Ad variables
    private InterstitialAd mInterstitialAd;
    /**
     * Counts interstitial load failures in a row. Only a successful load resets it to 0, so it
     * caps consecutive failures rather than total failures.
     */
    private int adLoadFailCounter = 0;
    /**
     * Set to false only by closeActivity. reloadAd checks it, so once the screen is closing no
     * further delayed retries are scheduled.
     */
    private boolean canLoadAd = true;
    /**
     * Starts false and is set true only by a save button, so the interstitial can appear only
     * after a save has launched the wallpaper screen. closeActivity sets it false again.
     */
    private boolean canShowAd = false;

    /**
     * One unsaved-change flag per wallpaper. A control of that wallpaper sets it, that wallpaper's
     * save button clears it, and onBackPressed asks for confirmation while any of them is true.
     * The flags survive recreation through onSaveInstanceState and onCreate.
     */
    private boolean changesHaveBeenMadeHellsBells = false;
    private boolean changesHaveBeenMadeDancingHorns = false;
    private boolean changesHaveBeenMadeFly = false;
    private boolean changesHaveBeenMadeHighVoltage = false;
    private boolean changesHaveBeenMadeBlackIce = false;
    private boolean changesHaveBeenMadeThunderstruck = false;
    private boolean changesHaveBeenMadeBlack = false;
    private boolean changesHaveBeenMadeFlame = false;
    private boolean changesHaveBeenMadeNeon = false;
    private boolean changesHaveBeenMadeNeonClassic = false;

    /**
     * Runs the delayed interstitial retries posted by reloadAd. closeActivity sets it to null, so
     * every later use must first pass the canLoadAd check.
     */
    Handler adLoadHandler = new Handler();

    /**
     * Receives control when the wallpaper screen opened by setLiveWallpaper returns. The result
     * code is ignored.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult
            (new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                // Notifies for every return, whether the wallpaper was set or the user backed out,
                // because the committed keys were already written before launch.
                notifySettingsChange();
                // Both checks are needed: canShowAd means a save led here, and mInterstitialAd is
                // null while an ad is loading, after it has been shown, or after the retry limit.
                if (canShowAd) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(this);
                    }
                }
            });

    /**
     * reloadAd posts this reference, so closeActivity can remove it.
     */
    Runnable runnableAdLoad = this::initializeInterstitialAd;
    /**
     * Kept only so onDestroy can release them. Each stays null if its ad never loaded.
     */
    private NativeAd nativeAd1, nativeAd2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The test device list must be set before ad requests are sent for it to affect them. Here
        // it comes before both native loadAd calls and the interstitial load.
        List<String> testDeviceIds = Arrays.asList(
                "YOUR_TEST_DEVICE_ID_1",
                "YOUR_TEST_DEVICE_ID_2",
                "YOUR_TEST_DEVICE_ID_3"
        );
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // First native ad. The loader delivers the ad to its callback, which fills the template
        // R.id.my_template and makes it visible. The view is looked up inside the callback, so it
        // must exist in activity_wallpaper_live.
        AdLoader adLoader = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_1")
                .forNativeAd(nativeAd -> {
                    // Show the ad.
                    logMessage("Native ad is loaded.");
                    // isDestroyed exists only from API 17. An ad that arrives after the activity
                    // is gone is released at once instead of being bound to dead views; on older
                    // versions it is always shown.
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }
                    }

                    // A default style with no overrides, so the template keeps its own look.
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                    TemplateView template = findViewById(R.id.my_template);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                    template.setVisibility(View.VISIBLE);
                    // Stored only after the destroyed check passes, so onDestroy releases exactly
                    // the ad that is bound to the view.
                    nativeAd1 = nativeAd;
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());

        // The local variable is reused for a second loader with its own ad unit. The first request
        // has already been sent, so replacing the reference does not cancel it.
        adLoader = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_2")
                .forNativeAd(nativeAd -> {
                    // Show the ad.
                    logMessage("Native ad is loaded.");
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }
                    }

                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                    TemplateView template = findViewById(R.id.my_template2);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                    template.setVisibility(View.VISIBLE);
                    // Same pattern as nativeAd1, but for the second template, R.id.my_template2.
                    nativeAd2 = nativeAd;
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());

        // The first interstitial load starts here. Later loads come from dismissal, failure to
        // show, or reloadAd after a load failure.
        initializeInterstitialAd();

        // Sets the window's system UI flags and status bar color before the content view is
        // inflated, so the layout is drawn under a transparent status bar.
        setFullScreen();

        setContentView(R.layout.activity_wallpaper_live);

        // Holds the application context rather than the activity, because it is only used for
        // getPackageName.
        context = getApplicationContext();
        // Every key read or written on this screen lives in this one private preferences file.
        // A wallpaper will only pick up a saved value if it reads the same file name.
        pref = getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
        packageManager = getPackageManager();

        // Only the unsaved-change flags come from the bundle. The staged values themselves live in
        // preferences, which persist across recreation anyway, so the seeding block further down
        // is skipped in this case.
        if (savedInstanceState != null) {
            changesHaveBeenMadeHellsBells = savedInstanceState.getBoolean("changes_have_been_made_hells_bells");
            changesHaveBeenMadeDancingHorns = savedInstanceState.getBoolean("changes_have_been_made_dancing_horns");
            changesHaveBeenMadeFly = savedInstanceState.getBoolean("changes_have_been_made_fly");
            changesHaveBeenMadeHighVoltage = savedInstanceState.getBoolean("changes_have_been_made_high_voltage");
            changesHaveBeenMadeBlackIce = savedInstanceState.getBoolean("changes_have_been_made_black_ice");
            changesHaveBeenMadeThunderstruck = savedInstanceState.getBoolean("changes_have_been_made_thunderstruck");
            changesHaveBeenMadeBlack = savedInstanceState.getBoolean("changes_have_been_made_black");
            changesHaveBeenMadeFlame = savedInstanceState.getBoolean("changes_have_been_made_flame");
            changesHaveBeenMadeNeon = savedInstanceState.getBoolean("changes_have_been_made_neon");
            changesHaveBeenMadeNeonClassic = savedInstanceState.getBoolean("changes_have_been_made_neon_classic");
        }

        // ad
        this.maskAd = findViewById(R.id.maskAd);

        // Each per-wallpaper control below follows one pattern: write its "_temp" key, then set
        // that wallpaper's change flag. The real key is untouched until the matching save button
        // runs.
        this.seekBarHellsBellsBellVersion = findViewById(R.id.seekBarHellsBellsBellVersion);
        this.seekBarHellsBellsBellVersion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The value is written only when the drag ends, not on every progress step. Changes
            // made without touch (keys, accessibility) do not reach the "_temp" key.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setProgress in updateUI does not fire onStopTrackingTouch, so filling the views
                // at start neither writes staged keys nor marks changes.
                pref.edit().putInt("ani_hells_bells_bell_version_temp", seekBar.getProgress()).apply();
                // Marks the wallpaper as dirty even if the drag ended on the value it started
                // from.
                changesHaveBeenMadeHellsBells = true;
            }
        });

        this.seekBarHellsBellsFlame = findViewById(R.id.seekBarHellsBellsFlame);
        this.seekBarHellsBellsFlame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_hells_bells_flame_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeHellsBells = true;
            }
        });

        // Save pattern shared by every wallpaper: read that wallpaper's staged keys, copy them to
        // the real keys, allow the interstitial, clear the change flag, then open the wallpaper
        // screen.
        this.buttonSaveAniHellsBells = findViewById(R.id.buttonSaveAniHellsBells);
        this.buttonSaveAniHellsBells.setOnClickListener(v -> {
            // These defaults match the seeding block and updateUI: bell version 0, flame 2. They
            // only matter if a staged key is missing, because onCreate seeds every staged key on a
            // fresh start.
            int aniHellsBellsBellVersion = pref.getInt("ani_hells_bells_bell_version_temp", 0);
            int aniHellsBellsFlame = pref.getInt("ani_hells_bells_flame_temp", 2);

            // Written before setLiveWallpaper so the wallpaper preview sees the new values. apply
            // updates the in-memory map at once and writes to disk later, so reads in the same
            // process see the change immediately.
            pref.edit().putInt("ani_hells_bells_bell_version", aniHellsBellsBellVersion)
                    .putInt("ani_hells_bells_flame", aniHellsBellsFlame).apply();

            // Set before the launch is attempted, so it stays true even if setLiveWallpaper finds
            // no activity to open.
            canShowAd = true;
            // Cleared regardless of whether the wallpaper screen opens. The staged values are
            // already committed at this point, so there is nothing left to lose.
            changesHaveBeenMadeHellsBells = false;

            // The argument is appended to the package name, so it must match a service class in
            // this package. For example, with a package of "com.dalteno.acdcclockwidget", the
            // component becomes "com.dalteno.acdcclockwidget.AniHellsBells".
            setLiveWallpaper(".AniHellsBells");
        });

        this.seekBarDancingHornsCount = findViewById(R.id.seekBarDancingHornsCount);
        this.seekBarDancingHornsCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_dancing_horns_count_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeDancingHorns = true;
            }
        });

        this.seekBarDancingHornsExcitement = findViewById(R.id.seekBarDancingHornsExcitement);
        this.seekBarDancingHornsExcitement.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_dancing_horns_excitement_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeDancingHorns = true;
            }
        });

        this.switchDancingHornsFlash = findViewById(R.id.switchDancingHornsFlash);
        // A click listener is used instead of a checked-change listener so that setChecked in
        // updateUI does not write the staged key or set the change flag. Only user taps reach this
        // code.
        this.switchDancingHornsFlash.setOnClickListener(v -> {
            // isChecked already holds the new state when the click is delivered, so the value
            // stored is the one the user just chose.
            pref.edit().putBoolean("ani_dancing_horns_flash_temp", switchDancingHornsFlash.isChecked()).apply();
            changesHaveBeenMadeDancingHorns = true;
        });

        this.buttonSaveAniDancingHorns = findViewById(R.id.buttonSaveAniDancingHorns);
        this.buttonSaveAniDancingHorns.setOnClickListener(v -> {
            // The default for the flash key is true here, in the seeding block and in updateUI, so
            // a missing key shows and saves as enabled.
            boolean aniDancingHornsFlash = pref.getBoolean("ani_dancing_horns_flash_temp", true);
            int aniDancingHornsCount = pref.getInt("ani_dancing_horns_count_temp", 2);
            int aniDancingHornsExcitement = pref.getInt("ani_dancing_horns_excitement_temp", 2);

            pref.edit().putInt("ani_dancing_horns_count", aniDancingHornsCount)
                    .putInt("ani_dancing_horns_excitement", aniDancingHornsExcitement)
                    .putBoolean("ani_dancing_horns_flash", aniDancingHornsFlash).apply();

            canShowAd = true;
            changesHaveBeenMadeDancingHorns = false;

            setLiveWallpaper(".AniDancingHorns");
        });

        this.seekBarFlyEyeNervousness = findViewById(R.id.seekBarFlyEyeNervousness);
        this.seekBarFlyEyeNervousness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_fly_eye_nervousness_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeFly = true;
            }
        });

        this.seekBarFlyFlyAggressiveness = findViewById(R.id.seekBarFlyFlyAggressiveness);
        this.seekBarFlyFlyAggressiveness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_fly_fly_aggressiveness_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeFly = true;
            }
        });

        // Same commit as the other save buttons, using fly defaults of 2 for both values.
        this.buttonSaveAniFly = findViewById(R.id.buttonSaveAniFly);
        this.buttonSaveAniFly.setOnClickListener(v -> {
            int aniFlyEyeNervousness = pref.getInt("ani_fly_eye_nervousness_temp", 2);
            int aniFlyFlyAggressiveness = pref.getInt("ani_fly_fly_aggressiveness_temp", 2);

            pref.edit().putInt("ani_fly_eye_nervousness", aniFlyEyeNervousness)
                    .putInt("ani_fly_fly_aggressiveness", aniFlyFlyAggressiveness).apply();

            canShowAd = true;
            changesHaveBeenMadeFly = false;

            setLiveWallpaper(".AniFly");
        });

        this.seekBarHighVoltageLightning = findViewById(R.id.seekBarHighVoltageLightning);
        this.seekBarHighVoltageLightning.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_high_voltage_lightning_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeHighVoltage = true;
            }
        });

        this.buttonSaveAniHighVoltage = findViewById(R.id.buttonSaveAniHighVoltage);
        this.buttonSaveAniHighVoltage.setOnClickListener(v -> {
            // High Voltage has a single staged value, so this save commits one key.
            int aniHighVoltageLightning = pref.getInt("ani_high_voltage_lightning_temp", 2);

            pref.edit().putInt("ani_high_voltage_lightning", aniHighVoltageLightning).apply();

            canShowAd = true;
            changesHaveBeenMadeHighVoltage = false;

            setLiveWallpaper(".AniHighVoltage");
        });

        this.seekBarBlackIceSpinSpeed = findViewById(R.id.seekBarBlackIceSpinSpeedYY);
        this.seekBarBlackIceSpinSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_black_ice_spin_speed_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeBlackIce = true;
            }
        });

        this.buttonSaveAniBlackIce = findViewById(R.id.buttonSaveAniBlackIce);
        this.buttonSaveAniBlackIce.setOnClickListener(v -> {
            // The default here is 1, unlike most other values, and it matches both the seeding
            // block and updateUI. Changing one of the three means changing all of them.
            int aniBlackIceSpinSpeed = pref.getInt("ani_black_ice_spin_speed_temp", 1);

            pref.edit().putInt("ani_black_ice_spin_speed", aniBlackIceSpinSpeed).apply();

            canShowAd = true;
            changesHaveBeenMadeBlackIce = false;

            setLiveWallpaper(".AniBlackIce");
        });

        this.seekBarThunderstruckLightning = findViewById(R.id.seekBarThunderstruckLightning);
        this.seekBarThunderstruckLightning.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_thunderstruck_lightning_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeThunderstruck = true;
            }
        });

        this.seekBarThunderstruckFlash = findViewById(R.id.seekBarThunderstruckFlash);
        this.seekBarThunderstruckFlash.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_thunderstruck_flash_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeThunderstruck = true;
            }
        });

        this.buttonSaveAniThunderstruck = findViewById(R.id.buttonSaveAniThunderstruck);
        this.buttonSaveAniThunderstruck.setOnClickListener(v -> {
            int aniThunderstruckLightning = pref.getInt("ani_thunderstruck_lightning_temp", 2);
            // Lightning defaults to 2 and flash to 1. These pairs must stay in step with the
            // seeding block and updateUI.
            int aniThunderstruckFlash = pref.getInt("ani_thunderstruck_flash_temp", 1);

            pref.edit().putInt("ani_thunderstruck_lightning", aniThunderstruckLightning)
                    .putInt("ani_thunderstruck_flash", aniThunderstruckFlash).apply();

            canShowAd = true;
            changesHaveBeenMadeThunderstruck = false;

            setLiveWallpaper(".AniThunderstruck");
        });

        this.seekBarFlameSize = findViewById(R.id.seekBarFlameSize);
        this.seekBarFlameSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_flame_size_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeFlame = true;
            }
        });

        this.seekBarFlameCameraSpin = findViewById(R.id.seekBarFlameCameraSpin);
        this.seekBarFlameCameraSpin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_flame_camera_spin_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeFlame = true;
            }
        });

        this.buttonSaveAniFlame = findViewById(R.id.buttonSaveAniFlame);
        this.buttonSaveAniFlame.setOnClickListener(v -> {
            int aniFlameSize = pref.getInt("ani_flame_size_temp", 2);
            // Camera spin defaults to 0 in all three places, while flame size defaults to 2.
            int aniFlameCameraSpin = pref.getInt("ani_flame_camera_spin_temp", 0);

            pref.edit().putInt("ani_flame_size", aniFlameSize)
                    .putInt("ani_flame_camera_spin", aniFlameCameraSpin).apply();

            canShowAd = true;
            changesHaveBeenMadeFlame = false;

            setLiveWallpaper(".AniFlame");
        });

        this.seekbarBlackVoltage = findViewById(R.id.seekBarBlackVoltage);
        this.seekbarBlackVoltage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_black_voltage_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeBlack = true;
            }
        });

        this.switchBlackGlowEffect = findViewById(R.id.switchBlackGlowEffect);
        // Click listener for the same reason as the Dancing Horns switch: programmatic setChecked
        // in updateUI must not count as a user change.
        this.switchBlackGlowEffect.setOnClickListener(v -> {
            pref.edit().putBoolean("ani_black_glow_effect_temp", switchBlackGlowEffect.isChecked()).apply();
            changesHaveBeenMadeBlack = true;
        });

        this.buttonSaveAniBlack = findViewById(R.id.buttonSaveAniBlack);
        this.buttonSaveAniBlack.setOnClickListener(v -> {
            // Glow defaults to true and voltage to 2, the same values that the seeding block and
            // updateUI use.
            boolean aniBlackGlowEffect = pref.getBoolean("ani_black_glow_effect_temp", true);
            int aniBlackVoltage = pref.getInt("ani_black_voltage_temp", 2);

            pref.edit().putInt("ani_black_voltage", aniBlackVoltage)
                    .putBoolean("ani_black_glow_effect", aniBlackGlowEffect).apply();

            canShowAd = true;
            changesHaveBeenMadeBlack = false;

            setLiveWallpaper(".AniBlack");
        });

        this.seekBarNeonSparkFrequency = findViewById(R.id.seekBarNeonSparkFrequency);
        this.seekBarNeonSparkFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_spark_frequency_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeNeon = true;
            }
        });

        this.seekBarNeonSparkSize = findViewById(R.id.seekBarNeonSparkSize);
        this.seekBarNeonSparkSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_spark_size_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeNeon = true;
            }
        });

        this.buttonSaveAniNeon = findViewById(R.id.buttonSaveAniNeon);
        this.buttonSaveAniNeon.setOnClickListener(v -> {
            int aniNeonSparkFrequency = pref.getInt("ani_neon_spark_frequency_temp", 2);
            int aniNeonSparkSize = pref.getInt("ani_neon_spark_size_temp", 2);

            pref.edit().putInt("ani_neon_spark_frequency", aniNeonSparkFrequency)
                    .putInt("ani_neon_spark_size", aniNeonSparkSize).apply();

            canShowAd = true;
            changesHaveBeenMadeNeon = false;

            setLiveWallpaper(".AniNeon");
        });

        this.seekBarNeonClassicSparkFrequency = findViewById(R.id.seekBarNeonClassicSparkFrequency);
        this.seekBarNeonClassicSparkFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_classic_spark_frequency_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeNeonClassic = true;
            }
        });

        this.seekBarNeonClassicSparkSize = findViewById(R.id.seekBarNeonClassicSparkSize);
        this.seekBarNeonClassicSparkSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_classic_spark_size_temp", seekBar.getProgress()).apply();
                changesHaveBeenMadeNeonClassic = true;
            }
        });

        this.buttonSaveAniNeonClassic = findViewById(R.id.buttonSaveAniNeonClassic);
        this.buttonSaveAniNeonClassic.setOnClickListener(v -> {
            int aniNeonClassicSparkFrequency = pref.getInt("ani_neon_classic_spark_frequency_temp", 2);
            int aniNeonClassicSparkSize = pref.getInt("ani_neon_classic_spark_size_temp", 2);

            pref.edit().putInt("ani_neon_classic_spark_frequency", aniNeonClassicSparkFrequency)
                    .putInt("ani_neon_classic_spark_size", aniNeonClassicSparkSize).apply();

            canShowAd = true;
            changesHaveBeenMadeNeonClassic = false;

            setLiveWallpaper(".AniNeonClassic");
        });

        // From here on, the global settings have no staged key, no change flag and no save button.
        // Each write goes straight to the real key and is followed by notifySettingsChange, so
        // back navigation never warns about them.
        this.switchSettingsResolutionHigh = findViewById(R.id.switchSettingsResolutionHigh);
        this.switchSettingsResolutionHigh.setOnClickListener(v -> {
            // Stored as an int rather than a boolean: checked gives 1, unchecked gives 0. updateUI
            // treats a missing key as 1, so it shows as checked.
            int aniGlobalResolution = switchSettingsResolutionHigh.isChecked() ? 1 : 0;
            pref.edit().putInt("ani_global_resolution", aniGlobalResolution).apply();
            // Called right after the write, because no save button or wallpaper launch follows for
            // global settings.
            notifySettingsChange();
        });

        this.switchSettingsSmoothEdges = findViewById(R.id.switchSettingsSmoothEdges);
        this.switchSettingsSmoothEdges.setOnClickListener(v -> {
            pref.edit().putBoolean("ani_global_smooth_edges", switchSettingsSmoothEdges.isChecked()).apply();
            notifySettingsChange();
        });

        // Loaded before updateUI runs, which indexes this array with the stored keep-alive value.
        this.keepAliveStrings = getResources().getStringArray(R.array.ani_global_keep_alive_strings);

        this.textViewKeepAlive = findViewById(R.id.textViewKeepAlive);
        this.seekBarKeepAlive = findViewById(R.id.seekBarKeepAlive);
        this.seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress in updateUI passes fromUser false, so updateUI sets the
                // label itself right after.
                if (fromUser) {
                    // The seek bar's max must be at most the array length minus one. For example,
                    // a 4-entry array allows progress 0 to 3, and progress 4 would throw
                    // ArrayIndexOutOfBoundsException.
                    textViewKeepAlive.setText(keepAliveStrings[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The real key is written at the end of the drag, while the label follows every
                // step of the drag.
                pref.edit().putInt("ani_global_keep_alive", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        this.switchShowPaused = findViewById(R.id.switchShowPaused);
        this.switchShowPaused.setOnClickListener(v -> {
            pref.edit().putBoolean("ani_global_show_paused", switchShowPaused.isChecked()).apply();
            notifySettingsChange();
        });

        // The on-screen back button goes through onBackPressed, so it gets the same
        // unsaved-changes check as the system back key.
        AppCompatImageButton buttonWallpaperLiveBack = findViewById(R.id.buttonWallpaperLiveBack);
        buttonWallpaperLiveBack.setOnClickListener(v -> {
            onBackPressed();
        });

        // Runs only on a fresh start. Copying the committed values over the staged keys throws
        // away unsaved edits left from an earlier visit, so the controls open showing what the
        // wallpapers actually use. On recreation this is skipped, and in-progress edits stay in
        // place.
        if (savedInstanceState == null) {
            // Each default here matches the one used for the staged key in updateUI and in the
            // save handlers, so a wallpaper that was never saved shows the same values everywhere.
            final boolean aniBlackGlowEffect = pref.getBoolean("ani_black_glow_effect", true);
            final boolean aniDancingHornsFlash = pref.getBoolean("ani_dancing_horns_flash", true);

            final int aniHellsBellsBellVersion = pref.getInt("ani_hells_bells_bell_version", 0);
            final int aniHellsBellsFlame = pref.getInt("ani_hells_bells_flame", 2);
            final int aniDancingHornsCount = pref.getInt("ani_dancing_horns_count", 2);
            final int aniDancingHornsExcitement = pref.getInt("ani_dancing_horns_excitement", 2);
            final int aniFlyEyeNervousness = pref.getInt("ani_fly_eye_nervousness", 2);
            final int aniFlyFlyAggressiveness = pref.getInt("ani_fly_fly_aggressiveness", 2);
            final int aniHighVoltageLightning = pref.getInt("ani_high_voltage_lightning", 2);
            final int aniBlackIceSpinSpeed = pref.getInt("ani_black_ice_spin_speed", 1);
            final int aniThunderstruckLightning = pref.getInt("ani_thunderstruck_lightning", 2);
            final int aniThunderstruckFlash = pref.getInt("ani_thunderstruck_flash", 1);
            final int aniBlackVoltage = pref.getInt("ani_black_voltage", 2);
            final int aniFlameSize = pref.getInt("ani_flame_size", 2);
            final int aniFlameCameraSpin = pref.getInt("ani_flame_camera_spin", 0);
            final int aniNeonSparkFrequency = pref.getInt("ani_neon_spark_frequency", 2);
            final int aniNeonSparkSize = pref.getInt("ani_neon_spark_size", 2);
            final int aniNeonClassicSparkFrequency = pref.getInt("ani_neon_classic_spark_frequency", 2);
            final int aniNeonClassicSparkSize = pref.getInt("ani_neon_classic_spark_size", 2);

            // All staged keys are written in one editor and a single apply, so updateUI, which
            // runs next and reads the in-memory map, already sees every seeded value.
            pref.edit()
                    .putInt("ani_hells_bells_bell_version_temp", aniHellsBellsBellVersion)
                    .putInt("ani_hells_bells_flame_temp", aniHellsBellsFlame)
                    .putInt("ani_dancing_horns_count_temp", aniDancingHornsCount)
                    .putInt("ani_dancing_horns_excitement_temp", aniDancingHornsExcitement)
                    .putBoolean("ani_dancing_horns_flash_temp", aniDancingHornsFlash)
                    .putInt("ani_fly_eye_nervousness_temp", aniFlyEyeNervousness)
                    .putInt("ani_fly_fly_aggressiveness_temp", aniFlyFlyAggressiveness)
                    .putInt("ani_high_voltage_lightning_temp", aniHighVoltageLightning)
                    .putInt("ani_black_ice_spin_speed_temp", aniBlackIceSpinSpeed)
                    .putInt("ani_thunderstruck_lightning_temp", aniThunderstruckLightning)
                    .putInt("ani_thunderstruck_flash_temp", aniThunderstruckFlash)
                    .putInt("ani_black_voltage_temp", aniBlackVoltage)
                    .putBoolean("ani_black_glow_effect_temp", aniBlackGlowEffect)
                    .putInt("ani_flame_size_temp", aniFlameSize)
                    .putInt("ani_flame_camera_spin_temp", aniFlameCameraSpin)
                    .putInt("ani_neon_spark_frequency_temp", aniNeonSparkFrequency)
                    .putInt("ani_neon_spark_size_temp", aniNeonSparkSize)
                    .putInt("ani_neon_classic_spark_frequency_temp", aniNeonClassicSparkFrequency)
                    .putInt("ani_neon_classic_spark_size_temp", aniNeonClassicSparkSize)
                    .apply();
        }

        // Runs on both fresh start and recreation. It reads staged keys for wallpaper controls and
        // real keys for global controls.
        updateUI();
    }

    /**
     * Pushes stored values into the views without firing the write listeners. setProgress does not
     * trigger onStopTrackingTouch, and setChecked does not trigger a click, so nothing is written
     * back and no change flag is set.
     */
    private void updateUI() {
        // pref is assigned in onCreate before this method is called, so the null check only
        // matters if updateUI is called before onCreate.
        if (this.pref != null) {
            // setProgress clamps to the bar's range, so a stored value above the bar's max shows
            // as the max. The staged key keeps the larger value until the user drags the bar.
            this.seekBarHellsBellsBellVersion.setProgress(this.pref.getInt("ani_hells_bells_bell_version_temp", 0));
            this.seekBarHellsBellsFlame.setProgress(this.pref.getInt("ani_hells_bells_flame_temp", 2));

            this.seekBarDancingHornsCount.setProgress(this.pref.getInt("ani_dancing_horns_count_temp", 2));
            this.seekBarDancingHornsExcitement.setProgress(this.pref.getInt("ani_dancing_horns_excitement_temp", 2));
            // The default is true, matching the staged default, so a missing key shows the switch
            // as on.
            this.switchDancingHornsFlash.setChecked(this.pref.getBoolean("ani_dancing_horns_flash_temp", true));

            this.seekBarFlyEyeNervousness.setProgress(this.pref.getInt("ani_fly_eye_nervousness_temp", 2));
            this.seekBarFlyFlyAggressiveness.setProgress(this.pref.getInt("ani_fly_fly_aggressiveness_temp", 2));

            this.seekBarHighVoltageLightning.setProgress(this.pref.getInt("ani_high_voltage_lightning_temp", 2));
            this.seekBarBlackIceSpinSpeed.setProgress(this.pref.getInt("ani_black_ice_spin_speed_temp", 1));
            this.seekBarThunderstruckLightning.setProgress(this.pref.getInt("ani_thunderstruck_lightning_temp", 2));
            this.seekBarThunderstruckFlash.setProgress(this.pref.getInt("ani_thunderstruck_flash_temp", 1));

            this.seekbarBlackVoltage.setProgress(this.pref.getInt("ani_black_voltage_temp", 2));
            this.switchBlackGlowEffect.setChecked(this.pref.getBoolean("ani_black_glow_effect_temp", true));

            this.seekBarFlameSize.setProgress(this.pref.getInt("ani_flame_size_temp", 2));
            this.seekBarFlameCameraSpin.setProgress(this.pref.getInt("ani_flame_camera_spin_temp", 0));

            this.seekBarNeonSparkFrequency.setProgress(this.pref.getInt("ani_neon_spark_frequency_temp", 2));
            this.seekBarNeonSparkSize.setProgress(this.pref.getInt("ani_neon_spark_size_temp", 2));
            this.seekBarNeonClassicSparkFrequency.setProgress(this.pref.getInt("ani_neon_classic_spark_frequency_temp", 2));
            this.seekBarNeonClassicSparkSize.setProgress(this.pref.getInt("ani_neon_classic_spark_size_temp", 2));

            // A missing key defaults to 1, so the high-resolution switch starts checked. Any value
            // other than 1 shows as unchecked.
            final int settingsResolution = this.pref.getInt("ani_global_resolution", 1);
            this.switchSettingsResolutionHigh.setChecked(settingsResolution == 1);
            this.switchSettingsSmoothEdges.setChecked(this.pref.getBoolean("ani_global_smooth_edges", true));

            // The default of 2 means keepAliveStrings must hold at least 3 entries, or the lookup
            // below throws on a first run.
            final int keepaliveProgress = this.pref.getInt("ani_global_keep_alive", 2);
            this.seekBarKeepAlive.setProgress(keepaliveProgress);
            // Indexes the array with the raw stored value, not the clamped progress. A stored
            // value beyond the array's end throws here, even though the seek bar would clamp it.
            this.textViewKeepAlive.setText(this.keepAliveStrings[keepaliveProgress]);

            this.switchShowPaused.setChecked(this.pref.getBoolean("ani_global_show_paused", true));
        }
    }

    /**
     * Called after each global setting write, after every return from the wallpaper screen, and on
     * RESULT_OK in onActivityResult. Per-wallpaper controls do not call it, because they only
     * touch staged keys until a save.
     */
    private void notifySettingsChange() {
        C.setLiveWallpaperSettingsChanged();
    }

    /**
     * Builds an intent that asks the system to open the given live wallpaper service in this
     * package, then launches it through activityResultLauncher so the return is seen in its
     * callback.
     */
    private void setLiveWallpaper(String service) {
        Intent it = new Intent();
        // The service name is the package name plus the suffix. Both parts of ComponentName come
        // from the package name, so the service must be declared in this app.
        String packageName = context.getPackageName();
        String serviceName = packageName + service;
        ComponentName componentName = new ComponentName(packageName, serviceName);
        // JELLY_BEAN is API 16. From there, ACTION_CHANGE_LIVE_WALLPAPER together with the
        // component extra opens that wallpaper directly. Older versions fall back to the general
        // live wallpaper chooser.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            it.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        } else {
            it.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        // The component extra is added on both paths, even though only the API 16+ action is
        // defined to use it.
        it.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
        // If no activity resolves the intent, nothing is launched: no result callback, no settings
        // notification and no interstitial. The real keys were still committed by the save
        // handler.
        if (packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            activityResultLauncher.launch(it);
        }
    }

    // AppCompatButtons
    AppCompatButton buttonSaveAniHellsBells;
    /**
     * Save buttons are package-private and are only assigned and given listeners in onCreate. A
     * button with no staged changes still commits and launches when pressed.
     */
    AppCompatButton buttonSaveAniDancingHorns;
    AppCompatButton buttonSaveAniFly;
    AppCompatButton buttonSaveAniHighVoltage;
    AppCompatButton buttonSaveAniBlackIce;
    AppCompatButton buttonSaveAniThunderstruck;
    AppCompatButton buttonSaveAniFlame;
    AppCompatButton buttonSaveAniBlack;
    AppCompatButton buttonSaveAniNeon;
    AppCompatButton buttonSaveAniNeonClassic;

    // SeekBars and switches
    private SeekBar seekBarHellsBellsBellVersion;
    /**
     * Each field mirrors one staged preference key. Its listener writes that key, and updateUI
     * reads it back into the view.
     */
    private SeekBar seekBarHellsBellsFlame;
    private SeekBar seekBarDancingHornsCount;
    private SeekBar seekBarDancingHornsExcitement;
    private SwitchCompat switchDancingHornsFlash;
    private SeekBar seekBarFlyEyeNervousness;
    private SeekBar seekBarFlyFlyAggressiveness;
    private SeekBar seekBarHighVoltageLightning;
    private SeekBar seekBarBlackIceSpinSpeed;
    private SeekBar seekBarThunderstruckLightning;
    private SeekBar seekBarThunderstruckFlash;
    private SeekBar seekbarBlackVoltage;
    private SwitchCompat switchBlackGlowEffect;
    private SeekBar seekBarFlameSize;
    private SeekBar seekBarFlameCameraSpin;
    private SeekBar seekBarNeonSparkFrequency;
    private SeekBar seekBarNeonSparkSize;
    private SeekBar seekBarNeonClassicSparkFrequency;
    private SeekBar seekBarNeonClassicSparkSize;

    /**
     * Controls for the global settings, which write their real keys directly and notify at once.
     */
    private SwitchCompat switchSettingsResolutionHigh;
    private SwitchCompat switchSettingsSmoothEdges;
    private TextView textViewKeepAlive;
    private SeekBar seekBarKeepAlive;
    private SwitchCompat switchShowPaused;

    // Ad activation
    private void initializeInterstitialAd() {
        // Requests a new interstitial and installs the full-screen callbacks when it arrives. It
        // does not check canLoadAd itself; only the delayed retry path in reloadAd does. A
        // successful load stores the ad for the launcher callback to show.
        logMessage("Initializing interstitial Ad object..");

        // Cleared first so no ad is shown between the request and its result.
        mInterstitialAd = null;

        // Load the interstitial ad.
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Stored for the launcher callback, and the failure counter resets so a
                        // later failure streak starts again from 1.
                        mInterstitialAd = interstitialAd;
                        adLoadFailCounter = 0;
                        logMessage("Interstitial Ad is loaded");

                        // Installed on each newly loaded ad, because every load returns a new
                        // object with no callback attached.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                logMessage("Full screen interstitial Ad dismissed.");
                                // Hides the overlay that onAdShowedFullScreenContent made visible,
                                // then loads the next ad immediately, not through the 45-second
                                // retry delay.
                                maskAd.setVisibility(View.GONE);
                                initializeInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                logMessage("Interstitial Ad failed to show full screen. Reason: " + adError.getMessage());
                                // Loads a replacement immediately. This path does not go through
                                // reloadAd and does not count as a load failure.
                                initializeInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The overlay goes up as the ad appears, and comes down on
                                // dismissal.
                                maskAd.setVisibility(View.VISIBLE);
                                // Cleared as soon as the ad is on screen, so a later return from
                                // the wallpaper screen cannot show the same instance again. A
                                // fresh ad is requested only on dismissal or failure to show.
                                mInterstitialAd = null;
                                logMessage("Showing full screen interstitial Ad..");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        logMessage("Interstitial Ad failed to load. Reason: " + loadAdError.getMessage());

                        // Trace: failures 1 through 10 each schedule a retry through reloadAd. The
                        // 11th consecutive failure takes the else branch and no more retries are
                        // made, unless some other path calls initializeInterstitialAd later.
                        adLoadFailCounter += 1;
                        if (adLoadFailCounter <= 10) {
                            logMessage("..reloading interstitial Ad, attempt no. " + adLoadFailCounter + " of 10");
                            reloadAd();
                        } else {
                            logMessage("Maximum interstitial ad reload attempt limit reached. Not trying to load this interstitial Ad anymore.");
                            // Leaves mInterstitialAd null, so the launcher callback's null check
                            // skips showing any ad.
                            mInterstitialAd = null;
                        }
                    }
                });
    }

    /**
     * Schedules one delayed call to initializeInterstitialAd unless the screen is closing.
     */
    void reloadAd() {
        // This check must come before any use of adLoadHandler, because closeActivity sets
        // canLoadAd false and then nulls the handler.
        if (canLoadAd) {
            // The delay is 45,000 ms, which is 45 seconds. Posting the shared runnableAdLoad
            // reference is what lets closeActivity remove a pending retry.
            adLoadHandler.postDelayed(runnableAdLoad, 45000L);
        } else {
            logMessage("Stopping. Not allowed to try to load ad anymore.");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("just_dummy", true);
        // Only the unsaved-change flags are saved. Staged values already persist in preferences
        // and are kept on recreation because onCreate skips seeding when a bundle is present.
        outState.putBoolean("changes_have_been_made_hells_bells", changesHaveBeenMadeHellsBells);
        outState.putBoolean("changes_have_been_made_dancing_horns", changesHaveBeenMadeDancingHorns);
        outState.putBoolean("changes_have_been_made_fly", changesHaveBeenMadeFly);
        outState.putBoolean("changes_have_been_made_high_voltage", changesHaveBeenMadeHighVoltage);
        outState.putBoolean("changes_have_been_made_black_ice", changesHaveBeenMadeBlackIce);
        outState.putBoolean("changes_have_been_made_thunderstruck", changesHaveBeenMadeThunderstruck);
        outState.putBoolean("changes_have_been_made_black", changesHaveBeenMadeBlack);
        outState.putBoolean("changes_have_been_made_flame", changesHaveBeenMadeFlame);
        outState.putBoolean("changes_have_been_made_neon", changesHaveBeenMadeNeon);
        outState.putBoolean("changes_have_been_made_neon_classic", changesHaveBeenMadeNeonClassic);

        // Called after the puts, so the framework stores its own view state in the same bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * Separate from the activityResultLauncher path. It acts only on request code 61443, and any
     * other code goes only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, settings are notified. RESULT_CANCELED, RESULT_FIRST_USER and any other
        // code are only logged.
        if (requestCode == 61443) {
            if (resultCode == RESULT_OK) {
                notifySettingsChange();
                logMessage("live wallpaper installed");
            } else {
                if (resultCode == RESULT_CANCELED) {
                    logMessage("result cancelled");
                } else if (resultCode == RESULT_FIRST_USER) {
                    logMessage("first user");
                } else {
                    logMessage("result unknown = " + resultCode);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any single flag is enough to warn. Global settings never set a flag, because they are
        // written directly.
        if (changesHaveBeenMadeHellsBells || changesHaveBeenMadeDancingHorns || changesHaveBeenMadeFly || changesHaveBeenMadeHighVoltage || changesHaveBeenMadeBlackIce ||
                changesHaveBeenMadeThunderstruck || changesHaveBeenMadeBlack || changesHaveBeenMadeFlame || changesHaveBeenMadeNeon || changesHaveBeenMadeNeonClassic) {
            // The dialog is cancelable, so back or a tap outside dismisses it just like the Cancel
            // button, leaving the screen open with staged values kept.
            new AlertDialog.Builder(this, R.style.Theme_ACDCClockWidget_Dialog)
                    .setCancelable(true)
                    .setMessage(R.string.generic_warning_changes_will_be_lost)
                    .setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                        // OK leaves without committing. The staged keys keep the unsaved values
                        // until the next fresh start, where onCreate overwrites them from the
                        // committed keys.
                        closeActivity();
                    })
                    .setNegativeButton(R.string.generic_cancel, (dialog, which) -> {
                        dialog.cancel();
                    })
                    .show();
        } else {
            // With no pending changes, the screen closes without a dialog.
            closeActivity();
        }
    }

    /**
     * Every exit path goes through here, so ad work stops before finish. Order matters: canLoadAd
     * is set false before the handler is nulled, which keeps a late load failure from reaching a
     * null handler in reloadAd.
     */
    void closeActivity() {
        // Blocks new delayed retries. An immediate reload from a dismissal or show-failure
        // callback does not check this flag.
        canLoadAd = false;
        canShowAd = false;
        mInterstitialAd = null;
        // Removes a pending retry so it cannot fire after finish. Once the field is null,
        // reloadAd's canLoadAd check is the only thing keeping it from being used.
        adLoadHandler.removeCallbacks(runnableAdLoad);
        adLoadHandler = null;
        // Reports RESULT_OK to the caller whether or not any wallpaper was saved.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Native ads are released here. An ad that arrives later is released inside its load
        // callback after the isDestroyed check.
        super.onDestroy();
        // The null checks cover an ad whose load failed, or one that arrived after destruction and
        // was released without being stored.
        if (nativeAd1 != null) nativeAd1.destroy();
        if (nativeAd2 != null) nativeAd2.destroy();
    }

    /**
     * Lets the content extend under a transparent status bar. It is called before setContentView
     * in onCreate.
     */
    void setFullScreen() {
        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lays the content out under the status bar
        // while keeping the insets stable when system bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Clears the translucent status flag, because setStatusBarColor has no effect while that
        // flag is set.
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Sets or clears the given bits in the window's layout flags and writes the attributes back,
     * because changes to the LayoutParams copy take effect only through setAttributes.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            // For example, flags 0b0101 with bits 0b0010 and on true gives 0b0111.
            winParams.flags |= bits;
        } else {
            // For example, flags 0b0111 with bits 0b0010 and on false gives 0b0101. Other bits are
            // unchanged either way.
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Debug-level log line under the tag "ACDCAPP", with a "[LVE]" prefix so this screen's lines
     * can be filtered out.
     */
    void logMessage(String message) {
        Log.d("ACDCAPP", "[LVE] " + message);
    }
}
