/*
 * Robolectric test of MainActivity's start: four tabs with their labels in order. Selecting each
 * tab must move the pager to that position and leave the matching fragment resumed, with its own
 * view present.
 */
package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsEachShowingItsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        String[] texts = {"Clock", "Wallpaper", "Live wallpaper", "Help"};
        Class<?>[] pages = {FragmentClock.class, FragmentWallpaper.class, FragmentLiveWallpaper.class, FragmentHelp.class};
        int[] views = {R.id.buttonClockInstall, R.id.imageViewWallpaper01, R.id.buttonSaveAniDevil, R.id.textViewAppVersion};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(texts[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // Running the main looper's pending work lets the pager's switch and the fragment's
            // creation finish before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // FragmentStateAdapter tags each page's fragment "f" + its item id (the position).
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
            assertTrue(pages[i].isInstance(page));
            // A view unique to each page confirms the page's layout was inflated, not just its
            // class created.
            assertNotNull(page.requireView().findViewById(views[i]));
            assertTrue(page.isResumed());
        }
    }
}
