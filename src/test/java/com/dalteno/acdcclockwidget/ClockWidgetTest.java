/*
 * Robolectric tests of the home-screen clock widget. They cover the provider's enable and disable
 * handling of the update alarm, the receiver that alarm fires to draw the saved clock into
 * widgets, the tap action wired onto the widget image, and the drawing class checked pixel by
 * pixel. All tests share the preferences file from FragmentLiveWallpaperTest.prefs(). The receiver
 * reads "clock_update_now" and a per-widget "clock_minute" + id key from that file to decide which
 * widgets to redraw. Robolectric shadows of AlarmManager and AppWidgetManager let the tests
 * inspect scheduled alarms and the views set on widgets.
 */
package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The tests write settings here and expect the provider, receiver and drawer to read the same
     * keys.
     */
    private final SharedPreferences pref = FragmentLiveWallpaperTest.prefs();
    /**
     * Shadow over the real AlarmManager service, exposing what the code under test scheduled or
     * cancelled.
     */
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Test
    public void enablingStartsTheUpdateAlarmAndDisablingCancelsIt() {
        ClockWidgetProvider provider = new ClockWidgetProvider();
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertNextUpdateAlarm();
        // The flag is cleared first, so the check after disabling proves the disable handler set
        // it back to true.
        pref.edit().putBoolean("clock_update_now", false).apply();
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(pref.getBoolean("clock_update_now", false));
    }

    @Test
    public void eachAlarmDrawsTheSavedClockIntoWidgetsWhoseMinuteChangedOrWhenFlagged() {
        // Two widgets of the provider's own layout. Their ids key the per-widget "clock_minute"
        // entries the receiver compares against.
        int[] ids = widgets.createWidgets(ClockWidgetProvider.class, R.layout.clock_widget, 2);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        // The saved settings fill the face green; the unsaved edits ("_temp") leave the defaults.
        pref.edit().putInt("clock_face_fill", 1).putInt("clock_face_fill_color", Color.GREEN)
                .putBoolean("clock_bevel", false).putBoolean("clock_outline", false)
                .putBoolean("clock_update_now", false)
                .putInt("clock_minute" + ids[0], minute).apply();
        // ids[0] already holds the current minute and the flag is off, so the receiver skips it
        // and its image stays empty. ids[1] has no stored minute, so it is drawn and its minute is
        // recorded.
        new ClockWidgetReceiver().onReceive(context, new Intent());
        assertNull(clock(ids[0]));
        // The colon's upper dot.
        assertEquals(Color.GREEN, clock(ids[1]).getPixel(350, 120));
        assertEquals(minute, pref.getInt("clock_minute" + ids[1], -1));
        // Each run of the receiver schedules the next update alarm again.
        assertNextUpdateAlarm();
        // With the flag on, even ids[0], whose minute has not changed, is redrawn. The receiver
        // then clears the flag.
        pref.edit().putBoolean("clock_update_now", true).apply();
        new ClockWidgetReceiver().onReceive(context, new Intent());
        assertEquals(Color.GREEN, clock(ids[0]).getPixel(350, 120));
        assertFalse(pref.getBoolean("clock_update_now", true));
    }

    @Test
    public void tappingTheWidgetDoesItsTapAction() {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // Action 0 starts nothing, 1 opens MainActivity, and 2 opens the system alarm list.
        for (int action = 0; action < 3; action++) {
            // The flag forces a redraw on every pass, even though the widget's minute has not
            // changed, so the click for the new action is in place before the tap.
            pref.edit().putInt("clock_tap_action", action).putBoolean("clock_update_now", true).apply();
            new ClockWidgetReceiver().onReceive(context, new Intent());
            widgets.getViewFor(id).findViewById(R.id.imageViewClock).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // launch, or null for action 0.
            Intent started = shadowOf(context).getNextStartedActivity();
            if (action == 0)
                assertNull(started);
            else if (action == 1)
                assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            else
                assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started.getAction());
        }
    }

    @Test
    public void drawsFillShadowAndBlurIntoRealPixels() {
        pref.edit().putInt("clock_face_fill", 1).putInt("clock_face_fill_color", Color.GREEN)
                .putBoolean("clock_bevel", false).putBoolean("clock_outline", false).putBoolean("clock_date_show", false)
                .putInt("clock_shadow_color", Color.BLUE).putInt("clock_shadow_opacity", 4)
                .putInt("clock_shadow_direction", 2).putInt("clock_shadow_distance", 4)
                .putInt("clock_shadow_blur", 0).apply();
        // With the date hidden, the bitmap is 700 x 340.
        Bitmap sharp = new ClockWidgetDraw(context, true).draw();
        assertEquals(700, sharp.getWidth());
        assertEquals(340, sharp.getHeight());
        // The colon's upper dot spans x 335..365; its shadow lies 20 px to the right.
        assertEquals(Color.GREEN, sharp.getPixel(350, 120));
        // The dot covers x 335..365, and its shadow 20 px to the right covers 355..385. So x 375
        // shows only shadow, and x 390 lies beyond both and stays transparent.
        assertEquals(Color.BLUE, sharp.getPixel(375, 120));
        assertEquals(0, Color.alpha(sharp.getPixel(390, 120)));
        // Showing the date adds 100 rows (340 to 440). A blur of 2 spreads the shadow past x 385,
        // so x 390 becomes partly transparent.
        pref.edit().putInt("clock_shadow_blur", 2).putBoolean("clock_date_show", true).apply();
        Bitmap soft = new ClockWidgetDraw(context, true).draw();
        assertEquals(440, soft.getHeight());
        assertEquals(Color.GREEN, soft.getPixel(350, 120));
        int edge = soft.getPixel(390, 120);
        assertTrue(Color.alpha(edge) > 0 && Color.alpha(edge) < 255);
        // Red and green both zero shows the blurred edge comes from the blue shadow alone, not
        // from the green face.
        assertEquals(0, Color.red(edge) + Color.green(edge));
    }

    /**
     * The exact equality with now + 5000 ms holds because Robolectric's clock does not advance
     * unless the test advances it.
     */
    private void assertNextUpdateAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
        assertEquals(ClockWidgetReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Returns the bitmap the receiver set on the widget's image, or null if none has been set yet.
     */
    private Bitmap clock(int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.imageViewClock)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }
}
