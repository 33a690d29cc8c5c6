package android.app.wallpaper;

/**
 * Host fix: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which SDK 35 lacks,
 * so the first use of WallpaperManager would throw NoClassDefFoundError without it.
 */
public class WallpaperDescription {
}
