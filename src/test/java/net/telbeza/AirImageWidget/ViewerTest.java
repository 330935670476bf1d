package net.telbeza.AirImageWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public ImageServerRule server = new ImageServerRule(null);

	@Test
	public void launcherFetchesCachesAndShowsTheNewestImage() throws Exception {
		server.origin("national_forecast.jpg", 1);
		ActivityController<AirImageAppActivity> controller = Robolectric.buildActivity(AirImageAppActivity.class).setup();
		AirImageAppActivity activity = controller.get();
		assertEquals(6, ((Spinner) activity.findViewById(R.id.spinnerImageType)).getCount());
		File cached = new File(activity.getFilesDir(), "0_0/national_forecast.jpg");
		ScalableView view = activity.findViewById(R.id.imageViewMap);
		ImageServerRule.waitFor(() -> view.getDrawable() != null);
		assertTrue(cached.length() > 10000);
		assertEquals(400, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		AirImage ai = new AirImage();
		assertEquals(ai.getTimeText(0, ai.getUpdateTimeServer(0, System.currentTimeMillis(), 0)),
				((TextView) activity.findViewById(R.id.textViewTime)).getText().toString());
	}
}
