/*
 * A Robolectric test of the help tab's hidden maintenance mode. Seven taps on the version label
 * show a container whose button deletes every app widget id, and seven more taps hide it. A shadow
 * of AppWidgetHost replaces deleteAppWidgetId and records each id in a static list. The test
 * compares that list with the ids it created.
 */
package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentHelpTest.DeletingHost.class)
public class FragmentHelpTest {

    /** The host's part: Robolectric's AppWidgetHost deletes nothing, so the deleted ids are noted. */
    @Implements(AppWidgetHost.class)
    public static class DeletingHost extends ShadowAppWidgetHost {
        /**
         * Static because Robolectric creates the shadow instance itself. The test reads the list
         * through the class.
         */
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            deleted.add(appWidgetId);
        }
    }

    @Test
    public void sevenQuickTapsOnTheVersionToggleMaintenanceWhoseButtonRemovesEveryWidget() {
        // The mode lives in a static flag, so it is set off before the taps are counted.
        C.maintenanceMode = false;
        MainActivity activity = FragmentLiveWallpaperTest.openTab(3);
        View page = FragmentLiveWallpaperTest.tab(activity, 3);
        TextView version = page.findViewById(R.id.textViewAppVersion);
        View maintenance = page.findViewById(R.id.containerForceCloseWidgets);
        assertEquals("v1.0", version.getText().toString());
        // Six taps are not enough: the container must stay hidden until the seventh.
        for (int i = 0; i < 6; i++)
            version.performClick();
        assertEquals(View.GONE, maintenance.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, maintenance.getVisibility());
        assertEquals(activity.getString(R.string.generic_ok), ShadowToast.getTextOfLatestToast());

        int[] ids = shadowOf(AppWidgetManager.getInstance(activity)).createWidgets(ClockWidgetProvider.class, R.layout.clock_widget, 2);
        page.findViewById(R.id.buttonForceCloseAllAppWidget).performClick();
        // The recorded ids are sorted before comparing, since deletion order is not checked, only
        // the set of ids.
        assertArrayEquals(ids, DeletingHost.deleted.stream().mapToInt(Integer::intValue).sorted().toArray());
        assertEquals(activity.getString(R.string.generic_done), ShadowToast.getTextOfLatestToast());

        // Seven more taps toggle the mode off again.
        for (int i = 0; i < 7; i++)
            version.performClick();
        assertEquals(View.GONE, maintenance.getVisibility());
    }
}
