/*
 * Ends the process when the receiver's timer fires, but only if no listed widget has updateing set
 * and app_running is false. Before killing, it zeroes widget_counter and app_counter so the next
 * process starts counting from zero.
 */
package net.telbeza.AirImageWidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimerTask;

class KillTask extends TimerTask {
    final UnlockReceiver receiver;
    private final Context context;
    private final ArrayList appWidgetId;
    KillTask(UnlockReceiver receiver, Context context, ArrayList appWidgetId) {
        this.receiver = receiver;
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    public void run() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAppRunning = false;
        for(int i=0;i<appWidgetId.size();i++) {
            // OR over all ids: one widget still downloading is enough to keep the process alive.
            isAppRunning = isAppRunning | sharedPreferences.getBoolean("updateing" + String.valueOf(appWidgetId.get(i)), false);
        }
        isAppRunning = isAppRunning | sharedPreferences.getBoolean("app_running", false);

        if(!isAppRunning) {
            if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG,"Kill myself"); };
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putInt("widget_counter",0);
            spe.putInt("app_counter",0);
            spe.commit();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
