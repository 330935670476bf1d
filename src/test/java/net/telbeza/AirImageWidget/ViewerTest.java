/*
 * Exercises the viewer activity end to end against the local image cache server that
 * ImageServerRule runs on origin files the test writes. Each test writes origin images, launches
 * through an ActivityController and polls with waitFor, because downloads run in the background
 * while Robolectric's main looper has to be stepped by hand. The cache is checked on disk under
 * files/<type>_<area>/. Expected file names and time texts come from a fresh AirImage, so the
 * assertions follow the same server-time rules the app uses. The tests cover fetching and caching,
 * stepping through types and areas, stepping back in time and playing through past images, touch
 * zoom and fling, the menu, and cache cleanup on leaving.
 */
package net.telbeza.AirImageWidget;

import static net.telbeza.AirImageWidget.ImageServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * The server reports this ad type with each download, and the menu test expects the viewer to
	 * save exactly this string.
	 */
	@Rule
	public ImageServerRule server = new ImageServerRule("n10,a45,i45");

	/**
	 * Used only to work out expected URLs, server times and time texts.
	 */
	final AirImage ai = new AirImage();

	/**
	 * Kept in a field so tests can pause, stop and destroy the last launched activity.
	 */
	ActivityController<AirImageAppActivity> controller;

	AirImageAppActivity launch() {
		controller = Robolectric.buildActivity(AirImageAppActivity.class).setup();
		return controller.get();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The origin file name of the max/min map that many days back. */
	String maxmin(int back) {
		// Builds the type 5 origin URL for the server time that many steps back and keeps only
		// what follows the last slash, so origins can be written under the exact name the app will
		// request.
		String url = ai.getOrgServerURL(5, 0, ai.getUpdateTimeServer(5, System.currentTimeMillis(), back));
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Waits until the view shows a drawable other than the one it had. */
	static Drawable waitForNewImage(ScalableView view, Drawable old) throws InterruptedException {
		// Requires a non-null drawable as well, so passing null as old waits for the first image.
		waitFor(() -> view.getDrawable() != null && view.getDrawable() != old);
		return view.getDrawable();
	}

	@Test
	public void launcherFetchesCachesAndShowsTheNewestImage() throws Exception {
		// Seed 1 fixes the pixels, so the cached copy can be compared byte for byte.
		File origin = server.origin("national_forecast.jpg", 1);
		AirImageAppActivity activity = launch();
		assertEquals(6, ((Spinner) activity.findViewById(R.id.spinnerImageType)).getCount());
		waitForNewImage(activity.findViewById(R.id.imageViewMap), null);
		// The cache folder is named type_area, here type 0, area 0.
		File cached = new File(activity.getFilesDir(), "0_0/national_forecast.jpg");
		// The cached file must be the downloaded bytes, stored unchanged.
		assertArrayEquals(Files.readAllBytes(origin.toPath()), Files.readAllBytes(cached.toPath()));
		// The time label shows the newest server time for type 0.
		assertEquals(ai.getTimeText(0, ai.getUpdateTimeServer(0, System.currentTimeMillis(), 0)),
				((TextView) activity.findViewById(R.id.textViewTime)).getText().toString());
		// Destroying the first activity makes the next launch start from nothing but the cache.
		controller.pause().stop().destroy();

		// Without the origin a request could not give an image: the second launch shows the cache.
		assertTrue(origin.delete());
		waitForNewImage(launch().findViewById(R.id.imageViewMap), null);
	}

	@Test
	public void typeAndAreaChangesLoadTheirImagesAndAreRemembered() throws Exception {
		server.origin("national_forecast.jpg", 1);
		// Only today's max/min map is written, so type 5 can load at step 0.
		server.origin(maxmin(0), 2);
		server.origin("ECIR.JPG", 3);
		server.origin("WCIR.JPG", 4);
		AirImageAppActivity activity = launch();
		ScalableView view = activity.findViewById(R.id.imageViewMap);
		Spinner types = activity.findViewById(R.id.spinnerImageType);
		Spinner areas = activity.findViewById(R.id.spinnerImageArea);
		Drawable shown = waitForNewImage(view, null);
		// Zoom in on the national map; the zoom is saved for type 0 when the type changes.
		view.zoom(2.0f, 0, 0, view);
		float fZoom = view.getZoom();

		// Prev from type 0 wraps round to the last type, 5.
		activity.findViewById(R.id.buttonPrev).performClick();
		shown = waitForNewImage(view, shown);
		assertEquals(5, types.getSelectedItemPosition());
		// The type 5 image is cached under folder 5_0 with its dated origin name.
		assertTrue(new File(activity.getFilesDir(), "5_0/" + maxmin(0)).exists());
		// Type 5 has a single area, so the area spinner is disabled.
		assertFalse(areas.isEnabled());

		// Next from type 5 wraps back to type 0.
		activity.findViewById(R.id.buttonNext).performClick();
		shown = waitForNewImage(view, shown);
		assertEquals(0, types.getSelectedItemPosition());
		// The zoom saved for type 0 when the type changed is restored when it comes back.
		assertEquals(fZoom, view.getZoom(), 0.0001f);

		types.setSelection(2);
		shown = waitForNewImage(view, shown);
		assertTrue(areas.isEnabled());
		// Type 2 has five areas, and changing to it enables the area spinner.
		assertEquals(5, areas.getCount());
		areas.setSelection(1);
		// Area 1 of type 2 loads WCIR.JPG into folder 2_1.
		waitFor(() -> new File(activity.getFilesDir(), "2_1/WCIR.JPG").exists());
		waitForNewImage(view, shown);

		controller.pause().stop().destroy();
		// A new launch must come back to the last type and area.
		AirImageAppActivity again = launch();
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerImageType)).getSelectedItemPosition());
		// The area selection is polled rather than checked at once, because it settles after the
		// launch returns.
		waitFor(() -> ((Spinner) again.findViewById(R.id.spinnerImageArea)).getSelectedItemPosition() == 1);
	}

	@Test
	public void pastImagesStepBackSeekPlayAndShowTheCache() throws Exception {
		// Origins exist only for one and two steps back. Today's map is missing, so the first load
		// has to step back.
		server.origin(maxmin(1), 1);
		server.origin(maxmin(2), 2);
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "5_0");
		folder.mkdirs();
		// The map four steps back is put straight into the cache folder, so its slot counts as
		// cached without any download.
		Files.copy(server.origin(maxmin(4), 4).toPath(), new File(folder, maxmin(4)).toPath());
		// Makes the viewer open on type 5.
		prefs().edit().putInt("default_type", 5).commit();

		AirImageAppActivity activity = launch();
		SeekBar seek = activity.findViewById(R.id.seekBarTime);
		ScalableView view = activity.findViewById(R.id.imageViewMap);
		// Position 3 (four days back) is cached, position 4 is not.
		assertEquals(Color.argb(255, 64, 64, 255), ((ColorDrawable) activity.findViewById(R.id.relativeLayoutPosM04).getBackground()).getColor());
		// Grey marks a slot with no cached file.
		assertEquals(Color.argb(255, 127, 127, 127), ((ColorDrawable) activity.findViewById(R.id.relativeLayoutPosM03).getBackground()).getColor());

		// Today's map is missing: the first load steps back to yesterday's.
		Drawable shown = waitForNewImage(view, null);
		// Progress 7 is today, so 6 is one step back.
		assertEquals(6, seek.getProgress());
		assertTrue(new File(folder, maxmin(1)).exists());

		// Progress 5 is two steps back. Moving the seek bar loads and caches that map.
		seek.setProgress(5);
		shown = waitForNewImage(view, shown);
		assertTrue(new File(folder, maxmin(2)).exists());

		activity.findViewById(R.id.imageButtonPlay).performClick();
		// Playing from 5 steps to 6, then to 7, then wraps round to 0.
		waitFor(() -> seek.getProgress() == 6);
		waitFor(() -> seek.getProgress() == 7);
		waitFor(() -> seek.getProgress() == 0);
		activity.findViewById(R.id.imageButtonPlay).performClick();
		// The second click pauses play.
		assertFalse(activity.bIsPlaying);

		// Pause drops the step it had posted: playing again soon after runs one chain, not two.
		waitFor(() -> activity.progresBarPosList.get(0).getVisibility() == View.GONE);
		activity.findViewById(R.id.imageButtonPlay).performClick();
		activity.findViewById(R.id.imageButtonPlay).performClick();
		// The main looper is advanced while no play is running, and again after the play that
		// follows.
		idle(250);
		activity.findViewById(R.id.imageButtonPlay).performClick();
		idle(300);
		// After both idles the bar is still at 0, so no step from the paused play has run.
		assertEquals(0, seek.getProgress());
	}

	/**
	 * Advances the main looper's clock and runs whatever falls due in that time.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Down and event time are the same, and y is fixed at 100, so only x and the time change
	 * between events.
	 */
	static void touch(View view, long time, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 100, 0));
	}

	@Test
	public void mapDoubleTapsZoomBackOutAndAFlingStopsWhenTheMapLeaves() throws Exception {
		server.origin("national_forecast.jpg", 1);
		AirImageAppActivity activity = launch();
		ScalableView view = activity.findViewById(R.id.imageViewMap);
		waitForNewImage(view, null);
		// A zoom whose doubling is capped to a scale that rounds just off 8.
		float fZoom = 4.5f;
		// Doubling any start of 4.5 or more passes 8, so the zoom is capped. The loop nudges the
		// float up until scaling it by 8 over itself no longer rounds to exactly 8.
		while (fZoom * (8f / fZoom) == 8f)
			fZoom = Math.nextUp(fZoom);
		Matrix matrix = new Matrix();
		matrix.setScale(fZoom, fZoom);
		// Sets the odd scale directly and makes the view apply it before the taps.
		view.setInitMatrix(matrix);
		view.UpdateImageSize();
		// The first double tap zooms to the cap, the second back out to the fit scale.
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			// Two down/up pairs 100 ms apart at the same spot make one double tap.
			for (long at : new long[] { t, t + 100 }) {
				touch(view, at, MotionEvent.ACTION_DOWN, 100);
				touch(view, at + 10, MotionEvent.ACTION_UP, 100);
			}
			// Lets the zoom animation finish and keeps the two double taps apart, so they are not
			// read as one gesture.
			idle(500);
		}
		// Under 4 means the second double tap went back out to the fit scale and did not stick
		// near the cap.
		assertTrue(view.getZoom() < 4f);

		// A fling still running when the map leaves its window ends without a crash.
		long t = SystemClock.uptimeMillis();
		// A 100-pixel drag over 30 ms, released while moving, starts a fling.
		touch(view, t, MotionEvent.ACTION_DOWN, 100);
		touch(view, t + 10, MotionEvent.ACTION_MOVE, 150);
		touch(view, t + 20, MotionEvent.ACTION_MOVE, 200);
		touch(view, t + 30, MotionEvent.ACTION_UP, 200);
		((ViewGroup) view.getParent()).removeView(view);
		// The sleep lets real time pass, and the idle then runs any fling frames still posted to
		// the detached view.
		Thread.sleep(100);
		idle(100);

		// A theme wrapper is no Activity, and the map still inflates in it.
		LayoutInflater.from(new ContextThemeWrapper(activity, android.R.style.Theme_Black)).inflate(R.layout.image_pos, null);
	}

	@Test
	public void menuUpdatesTheShownImageAndOpensSettings() throws Exception {
		server.origin("national_forecast.jpg", 1);
		AirImageAppActivity activity = launch();
		Drawable shown = waitForNewImage(activity.findViewById(R.id.imageViewMap), null);
		File cached = new File(activity.getFilesDir(), "0_0/national_forecast.jpg");
		// Seed 7 gives different bytes under the same name, so a refresh can be told from the
		// first download.
		File origin = server.origin("national_forecast.jpg", 7);

		// Menu item 1 updates the shown image.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		waitForNewImage(activity.findViewById(R.id.imageViewMap), shown);
		// The cache file is replaced by the new origin's bytes.
		assertArrayEquals(Files.readAllBytes(origin.toPath()), Files.readAllBytes(cached.toPath()));
		// Pausing stores the X-Ad-type that the download was served with.
		controller.pause();
		assertEquals("n10,a45,i45", prefs().getString("ad_type", null));

		// Menu item 2 opens the settings screen.
		assertTrue(shadowOf(activity).clickMenuItem(2));
		assertEquals(AirImageSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheViewerDropsOldCacheRecordsAndImages() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		long now = System.currentTimeMillis();
		File oldMap = new File(dir, "2_0/ECIR.JPG");
		oldMap.getParentFile().mkdirs();
		oldMap.createNewFile();
		// Nine steps back is old for type 2, area 0, so this record and its file must go.
		ai.addFileCheck(RuntimeEnvironment.getApplication(), oldMap.getPath(), ai.getUpdateTimeServer(2, now, 9), 2, 0);
		// Seven steps back is still recent enough to be kept.
		ai.addFileCheck(RuntimeEnvironment.getApplication(), "/kept", ai.getUpdateTimeServer(2, now, 7), 2, 0);
		File oldPng = new File(dir, "tmp1.png");
		File oldJpg = new File(dir, "old.jpg");
		File newGif = new File(dir, "5_0/new.gif");
		newGif.getParentFile().mkdirs();
		for (File f : new File[] { oldPng, oldJpg, newGif })
			f.createNewFile();
		// Both files are made three days old, but only the png one is expected to be removed.
		oldPng.setLastModified(now - 3 * 24 * 3600 * 1000L);
		oldJpg.setLastModified(now - 3 * 24 * 3600 * 1000L);

		launch();
		// Pausing and stopping the viewer runs the cleanup.
		controller.pause().stop();
		assertFalse(oldMap.exists());
		assertFalse(oldPng.exists());
		assertTrue(oldJpg.exists());
		// The jpg is not in the records and survives its age. The new gif is recent.
		assertTrue(newGif.exists());
		// The kept record moves to slot 0; the viewer's own loads follow it.
		assertEquals("/kept", prefs().getString("file_path0", null));
		// Slot 0 is checked above, so the loop starts at 1. Every later record must be one of the
		// viewer's type 0 loads.
		for (int i = 1; i < prefs().getInt("file_num", 0); i++)
			assertTrue(prefs().getString("file_path" + i, "").startsWith(dir + "/0_0/"));
	}
}
