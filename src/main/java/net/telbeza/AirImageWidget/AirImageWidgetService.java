/*
 * Runs a long-lived service that holds the state the widget update path reads from static fields:
 * the Wi-Fi manager, the display's scaled density and the single AirImage helper. onCreate
 * registers the one static UnlockReceiver for screen-on or user-present, chosen by update_type,
 * plus the UPDATE and UPDATEALL actions. It then marks every saved widget id for a forced refresh
 * and broadcasts UPDATEALL. onStartCommand builds the layout for one widget's saved size, points
 * its image tap back at this service and pushes it. On anything but a tap it also broadcasts
 * UPDATE for that id, so the receiver downloads and draws the image.
 */
package net.telbeza.AirImageWidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class AirImageWidgetService extends Service {
    /**
     * When false, every guarded log call in these classes is skipped; the unconditional Log.e and
     * printStackTrace calls still run.
     */
    static boolean bLogMode = false;
    /**
     * One helper shared by the receiver and every download thread for URLs, server times and file
     * handling.
     */
    static final AirImage aiImage = new AirImage();
    static String TAG = "AirImageWidget";
	/**
	 * Static so that onCreate and onDestroy unregister and register the same instance; its Handler
	 * binds to the looper of the thread that initialises this class.
	 */
	private static BroadcastReceiver  unlockReceiver = new UnlockReceiver();
    /**
     * Set at the top of onCreate, before the receiver is registered; the receiver reads it for the
     * update_wifi_only setting.
     */
    static WifiManager wifi;
    /**
     * Scaled density, refreshed in onCreate and onStartCommand; UpdateRunnable multiplies the base
     * frame by it and divides the crop size by it twice.
     */
    static float fDip;

    /**
     * Packages the receiver treats like the home screen: when one of them is a foreground process,
     * the device counts as idle and an update may run.
     */
    static String[] sLockAppList = new String[] {
        "com.teslacoilsw.widgetlocker",
        "com.SolarSpark.DotLocker",
        "com.SolarSpark.DotLockerLite",
        "cn.menue.lockscreen",
        "mobi.lockscreen.magiclocker",
        "com.mobilityflow.locker",
        "com.conduit.locker"
    };    
	
    @Override
    public void onCreate() {
        super.onCreate();
        if (bLogMode) { Log.v(TAG, "onCreate(Service)"); };

        wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // update_type is stored as a string; 0 adds screen-on, 1 adds user-present, and any other
        // value registers only the two custom actions.
        int iUpdateType = Integer.parseInt(sharedPreferences.getString("update_type", "0"));
        Context context = getApplicationContext();
        IntentFilter filter = new IntentFilter();

        switch(iUpdateType) {
            case 0:
                filter.addAction(Intent.ACTION_SCREEN_ON);
                break;
            case 1:
                filter.addAction(Intent.ACTION_USER_PRESENT);
                break;
        }
        filter.addAction("net.telbeza.AirImageWidget.UPDATE");
    	filter.addAction("net.telbeza.AirImageWidget.UPDATEALL");
        
        try {
            // Unregistering first avoids a second registration of the static receiver when
            // onCreate runs again; the exception thrown for a receiver that was never registered
            // is swallowed.
            context.unregisterReceiver(unlockReceiver);
        }
        catch (Exception e) {
        	if (bLogMode) { e.printStackTrace(); };
        }
        context.registerReceiver(unlockReceiver, filter);
        DisplayMetrics dm = new DisplayMetrics();
        android.view.WindowManager wmgr = (android.view.WindowManager)getSystemService(WINDOW_SERVICE);
        wmgr.getDefaultDisplay().getMetrics(dm);
        fDip = dm.scaledDensity;

        // Widget ids are saved as id_list_size plus id_list0 up to id_list(size-1); a missing
        // entry reads as 0, which the receiver skips.
        int iIDListSize = sharedPreferences.getInt("id_list_size",0);
        ArrayList<Integer> appWidgetId = new ArrayList<Integer>();
        for(int i=0;i<iIDListSize;i++) {
            appWidgetId.add(sharedPreferences.getInt("id_list"+i, 0));
        }  
        SharedPreferences.Editor spe = sharedPreferences.edit();
        for(int i=0;i<appWidgetId.size();i++) {
            // Update<id> true makes the receiver refresh that widget even when the helper reports
            // no newer image; UpdateRunnable sets it back to false after drawing.
            spe.putBoolean("Update" + String.valueOf(appWidgetId.get(i)), true);
        }            
        spe.commit();   

        for(int i=0;i<appWidgetId.size();i++) {
            // One UPDATEALL is sent for each saved id; each arrives without an id extra, so the
            // receiver handles it as a refresh of the whole saved list.
            Intent intent = new Intent("net.telbeza.AirImageWidget.UPDATEALL");   
            sendBroadcast(intent);
            if (bLogMode) { Log.v(TAG, "net.telbeza.AirImageWidget.UPDATEALL(Service,OnCreate)"); };    
        }
    }
	
    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        super.onStart(in, startId);
        boolean bIsButtonClick = false;
        if (bLogMode) { Log.v(TAG, "onStart(Service)"); };
        // Stays 0 without an id extra; getInt also returns 0 when the bundle lacks the key.
        int appWidgetId = 0;
        if (in!= null) {
	        Bundle extras = in.getExtras();       
	        if(extras!=null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }

        DisplayMetrics dm = new DisplayMetrics();
        android.view.WindowManager wmgr = (android.view.WindowManager)getSystemService(WINDOW_SERVICE);
        wmgr.getDefaultDisplay().getMetrics(dm);
        fDip = dm.scaledDensity;

        SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(this);
        // size<id> picks one of four layouts; the default is 2x2.
        String sSize = sharedPreferences.getString("size"+appWidgetId, "2x2");
        
        RemoteViews view = null;

        if (sSize.equals("2x2")){
            view = new RemoteViews(getPackageName(), R.layout.main2x2);
        }
        else if (sSize.equals("3x3")){
            view = new RemoteViews(getPackageName(), R.layout.main3x3);
        }
        else if (sSize.equals("4x2")){
            view = new RemoteViews(getPackageName(), R.layout.main4x2);
        }
        else if (sSize.equals("4x4")){
            view = new RemoteViews(getPackageName(), R.layout.main4x4);
        }
 
	    //BtnCleckAction
	    if ((in != null) && (in.getAction() != null) &&(in.getAction().equals("net.telbeza.AirImageWidgetService.ACTION_BTNCLICK"))) {
	        // A tap arrives as the ACTION_BTNCLICK intent installed below; it opens the settings
	        // activity and suppresses the UPDATE broadcast at the end.
	        bIsButtonClick = true;
	    	btnClicked(view,appWidgetId);
	    }
        Intent newintent = new Intent();
		newintent.setAction("net.telbeza.AirImageWidgetService.ACTION_BTNCLICK");
        newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id is the request code so each widget keeps its own PendingIntent; with flag
		// 0, a shared code would return the existing one with the first widget's id extra.
		PendingIntent pending = PendingIntent.getService(this,appWidgetId, newintent, 0);     
        view.setOnClickPendingIntent(R.id.imageViewMap, pending);
        if (bLogMode) { Log.v(TAG, "net.telbeza.AirImageWidgetService.ACTION_BTNCLICK"); } 
        
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        // The tap handler appears at once; the image and time text are set later by
        // UpdateRunnable.
        awm.updateAppWidget(appWidgetId, view);

	    //Update	    
	    if (bIsButtonClick ==false) {
	        // The receiver reads this id and starts a download for this widget only.
	        Intent intent = new Intent("net.telbeza.AirImageWidget.UPDATE");   
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        sendBroadcast(intent);
	        if (bLogMode) { Log.v(TAG, "net.telbeza.AirImageWidget.UPDATE(Service,OnStart)"); };    
	    }
	        // START_STICKY asks the system to recreate the service after it is killed, which
	        // re-runs onCreate and the receiver registration; the restart may pass a null intent,
	        // handled above.
	        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent in) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
	    if (bLogMode) { Log.d(TAG, "onDestroy"); };
	    Context context= getApplicationContext();
        // Removes the registration made in onCreate; the static field keeps the instance for the
        // next onCreate.
        context.unregisterReceiver(unlockReceiver);
    }
	
    /**
     * Opens AirImageAppActivity for the tapped widget. FLAG_ACTIVITY_NEW_TASK is required because
     * a Service has no task of its own to start an activity into.
     */
    public void btnClicked(RemoteViews view,int currentAppWidgetId) {
    //Btn Action
    if (bLogMode) { Log.v(TAG, "btnClicked"); };
	    //OPEN Custom setting Activity
	    Intent it = new Intent( this, AirImageAppActivity.class );
	    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentAppWidgetId);
       	this.startActivity(it);	    
    }
 

}
