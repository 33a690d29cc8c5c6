/*
 * Schedules one non-waking alarm 5 seconds ahead on the elapsed-realtime clock that broadcasts to
 * ClockWidgetReceiver. Because that receiver calls run again, this forms a repeating update loop.
 * Request code 61441 matches the cancel in ClockWidgetProvider.onDisabled.
 */
package com.dalteno.acdcclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

class ClockWidgetStarter {

	private final Context context;

	ClockWidgetStarter(Context context) {
		this.context = context;
	}

	void run() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			int msTilUpdate = 5_000;
			Intent intent = new Intent(context, ClockWidgetReceiver.class);
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					61441, intent, flags);
			// ELAPSED_REALTIME does not wake the device, so while it sleeps the update waits until
			// it wakes.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + msTilUpdate, pendingIntent);
		}
	}

}
