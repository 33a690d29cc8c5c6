/*
 * Settings screen for a set of animated live wallpapers, plus the ads shown around launching them.
 * Each seekbar or switch writes its value into one private SharedPreferences file when the user
 * releases or taps it, and then calls notifySettingsChange. Each save button goes through
 * showInterstitialAdBeforeLaunchLiveWallpaper. If an interstitial is loaded, it is shown and the
 * wallpaper launch is deferred to the ad's dismiss or fail callback through
 * liveWallpaperServiceClassName; otherwise the system live wallpaper preview opens at once. When
 * that preview returns RESULT_OK, any loaded interstitial is shown and the change is flagged.
 * onAttach must run before the view is built, because every handler relies on context,
 * mainActivity and pref.
 */
package com.dalteno.acdcclockwidget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * The interstitial ad, the pending wallpaper name and the reload handler are shared by the click
 * handlers, the ad callbacks and the activity result callback, and all of them run on the main
 * thread.
 */
public class FragmentLiveWallpaper extends Fragment {
    private Context context;
    /**
     * This is the same object as context, cast once in onAttach. The ad APIs and the runOnUiThread
     * call need an Activity rather than a plain Context.
     */
    private MainActivity mainActivity;
    /**
     * All settings keys below are read and written in this single preferences file. updateUI
     * supplies the default for any key that has never been saved.
     */
    private SharedPreferences pref;
    /**
     * This holds the wallpaper service class suffix that should launch once the interstitial ad is
     * dismissed or fails to show. It is "" (nothing to launch) until
     * showInterstitialAdBeforeLaunchLiveWallpaper stores a value, and again once a wallpaper is set.
     */
    String liveWallpaperServiceClassName = "";

    SeekBar seekBarDevilHeat;
    AppCompatButton buttonSaveAniDevil;
    SeekBar seekBarHellsBellsBellVersion;
    SeekBar seekBarHellsBellsFlame;
    AppCompatButton buttonSaveAniHellsBells;
    SeekBar seekBarDancingHornsCount;
    SeekBar seekBarDancingHornsExcitement;
    SwitchCompat switchDancingHornsFlash;
    AppCompatButton buttonSaveAniDancingHorns;
    SeekBar seekBarFlyEyeNervousness;
    SeekBar seekBarFlyFlyAggressiveness;
    AppCompatButton buttonSaveAniFly;
    SeekBar seekBarHighVoltageLightning;
    AppCompatButton buttonSaveAniHighVoltage;
    SeekBar seekBarBlackIceSpinSpeed;
    AppCompatButton buttonSaveAniBlackIce;
    SeekBar seekBarThunderstruckLightning;
    SeekBar seekBarThunderstruckFlash;
    AppCompatButton buttonSaveAniThunderstruck;
    SeekBar seekBarFlameSize;
    SeekBar seekBarFlameCameraSpin;
    AppCompatButton buttonSaveAniFlame;
    SeekBar seekbarBlackVoltage;
    SwitchCompat switchBlackGlowEffect;
    AppCompatButton buttonSaveAniBlack;
    SeekBar seekBarNeonSparkFrequency;
    SeekBar seekBarNeonSparkSize;
    AppCompatButton buttonSaveAniNeon;
    SeekBar seekBarNeonClassicSparkFrequency;
    SeekBar seekBarNeonClassicSparkSize;
    AppCompatButton buttonSaveAniNeonClassic;
    /**
     * This switch is saved as the int 1 or 0, not as a boolean like the other switches, so its
     * reader must use getInt.
     */
    SwitchCompat switchSettingsResolutionHigh;
    SwitchCompat switchSettingsSmoothEdges;
    TextView textViewKeepAlive;
    /**
     * These labels are indexed directly by seekBarKeepAlive's progress, so the array needs an
     * entry for every progress value from 0 to the seekbar's max.
     */
    String[] keepAliveStrings;
    SeekBar seekBarKeepAlive;
    SwitchCompat switchShowPaused;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Delayed interstitial reloads therefore run on that thread, and onDestroyView cancels them.
     */
    Handler adLoadHandler = new Handler();

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        this.mainActivity = (MainActivity)context;
        // MODE_PRIVATE limits the file to this app. The same name has to be used wherever these
        // keys are read back.
        this.pref = context.getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
    }

    /**
     * AndroidX requires the launcher to be registered before the fragment reaches CREATED, and a
     * field initializer guarantees that. launchLiveWallpaper launches it, and its result comes
     * back to this lambda.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled or failed picker does nothing here. The pending name stays as it
                // was, and no ad is shown.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Live wallpaper is launched, so the ad's dismissal launches nothing more
                    liveWallpaperServiceClassName = "";
                    // The name was cleared just above, so when this ad is dismissed its callback
                    // only reloads a new interstitial and does not reopen the picker.
                    if(this.mInterstitialAd != null)
                        this.mInterstitialAd.show(mainActivity);

                    // Notify service for settings change
                    notifySettingsChange();
                }
            }
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_live_wallpaper, container, false);

        // Both ad loads start before the controls are bound. The native ad callback later looks up
        // its template inside this same view.
        initializeNativeAd(view);
        initializeInterstitialAd();

        seekBarDevilHeat = view.findViewById(R.id.seekBarDevilHeat);
        // Every seekbar follows the same pattern: only onStopTrackingTouch saves, so one drag
        // writes once rather than on every step. The setProgress calls in updateUI fire
        // onProgressChanged but never onStopTrackingTouch, so restoring the UI writes nothing
        // back.
        seekBarDevilHeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a reader of pref sees the new value immediately after
                // notifySettingsChange.
                pref.edit().putInt("ani_devil_heat", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniDevil = view.findViewById(R.id.buttonSaveAniDevil);
        // The suffix keeps its leading dot because launchLiveWallpaper appends it straight to the
        // package name. With package com.dalteno.acdcclockwidget, ".AniDevil" becomes the
        // component class com.dalteno.acdcclockwidget.AniDevil.
        buttonSaveAniDevil.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniDevil"));

        seekBarHellsBellsBellVersion = view.findViewById(R.id.seekBarHellsBellsBellVersion);
        seekBarHellsBellsBellVersion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_hells_bells_bell_version", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarHellsBellsFlame = view.findViewById(R.id.seekBarHellsBellsFlame);
        seekBarHellsBellsFlame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_hells_bells_flame", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniHellsBells = view.findViewById(R.id.buttonSaveAniHellsBells);
        buttonSaveAniHellsBells.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniHellsBells"));

        seekBarDancingHornsCount = view.findViewById(R.id.seekBarDancingHornsCount);
        seekBarDancingHornsCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_dancing_horns_count", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarDancingHornsExcitement = view.findViewById(R.id.seekBarDancingHornsExcitement);
        seekBarDancingHornsExcitement.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_dancing_horns_excitement", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        switchDancingHornsFlash = view.findViewById(R.id.switchDancingHornsFlash);
        // Switches use a click listener rather than a checked-change listener, so setChecked in
        // updateUI does not trigger a save. By the time onClick runs, the switch has already
        // toggled, so isChecked returns the new state.
        switchDancingHornsFlash.setOnClickListener(view1 -> {
            pref.edit().putBoolean("ani_dancing_horns_flash", switchDancingHornsFlash.isChecked()).apply();
            notifySettingsChange();
        });


        buttonSaveAniDancingHorns = view.findViewById(R.id.buttonSaveAniDancingHorns);
        // The suffix must match a wallpaper service class name in this package exactly, or the
        // system cannot resolve the component.
        buttonSaveAniDancingHorns.setOnClickListener(view1 ->
                showInterstitialAdBeforeLaunchLiveWallpaper(".AniDancingHorns"));

        seekBarFlyEyeNervousness = view.findViewById(R.id.seekBarFlyEyeNervousness);
        seekBarFlyEyeNervousness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_fly_eye_nervousness", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarFlyFlyAggressiveness = view.findViewById(R.id.seekBarFlyFlyAggressiveness);
        seekBarFlyFlyAggressiveness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_fly_fly_aggressiveness", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniFly = view.findViewById(R.id.buttonSaveAniFly);
        buttonSaveAniFly.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniFly"));

        seekBarHighVoltageLightning = view.findViewById(R.id.seekBarHighVoltageLightning);
        seekBarHighVoltageLightning.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_high_voltage_lightning", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniHighVoltage = view.findViewById(R.id.buttonSaveAniHighVoltage);
        buttonSaveAniHighVoltage.setOnClickListener(view1 ->
                showInterstitialAdBeforeLaunchLiveWallpaper(".AniHighVoltage"));

        // The view id and the preference key are spelled differently here. Renaming one does not
        // require renaming the other.
        seekBarBlackIceSpinSpeed = view.findViewById(R.id.seekBarBlackIceSpinSpeedYY);
        seekBarBlackIceSpinSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_black_ice_spin_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniBlackIce = view.findViewById(R.id.buttonSaveAniBlackIce);
        buttonSaveAniBlackIce.setOnClickListener(view1 ->
                showInterstitialAdBeforeLaunchLiveWallpaper(".AniBlackIce"));

        seekBarThunderstruckLightning = view.findViewById(R.id.seekBarThunderstruckLightning);
        seekBarThunderstruckLightning.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_thunderstruck_lightning", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarThunderstruckFlash = view.findViewById(R.id.seekBarThunderstruckFlash);
        seekBarThunderstruckFlash.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_thunderstruck_flash", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniThunderstruck = view.findViewById(R.id.buttonSaveAniThunderstruck);
        buttonSaveAniThunderstruck.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniThunderstruck"));

        seekBarFlameSize = view.findViewById(R.id.seekBarFlameSize);
        seekBarFlameSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_flame_size", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarFlameCameraSpin = view.findViewById(R.id.seekBarFlameCameraSpin);
        seekBarFlameCameraSpin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_flame_camera_spin", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniFlame = view.findViewById(R.id.buttonSaveAniFlame);
        buttonSaveAniFlame.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniFlame"));

        seekbarBlackVoltage = view.findViewById(R.id.seekBarBlackVoltage);
        seekbarBlackVoltage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_black_voltage", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        switchBlackGlowEffect = view.findViewById(R.id.switchBlackGlowEffect);
        switchBlackGlowEffect.setOnClickListener(view1 -> {
            pref.edit().putBoolean("ani_black_glow_effect", switchBlackGlowEffect.isChecked()).apply();
            notifySettingsChange();
        });

        buttonSaveAniBlack = view.findViewById(R.id.buttonSaveAniBlack);
        buttonSaveAniBlack.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniBlack"));

        seekBarNeonSparkFrequency = view.findViewById(R.id.seekBarNeonSparkFrequency);
        seekBarNeonSparkFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_spark_frequency", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarNeonSparkSize = view.findViewById(R.id.seekBarNeonSparkSize);
        seekBarNeonSparkSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_spark_size", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniNeon = view.findViewById(R.id.buttonSaveAniNeon);
        buttonSaveAniNeon.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniNeon"));

        seekBarNeonClassicSparkFrequency = view.findViewById(R.id.seekBarNeonClassicSparkFrequency);
        seekBarNeonClassicSparkFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_classic_spark_frequency", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        seekBarNeonClassicSparkSize = view.findViewById(R.id.seekBarNeonClassicSparkSize);
        seekBarNeonClassicSparkSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("ani_neon_classic_spark_size", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        buttonSaveAniNeonClassic = view.findViewById(R.id.buttonSaveAniNeonClassic);
        buttonSaveAniNeonClassic.setOnClickListener(view1 -> showInterstitialAdBeforeLaunchLiveWallpaper(".AniNeonClassic"));

        switchSettingsResolutionHigh = view.findViewById(R.id.switchSettingsResolutionHigh);
        switchSettingsResolutionHigh.setOnClickListener(view1 -> {
            // Example: checked stores 1 and unchecked stores 0. updateUI treats only a stored 1 as
            // checked, so any other value shows the switch off.
            int resolution = (switchSettingsResolutionHigh.isChecked()) ? 1 : 0;
            pref.edit().putInt("ani_global_resolution", resolution).apply();
            notifySettingsChange();
        });

        switchSettingsSmoothEdges = view.findViewById(R.id.switchSettingsSmoothEdges);
        switchSettingsSmoothEdges.setOnClickListener(view1 -> {
            pref.edit().putBoolean("ani_global_smooth_edges", switchSettingsSmoothEdges.isChecked()).apply();
            notifySettingsChange();
        });

        // The labels must be loaded before updateUI runs, because updateUI indexes this array to
        // set the initial text.
        keepAliveStrings = getResources().getStringArray(R.array.ani_global_keep_alive_strings);
        textViewKeepAlive = view.findViewById(R.id.textViewKeepAlive);
        seekBarKeepAlive = view.findViewById(R.id.seekBarKeepAlive);
        seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser guard skips programmatic changes. updateUI therefore sets the label
                // itself after calling setProgress.
                if(fromUser)
                    textViewKeepAlive.setText(keepAliveStrings[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the index is saved, not the label text, so changing the labels in the array
                // does not invalidate saved values.
                pref.edit().putInt("ani_global_keep_alive", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        switchShowPaused = view.findViewById(R.id.switchShowPaused);
        switchShowPaused.setOnClickListener(view1 -> {
            pref.edit().putBoolean("ani_global_show_paused", switchShowPaused.isChecked()).apply();
            notifySettingsChange();
        });

        // This runs after every listener is installed and on every onCreateView, so a recreated
        // view always shows the stored values rather than the layout defaults.
        updateUI();

        return view;
    }

    /**
     * When a key has never been saved, the default given here is what the control shows. For
     * example, on a first run seekBarDevilHeat shows 2 and seekBarHellsBellsBellVersion shows 0.
     * SeekBar.setProgress clamps values to the bar's range.
     */
    private void updateUI(){
        seekBarDevilHeat.setProgress(pref.getInt("ani_devil_heat", 2));
        seekBarHellsBellsBellVersion.setProgress(pref.getInt("ani_hells_bells_bell_version", 0));
        seekBarHellsBellsFlame.setProgress(pref.getInt("ani_hells_bells_flame", 2));
        seekBarDancingHornsCount.setProgress(pref.getInt("ani_dancing_horns_count", 2));
        seekBarDancingHornsExcitement.setProgress(pref.getInt("ani_dancing_horns_excitement", 2));
        switchDancingHornsFlash.setChecked(pref.getBoolean("ani_dancing_horns_flash", true));
        seekBarFlyEyeNervousness.setProgress(pref.getInt("ani_fly_eye_nervousness", 2));
        seekBarFlyFlyAggressiveness.setProgress(pref.getInt("ani_fly_fly_aggressiveness", 2));
        seekBarHighVoltageLightning.setProgress(pref.getInt("ani_high_voltage_lightning", 2));
        seekBarBlackIceSpinSpeed.setProgress(pref.getInt("ani_black_ice_spin_speed", 1));
        seekBarThunderstruckLightning.setProgress(pref.getInt("ani_thunderstruck_lightning", 2));
        seekBarThunderstruckFlash.setProgress(pref.getInt("ani_thunderstruck_flash", 1));
        seekbarBlackVoltage.setProgress(pref.getInt("ani_black_voltage", 2));
        switchBlackGlowEffect.setChecked(pref.getBoolean("ani_black_glow_effect", true));
        seekBarFlameSize.setProgress(pref.getInt("ani_flame_size", 2));
        seekBarFlameCameraSpin.setProgress(pref.getInt("ani_flame_camera_spin", 0));
        seekBarNeonSparkFrequency.setProgress(pref.getInt("ani_neon_spark_frequency", 2));
        seekBarNeonSparkSize.setProgress(pref.getInt("ani_neon_spark_size", 2));
        seekBarNeonClassicSparkFrequency.setProgress(pref.getInt("ani_neon_classic_spark_frequency", 2));
        seekBarNeonClassicSparkSize.setProgress(pref.getInt("ani_neon_classic_spark_size", 2));
        // The resolution default is 1, so the high-resolution switch starts checked until the user
        // turns it off.
        int resolution = pref.getInt("ani_global_resolution", 1);
        switchSettingsResolutionHigh.setChecked(resolution == 1);
        switchSettingsSmoothEdges.setChecked(pref.getBoolean("ani_global_smooth_edges", true));
        // The same stored index drives both the seekbar and its label. The label lookup uses the
        // raw stored value, not the clamped progress.
        int keepAliveProgress = pref.getInt("ani_global_keep_alive", 2);
        seekBarKeepAlive.setProgress(keepAliveProgress);
        textViewKeepAlive.setText(keepAliveStrings[keepAliveProgress]);
        switchShowPaused.setChecked(pref.getBoolean("ani_global_show_paused", true));
    }

    /**
     * Both branches end in launchLiveWallpaper. The ad branch gets there only later, through the
     * dismiss or fail callback registered in initializeInterstitialAd.
     */
    private void showInterstitialAdBeforeLaunchLiveWallpaper(String liveWallpaperServiceClassName) {
        // mInterstitialAd is non-null only between onAdLoaded and onAdShowedFullScreenContent.
        // While a load is still in flight, the direct launch path is taken.
        if(mInterstitialAd != null) {
            logDebug("showing ad");
            mInterstitialAd.show(mainActivity);
            // This is set after show() is called. The dismiss callback arrives later on the main
            // thread, so it still reads the new value. If this assignment were removed, the
            // callback would launch the previously chosen wallpaper, or none.
            this.liveWallpaperServiceClassName = liveWallpaperServiceClassName;
        }
        else{
            logDebug("no interstitial ad ready, directly showing live wallpaper");
            // The direct path leaves liveWallpaperServiceClassName unchanged, since no ad callback
            // is waiting to read it.
            launchLiveWallpaper(liveWallpaperServiceClassName);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retry is cancelled so that initializeInterstitialAd is not called after the view is
        // gone. Only runnableReloadInterstitialAd is ever posted to this handler.
        adLoadHandler.removeCallbacks(runnableReloadInterstitialAd);
        // nativeAd is set only once the native ad has loaded into the template, so it is null when
        // loading failed or has not finished.
        if (nativeAd != null) nativeAd.destroy();
    }

    /**
     * The explicit ComponentName is built from the app's own package plus the suffix.
     * ACTION_CHANGE_LIVE_WALLPAPER with EXTRA_LIVE_WALLPAPER_COMPONENT opens the system preview
     * for that one service instead of a general chooser.
     */
    private void launchLiveWallpaper(String liveWallpaperServiceClassName){
        Intent intent = new Intent();
        String packageName = context.getPackageName();
        final ComponentName cn = new ComponentName(packageName, packageName + liveWallpaperServiceClassName);
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
        // Launching through the registered launcher routes the picker's result to the callback on
        // activityResultLauncher, where RESULT_OK clears the pending name.
        activityResultLauncher.launch(intent);
    }

    /**
     * Every control handler and the OK picker result call this one method, so any extra step
     * needed on a settings change belongs here.
     */
    private void notifySettingsChange() {
        // Flag the settings change for the live wallpaper service
        C.setLiveWallpaperSettingsChanged();
    }

    /**
     * The inflated view is passed in because the load callback runs later and must find the
     * template inside this fragment's layout.
     */
    private void initializeNativeAd(View view) {
        logDebug("Loading native ad..");
        AdLoader adLoader = new AdLoader.Builder(mainActivity, "YOUR_NATIVE_AD_UNIT_ID")
                .forNativeAd(nativeAd -> {
                    // Show the ad.
                    logDebug("Native ad is loaded.");
                    // If the activity was destroyed while the ad was loading, the ad is released
                    // instead of being bound to a view that no longer exists.
                    if (mainActivity.isDestroyed()) {
                        nativeAd.destroy();
                        return;
                    }
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                    TemplateView template = view.findViewById(R.id.ani_native_template);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                    template.setVisibility(View.VISIBLE);
                    // The reference is kept only so that onDestroyView can destroy the ad. A
                    // second load into the same view would replace this reference.
                    this.nativeAd = nativeAd;
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        logDebug("Native ad load error: " + adError.getMessage());
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * This field is package-private and is read by the picker result callback, the save-button
     * path and the ad callbacks. It is null whenever no unshown ad is ready.
     */
    InterstitialAd mInterstitialAd;
    private NativeAd nativeAd;

    private void showInterstitialAd() {
        // runOnUiThread runs the call immediately when already on the main thread, and otherwise
        // posts it there.
        mainActivity.runOnUiThread(() -> mInterstitialAd.show(mainActivity));
    }

    private void initializeInterstitialAd(){
        logDebug("Initializing interstitial Ad object..");
        // The field is cleared before the new load starts, so a save button pressed during the
        // load launches the wallpaper directly instead of waiting for an ad.
        mInterstitialAd = null;
        InterstitialAd.load(mainActivity,"YOUR_INTERSTITIAL_AD_UNIT_ID",new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        logDebug("Interstitial Ad is loaded");
                        // The callback is attached to each freshly loaded ad. Both the dismiss
                        // path and the fail-to-show path start a new load and then launch any
                        // pending wallpaper, so the user reaches the picker whether or not the ad
                        // displayed.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                logDebug("Full screen interstitial Ad dismissed.");
                                // Reinitialize interstitial ad object
                                initializeInterstitialAd();
                                // Launch live wallpaper
                                if (!liveWallpaperServiceClassName.isEmpty()) launchLiveWallpaper(liveWallpaperServiceClassName);
                            }

                            // A failed show never reaches onAdShowedFullScreenContent, so
                            // mInterstitialAd keeps pointing at this ad until
                            // initializeInterstitialAd clears it.
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                logDebug("Failed to show interstitial Ad content, reason: " + adError.getMessage());
                                // Reinitialize interstitial ad object
                                initializeInterstitialAd();
                                // Launch live wallpaper
                                if (!liveWallpaperServiceClassName.isEmpty()) launchLiveWallpaper(liveWallpaperServiceClassName);
                            }

                            // After this runs, a save button press takes the direct launch path
                            // until the reload started on dismissal delivers a new ad.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A load failure leaves mInterstitialAd null, so save buttons launch
                        // directly until a later retry succeeds.
                        logDebug("Interstitial Ad failed to load, reason: " + loadAdError.getMessage());
                        // Handler to re-load ad after 20 seconds
                        delayedReloadInterstitialAd();
                    }
                });
    }

    /**
     * One Runnable instance is kept in a field because removeCallbacks matches by identity.
     * Writing the method reference inline at each call would create a new object that the handler
     * could never remove.
     */
    Runnable runnableReloadInterstitialAd = this::initializeInterstitialAd;
    void delayedReloadInterstitialAd(){
        // Example: 20 * 1000 = 20000, the millisecond value that postDelayed expects.
        int delay = 20 * 1000; // 20 seconds
        logDebug("reloading interstitial ad in " + delay + " ms");
        // Remove previous runnable (in case it still exist)
        adLoadHandler.removeCallbacks(runnableReloadInterstitialAd);
        // Send new delayed runnable
        adLoadHandler.postDelayed(runnableReloadInterstitialAd, delay);
    }

    private void logDebug(String msg){
        // Example: logDebug("showing ad") logs "[FLIVE] showing ad" under the tag ACDCAPP, so this
        // fragment's lines can be filtered from other ACDCAPP output.
        Log.d("ACDCAPP", "[FLIVE] " + msg);
    }
}
