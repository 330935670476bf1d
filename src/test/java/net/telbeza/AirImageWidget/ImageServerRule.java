package net.telbeza.AirImageWidget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import imgcache.ImageCacheServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** Runs the image cache stand-in on a folder of origin images that the test makes. */
public class ImageServerRule extends ExternalResource {
	final TemporaryFolder folder = new TemporaryFolder();
	final String adType;
	ImageCacheServer server;

	ImageServerRule(String adType) {
		this.adType = adType;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		server = new ImageCacheServer(folder.getRoot(), adType);
	}

	@Override
	protected void after() {
		try {
			server.close();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		folder.delete();
	}

	/** Writes a noisy origin image (well over 10,000 bytes) whose pixels come from the seed. */
	File origin(String name, int seed) throws Exception {
		BufferedImage image = noise(400, 300, seed);
		File file = new File(folder.getRoot(), name);
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		ImageIO.write(image, ext.equals("jpg") ? "jpeg" : ext, file);
		return file;
	}

	static BufferedImage noise(int w, int h, int seed) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(seed);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, random.nextInt(0x1000000));
		return image;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 1000)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
