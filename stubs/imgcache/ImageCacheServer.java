// Stand-in for the image cache server (img_cashe.php) that the app fetches every image through.
// Neither that server nor the origin servers behind it can be reached here, so this small program
// serves each origin image from a local folder (the file named like the origin address's last path
// segment), clipped for real to x, y, w, h when they are given.
// Run: java stubs/imgcache/ImageCacheServer.java FOLDER [X-Ad-type value]
package imgcache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageCacheServer {
	/** Listens on 127.0.0.1 port 80; the X-Ad-type header is sent only when adType is given. */
	public static HttpServer start(File folder, String adType) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/img_cashe.php", exchange -> {
			try {
				serve(exchange, folder, adType);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:80/img_cashe.php");
	}

	static void serve(HttpExchange exchange, File folder, String adType) throws IOException {
		// The origin address is sent unencoded as the last parameter before "&dummy".
		String query = exchange.getRequestURI().getRawQuery();
		int iUrl = query == null ? -1 : query.indexOf("&url=");
		if (iUrl < 0) {
			reply(exchange, 400, "no url".getBytes(), "text/plain");
			return;
		}
		int iDummy = query.indexOf("&dummy=", iUrl);
		String origin = query.substring(iUrl + 5, iDummy < 0 ? query.length() : iDummy);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.substring(0, iUrl).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String name = origin.substring(origin.lastIndexOf('/') + 1);
		File file = new File(folder, name);
		if (name.isEmpty() || !file.isFile()) {
			reply(exchange, 404, ("not found: " + name).getBytes(), "text/plain");
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String format = ext.equals("jpg") ? "jpeg" : ext;
		if (adType != null)
			exchange.getResponseHeaders().add("X-Ad-type", adType);
		if (!params.containsKey("x")) {
			reply(exchange, 200, Files.readAllBytes(file.toPath()), "image/" + format);
			return;
		}
		BufferedImage image = ImageIO.read(file);
		int x = Math.max(0, Integer.parseInt(params.get("x")));
		int y = Math.max(0, Integer.parseInt(params.get("y")));
		int right = Math.min(image.getWidth(), Integer.parseInt(params.get("x")) + Integer.parseInt(params.get("w")));
		int bottom = Math.min(image.getHeight(), Integer.parseInt(params.get("y")) + Integer.parseInt(params.get("h")));
		if (right <= x || bottom <= y) {
			reply(exchange, 400, "empty clip".getBytes(), "text/plain");
			return;
		}
		// JPEG keeps no alpha, so the clip is copied into an RGB image.
		BufferedImage clip = new BufferedImage(right - x, bottom - y, BufferedImage.TYPE_INT_RGB);
		clip.getGraphics().drawImage(image.getSubimage(x, y, right - x, bottom - y), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(clip, format, out);
		reply(exchange, 200, out.toByteArray(), "image/" + format);
	}

	static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
