/*
 * Places widgets of each size under Robolectric the way a launcher does, then drives them through
 * setup, updates and taps. bind registers an id with a provider. configure opens the viewer in
 * configure mode and presses Set. crop runs the crop screen Set started and hands its result back.
 * runService starts the widget service with a given intent. The tests check what setup stores in
 * default shared preferences, that cancelling leaves nothing active, and that an update pushes the
 * clipped image blended onto the widget frame. A tap is then followed through its PendingIntent
 * back to the viewer.
 */
package net.telbeza.AirImageWidget;

import static net.telbeza.AirImageWidget.ImageServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public ImageServerRule server = new ImageServerRule(null);

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final AppWidgetManager awm = AppWidgetManager.getInstance(app);
	/**
	 * Each placed widget takes the next id, starting at 11.
	 */
	int nextId = 11;

	/** The launcher binds the widget id to the provider, which gives the widget's size. */
	static void bind(int id, Class<? extends AppWidgetProvider> provider) {
		// Only the provider class is set, and that is enough for the app to tell the widget's
		// size.
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addBoundWidget(id, info);
	}

	int place(Class<? extends AppWidgetProvider> provider) {
		// Binds first and then returns the id, so every call gets a new one.
		bind(nextId, provider);
		return nextId++;
	}

	/** The launcher opens the configure screen for the widget; Set opens the crop screen. */
	ActivityController<AirImageAppActivity> configure(int id) throws InterruptedException {
		// The configure action plus the widget id puts the viewer in setup mode for that widget.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AirImageAppActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<AirImageAppActivity> config = Robolectric.buildActivity(AirImageAppActivity.class, intent).setup();
		ScalableView view = config.get().findViewById(R.id.imageViewMap);
		// Set is pressed only once the map has loaded.
		waitFor(() -> view.getDrawable() != null);
		config.get().findViewById(R.id.buttonSet).performClick();
		return config;
	}

	/** Runs the crop screen that Set started, presses the button, and hands its result back. */
	Intent crop(ActivityController<AirImageAppActivity> config, int button, String size, boolean zoomIn) throws InterruptedException {
		// Set starts the crop screen for a result, and the shadow keeps that start to replay.
		ShadowActivity.IntentForResult started = shadowOf(config.get()).getNextStartedActivityForResult();
		assertEquals(ImagePosActivity.class.getName(), started.intent.getComponent().getClassName());
		ImagePosActivity pos = Robolectric.buildActivity(ImagePosActivity.class, started.intent).setup().get();
		ScalableView map = pos.findViewById(R.id.imageViewMap);
		waitFor(() -> map.getDrawable() != null);
		// The widget-shaped frame lies over the map.
		Point frame = new AirImage().GetImageSize(size);
		assertEquals(frame.x, ((ImageView) pos.findViewById(R.id.imageViewBase)).getDrawable().getIntrinsicWidth());
		assertEquals(frame.y, ((ImageView) pos.findViewById(R.id.imageViewBase)).getDrawable().getIntrinsicHeight());
		if (zoomIn)
			((ViewGroup) pos.findViewById(R.id.zoomControlsImagePos)).getChildAt(1).performClick();
		pos.findViewById(button).performClick();
		// Either button finishes the crop screen.
		assertTrue(pos.isFinishing());
		Intent result = shadowOf(pos).getResultIntent();
		// Feeds the crop screen's result back to the configure activity, as the system would.
		shadowOf(config.get()).receiveResult(started.intent, shadowOf(pos).getResultCode(), result);
		return result;
	}

	/** Starts the service the way the host does for the intent the app started it with. */
	void runService(Intent started) {
		assertEquals(AirImageWidgetService.class.getName(), started.getComponent().getClassName());
		// startCommand runs with flags 0 and start id 1, so onStartCommand sees the intent as a
		// first start.
		Robolectric.buildService(AirImageWidgetService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void placingAWidgetOfEachSizeSetsItUpThroughTheCropScreen() throws Exception {
		server.origin("national_forecast.jpg", 1);
		String[] sizes = { "2x2", "3x3", "4x2", "4x4" };
		// The scale each size's crop has without zooming, in the same order as sizes.
		float[] defaultScales = { 2f, 4f / 3, 5f / 3, 1f };
		Class<?>[] providers = { AirImageWidget2x2Provider.class, AirImageWidget3x3Provider.class,
				AirImageWidget4x2Provider.class, AirImageWidget4x4Provider.class };
		for (int i = 0; i < sizes.length; i++) {
			// The providers array holds raw classes, so the cast to a provider type is unchecked.
			@SuppressWarnings("unchecked")
			int id = place((Class<? extends AppWidgetProvider>) providers[i]);
			ActivityController<AirImageAppActivity> config = configure(id);
			Intent crop = crop(config, R.id.buttonOK, sizes[i], true);

			// Setup stores the size and marks the widget active.
			assertEquals(sizes[i], prefs.getString("size" + id, null));
			assertTrue(prefs.getBoolean("is_active" + id, false));
			// Zooming in on the crop screen narrows the crop below the size's default scale.
			assertTrue(crop.getFloatExtra("scale", 9) < defaultScales[i]);
			assertEquals(crop.getFloatExtra("scale", 9), prefs.getFloat("trim_scale" + id, 0), 0);
			assertEquals(crop.getIntExtra("image_w", -1), prefs.getInt("image_w" + id, -2));
			assertEquals(crop.getIntExtra("image_y", -1), prefs.getInt("image_y" + id, -2));
			// Each widget is appended to the id list, so after i widgets the list size is i + 1.
			assertEquals(i + 1, prefs.getInt("id_list_size", 0));
			assertEquals(id, prefs.getInt("id_list" + i, 0));
			// The configure activity returns OK with the id and finishes.
			assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
			assertEquals(id, shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			assertTrue(config.get().isFinishing());
			// Finishing setup starts the service for the new widget.
			assertEquals(id, shadowOf(app).getNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
	}

	@Test
	public void cancellingOrLeavingSetupLeavesTheWidgetCancelled() throws Exception {
		server.origin("national_forecast.jpg", 1);
		int id = place(AirImageWidget4x2Provider.class);
		ActivityController<AirImageAppActivity> config = configure(id);
		// Cancel on the crop screen cancels the whole setup.
		crop(config, R.id.buttonCancel, "4x2", false);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config.get()).getResultCode());
		// A cancelled widget never gets an is_active entry.
		assertFalse(prefs.contains("is_active" + id));
		config.pause().stop().destroy();
		// Destroying the activity keeps the result cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config.get()).getResultCode());
		// No service is started for a cancelled widget.
		assertNull(shadowOf(app).getNextStartedService());

		// In viewer mode Set only asks for a widget to be placed.
		AirImageAppActivity viewer = Robolectric.buildActivity(AirImageAppActivity.class).setup().get();
		// Without a widget id the viewer is not configuring, so Set opens a dialog and no crop
		// screen.
		viewer.findViewById(R.id.buttonSet).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(viewer).getNextStartedActivityForResult());
	}

	@Test
	public void updatePushesTheClippedImageMultipliedOntoTheFrameAndATapOpensTheWidget() throws Exception {
		server.origin("national_forecast.jpg", 1);
		int id = place(AirImageWidget3x3Provider.class);
		// Setup must finish first, because the crop rectangle is read from what it stored.
		crop(configure(id), R.id.buttonOK, "3x3", false);
		// The origin now holds one colour inside the widget's crop and another outside it.
		int x = prefs.getInt("image_x" + id, 0), y = prefs.getInt("image_y" + id, 0);
		int w = prefs.getInt("image_w" + id, 0), h = prefs.getInt("image_h" + id, 0);
		BufferedImage origin = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(5);
		for (int py = 0; py < 480; py++)
			for (int px = 0; px < 640; px++) {
				boolean inside = px >= x && px < x + w && py >= y && py < y + h;
				// Each pixel inside the crop varies by at most 6 per channel, which the tolerance
				// of 8 below covers.
				int n = random.nextInt(13) - 6;
				origin.setRGB(px, py, inside ? Color.rgb(200 + n, 100 + n, 50 + n) : Color.rgb(0, 0, 255));
			}
		// PNG data is written under the jpg name, so the app requests the same URL and the decoder
		// goes by the content.
		ImageIO.write(origin, "png", new File(server.folder.getRoot(), "national_forecast.jpg"));

		// Runs the service with the intent that setup started.
		runService(shadowOf(app).getNextStartedService());
		// Waits for the widget's temporary file name to be recorded, then for the map to appear on
		// the widget.
		waitFor(() -> !prefs.getString("tmp_file" + id, "").isEmpty());
		waitFor(() -> ((ImageView) shadowOf(awm).getViewFor(id).findViewById(R.id.imageViewMap)).getDrawable() != null);
		assertTrue(new File(app.getFilesDir(), prefs.getString("tmp_file" + id, "")).exists());
		View widget = shadowOf(awm).getViewFor(id);
		ImageView map = widget.findViewById(R.id.imageViewMap);
		Bitmap shown = ((BitmapDrawable) map.getDrawable()).getBitmap();
		assertEquals(217, shown.getWidth());
		assertEquals(285, shown.getHeight());
		// The base3x3 frame is (232, 240, 255): multiply gives about (188, 100, 45) everywhere.
		for (int[] p : new int[][] { { 1, 1 }, { 215, 1 }, { 108, 142 }, { 1, 283 }, { 215, 283 } }) {
			int c = shown.getPixel(p[0], p[1]);
			assertEquals(188, Color.red(c), 8);
			assertEquals(100, Color.green(c), 8);
			assertEquals(45, Color.blue(c), 8);
		}
		AirImage ai = new AirImage();
		// The date shows the newest type 0 server time.
		assertEquals(ai.getTimeText(0, ai.getUpdateTimeServer(0, System.currentTimeMillis(), 0)),
				((TextView) widget.findViewById(R.id.textViewDate)).getText().toString());

		// A tap sends the widget's implicit PendingIntent; the host routes it through the manifest
		// (Robolectric refuses implicit service intents, so the test resolves it as the system would).
		assertTrue(shadowOf(map).getOnClickListener() != null);
		// FLAG_NO_CREATE returns the PendingIntent the widget set up for this id, or null if there
		// is none.
		PendingIntent pending = PendingIntent.getService(app, id,
				new Intent("net.telbeza.AirImageWidgetService.ACTION_BTNCLICK"), PendingIntent.FLAG_NO_CREATE);
		Intent tap = shadowOf(pending).getSavedIntent();
		assertEquals(id, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The package manager finds the service declared for the tap's action within the app's own
		// package.
		ComponentName service = app.getPackageManager().resolveService(new Intent(tap).setPackage(app.getPackageName()), 0)
				.getComponentInfo().getComponentName();
		runService(new Intent(tap).setComponent(service));
		// The tap opens the viewer with the widget's id.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AirImageAppActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
