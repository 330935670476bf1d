/*
 * Checks the rules that decide when widget updates start, using one active 2x2 widget placed
 * before each test. Tests put values straight into default shared preferences, send a broadcast,
 * and read update_start_time to see whether an update started. A started update is waited out, so
 * the next case begins idle. The remaining tests check the provider's enabled, update, deleted and
 * disabled handling, the error runnable, and the kill task that ends the process.
 */
package net.telbeza.AirImageWidget;

import static net.telbeza.AirImageWidget.ImageServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	/**
	 * A null ad type means the server reports none.
	 */
	@Rule
	public ImageServerRule server = new ImageServerRule(null);

	/**
	 * The id of the widget that placeOneWidget sets up.
	 */
	static final int ID = 7;
	static final String HOME = "com.example.home";
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The home app's process entry. Tests change its importance to put the home screen in front or
	 * in the background.
	 */
	final RunningAppProcessInfo home = new RunningAppProcessInfo(HOME, 1, new String[] { HOME });

	@Before
	public void placeOneWidget() throws Exception {
		server.origin("national_forecast.jpg", 1);
		prefs.edit().putInt("id_list_size", 1).putInt("id_list0", ID).putBoolean("is_active" + ID, true)
				.putString("size" + ID, "2x2").putString("HomePackageName", HOME).commit();
		WidgetTest.bind(ID, AirImageWidget2x2Provider.class);
		home.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(home));
	}

	/** Starts the service as a provider does; it registers the receiver and forces a first update. */
	void startService(String updateType) throws InterruptedException {
		// The update type has to be stored before the service is created, because creating it
		// registers the receiver and forces the first update.
		prefs.edit().putString("update_type", updateType).commit();
		Robolectric.buildService(AirImageWidgetService.class).create();
		// The first update is done once tmp_file for the widget exists and its updateing flag is
		// false.
		waitFor(() -> prefs.contains("tmp_file" + ID) && !prefs.getBoolean("updateing" + ID, true));
	}

	/** Sends the broadcast and tells whether the receiver started an update of the widget. */
	boolean starts(Intent in) throws InterruptedException {
		// Moving the clock on one second makes sure a new start writes a different start time from
		// the one before.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		long before = prefs.getLong("update_start_time" + ID, 0);
		app.sendBroadcast(in);
		// Runs the receiver on the main looper before the start time is read.
		shadowOf(Looper.getMainLooper()).idle();
		// A changed start time means the receiver began an update.
		boolean started = prefs.getLong("update_start_time" + ID, 0) != before;
		if (started)
			waitFor(() -> !prefs.getBoolean("updateing" + ID, true));
		return started;
	}

	/**
	 * Values that are neither Boolean nor Long are cast to String, so only these three types can
	 * be passed.
	 */
	void set(String key, Object value) {
		SharedPreferences.Editor e = prefs.edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else if (value instanceof Long)
			e.putLong(key, (Long) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	@Test
	public void receiverStartsOnlyTheUpdatesThatAreDue() throws Exception {
		startService("0");
		// The update broadcast carries the widget id.
		Intent update = new Intent("net.telbeza.AirImageWidget.UPDATE").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		long minute = 60 * 1000L;

		// With no forced update pending, "every 30 minutes" applies while the home app is in front,
		// and only a newer server image than the last one fetched is loaded.
		set("update_frequency", "1");
		set("Update" + ID, false);
		set("LastUpdateTime0", 0L);
		set("update_time", System.currentTimeMillis() - 10 * minute);
		// Ten minutes since the last update is under the 30-minute period.
		assertFalse(starts(update));
		set("update_time", System.currentTimeMillis() - 40 * minute);
		// After 40 minutes the period has passed, and no server image has been fetched yet.
		assertTrue(starts(update));
		set("update_time", System.currentTimeMillis() - 40 * minute);
		set("LastUpdateTime0", new AirImage().getUpdateTimeServer(0, System.currentTimeMillis(), 0));
		// The last fetched time equals the current server time, so nothing newer exists.
		assertFalse(starts(update));
		set("LastUpdateTime0", 0L);
		home.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// With the home app in the background the timed update does not start.
		assertFalse(starts(update));

		// A forced update skips those checks, but not an inactive widget or Wi-Fi only without Wi-Fi.
		set("Update" + ID, true);
		set("is_active" + ID, false);
		// Even a forced update needs the widget to be active.
		assertFalse(starts(update));
		set("is_active" + ID, true);
		set("update_wifi_only", true);
		app.getSystemService(WifiManager.class).setWifiEnabled(false);
		// Wi-Fi only with Wi-Fi off blocks the forced update; turning Wi-Fi on lets it start.
		assertFalse(starts(update));
		app.getSystemService(WifiManager.class).setWifiEnabled(true);
		assertTrue(starts(update));

		// An update started less than 60 s ago is not started again.
		set("Update" + ID, true);
		set("updateing" + ID, true);
		set("update_start_time" + ID, System.currentTimeMillis() - 30 * 1000L);
		// An updateing flag set 30 seconds ago blocks a new start.
		assertFalse(starts(update));
		set("update_start_time" + ID, System.currentTimeMillis() - 61 * 1000L);
		// After 61 seconds the flag is treated as stale, and the update starts again.
		assertTrue(starts(update));
	}

	@Test
	public void unlockUpdatesTheSavedWidgetsWhenUpdateTypeIsUnlock() throws Exception {
		// Update type 1 makes the device unlock the trigger.
		startService("1");
		set("LastUpdateTime0", 0L);
		// Each case resets the last fetched time to 0, so a missed start cannot come from the
		// image already being current.
		assertTrue(starts(new Intent(Intent.ACTION_USER_PRESENT)));
		set("LastUpdateTime0", 0L);
		// Screen on does not trigger an update when the type is unlock.
		assertFalse(starts(new Intent(Intent.ACTION_SCREEN_ON)));
	}

	@Test
	public void providerStoresHomeAndSizeStartsTheServiceAndRemovalDropsIds() {
		// Registers a home activity, so the provider has a home package to find.
		ResolveInfo homeActivity = new ResolveInfo();
		homeActivity.activityInfo = new ActivityInfo();
		homeActivity.activityInfo.packageName = "com.example.launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), homeActivity);
		AirImageWidget4x4Provider provider = new AirImageWidget4x4Provider();

		// Enabling the provider stores the package of the resolved home activity.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals("com.example.launcher", prefs.getString("HomePackageName", null));

		// An update for id 9 records the provider's size and starts the service for that id.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 9 }));
		assertEquals("4x4", prefs.getString("size9", null));
		assertEquals(9, shadowOf(app).getNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Deleting the middle id of three shifts id 9 down, giving a list of 5, 9.
		prefs.edit().putInt("id_list_size", 3).putInt("id_list0", 5).putInt("id_list1", ID).putInt("id_list2", 9).commit();
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
		assertEquals(2, prefs.getInt("id_list_size", 0));
		assertEquals(5, prefs.getInt("id_list0", 0));
		assertEquals(9, prefs.getInt("id_list1", 0));

		// Disabling the last widget stops the service.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(AirImageWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void errorRunnableShowsTheErrorTextAndReleasesTheWidget() {
		// Marks the widget as updating, with a counter of 4.
		prefs.edit().putBoolean("updateing" + ID, true).putInt("widget_counter", 4).commit();
		new ErrorRunnable(null, ID, app, new RemoteViews(app.getPackageName(), R.layout.main2x2), prefs).run();
		TextView date = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID).findViewById(R.id.textViewDate);
		// The widget's date text shows the bitmap-size error message.
		assertEquals(app.getString(R.string.error_msg_bitmap_size), date.getText().toString());
		assertFalse(prefs.getBoolean("updateing" + ID, true));
		// Running it clears the updateing flag and adds one to the widget counter.
		assertEquals(5, prefs.getInt("widget_counter", 0));
	}

	@Test
	public void killTaskEndsTheProcessOnlyWhenNothingRuns() {
		// The task is given widget ids 5 and 7.
		ArrayList<Integer> ids = new ArrayList<Integer>(Arrays.asList(5, ID));
		prefs.edit().putInt("widget_counter", 21).putInt("app_counter", 3).putBoolean("updateing" + ID, true).commit();
		KillTask task = new KillTask(new UnlockReceiver(), app, ids);
		// The process survives while any listed widget is still updating.
		task.run();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		prefs.edit().putBoolean("updateing" + ID, false).putBoolean("app_running", true).commit();
		task.run();
		// It also survives while the app is running, and the counters are left alone.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(21, prefs.getInt("widget_counter", 0));

		prefs.edit().putBoolean("app_running", false).commit();
		task.run();
		// With nothing running the process is killed, and both counters are reset to 0.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(0, prefs.getInt("widget_counter", -1));
		assertEquals(0, prefs.getInt("app_counter", -1));
	}
}
