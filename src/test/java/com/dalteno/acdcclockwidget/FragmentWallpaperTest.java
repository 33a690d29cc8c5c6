/*
 * Robolectric tests for the wallpaper tab. Each test opens that tab in MainActivity, clicks one of
 * its 16 previews to show the target picker, then presses Home, Lock, Both, Cancel or Back. It
 * checks the picker's visibility, the fragment's currentWallpaperResource, the toasts and the home
 * and lock resource ids held by the WallpaperManager shadow.
 */
package com.dalteno.acdcclockwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FragmentWallpaperTest {

    /** Makes WallpaperManager refuse, as a device does when it cannot store the image. */
    @Implements(WallpaperManager.class)
    public static class RefusingWallpaperManager extends ShadowWallpaperManager {
        /**
         * Only setResource(int, int) is replaced, so any other WallpaperManager call keeps the
         * shadow's behaviour.
         */
        @Implementation
        protected int setResource(int resid, int which) {
            // With T bound to RuntimeException, the compiler treats the throw as unchecked and
            // needs no throws clause, yet the IOException still reaches the caller at run time.
            return RefusingWallpaperManager.<RuntimeException>refuse();
        }

        // The shadow it extends declares no IOException; the real method does, and the code catches it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> int refuse() throws T {
            // The cast to T is erased, so it cannot fail and the checked exception escapes as it
            // is.
            throw (T) new IOException("refused");
        }
    }

    MainActivity activity;
    FragmentWallpaper fragment;
    View picker;

    /**
     * Position 1 of the pager is the wallpaper page; openTab's activity is then used through
     * useWallpaperTab.
     */
    private void openWallpaperTab() {
        useWallpaperTab(FragmentLiveWallpaperTest.openTab(1));
    }

    private void useWallpaperTab(MainActivity main) {
        activity = main;
        // "f1" is the tag the pager adapter gives the fragment at position 1.
        fragment = (FragmentWallpaper) activity.getSupportFragmentManager().findFragmentByTag("f1");
        picker = fragment.requireView().findViewById(R.id.containerWallpaperTargetPicker);
    }

    /** Clicks preview n (1..16) and returns the resource its drawable came from. */
    private int clickPreview(int n) {
        ImageView preview = fragment.requireView().findViewById(activity.getResources()
                .getIdentifier(String.format("imageViewWallpaper%02d", n), "id", activity.getPackageName()));
        preview.performClick();
        // The shadow reports the resource id the drawable was loaded from, so the test learns
        // which wallpaper the preview shows.
        return shadowOf(preview.getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    /**
     * The shadow's static fields record the last resource set for each screen; in these tests 0
     * means nothing has been set there.
     */
    private int[] homeAndLock() {
        return new int[]{ReflectionHelpers.getStaticField(ShadowWallpaperManager.class, "homeScreenResId"),
                ReflectionHelpers.getStaticField(ShadowWallpaperManager.class, "lockScreenResId")};
    }

    @Test
    public void eachPreviewShowsItsWallpaperAndOpensThePickerForIt() {
        openWallpaperTab();
        Set<Integer> shown = new HashSet<>();
        for (int n = 1; n <= 16; n++) {
            // Checked before every click, so Cancel must hide the picker again for the next
            // preview to pass.
            assertEquals(View.GONE, picker.getVisibility());
            int drawn = clickPreview(n);
            assertEquals(View.VISIBLE, picker.getVisibility());
            assertEquals(drawn, fragment.currentWallpaperResource);
            assertTrue(activity.getResources().getResourceEntryName(drawn).startsWith("wallpaper_"));
            shown.add(drawn);
            click(R.id.buttonWallpaperTargetCancel);
        }
        // Sixteen distinct ids in the set show that no two previews share a wallpaper.
        assertEquals(16, shown.size());
    }

    @Test
    public void homeLockAndBothSetTheChosenWallpaperThere() throws Exception {
        openWallpaperTab();
        String[] asked = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Setting a wallpaper needs SET_WALLPAPER to be requested in the manifest.
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.SET_WALLPAPER));
        String success = activity.getString(R.string.wallpaper_success);

        int first = clickPreview(1);
        click(R.id.buttonWallpaperTargetHome);
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        // Home sets only the home screen; lock stays 0.
        assertArrayEquals(new int[]{first, 0}, homeAndLock());

        int second = clickPreview(2);
        click(R.id.buttonWallpaperTargetLock);
        assertEquals(View.GONE, picker.getVisibility());
        // Two toasts so far, one from each set.
        assertEquals(2, ShadowToast.shownToastCount());
        // Lock changes only the lock screen, and home keeps the first choice.
        assertArrayEquals(new int[]{first, second}, homeAndLock());

        int third = clickPreview(3);
        click(R.id.buttonWallpaperTargetBoth);
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{third, third}, homeAndLock());
    }

    /**
     * The refusing shadow replaces the default WallpaperManager shadow for this test only.
     */
    @Test
    @Config(shadows = RefusingWallpaperManager.class)
    public void aRefusedWallpaperShowsTheFailureAndClosesThePicker() {
        openWallpaperTab();
        clickPreview(4);
        click(R.id.buttonWallpaperTargetBoth);
        assertEquals(activity.getString(R.string.wallpaper_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, picker.getVisibility());
    }

    @Test
    public void cancelForgetsTheChoiceAndBackClosesThePicker() {
        openWallpaperTab();
        clickPreview(5);
        click(R.id.buttonWallpaperTargetCancel);
        assertEquals(View.GONE, picker.getVisibility());
        // Cancel resets the chosen resource to -1, and nothing is set on either screen.
        assertEquals(-1, fragment.currentWallpaperResource);
        assertArrayEquals(new int[]{0, 0}, homeAndLock());

        clickPreview(6);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        // With the picker open, Back only closes it and does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesThePickerAfterTheAppWasLeftAndReopened() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A full stop and restart runs before the tab is used, so the Back handling must still
        // work after the activity comes back.
        main.pause().stop().restart().start().resume();
        useWallpaperTab(main.get());
        clickPreview(6);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        // Back was taken by the picker and did not move the task to the back.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }
}
