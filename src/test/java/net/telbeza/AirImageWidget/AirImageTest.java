/*
 * Checks AirImage's helpers for server times, cache URLs, areas and file records against fixed
 * inputs. Robolectric supplies a real Context, so the helpers that read and write the default
 * shared preferences work. The expected server times come from getUpdateTimeServer with a type, a
 * current time and a count of steps back. Those same times then feed the last-update record and
 * the file-record cleanup, so those two tests depend on the steps being right.
 */
package net.telbeza.AirImageWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirImageTest {
	final AirImage ai = new AirImage();

	/**
	 * Turns an ISO-8601 instant into epoch milliseconds, so expected server times can be written
	 * in UTC.
	 */
	static long utc(String s) {
		return Instant.parse(s).toEpochMilli();
	}

	@Test
	public void updateTimesStepBackByLagAndPeriod() {
		long now = utc("2026-12-16T12:37:00Z");
		// From 12:37 UTC, type 1 lands at 12:20. Two steps back gives 12:00, so each type 1 step
		// is ten minutes.
		assertEquals(utc("2026-12-16T12:20:00Z"), ai.getUpdateTimeServer(1, now, 0));
		assertEquals(utc("2026-12-16T12:00:00Z"), ai.getUpdateTimeServer(1, now, 2));
		assertEquals(utc("2026-12-16T11:00:00Z"), ai.getUpdateTimeServer(3, now, 0));
		// Type 0 lands at midnight UTC of the day before now.
		assertEquals(utc("2026-12-15T00:00:00Z"), ai.getUpdateTimeServer(0, now, 0));
		// Type 5, one step back, lands at midnight three days before now.
		assertEquals(utc("2026-12-13T00:00:00Z"), ai.getUpdateTimeServer(5, now, 1));
		// A type outside the known ones gives 0 rather than throwing.
		assertEquals(0, ai.getUpdateTimeServer(6, now, 0));

		Context c = RuntimeEnvironment.getApplication();
		// With no last time stored yet, the type counts as needing an update.
		assertTrue(ai.isNeedUpdate(c, 2));
		ai.setLastUpdateTimes(c, ai.getUpdateTimeServer(2, System.currentTimeMillis(), 0), 2);
		assertFalse(ai.isNeedUpdate(c, 2));
		// The stored date text is getTimeText of the recorded server time, so both sides use the
		// same formatting.
		assertEquals(ai.getTimeText(2, ai.getUpdateTimeServer(2, System.currentTimeMillis(), 0)), ai.getLastUpdateDate(c, 2));
	}

	@Test
	public void cacheServerUrlsNameTheOriginAndTheClip() {
		long noon = utc("2026-12-14T12:00:00Z");
		// Zero clip values leave out x, y, w and h. The extra string goes after the area and
		// before url=.
		assertEquals("http://imgcache.example/img_cashe.php?name=ai_radar&area=pacnorthwest&version=1.0&url=http://radar.weather.gov/Conus/RadarImg/pacnorthwest.gif",
				ai.getCacheServerURL(1, 3, noon, true, true, 0, 0, 0, 0, "&version=1.0"));
		assertEquals("http://imgcache.example/img_cashe.php?name=ai_eisei_wv&area=WCWV&x=10&y=0&w=30&h=40&url=http://www.goes.noaa.gov/GIFS/WCWV.JPG",
				ai.getCacheServerURL(4, 1, noon, true, true, 10, 0, 30, 40, ""));
		// The max/min map has no area, and its origin file name is built from the date of the time
		// passed.
		assertEquals("http://imgcache.example/img_cashe.php?name=ai_kion&url=http://www.nws.noaa.gov/climate/images/national_maps/maxmin_20261214.gif",
				ai.getCacheServerURL(5, 0, noon, true, true, 0, 0, 0, 0, ""));
		// An unknown type yields an empty URL.
		assertEquals("", ai.getCacheServerURL(6, 0, noon, true, true, 0, 0, 0, 0, ""));
	}

	@Test
	public void areasAreClampedAndNamesLineUp() {
		// An area index past the end is clamped to the type's last area, and a negative one to its
		// first.
		assertEquals("HAIR", ai.getArea(2, 9));
		assertEquals("Hawaii", ai.getAreaName(2, 9));
		assertEquals("latest_Small", ai.getArea(1, -3));
		// An unknown type has no area list, so it gets the name noarea.
		assertEquals("noarea", ai.getArea(9, 4));
		assertEquals("Whole", ai.getAreaName(-1, 0));
		assertEquals(13, ai.getAreaNum(1));
	}

	@Test
	public void fileRecordCleanUpDropsOnlyOldRecordsOfTheTypeAndArea() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		File oldA = new File(c.getFilesDir(), "a.gif");
		File oldB = new File(c.getFilesDir(), "b.gif");
		oldA.createNewFile();
		oldB.createNewFile();
		// Records nine and twelve steps back count as old. The one-step record and the area 1
		// record must survive a type 2, area 0 cleanup.
		ai.addFileCheck(c, oldA.getPath(), ai.getUpdateTimeServer(2, now, 9), 2, 0);
		ai.addFileCheck(c, oldB.getPath(), ai.getUpdateTimeServer(2, now, 12), 2, 0);
		ai.addFileCheck(c, "new", ai.getUpdateTimeServer(2, now, 1), 2, 0);
		ai.addFileCheck(c, "otherArea", ai.getUpdateTimeServer(2, now, 9), 2, 1);

		// With false, the cleanup is limited to type 2, area 0. The old files are deleted, and the
		// two kept records are compacted into slots 0 and 1.
		ai.deleteTmpImageFile(c, false, 2, 0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		assertEquals(2, sp.getInt("file_num", 0));
		assertEquals("new", sp.getString("file_path0", null));
		assertEquals("otherArea", sp.getString("file_path1", null));
		assertFalse(oldA.exists() || oldB.exists());

		// With true, the type and area arguments no longer restrict the cleanup, so the old area 1
		// record goes as well.
		ai.deleteTmpImageFile(c, true, 0, 0);
		assertEquals(1, sp.getInt("file_num", 0));
		assertEquals("new", sp.getString("file_path0", null));
	}
}
