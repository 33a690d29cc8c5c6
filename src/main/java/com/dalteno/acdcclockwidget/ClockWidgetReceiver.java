/*
 * The alarm target. It redraws each widget whose stored minute differs from the current minute, or
 * every widget when clock_update_now is set. It draws the bitmap once per broadcast and reuses the
 * same RemoteViews for all widgets. It then clears the flag and always schedules the next alarm,
 * even with no widgets, so each delivery arms the next one.
 */
package com.dalteno.acdcclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

public class ClockWidgetReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of onReceive. Until then putMinute does nothing and getMinute returns -1.
	 */
	SharedPreferences pref = null;

	public ClockWidgetReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		pref = context.getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE);
		ComponentName componentName = new ComponentName(context, ClockWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

		if (appWidgetIds.length > 0) {
			RemoteViews remoteViews = null;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			int minute = calendar.get(Calendar.MINUTE);
			// tap action: 0 = none, 1 = open app, 2 = show alarms
			int tapAction = pref.getInt("clock_tap_action", 1);
			PendingIntent pendingTapIntent = null;
			// The default is true, so the first pass with no saved flag redraws everything.
			boolean updateNow = pref.getBoolean("clock_update_now", true);
			Bitmap bitmapClock = null;

			if (tapAction != 0) {
				if (tapAction == 2) {
					Intent intentAlarms = new Intent();
					intentAlarms.setAction(AlarmClock.ACTION_SHOW_ALARMS);
					pendingTapIntent = PendingIntent.getActivity(context,
						61442, intentAlarms, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
							0 : PendingIntent.FLAG_IMMUTABLE);
				} else {
					Intent intentMain = new Intent();
					intentMain.setComponent(new ComponentName(context.getPackageName(),
						MainActivity.class.getName()));
					pendingTapIntent =
						PendingIntent.getActivity(context,
							61442, intentMain, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
							0 : PendingIntent.FLAG_IMMUTABLE);
				}
			}

			for (int appWidgetId : appWidgetIds) {

				// A widget with no stored minute reads -1, which never equals 0 to 59, so new
				// widgets are always drawn.
				if (minute != getMinute(appWidgetId) || updateNow) {
					// Built lazily on the first widget that needs it and reused for the rest of
					// this pass.
					if (bitmapClock == null) {
						ClockWidgetDraw clockWidgetDraw = new ClockWidgetDraw(context, true);
						bitmapClock = clockWidgetDraw.draw();
						remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
						remoteViews.setImageViewBitmap(R.id.imageViewClock, bitmapClock);
						remoteViews.setOnClickPendingIntent(R.id.imageViewClock, pendingTapIntent);
					}
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
					putMinute(appWidgetId, minute);
				}

			}

			// Cleared after the loop, so every widget in this pass saw the forced update.
			pref.edit().putBoolean("clock_update_now", false).apply();
		}

		new ClockWidgetStarter(context).run();
	}

	void putMinute(int widgetId, int value) {
		if (pref != null) {
			pref.edit().putInt("clock_minute" + widgetId, value).apply();
		}
	}

	int getMinute(int widgetId) {
		return pref == null ? -1 : pref.getInt("clock_minute" + widgetId, -1);
	}

}
