/*
 * Help screen that shows the app version and hides a maintenance panel whose button removes all of
 * this app's clock widgets. Both the panel's visibility and the version-tap toggle use the static
 * C.maintenanceMode flag, so the flag's value outlives this view. The context, widget manager and
 * provider name are set in onAttach, before onCreateView or the button can use them.
 */
package com.dalteno.acdcclockwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

public class FragmentHelp extends Fragment {

    private Context context;
    /**
     * Start time of the current tap burst and the number of taps counted since then; both are used
     * only by the version label's click handler.
     */
    long lastVersionTapTime = 0;
    int versionTapCount = 0;
    private AppWidgetManager appWidgetManager;
    private ComponentName clockWidgetProviderName;
    TextView textViewAppVersion;
    View containerForceCloseWidgets;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        this.clockWidgetProviderName = new ComponentName(context, ClockWidgetProvider.class);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_help, container, false);

        containerForceCloseWidgets = v.findViewById(R.id.containerForceCloseWidgets);
        // Shows the panel on creation if the flag is already on.
        containerForceCloseWidgets.setVisibility(C.maintenanceMode ? View.VISIBLE : View.GONE);

        AppCompatButton buttonForceCloseAllAppWidget = v.findViewById(R.id.buttonForceCloseAllAppWidget);
        buttonForceCloseAllAppWidget.setOnClickListener(view -> {
            forceDeleteAllClockWidgets();
            // The toast is shown whether or not any widgets were found.
            Toast.makeText(context, R.string.generic_done, Toast.LENGTH_SHORT).show();
        });

        textViewAppVersion = v.findViewById(R.id.textViewAppVersion);
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            textViewAppVersion.setText("v".concat(versionName));
        } catch (PackageManager.NameNotFoundException e) {
            textViewAppVersion.setVisibility(View.GONE);
            // Rethrown unchecked, so view creation fails instead of returning a layout without a
            // version.
            throw new RuntimeException(e);
        }

        // Seven quick taps on the version label toggle maintenance mode
        textViewAppVersion.setOnClickListener(view -> {
            // The one-second window is measured from the first tap of the burst, not from the
            // latest tap, so all seven taps must land within that second. The first tap only
            // records the time and resets the count.
            if(lastVersionTapTime+1000>System.currentTimeMillis()) {
                versionTapCount++;
                // The count passes 5 on the sixth tap after the first, which is the seventh in
                // all.
                if(versionTapCount>5) {
                    C.maintenanceMode = !C.maintenanceMode;
                    // Only the count resets, so six more taps within the same second toggle again.
                    versionTapCount = 0;
                    containerForceCloseWidgets.setVisibility(C.maintenanceMode  ? View.VISIBLE : View.GONE);
                    Toast.makeText(context, R.string.generic_ok, Toast.LENGTH_SHORT).show();
                }
            } else {
                lastVersionTapTime = System.currentTimeMillis();
                versionTapCount = 0;
            }
        });

        return v;
    }

    private void forceDeleteAllClockWidgets() {
        // Host id 1 is used only to call deleteAppWidgetId for each id.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        // Only ids bound to ClockWidgetProvider are returned; an empty array means nothing is
        // deleted.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(clockWidgetProviderName);
        for (int widgetId : widgetIds) {
            d("Deleting widget id: " + widgetId);
            appWidgetHost.deleteAppWidgetId(widgetId);
        }
    }

    void d(String message) {
        Log.d("ACDCAPP", "[HLP] " + message);
    }
}
