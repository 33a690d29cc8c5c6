/*
 * Widget lifecycle hooks. Redraws are driven by ClockWidgetStarter's alarm, so enabling the widget
 * starts that alarm. Disabling cancels the alarm and sets clock_update_now, so the next receiver
 * pass redraws every widget.
 */
package com.dalteno.acdcclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ClockWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// updates are driven by the alarm started in onEnabled
	}

	@Override
	public void onEnabled(Context context) {
		new ClockWidgetStarter(context).run();
	}

	@Override
	public void onDisabled(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			Intent intent = new Intent(context, ClockWidgetReceiver.class);
			// The request code, target class and flags must match ClockWidgetStarter's, so that
			// getBroadcast yields a PendingIntent that cancel matches.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				61441, intent, flags);
			alarmManager.cancel(pendingIntent);
		}
		context.getSharedPreferences("acdcclockwidget_v2.0", Context.MODE_PRIVATE).edit()
			.putBoolean("clock_update_now", true).apply();
	}

}
