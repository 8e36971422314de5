/*
 * A plain stand-in of the SDK's ad servers (config, log, pop-up, feed, HS and
 * banner ads, the third party, reports, the app-check upload, app_verify), for
 * runs and tests on this machine. It is not the real service: it answers each
 * request with the file named by its path, found under the answer folders in
 * turn (for a requestJson post, <path>/<locationID> first; a path with no file
 * of its own takes the nearest parent's), and records every request. app_verify
 * is always refused. It takes plain and proxy-form requests alike.
 *
 * Run alone: java stubs/AdServerStub.java [port [answer folder ...]]
 * (port 80 and stubs/answers by default).
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AdServerStub {

	/** The SDK's key for Utils.getRequestBody. */
	public static final String REQUEST_KEY = "YOUR_DES_KEY";

	private static final Pattern LOCATION_ID = Pattern.compile("\"locationID\":\"([^\"]*)\"");

	public static class Request {
		public final String method;
		public final String url;
		public final String body;

		Request(String method, String url, String body) {
			this.method = method;
			this.url = url;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + url + " " + body;
		}
	}

	private final Path[] answerFolders;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();

	public AdServerStub(Path... answerFolders) {
		this.answerFolders = answerFolders;
	}

	public AdServerStub start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "ad-server stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	/** Every request so far, oldest first; a test may clear it. */
	public List<Request> requests() {
		return requests;
	}

	private void serve(Socket client) {
		try (Socket connection = client) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			String host = null;
			int length = 0;
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				String name = header.substring(0, header.indexOf(':')).trim();
				String value = header.substring(header.indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("Host")) {
					host = value;
				} else if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				}
			}
			String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			URI uri = URI.create(requestLine[1]);
			String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
			Request request = new Request(requestLine[0],
					"http://" + (uri.getHost() != null ? uri.getHost() : host) + uri.getRawPath() + query, body);
			requests.add(request);
			System.out.println(request);

			boolean verify = uri.getPath().endsWith("/app_verify");
			Path answer = verify ? null : find(uri.getPath(), locationId(body));
			byte[] content = answer == null ? new byte[0] : Files.readAllBytes(answer);
			String name = answer == null ? "" : answer.getFileName().toString();
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain;charset=utf-8";
			String status = answer != null ? "200 OK" : verify ? "403 Forbidden" : "404 Not Found";
			OutputStream out = connection.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}

	private Path find(String path, String locationId) {
		if (locationId != null) {
			path = path + "/" + locationId;
		}
		for (; path.length() > 1; path = path.substring(0, path.lastIndexOf('/'))) {
			for (Path folder : answerFolders) {
				Path file = folder.resolve(path.substring(1)).normalize();
				if (file.startsWith(folder) && Files.isRegularFile(file)) {
					return file;
				}
			}
		}
		return null;
	}

	/** The locationID of a requestJson post in the SDK's request encryption, or null. */
	static String locationId(String body) {
		try {
			Matcher matcher = LOCATION_ID.matcher(decrypt(requestJson(body), REQUEST_KEY));
			return matcher.find() ? matcher.group(1) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The hex text of a requestJson=... form body. */
	public static String requestJson(String body) throws Exception {
		return URLDecoder.decode(body.substring(body.indexOf("requestJson=") + "requestJson=".length()), "UTF-8");
	}

	/** Reads the SDK's DES-encrypted hex request bodies. */
	public static String decrypt(String hex, String key) throws Exception {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return new String(cipher.doFinal(bytes), "UTF-8");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path[] folders = new Path[Math.max(1, args.length - 1)];
		folders[0] = Paths.get("stubs/answers");
		for (int i = 1; i < args.length; i++) {
			folders[i - 1] = Paths.get(args[i]);
		}
		for (int i = 0; i < folders.length; i++) {
			folders[i] = folders[i].toAbsolutePath().normalize();
		}
		new AdServerStub(folders).start(port);
		System.out.println("ad-server stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
