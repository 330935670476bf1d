/*
 * Decides, on each screen-on, user-present, UPDATE or UPDATEALL broadcast, whether widgets should
 * refresh, then starts one UpdateRunnable thread per eligible widget. A refresh is forced when the
 * Update flag for the intent's id, or 0, is set. Otherwise it runs only when the home app or a
 * listed lock app is a foreground process and the update_frequency interval has passed since
 * update_time. Each widget must also be active, pass the Wi-Fi-only setting and clear a 60-second
 * in-progress guard. Once the shared counters pass their limits, a KillTask may be scheduled.
 */
package net.telbeza.AirImageWidget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

class UnlockReceiver extends BroadcastReceiver {
    /**
     * Bound to the looper of the thread that constructs the receiver; UpdateRunnable posts
     * ErrorRunnable here so the error view is pushed from that thread.
     */
    Handler handler = new Handler();


    @Override
	    public void onReceive(Context c, Intent in) {
	
	        if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "onReceive(BroadcastReceiver)"); };

	    	SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(c);
            String sHomePackageName = sharedPreferences.getString("HomePackageName", "");
            ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);

            // Each entry's pkgList and importance decide below whether the user is on the home or
            // a lock screen.
            List<ActivityManager.RunningAppProcessInfo> listRap = am.getRunningAppProcesses();
            ArrayList<Integer> appWidgetId = new ArrayList<Integer>() ;
            // Slot 0 holds the intent's id, or 0 when there is none. For screen-on, user-present and
            // UPDATEALL, 0 later means every saved widget.
            appWidgetId.add(0);
            if (in!= null) {
                Bundle extras = in.getExtras();
                if(extras!=null) {
                    appWidgetId.set(0,extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
                }
            }
            // bUpdate decides whether this broadcast refreshes anything; bMastUpdate makes every
            // runnable re-download even files already cached.
            boolean bUpdate = false;
            boolean bMastUpdate = false;

            boolean bUpdateFlag = false;
            for(int i=0;i<appWidgetId.size();i++){
                int iAppWidgetNow = appWidgetId.get(i);
                // Default true: an id with no saved Update flag, including 0, counts as forced.
                if (sharedPreferences.getBoolean("Update" + iAppWidgetNow, true)) bUpdateFlag = true;
            }
            if(bUpdateFlag) {
                bUpdate = true;
                bMastUpdate = true;
            }

            Long lTimeNow =System.currentTimeMillis();
            boolean bUseJpg =  sharedPreferences.getBoolean("use_jpg",true);
            // Frequency 0 refreshes on every idle trigger; 1 to 5 need more than 30 min, 1 h, 3 h,
            // 6 h or 12 h since update_time, which UpdateRunnable stores after each successful
            // download.
            int iUpdateFrequency =Integer.parseInt(sharedPreferences.getString("update_frequency", "0"));
            Long lUpdateTime = sharedPreferences.getLong("update_time",0);

            for (ActivityManager.RunningAppProcessInfo rap : listRap) {
                for (String p : rap.pkgList) {
                    boolean bIsIdle = false;
                    // A package counts as idle when it is the saved home package or on the lock
                    // list.
                    if (!p.equals(sHomePackageName)) {
                        for (String sLockApp: AirImageWidgetService.sLockAppList)
                            if(p.equals(sLockApp)) {
                                bIsIdle = true;
                                break;
                            }
                    }
                    else bIsIdle = true;
                    // Only a foreground idle process qualifies. For example, with frequency 2 and
                    // the last download 45 minutes ago, 2,700,000 ms is not above 3,600,000 ms, so
                    // bUpdate stays false.
                    if ((bIsIdle)&&(rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {

                        Long lTimeDiff = (lTimeNow - lUpdateTime);
                        switch(iUpdateFrequency) {
                            case 0:
                                bUpdate = true;
                                break;
                            case 1:
                                if (1000*60*30 < lTimeDiff) bUpdate = true;
                                break;

                            case 2:
                                if (1000*60*60 < lTimeDiff) bUpdate = true;
                                break;
                            case 3:
                                if (1000*60*60*3 < lTimeDiff) bUpdate = true;
                                break;
                            case 4:
                                if (1000*60*60*6 < lTimeDiff) bUpdate = true;
                                break;
                            case 5:
                                if (1000*60*60*12 < lTimeDiff) bUpdate = true;
                                break;
                        }
                        if(!bUpdate) {
                            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "frequency time"); };
                        }
                        // Stops at the first idle package of this process; the outer loop ends
                        // once any process allows the update.
                        break;
                    }
                }
                if (bUpdate) break;
            }

                if (bUpdate){

                if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "onReceive(Receiver)"); };

                // Without an id, only screen-on, user-present and UPDATEALL reload the saved id list.
                // Any other broadcast without an id ends here.
                if(appWidgetId.get(0)==0) {
                    if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "no extras"); };
                    if   ((in.getAction().equals(Intent.ACTION_SCREEN_ON))||
                            (in.getAction().equals(Intent.ACTION_USER_PRESENT))||
                            (in.getAction().equals("net.telbeza.AirImageWidget.UPDATEALL"))
                            ) {
                        // Replaces the single 0 slot with the saved id list.
                        int iIDListSize = sharedPreferences.getInt("id_list_size",0);
                        appWidgetId.clear();
                        for(int i=0;i<iIDListSize;i++) {
                            appWidgetId.add(sharedPreferences.getInt("id_list"+i, 0));
                        }

                    }
                    else return;
                }
                else
                    if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "EXTRA_APPWIDGET_ID " +String.valueOf(appWidgetId.get(0))); };


                for(int i=0;i<appWidgetId.size();i++){
                    int iAppWidgetNow = appWidgetId.get(i);
                    if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "Updating " + iAppWidgetNow + "-----------------------------" ); };

                    // Ids of 0, from the unset slot or a missing id_list entry, are skipped.
                    if (iAppWidgetNow==0) continue;
                    boolean bIsActive = sharedPreferences.getBoolean("is_active" + iAppWidgetNow, false);
                    boolean bUpdateWifiOnly = sharedPreferences.getBoolean("update_wifi_only", false);
                    boolean bIsWifiOn = AirImageWidgetService.wifi.isWifiEnabled();

                    // isWifiEnabled reports that the radio is on, not that it is connected.
                    if ((bIsActive)&&( (!bUpdateWifiOnly) || (bUpdateWifiOnly && (bIsWifiOn) ) ) ) {
                        int iImageType = sharedPreferences.getInt("image_type" + iAppWidgetNow, 0);
                        int iImageArea = sharedPreferences.getInt("image_area" + iAppWidgetNow, 0);
                        String sSize = sharedPreferences.getString("size" + iAppWidgetNow, "2x2");

                        boolean isUpdate = sharedPreferences.getBoolean("Update" + iAppWidgetNow, true);
                        boolean bIsClipImage = AirImageWidgetService.aiImage.isClipImage(iImageType);
                        String sPrevFileName = sharedPreferences.getString("tmp_file" + iAppWidgetNow,"");
                        boolean isUpdating = sharedPreferences.getBoolean("updateing" + iAppWidgetNow, false);
                        Long lUpdateaStartTime = sharedPreferences.getLong("update_start_time" + iAppWidgetNow, 0L);
                        boolean isConvertColor = sharedPreferences.getBoolean("convert_color",true);

                        //UIUpdate
                        //View
                        RemoteViews view = null;
                        if (sSize.equals("2x2")){
                            view = new RemoteViews(c.getPackageName(), R.layout.main2x2);
                        }
                        else if (sSize.equals("3x3")){
                            view = new RemoteViews(c.getPackageName(), R.layout.main3x3);
                        }
                        else if (sSize.equals("4x2")){
                            view = new RemoteViews(c.getPackageName(), R.layout.main4x2);
                        }
                        else if (sSize.equals("4x4")){
                            view = new RemoteViews(c.getPackageName(), R.layout.main4x4);
                        }
                        // Skips a widget whose download started under 60 s ago and still has
                        // updateing set, or whose size names no known layout. Start 1,000,000 ms:
                        // a trigger at 1,045,000 is skipped, while one at 1,061,000 ignores the
                        // stale flag and starts a new download.
                        if(((isUpdating) && (lUpdateaStartTime + 60000) >= lTimeNow) || (view == null)){
                            if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG, "Updating alrady"); };
                            continue;
                        }
                        if(isUpdate){
                            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "isUpdate true"); };
                        }
                        else {
                            if (AirImageWidgetService.bLogMode) { Log.v(AirImageWidgetService.TAG, "isUpdate false"); };
                        }

                        // Downloads when the helper reports a newer image is due or this widget's
                        // Update flag forces it.
                        if ((AirImageWidgetService.aiImage.isNeedUpdate(c,iImageType))||(isUpdate)){
                            // Cache folder per image type and area, shared by every widget with
                            // the same pair.
                            String sFolder = c.getFilesDir().getAbsolutePath() + "/widget/" + iImageType + "_" + iImageArea;
                            File dir = new File(sFolder);
                            if (!dir.exists())dir.mkdirs();

                            String sOption = "";
                            try {
                                // This package's versionName is added to the query; if the lookup
                                // fails the option stays empty.
                                sOption = sOption + "&version=" + c.getPackageManager().getPackageInfo("net.telbeza.AirImageWidget",PackageManager.GET_META_DATA).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor spe = sharedPreferences.edit();
                            // Committed before the thread starts, so a broadcast handled in the
                            // meantime sees this widget as busy.
                            spe.putBoolean("updateing" + iAppWidgetNow, true);
                            spe.putLong("update_start_time" + iAppWidgetNow, lTimeNow);
                            spe.commit();

                            // One thread per widget; the receiver is passed so the thread can post
                            // to its handler.
                            new Thread(new UpdateRunnable(this, sharedPreferences, iAppWidgetNow ,
                                    bIsClipImage ,
                                    iImageType  ,
                                    lTimeNow ,
                                    iImageArea ,
                                    bUseJpg ,
                                    isConvertColor,
                                    sOption ,
                                    sFolder ,
                                    bMastUpdate ,
                                    c ,
                                    sSize,
                                    sPrevFileName,
                                    view
                            )).start();

                        } else {
                            if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG, "Not Updated"); };
                        }
                    } else {
                        if (AirImageWidgetService.bLogMode) { Log.d(AirImageWidgetService.TAG, "Wifi is Off"); };
                    }
                }
                //Timer
                int iWidgetCounter = sharedPreferences.getInt("widget_counter", 0);
                int iAppCounter = sharedPreferences.getInt("app_counter", 0);

                // widget_counter rises by one per finished widget pass. Past 20, or app_counter
                // past 10, a daemon Timer runs KillTask after 30 s, and KillTask zeroes both
                // counters if nothing is busy.
                if((20<iWidgetCounter)||(10<iAppCounter))
                {
                    Timer mTimer = new Timer(true);
                    mTimer.schedule(new KillTask(this,c,appWidgetId), 1000*30);
                }
            }
            else {
                if (AirImageWidgetService.bLogMode) {
                    Log.v(AirImageWidgetService.TAG, "not updateed (background,Receiver)");
                }
            }
	    }
	}
