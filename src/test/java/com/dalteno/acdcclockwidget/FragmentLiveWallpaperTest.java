/*
 * Robolectric tests of the live wallpaper tab, position 2. The file also holds static helpers the
 * other test classes reuse: the preferences file, opening MainActivity on a tab, finding a tab's
 * page, and tapping a seek bar at a value. One test seeds each control's key with a value its own
 * control will change: bars to 0 and switches to true or 1. It checks each control shows the
 * seeded value, moves it, and checks the new stored value and that the wallpaper settings change
 * time moved. The other test checks each wallpaper button opens the system preview of its service,
 * and that an OK result marks the settings changed.
 */
package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentLiveWallpaperTest {

    /** Each control of the tab, its key and the value stored before the tab opens. */
    static final Object[][] CONTROLS = {
            {R.id.seekBarDevilHeat, "ani_devil_heat", 3},
            {R.id.seekBarHellsBellsBellVersion, "ani_hells_bells_bell_version", 1},
            {R.id.seekBarHellsBellsFlame, "ani_hells_bells_flame", 3},
            {R.id.seekBarDancingHornsCount, "ani_dancing_horns_count", 3},
            {R.id.seekBarDancingHornsExcitement, "ani_dancing_horns_excitement", 3},
            {R.id.switchDancingHornsFlash, "ani_dancing_horns_flash", false},
            {R.id.seekBarFlyEyeNervousness, "ani_fly_eye_nervousness", 3},
            {R.id.seekBarFlyFlyAggressiveness, "ani_fly_fly_aggressiveness", 3},
            {R.id.seekBarHighVoltageLightning, "ani_high_voltage_lightning", 3},
            {R.id.seekBarBlackIceSpinSpeedYY, "ani_black_ice_spin_speed", 3},
            {R.id.seekBarThunderstruckLightning, "ani_thunderstruck_lightning", 3},
            {R.id.seekBarThunderstruckFlash, "ani_thunderstruck_flash", 3},
            {R.id.seekBarFlameSize, "ani_flame_size", 3},
            {R.id.seekBarFlameCameraSpin, "ani_flame_camera_spin", 3},
            {R.id.seekBarBlackVoltage, "ani_black_voltage", 3},
            {R.id.switchBlackGlowEffect, "ani_black_glow_effect", false},
            {R.id.seekBarNeonSparkFrequency, "ani_neon_spark_frequency", 3},
            {R.id.seekBarNeonSparkSize, "ani_neon_spark_size", 3},
            {R.id.seekBarNeonClassicSparkFrequency, "ani_neon_classic_spark_frequency", 3},
            {R.id.seekBarNeonClassicSparkSize, "ani_neon_classic_spark_size", 3},
            {R.id.switchSettingsResolutionHigh, "ani_global_resolution", 0},
            {R.id.switchSettingsSmoothEdges, "ani_global_smooth_edges", false},
            {R.id.seekBarKeepAlive, "ani_global_keep_alive", 3},
            {R.id.switchShowPaused, "ani_global_show_paused", false},
    };

    static SharedPreferences prefs() {
        // Opened by name in private mode. Every test in the package reads and writes settings
        // through this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
    }

    /** Opens MainActivity on the tab at this position (2 is the live wallpaper tab). */
    static MainActivity openTab(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        // Running the looper after selecting lets the pager attach the selected page's fragment
        // before tab() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The page of the tab at this position: FragmentStateAdapter tags it "f" + position. */
    static View tab(MainActivity main, int position) {
        // findFragmentByTag returns null for a page never created, which ends in a
        // NullPointerException here.
        return main.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    /** A tap on the bar where the value lies: down, then up, as a finger does. */
    static void tap(SeekBar bar, int value) {
        // x is the left padding plus the track width times value / max. For example, width 200,
        // paddings 10 each, max 4 and value 2 give 10 + 180 * 2 / 4 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, with the up event 50 ms later, at the bar's vertical
        // middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void everyControlShowsItsSavedValueAndSavesItsKeyWhenReleased() throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        for (Object[] c : CONTROLS) {
            if (c[2] instanceof Boolean) editor.putBoolean((String) c[1], (Boolean) c[2]);
            else editor.putInt((String) c[1], (Integer) c[2]);
        }
        // commit() writes synchronously, so the tab reads the seeded values when it opens.
        editor.commit();
        View tab = tab(openTab(2), 2);
        String[] keepAlive = tab.getResources().getStringArray(R.array.ani_global_keep_alive_strings);
        TextView keepAliveLabel = tab.findViewById(R.id.textViewKeepAlive);
        // Seeded keep-alive 3 must show label 3 of the string array. After its bar is tapped to 0,
        // label 0 must show.
        assertEquals(keepAlive[3], keepAliveLabel.getText().toString());

        for (Object[] c : CONTROLS) {
            View control = tab.findViewById((Integer) c[0]);
            String key = (String) c[1];
            Object expected;
            if (control instanceof SeekBar) {
                // Bars show the seeded progress. The tap to 0 must then move the change time.
                assertEquals(key, c[2], ((SeekBar) control).getProgress());
                long before = C.getTimeLiveWallpaperSettingsChanged();
                tap((SeekBar) control, 0);
                expected = 0;
                assertNotEquals(key, before, C.getTimeLiveWallpaperSettingsChanged());
            } else {
                // A switch is on when its seed is 1 or true. The resolution switch stores an int,
                // so after a click it holds 1, while the other switches hold true.
                assertEquals(key, c[2].equals(1) || c[2].equals(true), ((SwitchCompat) control).isChecked());
                long before = C.getTimeLiveWallpaperSettingsChanged();
                control.performClick();
                expected = c[2] instanceof Boolean ? (Object) true : (Object) 1;
                assertNotEquals(key, before, C.getTimeLiveWallpaperSettingsChanged());
            }
            // getAll keeps the stored type, so an int 0 and a boolean true are told apart from
            // each other.
            assertEquals(key, expected, prefs().getAll().get(key));
        }
        assertEquals(keepAlive[0], keepAliveLabel.getText().toString());
    }

    /** Each wallpaper's button and the service its preview must show. */
    static final Object[][] BUTTONS = {
            {R.id.buttonSaveAniDevil, AniDevil.class},
            {R.id.buttonSaveAniHellsBells, AniHellsBells.class},
            {R.id.buttonSaveAniDancingHorns, AniDancingHorns.class},
            {R.id.buttonSaveAniFly, AniFly.class},
            {R.id.buttonSaveAniHighVoltage, AniHighVoltage.class},
            {R.id.buttonSaveAniBlackIce, AniBlackIce.class},
            {R.id.buttonSaveAniThunderstruck, AniThunderstruck.class},
            {R.id.buttonSaveAniFlame, AniFlame.class},
            {R.id.buttonSaveAniBlack, AniBlack.class},
            {R.id.buttonSaveAniNeon, AniNeon.class},
            {R.id.buttonSaveAniNeonClassic, AniNeonClassic.class},
    };

    /** Checks the intent opens the system's preview of that wallpaper service, declared as one. */
    static void assertPreviewOf(Activity activity, Intent intent, Class<?> service) throws Exception {
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        ComponentName cn = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class);
        assertEquals(new ComponentName(activity, service), cn);
        // The service must be declared with the BIND_WALLPAPER permission in the manifest.
        assertEquals("android.permission.BIND_WALLPAPER", activity.getPackageManager().getServiceInfo(cn, 0).permission);
        assertTrue(WallpaperService.class.isAssignableFrom(service));
    }

    @Test
    public void eachButtonOpensThePreviewOfItsWallpaperAndASetWallpaperFlagsTheChange() throws Exception {
        MainActivity activity = openTab(2);
        for (Object[] b : BUTTONS) {
            tab(activity, 2).findViewById((Integer) b[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertPreviewOf(activity, intent, (Class<?>) b[1]);
            // The preview returns OK once the user has set the wallpaper.
            long before = C.getTimeLiveWallpaperSettingsChanged();
            // A RESULT_OK from the preview stands for the user setting the wallpaper. It must
            // update the change time.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            assertNotEquals(before, C.getTimeLiveWallpaperSettingsChanged());
        }
    }
}
