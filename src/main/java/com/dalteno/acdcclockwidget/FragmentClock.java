/*
 * Runs the clock-widget settings screen. Each control writes its choice into a working copy of the
 * settings, the preference keys ending in _temp, and then redraws a preview bitmap. The Apply
 * button copies that working copy onto the saved keys without the suffix. onAttach opens the
 * preferences file. onCreateView wires every control, copies the saved settings into the working
 * copy on a fresh start, fills the controls through updateUI and starts a main-thread loop. Every
 * 5 seconds that loop refreshes the install button and battery reminder, and it redraws the
 * preview when the minute changes. A full-screen color picker writes sampled pixels live, while
 * ads are loaded, shown and retried alongside.
 */
package com.dalteno.acdcclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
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

import java.util.Calendar;
import java.util.Date;

public class FragmentClock extends Fragment {
    /**
     * Host activity, cast in onAttach. It is used for the ad loaders, the Back dispatcher,
     * moveTaskToBack and toasts.
     */
    private MainActivity mainActivity;
    private Context context;
    /**
     * One private file holds both the saved keys (for example clock_bevel) and their working
     * copies (clock_bevel_temp). Every read and write in this class goes through it. apply()
     * updates the in-memory values at once, so a getInt right after a put already sees the new
     * value.
     */
    private SharedPreferences pref;
    private Resources resources;
    //UI handler.
    private final Handler handlerUIUpdater = new Handler(Looper.getMainLooper());
    //UI objects.
    ConstraintLayout containerColorPicker;
    /**
     * The touch handler casts this view's drawable to BitmapDrawable to sample pixels, so the
     * picker image must stay a plain bitmap.
     */
    ImageView imageViewColorPicker;
    /**
     * The old sample shows the color the key held when the picker opened. The new sample shows the
     * most recent pick, each in a contrasting text color.
     */
    TextView textViewColorOld, textViewColorNew;
    /**
     * These drawables are mutated in onCreateView, so the color filters set on them do not change
     * other drawables loaded from the same resources.
     */
    Drawable drawableColorOld, drawableColorNew;
    Button buttonColorPickerOK, buttonColorPickerCancel;
    /**
     * The key the open picker edits and its value at opening. Cancel writes lastColor back under
     * this key. Cancel is only visible after openColorPicker has set both, so the empty starting
     * name is never written.
     */
    private String lastColorSettingsName = "";
    private int lastColor;
    private View fragmentView;
    private ViewGroup clockFragmentBase;
    private ImageView imageViewClockPreview;
    private AppCompatImageButton buttonClockInstall;
    private TextView textViewButtonClockInstallLabel;
    private View containerClockReminder;
    AppCompatButton buttonOpenBatteryOptimization;
    RadioButton
            radioButtonFaceFillTexture,
            radioButtonFaceFillColor,
            radioButtonFaceFillNone;
    LinearLayout
            containerFaceFillTexture,
            containerBevel,
            containerOutline,
            containerDate,
            containerShadow;
    TextView
            textViewBevelHighlightColor,
            textViewBevelShadowColor,
            textViewOutlineColor,
            textViewDateColor,
            textViewShadowColor,
            textViewFaceFillColor;
    SwitchCompat
            switchBevel,
            switchOutline,
            switchDate,
            switchShadow,
            switchClock24Hour;
    RadioButton
            radioButtonDateOrderDMY,
            radioButtonDateOrderMDY,
            radioButtonDateOrderYMD,
            radioButtonDateDayOfWeekLong,
            radioButtonDateDayOfWeekShort,
            radioButtonDateDayOfWeekOff,
            radioButtonDateMonthLong,
            radioButtonDateMonthShort,
            radioButtonDateYearLong,
            radioButtonDateYearShort,
            radioButtonDateYearOff,
            radioButtonTapNone,
            radioButtonTapApp,
            radioButtonTapAlarm;
    AppCompatSeekBar seekBarBevelHighlightOpacity;
    SeekBar
            seekBarBevelShadowOpacity,
            seekBarOutlineOpacity,
            seekBarDateFontScale,
            seekBarShadowOpacity,
            seekBarShadowBlur,
            seekBarShadowDirection,
            seekBarShadowDistance;
    AppCompatButton buttonClockApplyChanges;
    ImageView
            imageViewPreset01,
            imageViewPreset02,
            imageViewPreset03,
            imageViewPreset04,
            imageViewPreset05;
    /**
     * Becomes true once the finger strays more than 10 px from where it touched down. A lift after
     * such a drag is then ignored instead of picking a color.
     */
    boolean colorPatchFingerMove = false;
    private float colorPatchOldX, colorPatchOldY, colorPatchDeltaX, colorPatchDeltaY;
    /**
     * Null means no interstitial is ready. It is set by a successful load and cleared at the start
     * of each load and as soon as the ad shows. The Apply button tests it to choose between
     * showing the ad and saving at once.
     */
    private InterstitialAd mInterstitialAd = null;
    /**
     * Kept only so onDestroyView can release the native ad that was shown.
     */
    private NativeAd nativeAd;
    /**
     * Produces the preview bitmap returned by draw(). It is created once per view in onCreateView.
     */
    private ClockWidgetDraw clockWidgetDraw;
    private AppWidgetManager appWidgetManager;
    private ComponentName componentName;
    /**
     * Reused by the updater loop to read the current minute without allocating a new Calendar each
     * tick.
     */
    private Calendar calendar;
    private PowerManager powerManager;
    private String packageName;
    PackageManager packageManager;
    /**
     * Holds the delayed interstitial reload queued after a failed load, so onDestroyView can
     * cancel it.
     */
    Handler adLoadHandler = new Handler();
    /**
     * -1 never equals a real minute (0 to 59), so the first updater tick always redraws the
     * preview.
     */
    private int lastUpdateMinute = -1;
    /**
     * Twenty texture tiles. Tile N writes texture number N (1 to 20) to
     * clock_face_fill_texture_temp.
     */
    CheckableImageView imageViewFaceFillTexture01, imageViewFaceFillTexture02, imageViewFaceFillTexture03, imageViewFaceFillTexture04, imageViewFaceFillTexture05, imageViewFaceFillTexture06, imageViewFaceFillTexture07, imageViewFaceFillTexture08, imageViewFaceFillTexture09, imageViewFaceFillTexture10, imageViewFaceFillTexture11, imageViewFaceFillTexture12, imageViewFaceFillTexture13, imageViewFaceFillTexture14, imageViewFaceFillTexture15, imageViewFaceFillTexture16, imageViewFaceFillTexture17, imageViewFaceFillTexture18, imageViewFaceFillTexture19, imageViewFaceFillTexture20;

    @Override
    public void onAttach(Context thisContext) {
        super.onAttach(thisContext);
        context = thisContext;
        mainActivity = (MainActivity) thisContext;
        resources = context.getResources();
        // Both the saved settings and their _temp working copies live in this single file, opened
        // in private mode.
        pref = context.getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
    } //onAttach()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_clock, container, false);
        packageManager = context.getPackageManager();
        calendar = Calendar.getInstance();
        appWidgetManager = AppWidgetManager.getInstance(context);
        // Identifies this app's widget provider. It is used both to request pinning and to count
        // placed widgets.
        componentName = new ComponentName(context, ClockWidgetProvider.class);
        clockWidgetDraw = new ClockWidgetDraw(context, false);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        packageName = context.getPackageName();
        initializeNativeAd(fragmentView);
        initializeInterstitialAd();

        //UI objects.
        imageViewClockPreview = fragmentView.findViewById(R.id.imageViewClockPreview);
        buttonClockInstall = fragmentView.findViewById(R.id.buttonClockInstall);
        buttonClockInstall.setOnClickListener(v -> {
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                //Attempt to add a new widget programmatically.
                Intent pinIntent = new Intent(context, ClockWidgetPinnedReceiver.class);
                // From Android 12 (S) a PendingIntent must declare its mutability, hence
                // FLAG_IMMUTABLE there. Request code 0 with FLAG_UPDATE_CURRENT makes repeated
                // taps reuse the same PendingIntent rather than create new ones.
                PendingIntent pinnedIntent = PendingIntent.getBroadcast(context, 0, pinIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                // This only asks the launcher to pin the widget. The user can refuse, so the
                // button state is left to updateInstallButtonAndReminder's periodic check.
                appWidgetManager.requestPinAppWidget(componentName, null, pinnedIntent);
            } else
                Toast.makeText(context, R.string.auto_pinned_widget_not_supported, Toast.LENGTH_SHORT).show();
        });
        textViewButtonClockInstallLabel = fragmentView.findViewById(R.id.textViewButtonClockInstallLabel);
        containerClockReminder = fragmentView.findViewById(R.id.containerClockReminder);
        buttonOpenBatteryOptimization = fragmentView.findViewById(R.id.buttonOpenBatteryOptimization);
        // Opens the system list of battery-optimization exemptions. The catch turns a device
        // without that settings screen into a short toast instead of a crash.
        buttonOpenBatteryOptimization.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.clock_reminder_settings_not_found, Toast.LENGTH_SHORT).show();
            }
        });
        //Preset 1. Texture fill, yellow highlight bevel, red bevel shadow, black shadow.
        imageViewPreset01 = fragmentView.findViewById(R.id.imageViewPreset01);
        imageViewPreset01.setOnClickListener(v -> {
            // A preset writes only the keys listed here, in one commit. Any key it omits (date
            // options, 24-hour mode, tap action, outline color and opacity, fill color) keeps its
            // current working value. updateUI then re-reads every _temp key, so all controls and
            // the preview match the preset. The saved keys stay untouched until Apply.
            pref.edit().putInt("clock_face_fill_temp", 2).putInt("clock_face_fill_texture_temp", 15).putBoolean("clock_bevel_temp", true).putInt("clock_bevel_highlight_color_temp", -256).putInt("clock_bevel_highlight_opacity_temp", 4).putInt("clock_bevel_shadow_color_temp", -65536).putInt("clock_bevel_shadow_opacity_temp", 4).putBoolean("clock_outline_temp", false).putBoolean("clock_shadow_temp", true).putInt("clock_shadow_color_temp", -16777216).putInt("clock_shadow_opacity_temp", 2).putInt("clock_shadow_blur_temp", 2).putInt("clock_shadow_direction_temp", 3).putInt("clock_shadow_distance_temp", 4).apply();
            updateUI();
        });
        //Preset 2. Simple red fill, subtle yellow highlight bevel, black shadow.
        imageViewPreset02 = fragmentView.findViewById(R.id.imageViewPreset02);
        imageViewPreset02.setOnClickListener(v -> {
            // This preset sets a fill color instead of a texture, so the previous texture number
            // stays stored for a later switch back to texture fill.
            pref.edit().putInt("clock_face_fill_temp", 1).putInt("clock_face_fill_color_temp", -65536).putBoolean("clock_bevel_temp", true).putInt("clock_bevel_highlight_color_temp", -256).putInt("clock_bevel_highlight_opacity_temp", 2).putInt("clock_bevel_shadow_color_temp", -16777216).putInt("clock_bevel_shadow_opacity_temp", 2).putBoolean("clock_outline_temp", false).putBoolean("clock_shadow_temp", true).putInt("clock_shadow_color_temp", -16777216).putInt("clock_shadow_opacity_temp", 2).putInt("clock_shadow_blur_temp", 2).putInt("clock_shadow_direction_temp", 3).putInt("clock_shadow_distance_temp", 4).apply();
            updateUI();
        });
        //Preset 3. Texture fill, light highlight bevel, black shadow.
        imageViewPreset03 = fragmentView.findViewById(R.id.imageViewPreset03);
        imageViewPreset03.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_temp", 2).putInt("clock_face_fill_texture_temp", 19).putBoolean("clock_bevel_temp", true).putInt("clock_bevel_highlight_color_temp", -6732).putInt("clock_bevel_highlight_opacity_temp", 3).putInt("clock_bevel_shadow_color_temp", -16777216).putInt("clock_bevel_shadow_opacity_temp", 2).putBoolean("clock_outline_temp", false).putBoolean("clock_shadow_temp", true).putInt("clock_shadow_color_temp", -16777216).putInt("clock_shadow_opacity_temp", 2).putInt("clock_shadow_blur_temp", 2).putInt("clock_shadow_direction_temp", 3).putInt("clock_shadow_distance_temp", 4).apply();
            updateUI();
        });
        //Preset 4. No fill, white highlight bevel, black shadow.
        imageViewPreset04 = fragmentView.findViewById(R.id.imageViewPreset04);
        imageViewPreset04.setOnClickListener(v -> {
            // Fill style 0 means no fill, so neither a fill color nor a texture number is written.
            // The preset's bevel colors replace whatever was set.
            pref.edit().putInt("clock_face_fill_temp", 0).putBoolean("clock_bevel_temp", true).putInt("clock_bevel_highlight_color_temp", -1).putInt("clock_bevel_highlight_opacity_temp", 4).putInt("clock_bevel_shadow_color_temp", -16777216).putInt("clock_bevel_shadow_opacity_temp", 4).putBoolean("clock_outline_temp", false).putBoolean("clock_shadow_temp", true).putInt("clock_shadow_color_temp", -16777216).putInt("clock_shadow_opacity_temp", 2).putInt("clock_shadow_blur_temp", 2).putInt("clock_shadow_direction_temp", 3).putInt("clock_shadow_distance_temp", 4).apply();
            updateUI();
        });
        //Preset 5. No fill, no bevel, white outline, red glow shadow.
        imageViewPreset05 = fragmentView.findViewById(R.id.imageViewPreset05);
        imageViewPreset05.setOnClickListener(v -> {
            // Bevel colors and opacities are not written here. They come back unchanged if the
            // bevel switch is turned on again later.
            pref.edit().putInt("clock_face_fill_temp", 0).putBoolean("clock_bevel_temp", false).putBoolean("clock_outline_temp", true).putInt("clock_outline_color_temp", -1).putBoolean("clock_shadow_temp", true).putInt("clock_shadow_color_temp", -65536).putInt("clock_shadow_opacity_temp", 4).putInt("clock_shadow_blur_temp", 4).putInt("clock_shadow_direction_temp", 3).putInt("clock_shadow_distance_temp", 0).apply();
            updateUI();
        });
        //Face fill choice.
        //Face fill: option texture.
        radioButtonFaceFillTexture = fragmentView.findViewById(R.id.radioButtonFaceFillTexture);
        radioButtonFaceFillTexture.setOnClickListener(v -> {
            // Fill style codes match updateUI: 2 texture, 1 color, 0 none. Only the two dependent
            // views are toggled here, and updateUI is not called, so no other control is touched.
            pref.edit().putInt("clock_face_fill_temp", 2).apply();
            containerFaceFillTexture.setVisibility(View.VISIBLE);
            textViewFaceFillColor.setVisibility(View.GONE);
            updateClockPreview();
        });
        //Face fill: option color.
        radioButtonFaceFillColor = fragmentView.findViewById(R.id.radioButtonFaceFillColor);
        radioButtonFaceFillColor.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_temp", 1).apply();
            containerFaceFillTexture.setVisibility(View.GONE);
            textViewFaceFillColor.setVisibility(View.VISIBLE);
            updateClockPreview();
        });
        //Face fill: option none.
        radioButtonFaceFillNone = fragmentView.findViewById(R.id.radioButtonFaceFillNone);
        radioButtonFaceFillNone.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_temp", 0).apply();
            containerFaceFillTexture.setVisibility(View.GONE);
            textViewFaceFillColor.setVisibility(View.GONE);
            updateClockPreview();
        });
        //Face fill : Texture options.
        containerFaceFillTexture = fragmentView.findViewById(R.id.containerFaceFillTexture);
        imageViewFaceFillTexture01 = fragmentView.findViewById(R.id.imageViewFaceFillTexture01);
        // Each tile stores its own number, then all tiles are re-marked from that key so exactly
        // one shows as checked.
        imageViewFaceFillTexture01.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 1).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture02 = fragmentView.findViewById(R.id.imageViewFaceFillTexture02);
        imageViewFaceFillTexture02.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 2).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture03 = fragmentView.findViewById(R.id.imageViewFaceFillTexture03);
        imageViewFaceFillTexture03.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 3).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture04 = fragmentView.findViewById(R.id.imageViewFaceFillTexture04);
        imageViewFaceFillTexture04.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 4).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture05 = fragmentView.findViewById(R.id.imageViewFaceFillTexture05);
        imageViewFaceFillTexture05.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 5).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture06 = fragmentView.findViewById(R.id.imageViewFaceFillTexture06);
        imageViewFaceFillTexture06.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 6).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture07 = fragmentView.findViewById(R.id.imageViewFaceFillTexture07);
        imageViewFaceFillTexture07.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 7).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture08 = fragmentView.findViewById(R.id.imageViewFaceFillTexture08);
        imageViewFaceFillTexture08.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 8).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture09 = fragmentView.findViewById(R.id.imageViewFaceFillTexture09);
        imageViewFaceFillTexture09.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 9).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture10 = fragmentView.findViewById(R.id.imageViewFaceFillTexture10);
        imageViewFaceFillTexture10.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 10).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture11 = fragmentView.findViewById(R.id.imageViewFaceFillTexture11);
        imageViewFaceFillTexture11.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 11).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture12 = fragmentView.findViewById(R.id.imageViewFaceFillTexture12);
        imageViewFaceFillTexture12.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 12).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture13 = fragmentView.findViewById(R.id.imageViewFaceFillTexture13);
        imageViewFaceFillTexture13.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 13).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture14 = fragmentView.findViewById(R.id.imageViewFaceFillTexture14);
        imageViewFaceFillTexture14.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 14).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture15 = fragmentView.findViewById(R.id.imageViewFaceFillTexture15);
        imageViewFaceFillTexture15.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 15).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture16 = fragmentView.findViewById(R.id.imageViewFaceFillTexture16);
        imageViewFaceFillTexture16.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 16).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture17 = fragmentView.findViewById(R.id.imageViewFaceFillTexture17);
        imageViewFaceFillTexture17.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 17).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture18 = fragmentView.findViewById(R.id.imageViewFaceFillTexture18);
        imageViewFaceFillTexture18.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 18).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture19 = fragmentView.findViewById(R.id.imageViewFaceFillTexture19);
        imageViewFaceFillTexture19.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 19).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        imageViewFaceFillTexture20 = fragmentView.findViewById(R.id.imageViewFaceFillTexture20);
        imageViewFaceFillTexture20.setOnClickListener(v -> {
            pref.edit().putInt("clock_face_fill_texture_temp", 20).apply();
            updateFaceFillTextureCheckableImageViews();
            updateClockPreview();
        });
        //Face fill: color options.
        textViewFaceFillColor = fragmentView.findViewById(R.id.textViewFaceFillColor);
        // The second argument is only the fallback used when the key has never been written.
        textViewFaceFillColor.setOnClickListener(v -> openColorPicker("clock_face_fill_color_temp", Color.RED));
        //Highlight bevel choices.
        switchBevel = fragmentView.findViewById(R.id.switchBevel);
        // A switch's click listener runs after the toggle, so isChecked() is already the new
        // state. Hiding the container only hides the bevel sub-settings; their stored values stay.
        switchBevel.setOnClickListener(view -> {
            pref.edit().putBoolean("clock_bevel_temp", switchBevel.isChecked()).apply();
            containerBevel.setVisibility(switchBevel.isChecked() ? View.VISIBLE : View.GONE);
            updateClockPreview();
        });
        containerBevel = fragmentView.findViewById(R.id.containerBevel);
        textViewBevelHighlightColor = fragmentView.findViewById(R.id.textViewBevelHighlightColor);
        textViewBevelHighlightColor.setOnClickListener(v -> openColorPicker("clock_bevel_highlight_color_temp", Color.WHITE));
        seekBarBevelHighlightOpacity = fragmentView.findViewById(R.id.seekBarBevelHighlight);
        // Every seek bar here follows the same pattern. The fromUser guard matters because
        // updateUI calls setProgress, which fires this callback with fromUser false. Without the
        // guard, refreshing the controls would rewrite each key and redraw the preview once per
        // bar.
        seekBarBevelHighlightOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_bevel_highlight_opacity_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        textViewBevelShadowColor = fragmentView.findViewById(R.id.textViewBevelShadowColor);
        textViewBevelShadowColor.setOnClickListener(v -> openColorPicker("clock_bevel_shadow_color_temp", Color.BLACK));
        seekBarBevelShadowOpacity = fragmentView.findViewById(R.id.seekBarBevelShadow);
        seekBarBevelShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_bevel_shadow_opacity_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        //Outline choices.
        switchOutline = fragmentView.findViewById(R.id.switchOutline);
        switchOutline.setOnClickListener(view -> {
            pref.edit().putBoolean("clock_outline_temp", switchOutline.isChecked()).apply();
            containerOutline.setVisibility(switchOutline.isChecked() ? View.VISIBLE : View.GONE);
            updateClockPreview();
        });
        containerOutline = fragmentView.findViewById(R.id.containerOutline);
        textViewOutlineColor = fragmentView.findViewById(R.id.textViewOutlineColor);
        textViewOutlineColor.setOnClickListener(v -> openColorPicker("clock_outline_color_temp", Color.WHITE));
        seekBarOutlineOpacity = fragmentView.findViewById(R.id.seekBarOutlineOpacity);
        seekBarOutlineOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_outline_opacity_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        //Enable date.
        switchDate = fragmentView.findViewById(R.id.switchDate);
        // Turning the date off keeps its order, format, scale and color keys, so they reappear
        // unchanged when it is turned back on.
        switchDate.setOnClickListener(view -> {
            pref.edit().putBoolean("clock_date_show_temp", switchDate.isChecked()).apply();
            containerDate.setVisibility(switchDate.isChecked() ? View.VISIBLE : View.GONE);
            updateClockPreview();
        });
        //Date options.
        containerDate = fragmentView.findViewById(R.id.containerDate);
        radioButtonDateOrderDMY = fragmentView.findViewById(R.id.radioButtonDateOrderDMY);
        // Radio buttons here use click listeners, which setChecked in updateUI does not trigger.
        // Loading the settings into the controls therefore never writes them back. The isChecked
        // test lets the write happen only when this button ends up checked.
        radioButtonDateOrderDMY.setOnClickListener(view -> {
            if (radioButtonDateOrderDMY.isChecked()) {
                pref.edit().putInt("clock_date_order_temp", 0).apply();
                updateClockPreview();
            }
        });
        radioButtonDateOrderMDY = fragmentView.findViewById(R.id.radioButtonDateOrderMDY);
        radioButtonDateOrderMDY.setOnClickListener(view -> {
            if (radioButtonDateOrderMDY.isChecked()) {
                pref.edit().putInt("clock_date_order_temp", 1).apply();
                updateClockPreview();
            }
        });
        radioButtonDateOrderYMD = fragmentView.findViewById(R.id.radioButtonDateOrderYMD);
        radioButtonDateOrderYMD.setOnClickListener(view -> {
            if (radioButtonDateOrderYMD.isChecked()) {
                pref.edit().putInt("clock_date_order_temp", 2).apply();
                updateClockPreview();
            }
        });
        radioButtonDateDayOfWeekLong = fragmentView.findViewById(R.id.radioButtonDateDayOfWeekLong);
        radioButtonDateDayOfWeekLong.setOnClickListener(view -> {
            if (radioButtonDateDayOfWeekLong.isChecked()) {
                // Day-of-week codes: 2 long, 1 short, 0 off. updateUI uses the same mapping to
                // re-check these buttons.
                pref.edit().putInt("clock_date_day_of_week_temp", 2).apply();
                updateClockPreview();
            }
        });
        radioButtonDateDayOfWeekShort = fragmentView.findViewById(R.id.radioButtonDateDayOfWeekShort);
        radioButtonDateDayOfWeekShort.setOnClickListener(view -> {
            if (radioButtonDateDayOfWeekShort.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week_temp", 1).apply();
                updateClockPreview();
            }
        });
        radioButtonDateDayOfWeekOff = fragmentView.findViewById(R.id.radioButtonDateDayOfWeekOff);
        radioButtonDateDayOfWeekOff.setOnClickListener(view -> {
            if (radioButtonDateDayOfWeekOff.isChecked()) {
                pref.edit().putInt("clock_date_day_of_week_temp", 0).apply();
                updateClockPreview();
            }
        });
        radioButtonDateMonthLong = fragmentView.findViewById(R.id.radioButtonDateMonthLong);
        radioButtonDateMonthLong.setOnClickListener(view -> {
            if (radioButtonDateMonthLong.isChecked()) {
                // Month codes differ from the day and year ones: 1 is long and 0 is short, with no
                // off choice.
                pref.edit().putInt("clock_date_month_temp", 1).apply();
                updateClockPreview();
            }
        });
        radioButtonDateMonthShort = fragmentView.findViewById(R.id.radioButtonDateMonthShort);
        radioButtonDateMonthShort.setOnClickListener(view -> {
            if (radioButtonDateMonthShort.isChecked()) {
                pref.edit().putInt("clock_date_month_temp", 0).apply();
                updateClockPreview();
            }
        });
        radioButtonDateYearLong = fragmentView.findViewById(R.id.radioButtonDateYearLong);
        radioButtonDateYearLong.setOnClickListener(view -> {
            if (radioButtonDateYearLong.isChecked()) {
                // Year codes: 2 long, 1 short, 0 off, matching updateUI.
                pref.edit().putInt("clock_date_year_temp", 2).apply();
                updateClockPreview();
            }
        });
        radioButtonDateYearShort = fragmentView.findViewById(R.id.radioButtonDateYearShort);
        radioButtonDateYearShort.setOnClickListener(view -> {
            if (radioButtonDateYearShort.isChecked()) {
                pref.edit().putInt("clock_date_year_temp", 1).apply();
                updateClockPreview();
            }
        });
        radioButtonDateYearOff = fragmentView.findViewById(R.id.radioButtonDateYearOff);
        radioButtonDateYearOff.setOnClickListener(view -> {
            if (radioButtonDateYearOff.isChecked()) {
                pref.edit().putInt("clock_date_year_temp", 0).apply();
                updateClockPreview();
            }
        });
        seekBarDateFontScale = fragmentView.findViewById(R.id.seekBarDateFontScale);
        seekBarDateFontScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_date_font_scale_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        textViewDateColor = fragmentView.findViewById(R.id.textViewDateColor);
        // The date color picker falls back to white when clock_date_color_temp was never written.
        textViewDateColor.setOnClickListener(v -> openColorPicker("clock_date_color_temp", Color.WHITE));
        //Shadow.
        switchShadow = fragmentView.findViewById(R.id.switchShadow);
        switchShadow.setOnClickListener(view -> {
            pref.edit().putBoolean("clock_shadow_temp", switchShadow.isChecked()).apply();
            containerShadow.setVisibility(switchShadow.isChecked() ? View.VISIBLE : View.GONE);
            updateClockPreview();
        });
        containerShadow = fragmentView.findViewById(R.id.containerShadow);
        //Shadow options.
        textViewShadowColor = fragmentView.findViewById(R.id.textViewShadowColor);
        textViewShadowColor.setOnClickListener(v -> openColorPicker("clock_shadow_color_temp", Color.BLACK));
        seekBarShadowBlur = fragmentView.findViewById(R.id.seekBarShadowBlurRadius);
        seekBarShadowBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_shadow_blur_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        seekBarShadowOpacity = fragmentView.findViewById(R.id.seekBarShadowOpacity);
        seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_shadow_opacity_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        seekBarShadowDirection = fragmentView.findViewById(R.id.seekBarShadowDirection);
        seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_shadow_direction_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        seekBarShadowDistance = fragmentView.findViewById(R.id.seekBarShadowDistance);
        seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_shadow_distance_temp", progress).apply();
                    updateClockPreview();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
// not used.
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
// not used.
            }
        });
        //Clock 24 hours.
        switchClock24Hour = fragmentView.findViewById(R.id.switchClock24Hour);
        // The 24-hour flag only changes the working copy and preview. The saved clock_24_hour
        // changes on Apply.
        switchClock24Hour.setOnClickListener(view -> {
            pref.edit().putBoolean("clock_24_hour_temp", switchClock24Hour.isChecked()).apply();
            updateClockPreview();
        });
        //Tap action.
        radioButtonTapNone = fragmentView.findViewById(R.id.radioButtonTapNone);
        radioButtonTapNone.setOnClickListener(view -> {
            // Tap action codes: 0 none, 1 open app, 2 alarm. updateUI uses the same mapping.
            pref.edit().putInt("clock_tap_action_temp", 0).apply();
            updateClockPreview();
        });
        radioButtonTapApp = fragmentView.findViewById(R.id.radioButtonTapApp);
        radioButtonTapApp.setOnClickListener(view -> {
            pref.edit().putInt("clock_tap_action_temp", 1).apply();
            updateClockPreview();
        });
        radioButtonTapAlarm = fragmentView.findViewById(R.id.radioButtonTapAlarm);
        radioButtonTapAlarm.setOnClickListener(view -> {
            pref.edit().putInt("clock_tap_action_temp", 2).apply();
            updateClockPreview();
            // This notice appears on every tap of the alarm option, even if it was already
            // selected.
            Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
        });
        //Save button.
        buttonClockApplyChanges = fragmentView.findViewById(R.id.buttonClockApplyChanges);
        // With an interstitial ready, saving waits for the ad's dismissal or show-failure
        // callback, both of which call saveAndApplyClock. With none ready, for example while a
        // load is pending or retrying, the settings are saved at once.
        buttonClockApplyChanges.setOnClickListener(view -> {
            if (mInterstitialAd != null)
                showInterstitialAd();
            else
                saveAndApplyClock();
        });
        //Color picker.
        containerColorPicker = fragmentView.findViewById(R.id.containerColorPicker);
        imageViewColorPicker = fragmentView.findViewById(R.id.imageViewColorPicker);
        textViewColorOld = fragmentView.findViewById(R.id.textViewColorOld);
        textViewColorNew = fragmentView.findViewById(R.id.textViewColorNew);
        // mutate() gives these drawables their own state, so the SRC_IN color filters set in
        // openColorPicker do not spread to other drawables from the same resource.
        drawableColorOld = ContextCompat.getDrawable(context, R.drawable.color_sample_background_left).mutate();
        drawableColorNew = ContextCompat.getDrawable(context, R.drawable.color_sample_background_right).mutate();
        buttonColorPickerOK = fragmentView.findViewById(R.id.buttonColorPickerOK);
        buttonColorPickerOK.setOnClickListener(view -> {
            // Picks are already written to the key as they happen, so OK only has to hide the
            // picker.
            prepareColorPickerTransition();
            containerColorPicker.setVisibility(View.GONE);
        });
        buttonColorPickerCancel = fragmentView.findViewById(R.id.buttonColorPickerCancel);
        buttonColorPickerCancel.setOnClickListener(view -> {
            // Undoes any live picks by writing back the value the key held when the picker opened.
            // The swatches and preview are then redrawn to match.
            pref.edit().putInt(lastColorSettingsName, lastColor).apply();
            prepareColorPickerTransition();
            containerColorPicker.setVisibility(View.GONE);
            updateColorSwatches();
            updateClockPreview();
        });
        // The picker starts hidden. Only openColorPicker makes it visible.
        containerColorPicker.setVisibility(View.GONE);

        // The callback is tied to the view's lifecycle. With the picker open, Back closes the
        // picker. Otherwise Back sends the task to the background instead of finishing it.
        mainActivity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                d("xxxxx backpressed..");
                if(containerColorPicker.getVisibility()==View.VISIBLE)
                    closeColorPicker();
                else
                    mainActivity.moveTaskToBack(true);
            }

        });

        // Only a fresh start copies the saved settings into the working copy. After a recreation,
        // such as a rotation, the _temp keys in the file still hold the unsaved edits, and
        // reloading would discard them.
        if (savedInstanceState == null)
            loadConfiguration();

        // Runs the first tick right away, which also schedules the next one 5 seconds later.
        runnableClockUIUpdater.run();
        updateClockPreview();
        updateUI();
        updateInstallButtonAndReminder();
        return fragmentView;
    } //onCreateView()

    @Override
    public void onDestroyView() {
        // The posted runnables touch this view's fields. Leaving them queued past this point would
        // act on a view that no longer exists.
        super.onDestroyView();
        // What onCreateView started ends with its view: the updater loop, the ad retry, the ad.
        handlerUIUpdater.removeCallbacks(runnableClockUIUpdater);
        adLoadHandler.removeCallbacks(runnableReloadInterstitialAd);
        if (nativeAd != null) nativeAd.destroy();
    }

    //Update UI when user selected different face fill texture.
    void updateFaceFillTextureCheckableImageViews() {
        // The default 15 matches loadConfiguration's default. A stored value outside 1 to 20
        // leaves every tile unchecked.
        int texture = pref.getInt("clock_face_fill_texture_temp", 15);
        imageViewFaceFillTexture01.setChecked(texture == 1);
        imageViewFaceFillTexture02.setChecked(texture == 2);
        imageViewFaceFillTexture03.setChecked(texture == 3);
        imageViewFaceFillTexture04.setChecked(texture == 4);
        imageViewFaceFillTexture05.setChecked(texture == 5);
        imageViewFaceFillTexture06.setChecked(texture == 6);
        imageViewFaceFillTexture07.setChecked(texture == 7);
        imageViewFaceFillTexture08.setChecked(texture == 8);
        imageViewFaceFillTexture09.setChecked(texture == 9);
        imageViewFaceFillTexture10.setChecked(texture == 10);
        imageViewFaceFillTexture11.setChecked(texture == 11);
        imageViewFaceFillTexture12.setChecked(texture == 12);
        imageViewFaceFillTexture13.setChecked(texture == 13);
        imageViewFaceFillTexture14.setChecked(texture == 14);
        imageViewFaceFillTexture15.setChecked(texture == 15);
        imageViewFaceFillTexture16.setChecked(texture == 16);
        imageViewFaceFillTexture17.setChecked(texture == 17);
        imageViewFaceFillTexture18.setChecked(texture == 18);
        imageViewFaceFillTexture19.setChecked(texture == 19);
        imageViewFaceFillTexture20.setChecked(texture == 20);
    }

    //Update color swatches.
    void updateColorSwatches() {
        // Each label gets a freshly tinted swatch as its right-hand drawable. The fallback colors
        // here repeat the defaults in loadConfiguration, so a missing key shows the same color
        // that loading would copy in.
        textViewFaceFillColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_face_fill_color_temp", -65536)), null);
        textViewBevelHighlightColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_bevel_highlight_color_temp", -1)), null);
        textViewBevelShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_bevel_shadow_color_temp", -16777216)), null);
        textViewOutlineColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_outline_color_temp", -1)), null);
        textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_date_color_temp", -1)), null);
        textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable(pref.getInt("clock_shadow_color_temp", -16777216)), null);
    } //updateColorSwatches()

    /**
     * Returns a new instance of the swatch drawable with a MULTIPLY filter. The swatch's pixels
     * are scaled channel by channel by the color: white areas take the color exactly, and black
     * areas stay black. It returns null when the resource cannot be loaded. A null compound
     * drawable simply shows no swatch.
     */
    private Drawable getTintedDrawable(int color) {
        Drawable tintedDrawable = ContextCompat.getDrawable(context, R.drawable.color_swatch);
        if (tintedDrawable == null)
            return null; //Resource not found.

        // BlendModeColorFilter exists only from Android 10 (Q). Older versions get the equivalent
        // PorterDuff filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            tintedDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
        else
            tintedDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        return tintedDrawable;
    }

    //Display UI objects based on current clock preferences.
    void updateUI() {
        //Face fill choices: 2 = texture, 1 = color, 0 = none.
        int faceFillStyle = pref.getInt("clock_face_fill_temp", 2);
        // Exactly one of the three buttons ends up checked for the codes 0, 1 and 2.
        radioButtonFaceFillTexture.setChecked(faceFillStyle == 2);
        radioButtonFaceFillColor.setChecked(faceFillStyle == 1);
        radioButtonFaceFillNone.setChecked(faceFillStyle == 0);
        containerFaceFillTexture.setVisibility(faceFillStyle == 2 ? View.VISIBLE : View.GONE);
        textViewFaceFillColor.setVisibility(faceFillStyle == 1 ? View.VISIBLE : View.GONE);
        //Bevel choices.
        boolean isUsingBevel = pref.getBoolean("clock_bevel_temp", true);
        switchBevel.setChecked(isUsingBevel);
        containerBevel.setVisibility(isUsingBevel ? View.VISIBLE : View.GONE);
        // setProgress here reports fromUser false to the listeners, so nothing is written back.
        seekBarBevelHighlightOpacity.setProgress(pref.getInt("clock_bevel_highlight_opacity_temp", 2));
        seekBarBevelShadowOpacity.setProgress(pref.getInt("clock_bevel_shadow_opacity_temp", 2));
        //Outline choices.
        boolean isUsingOutline = pref.getBoolean("clock_outline_temp", true);
        switchOutline.setChecked(isUsingOutline);
        containerOutline.setVisibility(isUsingOutline ? View.VISIBLE : View.GONE);
        seekBarOutlineOpacity.setProgress(pref.getInt("clock_outline_opacity_temp", 4));
        //Date enable/disable.
        boolean isUsingDate = pref.getBoolean("clock_date_show_temp", true);
        switchDate.setChecked(isUsingDate);
        containerDate.setVisibility(isUsingDate ? View.VISIBLE : View.GONE);
        int dateOrder = pref.getInt("clock_date_order_temp", 0);
        radioButtonDateOrderDMY.setChecked(dateOrder == 0);
        radioButtonDateOrderMDY.setChecked(dateOrder == 1);
        radioButtonDateOrderYMD.setChecked(dateOrder == 2);
        int dayOfWeek = pref.getInt("clock_date_day_of_week_temp", 2);
        radioButtonDateDayOfWeekLong.setChecked(dayOfWeek == 2);
        radioButtonDateDayOfWeekShort.setChecked(dayOfWeek == 1);
        radioButtonDateDayOfWeekOff.setChecked(dayOfWeek == 0);
        int month = pref.getInt("clock_date_month_temp", 0);
        radioButtonDateMonthLong.setChecked(month == 1);
        radioButtonDateMonthShort.setChecked(month == 0);
        int year = pref.getInt("clock_date_year_temp", 1);
        radioButtonDateYearLong.setChecked(year == 2);
        radioButtonDateYearShort.setChecked(year == 1);
        radioButtonDateYearOff.setChecked(year == 0);
        seekBarDateFontScale.setProgress(pref.getInt("clock_date_font_scale_temp", 4));

        //Shadow.
        boolean isUsingShadow = pref.getBoolean("clock_shadow_temp", true);
        switchShadow.setChecked(isUsingShadow);
        containerShadow.setVisibility(isUsingShadow ? View.VISIBLE : View.GONE);
        seekBarShadowBlur.setProgress(pref.getInt("clock_shadow_blur_temp", 2));
        seekBarShadowOpacity.setProgress(pref.getInt("clock_shadow_opacity_temp", 2));
        seekBarShadowDirection.setProgress(pref.getInt("clock_shadow_direction_temp", 3));
        seekBarShadowDistance.setProgress(pref.getInt("clock_shadow_distance_temp", 2));
        //Clock 24 Hour
        switchClock24Hour.setChecked(pref.getBoolean("clock_24_hour_temp", false));
        //Clock tap action: 0 = none, 1 = app, 2 = alarm.
        int clockTapAction = pref.getInt("clock_tap_action_temp", 1);
        radioButtonTapNone.setChecked(clockTapAction == 0);
        radioButtonTapApp.setChecked(clockTapAction == 1);
        radioButtonTapAlarm.setChecked(clockTapAction == 2);
        //Color swatches.
        updateColorSwatches();
        updateFaceFillTextureCheckableImageViews();
        //Update clock image.
        updateClockPreview();
    } //updateUI()

    /**
     * Copies the working copy onto the saved keys and sets clock_update_now to true in the same
     * file. This class never reads or clears that flag. It then starts loading a fresh
     * interstitial so a later Apply can show one. It is reached directly from the Apply button or
     * from the ad's dismissed and failed-to-show callbacks.
     */
    private void saveAndApplyClock() {
        saveConfiguration();
        //Update widget clock.
        pref.edit().putBoolean("clock_update_now", true).apply();
        Toast.makeText(mainActivity, R.string.clock_save_and_apply_changes_success, Toast.LENGTH_SHORT).show();
        initializeInterstitialAd();
    } //saveAndApplyClock()

//Update clock preview.
    private void updateClockPreview() {
        // A new bitmap is drawn on every call. Callers write their _temp key first, so the drawing
        // runs after the change is already stored.
        Bitmap bitmap = clockWidgetDraw.draw();
        imageViewClockPreview.setImageBitmap(bitmap);
    } //updateClockPreview()

//Display pinned widget button (and label) depending if any clock widgets currently present in user's launcher.

    private void updateInstallButtonAndReminder() {
        // Counts the placed widgets of this provider. The battery reminder shows only when at
        // least one widget exists and the app is not exempt from battery optimization. The install
        // button and its label show only while no widget exists.
        boolean widgetInstalled = appWidgetManager.getAppWidgetIds(componentName).length > 0;
        if(widgetInstalled && !powerManager.isIgnoringBatteryOptimizations(packageName))
            containerClockReminder.setVisibility(View.VISIBLE);
        else
            containerClockReminder.setVisibility(View.GONE);
        buttonClockInstall.setVisibility(widgetInstalled ? View.GONE : View.VISIBLE);
        textViewButtonClockInstallLabel.setVisibility(widgetInstalled ? View.GONE : View.VISIBLE);
    } //updateInstallButtonAndReminder()

//Sets preference setting which stored text color, then moves to color picking page.
    private void openColorPicker(String preferenceColorTextVariable, int defaultColorValue) {
        // prepareColorPickerTransition does nothing here, but it is called on entry and on OK
        // and Cancel.
        prepareColorPickerTransition();
        // Remembered for Cancel, which writes lastColor back under this key.
        lastColorSettingsName = preferenceColorTextVariable;
        lastColor = pref.getInt(preferenceColorTextVariable, defaultColorValue);
        // Both samples start with the current color, so old and new look the same until the first
        // pick.
        textViewColorOld.setTextColor(contrastColor(lastColor));
        // SRC_IN keeps the drawable's shape and transparency and replaces its color with the given
        // one.
        drawableColorOld.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        textViewColorOld.setBackground(drawableColorOld);
        textViewColorNew.setTextColor(contrastColor(lastColor));
        drawableColorNew.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        textViewColorNew.setBackground(drawableColorNew);
        containerColorPicker.setVisibility(View.VISIBLE);
        // Installed anew on every opening, so picks always go to the key passed in most recently.
        // Touches on the image are read as taps or drags, not as continuous sampling.
        imageViewColorPicker.setOnTouchListener((view, event) -> {
            // Each touch-down resets the drag flag and records the starting point that the move
            // test measures against.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                colorPatchFingerMove = false;
                colorPatchOldX = event.getX();
                colorPatchOldY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                colorPatchDeltaX = Math.abs(colorPatchOldX - event.getX());
                colorPatchDeltaY = Math.abs(colorPatchOldY - event.getY());
                // Example: a touch at (100, 100) moving to (105, 112) gives a vertical distance of
                // 12, which is over 10. It counts as a drag, and the later lift picks nothing.
                if (colorPatchDeltaX > 10 || colorPatchDeltaY > 10)
                    colorPatchFingerMove = true;
            }
            //CLICK
            else if ((event.getAction() == MotionEvent.ACTION_UP) && (!colorPatchFingerMove)) {
                //Map the touched point into bitmap coordinates.
                float[] src = new float[] { event.getX(), event.getY() };
                Matrix matrix = new Matrix();
                // The image matrix maps bitmap pixels to view coordinates under the view's scaling
                // and offset. Its inverse takes the touched view point back to a bitmap pixel.
                imageViewColorPicker.getImageMatrix().invert(matrix);
                matrix.mapPoints(src);
                int x = (int) src[0];
                int y = (int) src[1];
                //Get bitmap the imageView holds
                Bitmap bmp = ((BitmapDrawable) imageViewColorPicker.getDrawable()).getBitmap();
                // Touches on the letterbox around the image can map outside the bitmap. Example:
                // in a 400-pixel-wide bitmap, x = -7 becomes 0 and x = 415 becomes 399, so
                // getPixel always receives a valid index.
                if (x < 0)
                    x = 0;
                else if (x > (bmp.getWidth() - 1))
                    x = bmp.getWidth() - 1;
                if (y < 0)
                    y = 0;
                else if (y > (bmp.getHeight() - 1))
                    y = bmp.getHeight() - 1;
                //Get color of the pixel which the screen was touched at.
                int pixel = bmp.getPixel(x, y);
                // Written straight to the key, so the preview and swatches show the pick live.
                // Cancel relies on lastColor to undo it.
                pref.edit().putInt(preferenceColorTextVariable, pixel).apply();
                textViewColorNew.setTextColor(contrastColor(pixel));
                drawableColorNew.setColorFilter(pixel, PorterDuff.Mode.SRC_IN);
                textViewColorNew.setBackground(drawableColorNew);
                updateClockPreview();
                updateColorSwatches();
            } //ACTION UP
            // Consuming every event, including touch-down, is what keeps the move and lift events
            // coming to this listener.
            return true;
        });
    } //openColorPicker()

//Prepares screen for transition away from the color picker screen.
    private void prepareColorPickerTransition() {
    } //prepareColorPickerTransition()

//Set color picker container to invisible.
    private void closeColorPicker() {
        // Used by Back. Unlike Cancel it does not restore lastColor, so Back keeps the last pick,
        // just as OK does.
        containerColorPicker.setVisibility(View.GONE);
    } //closeColorPicker()

//Return contrast color (black or white).
    public int contrastColor(int color) {
        // Weighted brightness from 0 to 1 using the 0.299/0.587/0.114 luma weights. Example: pure
        // red (255, 0, 0) gives 0.299, so white text is returned. Yellow (255, 255, 0) gives
        // 0.886, and mid gray (128, 128, 128) gives about 0.502; both return black.
        float y = (Color.red(color) * 0.299F + Color.green(color) * 0.587F + Color.blue(color) * 0.114F) / 255.0F;
        return y > 0.5F ? Color.BLACK : Color.WHITE;
    } //contrastColor()

//Read saved preferences and copy them into the temporary settings.
    void loadConfiguration() {
        // Reads every saved key, falling back to the same defaults updateUI and saveConfiguration
        // use. Everything is then written to the _temp keys in one commit, replacing any unsaved
        // edits. clock_overall_opacity is copied through even though no control on this screen
        // edits it.
        int faceFillStyle = pref.getInt("clock_face_fill", 2);
        int faceFillColor = pref.getInt("clock_face_fill_color", -65536);
        int faceFillTexture = pref.getInt("clock_face_fill_texture", 15);
        boolean isUsingBevel = pref.getBoolean("clock_bevel", true);
        int bevelHighlightColor = pref.getInt("clock_bevel_highlight_color", -1);
        int bevelHighlightOpacity = pref.getInt("clock_bevel_highlight_opacity", 2);
        int bevelShadowColor = pref.getInt("clock_bevel_shadow_color", -16777216);
        int bevelShadowOpacity = pref.getInt("clock_bevel_shadow_opacity", 2);
        boolean isUsingOutline = pref.getBoolean("clock_outline", true);
        int outlineColor = pref.getInt("clock_outline_color", -1);
        int outlineOpacity = pref.getInt("clock_outline_opacity", 4);
        boolean isUsingDate = pref.getBoolean("clock_date_show", true);
        int dateOrder = pref.getInt("clock_date_order", 0);
        int dayOfWeek = pref.getInt("clock_date_day_of_week", 2);
        int month = pref.getInt("clock_date_month", 0);
        int year = pref.getInt("clock_date_year", 1);
        int dateFontScale = pref.getInt("clock_date_font_scale", 4);
        int dateColor = pref.getInt("clock_date_color", -1);
        boolean isUsingShadow = pref.getBoolean("clock_shadow", true);
        int shadowColor = pref.getInt("clock_shadow_color", -16777216);
        int shadowBlur = pref.getInt("clock_shadow_blur", 2);
        int shadowOpacity = pref.getInt("clock_shadow_opacity", 2);
        int shadowDirection = pref.getInt("clock_shadow_direction", 3);
        int shadowDistance = pref.getInt("clock_shadow_distance", 2);
        boolean clock24Hour = pref.getBoolean("clock_24_hour", false);
        int overallOpacity = pref.getInt("clock_overall_opacity", 4);
        int clockTapAction = pref.getInt("clock_tap_action", 1);
        //Write above preferences to temporary memory spaces.
        pref.edit().putInt("clock_face_fill_temp", faceFillStyle).putInt("clock_face_fill_color_temp", faceFillColor).putInt("clock_face_fill_texture_temp", faceFillTexture).putBoolean("clock_bevel_temp", isUsingBevel).putInt("clock_bevel_highlight_color_temp", bevelHighlightColor).putInt("clock_bevel_highlight_opacity_temp", bevelHighlightOpacity).putInt("clock_bevel_shadow_color_temp", bevelShadowColor).putInt("clock_bevel_shadow_opacity_temp", bevelShadowOpacity).putBoolean("clock_outline_temp", isUsingOutline).putInt("clock_outline_color_temp", outlineColor).putInt("clock_outline_opacity_temp", outlineOpacity).putBoolean("clock_date_show_temp", isUsingDate).putInt("clock_date_order_temp", dateOrder).putInt("clock_date_day_of_week_temp", dayOfWeek).putInt("clock_date_month_temp", month).putInt("clock_date_year_temp", year).putInt("clock_date_font_scale_temp", dateFontScale).putInt("clock_date_color_temp", dateColor).putBoolean("clock_shadow_temp", isUsingShadow).putInt("clock_shadow_color_temp", shadowColor).putInt("clock_shadow_opacity_temp", shadowOpacity).putInt("clock_shadow_blur_temp", shadowBlur).putInt("clock_shadow_direction_temp", shadowDirection).putInt("clock_shadow_distance_temp", shadowDistance).putInt("clock_overall_opacity_temp", overallOpacity).putBoolean("clock_24_hour_temp", clock24Hour).putInt("clock_tap_action_temp", clockTapAction).apply();
    } //loadConfiguration()

//Copy the temporary settings into the saved settings.
    void saveConfiguration() {
        // Mirror of loadConfiguration: every _temp key is read with identical defaults and written
        // to its saved key in one commit. Any key added to one method needs the same key and
        // default in the other two readers, or it will be lost or shown wrongly.
        int faceFillStyle = pref.getInt("clock_face_fill_temp", 2);
        int faceFillColor = pref.getInt("clock_face_fill_color_temp", -65536);
        int faceFillTexture = pref.getInt("clock_face_fill_texture_temp", 15);
        boolean isUsingBevel = pref.getBoolean("clock_bevel_temp", true);
        int bevelHighlightColor = pref.getInt("clock_bevel_highlight_color_temp", -1);
        int bevelHighlightOpacity = pref.getInt("clock_bevel_highlight_opacity_temp", 2);
        int bevelShadowColor = pref.getInt("clock_bevel_shadow_color_temp", -16777216);
        int bevelShadowOpacity = pref.getInt("clock_bevel_shadow_opacity_temp", 2);
        boolean isUsingOutline = pref.getBoolean("clock_outline_temp", true);
        int outlineColor = pref.getInt("clock_outline_color_temp", -1);
        int outlineOpacity = pref.getInt("clock_outline_opacity_temp", 4);
        boolean isUsingDate = pref.getBoolean("clock_date_show_temp", true);
        int dateOrder = pref.getInt("clock_date_order_temp", 0);
        int dayOfWeek = pref.getInt("clock_date_day_of_week_temp", 2);
        int month = pref.getInt("clock_date_month_temp", 0);
        int year = pref.getInt("clock_date_year_temp", 1);
        int dateFontScale = pref.getInt("clock_date_font_scale_temp", 4);
        int dateColor = pref.getInt("clock_date_color_temp", -1);
        boolean isUsingShadow = pref.getBoolean("clock_shadow_temp", true);
        int shadowColor = pref.getInt("clock_shadow_color_temp", -16777216);
        int shadowBlur = pref.getInt("clock_shadow_blur_temp", 2);
        int shadowOpacity = pref.getInt("clock_shadow_opacity_temp", 2);
        int shadowDirection = pref.getInt("clock_shadow_direction_temp", 3);
        int shadowDistance = pref.getInt("clock_shadow_distance_temp", 2);
        boolean clock24Hour = pref.getBoolean("clock_24_hour_temp", false);
        int overallOpacity = pref.getInt("clock_overall_opacity_temp", 4);
        int clockTapAction = pref.getInt("clock_tap_action_temp", 1);
        //Save above preferences.
        pref.edit().putInt("clock_face_fill", faceFillStyle).putInt("clock_face_fill_color", faceFillColor).putInt("clock_face_fill_texture", faceFillTexture).putBoolean("clock_bevel", isUsingBevel).putInt("clock_bevel_highlight_color", bevelHighlightColor).putInt("clock_bevel_highlight_opacity", bevelHighlightOpacity).putInt("clock_bevel_shadow_color", bevelShadowColor).putInt("clock_bevel_shadow_opacity", bevelShadowOpacity).putBoolean("clock_outline", isUsingOutline).putInt("clock_outline_color", outlineColor).putInt("clock_outline_opacity", outlineOpacity).putBoolean("clock_date_show", isUsingDate).putInt("clock_date_order", dateOrder).putInt("clock_date_day_of_week", dayOfWeek).putInt("clock_date_month", month).putInt("clock_date_year", year).putInt("clock_date_font_scale", dateFontScale).putInt("clock_date_color", dateColor).putBoolean("clock_shadow", isUsingShadow).putInt("clock_shadow_color", shadowColor).putInt("clock_shadow_opacity", shadowOpacity).putInt("clock_shadow_blur", shadowBlur).putInt("clock_shadow_direction", shadowDirection).putInt("clock_shadow_distance", shadowDistance).putInt("clock_overall_opacity", overallOpacity).putBoolean("clock_24_hour", clock24Hour).putInt("clock_tap_action", clockTapAction).apply();
    } //saveConfiguration()

    private void initializeNativeAd(View view) {
        //Add ads.
        d("Loading native ad..");
        // The native ad is requested once per view, with default template styles and options. A
        // load failure is only logged; there is no retry for it.
        AdLoader adLoader = new AdLoader.Builder(mainActivity, "ca-app-pub-0000000000000000/NATIVE_AD_UNIT_ID").forNativeAd(ad -> {
            d("Native ad is loaded.");
            //Discard the ad if the activity is already destroyed.
            if (mainActivity.isDestroyed()) {
                ad.destroy();
                return;
            }
            // Show the ad.
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
            // The template is looked up in the fragment view passed from onCreateView. It stays
            // hidden until an ad arrives.
            TemplateView template = view.findViewById(R.id.clock_native_template);
            template.setStyles(styles);
            template.setNativeAd(ad);
            template.setVisibility(View.VISIBLE);
            // Kept so onDestroyView can destroy the ad that is on screen.
            nativeAd = ad;
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                d("Native ad load error: " + adError.getMessage());
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void showInterstitialAd() {
        // Only called when mInterstitialAd is non-null. Showing is posted to the UI thread, and
        // the callbacks installed on load take over from there.
        mainActivity.runOnUiThread(() -> mInterstitialAd.show(mainActivity));
    }

    private void initializeInterstitialAd() {
        d("Initializing interstitial Ad object..");
        // Clearing first makes Apply save directly while this load is pending, instead of showing
        // an ad that was already used.
        mInterstitialAd = null;
        InterstitialAd.load(mainActivity, "ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                d("Interstitial Ad is loaded");
                // Once shown, the ad clears the field. Dismissal or a failure to show then both
                // save the settings, and the save starts loading the next ad.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        d("Full screen interstitial Ad dismissed.");
                        saveAndApplyClock();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        d("Failed to show interstitial Ad content, reason: " + adError.getMessage());
                        saveAndApplyClock();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad is on screen, so the same ad cannot be shown
                        // twice.
                        mInterstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                d("Interstitial Ad failed to load, reason: " + loadAdError.getMessage());
                // A failed load is retried after a delay instead of immediately.
                delayedReloadInterstitialAd();
            }
        });
    }

    /**
     * Held in a field so removeCallbacks and postDelayed work on the same instance. A new method
     * reference each time would not match a pending one.
     */
    Runnable runnableReloadInterstitialAd = this::initializeInterstitialAd;

    void delayedReloadInterstitialAd() {
        // 20000 ms is a 20-second wait. Removing any pending copy first keeps at most one retry
        // queued, however many loads fail in a row.
        int delay = 20000;
        d("reloading interstitial ad in " + delay + " ms");
        adLoadHandler.removeCallbacks(runnableReloadInterstitialAd);
        adLoadHandler.postDelayed(runnableReloadInterstitialAd, delay);
    }

    private void d(String s) {
        // Every log line from this screen shares one tag with a [FCLCK] prefix, so they can be
        // filtered together.
        Log.d("ACDCAPP", "[FCLCK] " + s);
    }

    /**
     * Self-rescheduling loop on the main looper. onCreateView starts it and onDestroyView stops
     * it.
     */
    private final Runnable runnableClockUIUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polled on every tick, so the install button and reminder follow widgets being added
            // or removed and changes to the battery exemption while the screen stays open.
            updateInstallButtonAndReminder();
            calendar.setTime(new Date());
            int currentMinute = calendar.get(Calendar.MINUTE);
            // Example: a tick at 12:04:58 finds minute 4 already drawn and skips. The next tick at
            // 12:05:03 sees minute 5, redraws and records 5. The preview therefore lags the clock
            // by at most about 5 seconds.
            if (currentMinute!=lastUpdateMinute)
            {	updateClockPreview();
                lastUpdateMinute = currentMinute;
            }
            // Removing before posting keeps exactly one pending copy, even though onCreateView
            // also calls run() directly.
            handlerUIUpdater.removeCallbacks(runnableClockUIUpdater);
            handlerUIUpdater.postDelayed(runnableClockUIUpdater,5000);
        }
    };
} //class FragmentClock
