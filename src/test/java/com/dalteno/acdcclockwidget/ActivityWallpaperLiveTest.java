/*
 * Checks the live wallpaper settings activity on Robolectric. start launches it the way the
 * system's preview would, after registering an activity that handles the change-wallpaper intent.
 * The tests seed SharedPreferences from the WALLPAPERS and GLOBALS tables and move each control
 * with move. They then check that per-wallpaper edits stay in "_temp" keys until the save button
 * copies them. Global settings are written at once and bump C's settings stamp. Leaving with
 * staged edits asks for confirmation.
 */
package com.dalteno.acdcclockwidget;

import static com.dalteno.acdcclockwidget.FragmentLiveWallpaperTest.assertPreviewOf;
import static com.dalteno.acdcclockwidget.FragmentLiveWallpaperTest.prefs;
import static com.dalteno.acdcclockwidget.FragmentLiveWallpaperTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Robolectric runs the activity, preferences, package manager and main looper on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWallpaperLiveTest {

    /** Each wallpaper: its save button, its service, then (control, key, saved value) for each control. */
    static final Object[][] WALLPAPERS = {
            {R.id.buttonSaveAniHellsBells, AniHellsBells.class, R.id.seekBarHellsBellsBellVersion, "ani_hells_bells_bell_version", 1, R.id.seekBarHellsBellsFlame, "ani_hells_bells_flame", 3},
            {R.id.buttonSaveAniDancingHorns, AniDancingHorns.class, R.id.seekBarDancingHornsCount, "ani_dancing_horns_count", 3, R.id.seekBarDancingHornsExcitement, "ani_dancing_horns_excitement", 3, R.id.switchDancingHornsFlash, "ani_dancing_horns_flash", false},
            {R.id.buttonSaveAniFly, AniFly.class, R.id.seekBarFlyEyeNervousness, "ani_fly_eye_nervousness", 3, R.id.seekBarFlyFlyAggressiveness, "ani_fly_fly_aggressiveness", 3},
            {R.id.buttonSaveAniHighVoltage, AniHighVoltage.class, R.id.seekBarHighVoltageLightning, "ani_high_voltage_lightning", 3},
            {R.id.buttonSaveAniBlackIce, AniBlackIce.class, R.id.seekBarBlackIceSpinSpeedYY, "ani_black_ice_spin_speed", 3},
            {R.id.buttonSaveAniThunderstruck, AniThunderstruck.class, R.id.seekBarThunderstruckLightning, "ani_thunderstruck_lightning", 3, R.id.seekBarThunderstruckFlash, "ani_thunderstruck_flash", 3},
            {R.id.buttonSaveAniFlame, AniFlame.class, R.id.seekBarFlameSize, "ani_flame_size", 3, R.id.seekBarFlameCameraSpin, "ani_flame_camera_spin", 3},
            {R.id.buttonSaveAniBlack, AniBlack.class, R.id.seekBarBlackVoltage, "ani_black_voltage", 3, R.id.switchBlackGlowEffect, "ani_black_glow_effect", false},
            {R.id.buttonSaveAniNeon, AniNeon.class, R.id.seekBarNeonSparkFrequency, "ani_neon_spark_frequency", 3, R.id.seekBarNeonSparkSize, "ani_neon_spark_size", 3},
            {R.id.buttonSaveAniNeonClassic, AniNeonClassic.class, R.id.seekBarNeonClassicSparkFrequency, "ani_neon_classic_spark_frequency", 3, R.id.seekBarNeonClassicSparkSize, "ani_neon_classic_spark_size", 3},
    };

    /** The global settings: (control, key, saved value). */
    static final Object[][] GLOBALS = {
            {R.id.switchSettingsResolutionHigh, "ani_global_resolution", 0},
            {R.id.switchSettingsSmoothEdges, "ani_global_smooth_edges", false},
            {R.id.seekBarKeepAlive, "ani_global_keep_alive", 3},
            {R.id.switchShowPaused, "ani_global_show_paused", false},
    };

    /** The settings intent the system's wallpaper preview sends, with its preview activity installed. */
    static ActivityController<ActivityWallpaperLive> start() {
        Context app = RuntimeEnvironment.getApplication();
        // Registering this component with an ACTION_CHANGE_LIVE_WALLPAPER filter lets the save
        // button's preview intent resolve, so getNextStartedActivity can capture it.
        ComponentName preview = new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperChange");
        IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(preview);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(preview, filter);
        // The PREVIEW_MODE extra is the flag the test uses to mark the launch as coming from the
        // wallpaper preview.
        Intent intent = new Intent().setClassName(app, ActivityWallpaperLive.class.getName())
                .putExtra("android.service.wallpaper.PREVIEW_MODE", true);
        // setup drives the activity through create, start and resume, so its views are bound
        // before any control is read.
        return Robolectric.buildActivity(ActivityWallpaperLive.class, intent).setup();
    }

    /**
     * Any value that is not a Boolean is cast to Integer, so each key gets the type that move and
     * the assertions compare against.
     */
    static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putInt(key, (Integer) value);
    }

    /** Moves the control as a user does: a switch is tapped on (1 or true), a bar tapped to 0. */
    static Object move(View control, Object saved) {
        // The assertions first check that the control shows the saved value, so each call also
        // verifies what the activity loaded. Every saved switch value in the tables is false or 0,
        // so the click turns it on. The return value keeps the saved value's type: 1 for the
        // resolution switch, true for the others.
        if (control instanceof SeekBar) {
            assertEquals(saved, ((SeekBar) control).getProgress());
            tap((SeekBar) control, 0);
            return 0;
        }
        assertEquals(saved.equals(1) || saved.equals(true), ((SwitchCompat) control).isChecked());
        control.performClick();
        return saved instanceof Boolean ? (Object) true : (Object) 1;
    }

    /**
     * Sends a full down and up pair, then drains the main looper, so a dialog or finish request
     * posted by the activity happens before the assertions.
     */
    static void pressBack(ActivityWallpaperLive activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyLiveWallpaperNamesThisScreenAsItsSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(11, services.size());
        for (ResolveInfo service : services) {
            WallpaperInfo info = new WallpaperInfo(app, service);
            // The service name is the failure message, so a failure says which service is wrong.
            assertEquals(service.serviceInfo.name, ActivityWallpaperLive.class.getName(), info.getSettingsActivity());
        }
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityWallpaperLive.class), 0).exported);
    }

    @Test
    public void editsAreStagedUntilSaveCopiesThemAndOpensThePreview() throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        for (Object[] w : WALLPAPERS) {
            for (int i = 2; i < w.length; i += 3) {
                // Controls come in triples from index 2: view id, key, saved value. The _temp
                // value 2 or true differs from every saved value in the table, so move's first
                // assertion fails if the start kept it.
                put(editor, (String) w[i + 1], w[i + 2]);
                // Left over from an earlier visit: the start replaces it with the saved value.
                put(editor, w[i + 1] + "_temp", w[i + 2] instanceof Boolean ? (Object) true : (Object) 2);
            }
        }
        editor.commit();
        ActivityWallpaperLive activity = start().get();
        for (Object[] w : WALLPAPERS) {
            for (int i = 2; i < w.length; i += 3) {
                String key = (String) w[i + 1];
                Object moved = move(activity.findViewById((Integer) w[i]), w[i + 2]);
                // Moving a control changes only the _temp key; the real key keeps its saved value
                // until save.
                assertEquals(key, moved, prefs().getAll().get(key + "_temp"));
                assertEquals(key, w[i + 2], prefs().getAll().get(key));
            }
            // The save button for this wallpaper; it must copy every one of its _temp keys into
            // the real keys.
            activity.findViewById((Integer) w[0]).performClick();
            for (int i = 2; i < w.length; i += 3) {
                assertEquals((String) w[i + 1], prefs().getAll().get(w[i + 1] + "_temp"), prefs().getAll().get(w[i + 1]));
            }
            // The save must also start the preview for this wallpaper's own service class.
            assertPreviewOf(activity, shadowOf(activity).getNextStartedActivity(), (Class<?>) w[1]);
        }
        // Everything saved: back leaves at once.
        pressBack(activity);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void globalSettingsSaveAtOnceAndLeaveNothingUnsaved() throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        for (Object[] g : GLOBALS) put(editor, (String) g[1], g[2]);
        editor.commit();
        ActivityWallpaperLive activity = start().get();
        String[] keepAlive = activity.getResources().getStringArray(R.array.ani_global_keep_alive_strings);
        TextView keepAliveLabel = activity.findViewById(R.id.textViewKeepAlive);
        // The keep-alive label shows the string at the saved index 3, and after the bar is tapped
        // to 0 it shows index 0.
        assertEquals(keepAlive[3], keepAliveLabel.getText().toString());
        for (Object[] g : GLOBALS) {
            long before = C.getTimeLiveWallpaperSettingsChanged();
            Object moved = move(activity.findViewById((Integer) g[0]), g[2]);
            assertEquals((String) g[1], moved, prefs().getAll().get(g[1]));
            // Passes even for moves within one millisecond, since C never hands out the same stamp
            // twice.
            assertNotEquals((String) g[1], before, C.getTimeLiveWallpaperSettingsChanged());
        }
        assertEquals(keepAlive[0], keepAliveLabel.getText().toString());
        // With nothing staged, the back button finishes the activity without a dialog.
        activity.findViewById(R.id.buttonWallpaperLiveBack).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithUnsavedEditsAsksBeforeLeaving() {
        ActivityController<ActivityWallpaperLive> controller = start();
        tap(controller.get().findViewById(R.id.seekBarFlameSize), 0);
        // Turned: the edit and its warning survive.
        ActivityWallpaperLive activity = controller.recreate().get();
        // After the recreate, the bar still shows the staged 0 rather than the saved value.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBarFlameSize)).getProgress());

        pressBack(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.generic_warning_changes_will_be_lost),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining closes the dialog but leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.buttonWallpaperLiveBack).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming discards the edit and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
