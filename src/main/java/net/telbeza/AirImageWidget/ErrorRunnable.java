/*
 * Restores a widget after UpdateRunnable finds a zero-sized bitmap, running on the receiver's
 * Handler rather than the download thread. It reinstalls the tap action and shows the bitmap-size
 * error text. It then pushes the view, clears the widget's in-progress flag and counts one more
 * pass toward the receiver's kill threshold.
 */
package net.telbeza.AirImageWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

class ErrorRunnable implements Runnable {
    final UpdateRunnable updateRunnable;
    private final SharedPreferences sharedPreferences;
    private final RemoteViews view;
    private final Context context;
    private final int iAppWidgetNow;
    ErrorRunnable(UpdateRunnable updateRunnable, int iAppWidgetNow, Context context, RemoteViews view, SharedPreferences sharedPreferences) {
        this.updateRunnable = updateRunnable;
        this.iAppWidgetNow = iAppWidgetNow;
        this.context = context;
        this.view = view;
        this.sharedPreferences = sharedPreferences;
    }

    public void run() {
        //OPEN Custom setting Activity
        Intent newintent = new Intent();
        newintent.setAction("net.telbeza.AirImageWidgetService.ACTION_BTNCLICK");

        newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);
        // Same request-code scheme as the service, so the tap still reaches this widget's id.
        PendingIntent pending = PendingIntent.getService(context,iAppWidgetNow, newintent, 0);
        view.setOnClickPendingIntent(R.id.imageViewMap, pending);
        view.setTextViewText(R.id.textViewDate, context.getResources().getString(R.string.error_msg_bitmap_size));
        //update
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        awm.updateAppWidget(iAppWidgetNow, view);

        SharedPreferences.Editor spe = sharedPreferences.edit();
        // Clearing updateing<id> lets the next receiver pass start a download without waiting out
        // its 60-second guard.
        spe.putBoolean("updateing" + iAppWidgetNow, false);

        int iWidgetCounter = sharedPreferences.getInt("widget_counter", 0);
        spe.putInt("widget_counter" , ++iWidgetCounter);

        spe.commit();
        if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG,"Error bmp size!"); };

    }
}
