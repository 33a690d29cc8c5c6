/*
 * Shows a short toast from a string resource whenever any broadcast reaches this receiver.
 */
package com.dalteno.acdcclockwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ClockWidgetPinnedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, R.string.auto_pinned_widget_done, Toast.LENGTH_SHORT).show();
	}
}
