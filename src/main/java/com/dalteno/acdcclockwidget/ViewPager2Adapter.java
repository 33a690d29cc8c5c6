/*
 * Supplies the main screen's fragments to a ViewPager2. Positions 0 to 2 give the clock, wallpaper
 * and live wallpaper pages, and any other position gives the help page. Because the count is fixed
 * at four, position 3 reaches the help page.
 */
package com.dalteno.acdcclockwidget;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The main screen's four pages, in tab order.
 */
public class ViewPager2Adapter extends FragmentStateAdapter {

    public ViewPager2Adapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new FragmentClock();
            case 1:
                return new FragmentWallpaper();
            case 2:
                return new FragmentLiveWallpaper();
            default:
                return new FragmentHelp();
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
