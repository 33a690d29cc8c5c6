package com.dalteno.acdcclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the start shows, each job as the host does it, with PNGs of the screen in target/screens/.
 * Run by Start, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Screens {

    /** MainActivity, each of its four tabs selected in turn. */
    @Test
    public void app() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // These names become the files tab_clock.png, tab_wallpaper.png and so on.
        String[] names = {"clock", "wallpaper", "live_wallpaper", "help"};
        for (int i = 0; i < names.length; i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            save(activity.getWindow().getDecorView(), "tab_" + names[i]);
        }
    }

    /**
     * A clock widget placed as a home screen does: bound to the provider, enabled, then drawn by the
     * update alarm that enabling set, firing into ClockWidgetReceiver; target/screens/widget.png.
     */
    @Test
    public void widget() throws IOException {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // The broadcast is sent explicitly to the provider. Its enabled handling sets the update
        // alarm fired below.
        app.sendBroadcast(new android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setClass(app, ClockWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // This fires the earliest scheduled alarm, which draws the widget.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The widget's smallest cell (250 x 110 dp) over a dark home screen.
        View view = shadowOf(manager).getViewFor(id);
        // 250 x 110 dp at xhdpi (2 px per dp) is 500 x 220 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 220);
        Bitmap bitmap = Bitmap.createBitmap(500, 220, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The dark fill goes first, so transparent parts of the widget show over it as on a home
        // screen.
        canvas.drawColor(0xFF2E3440);
        view.draw(canvas);
        save(bitmap, "widget");
    }

    /** ActivityWallpaperLive, the live wallpapers' settings, opened as the system's wallpaper preview does. */
    @Test
    public void settings() throws IOException {
        android.content.Intent intent = new android.content.Intent()
                .setClassName("com.dalteno.acdcclockwidget", ActivityWallpaperLive.class.getName())
                .putExtra("android.service.wallpaper.PREVIEW_MODE", true);
        ActivityWallpaperLive activity = Robolectric.buildActivity(ActivityWallpaperLive.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), "settings");
    }

    /**
     * A live wallpaper as the system runs it, -Dwhat=live:AniDevil (any of the eleven): its engine
     * attached to the screen's surface (WallpaperHost), shown, 3 s of frames; the last one is
     * target/screens/live_<Name>.png.
     */
    @Test
    public void live() throws Exception {
        // "live:AniDevil" gives "AniDevil". Without a colon this throws
        // ArrayIndexOutOfBoundsException.
        String name = System.getProperty("what").split(":")[1];
        // The name is resolved in this package. A class that is not a WallpaperService makes
        // asSubclass throw ClassCastException.
        WallpaperHost host = new WallpaperHost(Class.forName(Screens.class.getPackage().getName() + "." + name)
                .asSubclass(android.service.wallpaper.WallpaperService.class), false, 720, 1280);
        // 90 frames x 33 ms is about 3 s. The result is ignored, so if the engine stops, the last
        // posted frame is saved.
        host.play(90, 33);
        save(host.surface, "live_" + name);
    }

    static void save(View view, String name) throws IOException {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        // The path is relative to the working directory.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
