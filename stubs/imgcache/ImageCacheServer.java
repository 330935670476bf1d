// Stand-in for the image cache server (img_cashe.php) that the app fetches every image through.
// Neither that server nor the origin servers behind it can be reached here, so this small program
// serves each origin image from a local folder (the file named like the origin address's last path
// segment), clipped for real to x, y, w, h when they are given.
// Run: java stubs/imgcache/ImageCacheServer.java FOLDER [X-Ad-type value]
package imgcache;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageCacheServer implements Closeable {
	final File folder;
	final String adType;
	final ServerSocket socket;

	/** Listens on 127.0.0.1 port 80; the X-Ad-type header is sent only when adType is given. */
	public ImageCacheServer(File folder, String adType) throws IOException {
		this.folder = folder;
		this.adType = adType;
		socket = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::acceptLoop, "ImageCacheServer");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws IOException {
		new ImageCacheServer(new File(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:80/img_cashe.php");
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			return;
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	void acceptLoop() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String requestLine = in.readLine();
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					// The request headers are not needed.
				}
				if (requestLine != null)
					serve(requestLine.split(" ")[1], client.getOutputStream());
			} catch (IOException | RuntimeException e) {
				// A bad request or an unreadable image ends only that connection.
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	void serve(String target, OutputStream out) throws IOException {
		// The origin address is sent unencoded as the last parameter before "&dummy".
		int iQuery = target.indexOf('?');
		String query = iQuery < 0 ? "" : target.substring(iQuery + 1);
		int iUrl = query.indexOf("&url=");
		if (!target.startsWith("/img_cashe.php") || iUrl < 0) {
			reply(out, "400 Bad Request", "no url".getBytes(), "text/plain");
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
			reply(out, "404 Not Found", ("not found: " + name).getBytes(), "text/plain");
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String format = ext.equals("jpg") ? "jpeg" : ext;
		if (!params.containsKey("x")) {
			reply(out, "200 OK", Files.readAllBytes(file.toPath()), "image/" + format);
			return;
		}
		BufferedImage image = ImageIO.read(file);
		int left = Integer.parseInt(params.get("x")), top = Integer.parseInt(params.get("y"));
		int x = Math.max(0, left), y = Math.max(0, top);
		int right = Math.min(image.getWidth(), left + Integer.parseInt(params.get("w")));
		int bottom = Math.min(image.getHeight(), top + Integer.parseInt(params.get("h")));
		if (right <= x || bottom <= y) {
			reply(out, "400 Bad Request", "empty clip".getBytes(), "text/plain");
			return;
		}
		// JPEG keeps no alpha, so the clip is copied into an RGB image.
		BufferedImage clip = new BufferedImage(right - x, bottom - y, BufferedImage.TYPE_INT_RGB);
		clip.getGraphics().drawImage(image.getSubimage(x, y, right - x, bottom - y), 0, 0, null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ImageIO.write(clip, format, body);
		reply(out, "200 OK", body.toByteArray(), "image/" + format);
	}

	void reply(OutputStream out, String status, byte[] body, String type) throws IOException {
		// The app matches the header name "X-Ad-type" exactly, so it is written as is.
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ (adType != null ? "\r\nX-Ad-type: " + adType : "") + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
