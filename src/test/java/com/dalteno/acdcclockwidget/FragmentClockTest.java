/*
 * Robolectric tests of MainActivity's clock settings tab, position 0. Each test builds the
 * activity, runs the main looper's pending work and takes the tab's page; edits land in "_temp"
 * preference keys and cause the preview image to be redrawn. assertRedrawn compares the preview
 * bitmap before and after by identity and by pixels. The tests also cover the presets, the
 * colour-picker overlay and its Back handling, the preview updater's lifecycle, Apply copying
 * "_temp" values onto the live keys, and the widget install and battery-reminder flow. Numbered
 * views such as presets and textures are found by resource name through view() and click().
 */
package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentClockTest {
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private View page;
    private SharedPreferences pref;

    @Before
    public void startOnClockTab() {
        // setup() runs create, start and resume. idle() then runs posted work so the first tab's
        // fragment has a view before tab() asks for it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        idle();
        page = FragmentLiveWallpaperTest.tab(activity, 0);
        pref = FragmentLiveWallpaperTest.prefs();
    }

    @Test
    public void eachControlKeepsItsEditInTempAndRedrawsPreview() {
        // Control, "_temp" key, value after a click (a seek bar steps down one), whether the look changes.
        Object[][] steps = {
                {R.id.radioButtonFaceFillColor, "clock_face_fill", 1, true},
                {R.id.radioButtonFaceFillNone, "clock_face_fill", 0, true},
                {R.id.radioButtonFaceFillTexture, "clock_face_fill", 2, true},
                {R.id.seekBarBevelHighlight, "clock_bevel_highlight_opacity", 1, true},
                {R.id.seekBarBevelShadow, "clock_bevel_shadow_opacity", 1, true},
                {R.id.switchBevel, "clock_bevel", false, true},
                {R.id.seekBarOutlineOpacity, "clock_outline_opacity", 3, true},
                {R.id.switchOutline, "clock_outline", false, true},
                {R.id.radioButtonDateOrderMDY, "clock_date_order", 1, true},
                {R.id.radioButtonDateOrderYMD, "clock_date_order", 2, true},
                {R.id.radioButtonDateOrderDMY, "clock_date_order", 0, true},
                {R.id.radioButtonDateDayOfWeekShort, "clock_date_day_of_week", 1, true},
                {R.id.radioButtonDateDayOfWeekOff, "clock_date_day_of_week", 0, true},
                {R.id.radioButtonDateDayOfWeekLong, "clock_date_day_of_week", 2, true},
                // Short and long month names can be the same word (May).
                {R.id.radioButtonDateMonthLong, "clock_date_month", 1, false},
                {R.id.radioButtonDateMonthShort, "clock_date_month", 0, false},
                {R.id.radioButtonDateYearLong, "clock_date_year", 2, true},
                {R.id.radioButtonDateYearOff, "clock_date_year", 0, true},
                {R.id.radioButtonDateYearShort, "clock_date_year", 1, true},
                {R.id.seekBarDateFontScale, "clock_date_font_scale", 3, true},
                {R.id.switchDate, "clock_date_show", false, true},
                {R.id.seekBarShadowBlurRadius, "clock_shadow_blur", 1, true},
                {R.id.seekBarShadowOpacity, "clock_shadow_opacity", 1, true},
                {R.id.seekBarShadowDirection, "clock_shadow_direction", 2, true},
                {R.id.seekBarShadowDistance, "clock_shadow_distance", 1, true},
                {R.id.switchShadow, "clock_shadow", false, true},
                // The hour looks the same in both modes from 1 to 12 o'clock.
                {R.id.switchClock24Hour, "clock_24_hour", true, false},
                {R.id.radioButtonTapNone, "clock_tap_action", 0, false},
                {R.id.radioButtonTapAlarm, "clock_tap_action", 2, false},
                {R.id.radioButtonTapApp, "clock_tap_action", 1, false},
        };
        // Each step snapshots the preview, changes one control and checks the stored "_temp" value
        // and the redraw.
        for (Object[] step : steps) {
            Bitmap before = preview();
            View control = page.findViewById((Integer) step[0]);
            // Seek bars get a left-arrow key press, because performClick on a SeekBar does not
            // move its progress.
            if (control instanceof SeekBar)
                control.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            else
                control.performClick();
            // Values come from getAll, so the boxed type counts too: a Boolean step must be stored
            // as a boolean and an int step as an int.
            assertEquals((String) step[1], step[2], pref.getAll().get(step[1] + "_temp"));
            // Every step must set a new bitmap object. Only steps marked true must also change its
            // pixels.
            assertRedrawn(before, (Boolean) step[3]);
            // Choosing the alarm tap action also shows a notice toast.
            if (step[1].equals("clock_tap_action") && step[2].equals(2))
                assertEquals(activity.getString(R.string.clock_tap_action_alarm_notification), ShadowToast.getTextOfLatestToast());
        }
        // Texture fill is selected first. Each of the 20 thumbnails then has to store its number
        // 1..20, check itself alone and redraw the preview.
        page.findViewById(R.id.radioButtonFaceFillTexture).performClick();
        for (int i = 1; i <= 20; i++) {
            Bitmap before = preview();
            click("imageViewFaceFillTexture%02d", i);
            assertEquals(i, pref.getInt("clock_face_fill_texture_temp", 0));
            for (int j = 1; j <= 20; j++)
                assertEquals(i == j, ((Checkable) view("imageViewFaceFillTexture%02d", j)).isChecked());
            assertRedrawn(before, true);
        }
    }

    @Test
    public void presetsWriteTheirSettingsAndShowThem() {
        // Expected face fill and shadow blur for presets 1 to 5, by index.
        int[] faceFill = {2, 1, 2, 0, 0};
        int[] blur = {2, 2, 2, 2, 4};
        SeekBar blurBar = page.findViewById(R.id.seekBarShadowBlurRadius);
        // Indexed by the face-fill value: 0 none, 1 colour, 2 texture.
        int[] fillRadios = {R.id.radioButtonFaceFillNone, R.id.radioButtonFaceFillColor, R.id.radioButtonFaceFillTexture};
        for (int i = 0; i < 5; i++) {
            // Blur is reset to 0 before each preset, so the stored value and the bar's progress
            // can only show what that preset wrote. Every preset writes 2 or 4.
            pref.edit().putInt("clock_shadow_blur_temp", 0).apply();
            Bitmap before = preview();
            click("imageViewPreset%02d", i + 1);
            assertEquals(faceFill[i], pref.getInt("clock_face_fill_temp", -1));
            assertEquals(blur[i], pref.getInt("clock_shadow_blur_temp", -1));
            assertEquals(blur[i], blurBar.getProgress());
            // The radio for the preset's fill value must be checked, for example preset 2 (fill 1)
            // checks the colour radio.
            assertTrue(((Checkable) page.findViewById(fillRadios[faceFill[i]])).isChecked());
            assertRedrawn(before, true);
        }
    }

    @Test
    public void colourPickerPicksTheTappedPixelOkKeepsItCancelRestores() {
        // The swatches and keys arrays are parallel: swatch i edits key i.
        int[] swatches = {R.id.textViewFaceFillColor, R.id.textViewBevelHighlightColor, R.id.textViewBevelShadowColor,
                R.id.textViewOutlineColor, R.id.textViewDateColor, R.id.textViewShadowColor};
        String[] keys = {"clock_face_fill_color_temp", "clock_bevel_highlight_color_temp", "clock_bevel_shadow_color_temp",
                "clock_outline_color_temp", "clock_date_color_temp", "clock_shadow_color_temp"};
        View picker = page.findViewById(R.id.containerColorPicker);
        // Colour fill is chosen so a new face colour changes the preview's pixels, as
        // assertRedrawn(before, true) requires.
        page.findViewById(R.id.radioButtonFaceFillColor).performClick();
        for (int i = 0; i < swatches.length; i++) {
            page.findViewById(swatches[i]).performClick();
            // The picker is shown by posted work, so the looper runs before its visibility is
            // checked.
            idle();
            assertEquals(View.VISIBLE, picker.getVisibility());
            Bitmap before = preview();
            // Taps at x 10, 50, ..., 210 and y 30. The picked colour is written to the "_temp" key
            // straight away, before OK is pressed.
            int picked = tapPalette(10 + 40 * i, 30);
            assertEquals(picked, pref.getInt(keys[i], 0));
            assertRedrawn(before, true);
            page.findViewById(R.id.buttonColorPickerOK).performClick();
            assertEquals(View.GONE, picker.getVisibility());
            assertEquals(picked, pref.getInt(keys[i], 0));
        }
        // Cancel path: the shadow colour is remembered, and a pixel known to differ is tapped, so
        // the restore can be observed.
        int kept = pref.getInt(keys[5], 0);
        page.findViewById(swatches[5]).performClick();
        idle();
        assertFalse(tapPalette(230, 110) == kept);
        page.findViewById(R.id.buttonColorPickerCancel).performClick();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(kept, pref.getInt(keys[5], 0));
    }

    @Test
    public void backClosesTheColourPickerBeforeLeavingTheApp() {
        // The wallpaper tab registers its Back callback after the clock's.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        idle();
        page = FragmentLiveWallpaperTest.tab(activity, 0);
        page.findViewById(R.id.textViewDateColor).performClick();
        // The first Back is taken by the open picker, which closes it while the task stays in
        // front.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, page.findViewById(R.id.containerColorPicker).getVisibility());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With no picker open, Back reaches the activity's own handling, which the shadow records
        // as moving the task to the back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void thePreviewUpdaterStopsWithItsScreen() {
        // "f0" is the clock page's fragment. Its handler and tick runnable are read by reflection.
        Fragment clock = activity.getSupportFragmentManager().findFragmentByTag("f0");
        Handler updater = ReflectionHelpers.getField(clock, "handlerUIUpdater");
        Runnable tick = ReflectionHelpers.getField(clock, "runnableClockUIUpdater");
        // While resumed, the preview tick is waiting on the handler. After the lifecycle ends, no
        // tick may remain queued.
        assertTrue(updater.hasCallbacks(tick));
        main.pause().stop().destroy();
        assertFalse(updater.hasCallbacks(tick));
    }

    @Test
    public void applyMakesTheEditsTheWidgetSettingsAndFlagsRedraw() {
        // Preset 5 creates "_temp" edits that differ from the saved settings.
        click("imageViewPreset%02d", 5);
        // Cleared first, so the check after Apply proves Apply set the flag.
        pref.edit().putBoolean("clock_update_now", false).apply();
        page.findViewById(R.id.buttonClockApplyChanges).performClick();
        idle();
        Map<String, ?> all = pref.getAll();
        // Every "_temp" key must equal its live key once "_temp" is stripped, for example
        // "clock_shadow_blur_temp" against "clock_shadow_blur".
        for (String key : all.keySet())
            if (key.endsWith("_temp"))
                assertEquals(key, all.get(key), all.get(key.replace("_temp", "")));
        assertTrue(pref.getBoolean("clock_update_now", false));
        assertEquals(activity.getString(R.string.clock_save_and_apply_changes_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installPinsAWidgetAndTheBatteryReminderFollowsIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        View install = page.findViewById(R.id.buttonClockInstall);
        View reminder = page.findViewById(R.id.containerClockReminder);
        View battery = page.findViewById(R.id.buttonOpenBatteryOptimization);
        assertEquals(View.VISIBLE, install.getVisibility());
        assertEquals(View.GONE, reminder.getVisibility());
        // With pinning unsupported, the install button only shows a toast.
        widgets.setRequestPinAppWidgetSupported(false);
        install.performClick();
        assertEquals(activity.getString(R.string.auto_pinned_widget_not_supported), ShadowToast.getTextOfLatestToast());
        widgets.setRequestPinAppWidgetSupported(true);
        install.performClick();
        // Running the looper lets the pin request complete and its receiver show the done toast.
        idle();
        // ClockWidgetPinnedReceiver's toast, sent by the launcher once pinned.
        assertEquals(activity.getString(R.string.auto_pinned_widget_done), ShadowToast.getTextOfLatestToast());
        // Advancing the looper 5 seconds runs the page's delayed check. That check swaps the
        // install button for the battery reminder once a widget exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, install.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.textViewButtonClockInstallLabel).getVisibility());
        assertEquals(View.VISIBLE, reminder.getVisibility());
        battery.performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Robolectric now throws ActivityNotFoundException for intents no activity resolves. So
        // the next click takes the settings-not-found path and shows its toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        battery.performClick();
        assertEquals(activity.getString(R.string.clock_reminder_settings_not_found), ShadowToast.getTextOfLatestToast());
        // Once the app is exempt from battery optimisation, the next delayed check hides the
        // reminder.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, reminder.getVisibility());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String name, int number) {
        // Resolves a formatted resource name, for example ("imageViewPreset%02d", 5) to
        // imageViewPreset05, into its view on the page.
        return page.findViewById(activity.getResources().getIdentifier(String.format(name, number), "id", activity.getPackageName()));
    }

    private void click(String name, int number) {
        view(name, number).performClick();
    }

    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageViewClockPreview)).getDrawable()).getBitmap();
    }

    private void assertRedrawn(Bitmap before, boolean looksDifferent) {
        // A new bitmap object proves the preview was set again. sameAs then compares pixels.
        assertNotSame(before, preview());
        if (looksDifferent)
            assertFalse(before.sameAs(preview()));
    }

    /** Taps the palette where its pixel (x, y) shows on screen; returns that pixel's colour. */
    private int tapPalette(int x, int y) {
        ImageView palette = page.findViewById(R.id.imageViewColorPicker);
        // The pixel's centre (x + 0.5, y + 0.5) is mapped through the image matrix into view
        // coordinates. That way the tap lands on that pixel however the palette is scaled.
        float[] point = {x + 0.5f, y + 0.5f};
        palette.getImageMatrix().mapPoints(point);
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0));
        return ((BitmapDrawable) palette.getDrawable()).getBitmap().getPixel(x, y);
    }
}
