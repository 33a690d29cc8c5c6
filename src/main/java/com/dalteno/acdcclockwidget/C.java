package com.dalteno.acdcclockwidget;

/**
 * Values shared across the app: ad test devices, maintenance mode, the live wallpapers'
 * keep-alive times and the time stamp of their last settings change.
 */
public class C {

    /**
     * Devices whose ad requests get test ads. None are listed.
     */
    public static final String[] TEST_DEVICES = {};

    /**
     * Toggled from the help tab; shows the control that removes every clock widget.
     */
    public static boolean maintenanceMode = false;

    /**
     * How long a live wallpaper runs before it pauses, in milliseconds, indexed by the
     * "ani_global_keep_alive" setting. Index 4 means "never pause" and is checked by index.
     */
    public static final long[] KEEP_ALIVE_TIME = {10000L, 30000L, 60000L, 300000L, 0L};

    /**
     * Stays 0 until the first save. Wallpapers store the value they last read and compare it with
     * !=.
     */
    private static long timeLiveWallpaperSettingsChanged = 0;

    /**
     * Read every frame by the live wallpapers, which reload their settings when it changes.
     */
    public static long getTimeLiveWallpaperSettingsChanged() {
        return timeLiveWallpaperSettingsChanged;
    }

    /**
     * Never gives the same stamp twice, so two saves within one millisecond are both seen.
     */
    public static void setLiveWallpaperSettingsChanged() {
        // If the clock reads 1000 and the last stamp is 1000, this gives 1001. If the clock steps
        // back, the stamp still moves forward.
        timeLiveWallpaperSettingsChanged = Math.max(System.currentTimeMillis(), timeLiveWallpaperSettingsChanged + 1);
    }
}
