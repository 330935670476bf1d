/*
 * Drives the viewer activity under Robolectric to check three things: the settings screen, the ad
 * banner, and the warning shown when the app is installed outside the data folder. Each test
 * writes default shared preferences or package-manager state before calling launch. The activity
 * reads that state while it is created, so the order matters. The settings test reaches its screen
 * the way a user would, through the viewer's menu, and builds the settings activity from the
 * intent the viewer started.
 */
package net.telbeza.AirImageWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.ads.AdView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Runs the whole create, start and resume sequence, so anything the viewer does on launch has
	 * already happened when this returns.
	 */
	AirImageAppActivity launch() {
		return Robolectric.buildActivity(AirImageAppActivity.class).setup().get();
	}

	@Test
	public void settingsShowTheChosenLabelsAndFollowChanges() {
		// Written before launch so the settings screen reads these values when it builds its
		// summaries.
		prefs.edit().putString("update_type", "1").putString("update_frequency", "3").commit();
		AirImageAppActivity viewer = launch();
		// Menu item 2 starts the settings screen. The shadow records the intent instead of opening
		// it.
		shadowOf(viewer).clickMenuItem(2);
		Intent opened = shadowOf(viewer).getNextStartedActivity();
		// Building from the recorded intent gives the same extras the real start would carry.
		AirImageSettingActivity settings = Robolectric.buildActivity(AirImageSettingActivity.class, opened).setup().get();

		assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
		ListPreference type = (ListPreference) settings.findPreference("update_type");
		ListPreference frequency = (ListPreference) settings.findPreference("update_frequency");
		// The summaries show the entry labels for the stored values: 1 shows Unlock and 3 shows 3
		// hours.
		assertEquals("Unlock", type.getSummary());
		assertEquals("3 hours", frequency.getSummary());
		// No value was stored for these two checkboxes, so these are their defaults.
		assertTrue(((CheckBoxPreference) settings.findPreference("use_jpg")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("update_wifi_only")).isChecked());
		assertNotNull(settings.findPreference("convert_color"));
		assertNotNull(settings.findPreference("restore_pos_scale"));

		// setValue both saves the preference and triggers the change listener that rewrites the
		// summary, as the following asserts show.
		frequency.setValue("2");
		type.setValue("0");
		assertEquals("1 hour", frequency.getSummary());
		assertEquals("Screen on", type.getSummary());
		assertEquals("2", prefs.getString("update_frequency", null));
		assertEquals("0", prefs.getString("update_type", null));
	}

	@Test
	public void adBannerIsLoadedAndStoredWeightsWithAnEmptyEntryAreParsed() throws Exception {
		// With DoubleShot installed the in-house banner never shows, so the ad view always loads.
		PackageInfo doubleShot = new PackageInfo();
		doubleShot.packageName = "net.telbeza.DoubleShot";
		shadowOf(app.getPackageManager()).installPackage(doubleShot);
		// The stored weights contain an empty entry between two commas, and parsing it must not
		// stop the launch.
		prefs.edit().putString("ad_type", "n10,,a45,i45").commit();

		AirImageAppActivity viewer = launch();
		AdView adView = viewer.findViewById(R.id.adView);
		// AdView keeps its listener in a private field, so reflection is the only way to see that
		// the viewer set one up.
		Field listener = AdView.class.getDeclaredField("adListener");
		listener.setAccessible(true);
		assertNotNull(listener.get(adView));
		// The in-house web banner stays hidden when the ad view is used.
		assertEquals(View.GONE, viewer.findViewById(R.id.webViewAppAd).getVisibility());
	}

	@Test
	public void installOutsideDataWarnsUntilTheUserSaysNotAgain() {
		// The mutable package info lets the test change the path the viewer reads as the app's
		// install location.
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// A path under /data/app counts as inside the data folder, so no warning appears.
		self.applicationInfo.sourceDir = "/data/app/net.telbeza.AirImageWidget-1.apk";
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A path outside /data/app triggers the warning dialog on the next launch.
		self.applicationInfo.sourceDir = "/mnt/asec/net.telbeza.AirImageWidget-1/pkg.apk";
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button is the do-not-ask-again choice, and it stores no_dialog_appdir.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the click handler's posted work run before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("no_dialog_appdir", false));

		// Clears the last dialog record, so a null afterwards means the third launch showed none,
		// even though the path is still outside the data folder.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
