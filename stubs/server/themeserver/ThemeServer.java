/*
 * Stand-in for the theme server www.themes-host.example, which can't be had here. It serves a
 * folder: /ptcalc_themes.php lists the folder's files, one name a line, and /ptcalc/<name> sends
 * that file's bytes; anything else is 404. The app reaches it through the JVM's proxy settings
 * (http.proxyHost, http.proxyPort), so requests arrive with the full URL and only its path counts.
 *
 * Run: java stubs/server/themeserver/ThemeServer.java <folder> <port>
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ThemeServer implements HttpHandler {
	private final File folder;
	private final HttpServer server;

	public ThemeServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/ptcalc_themes.php")) {
			String[] names = folder.list();
			Arrays.sort(names);
			body = (String.join("\n", names) + "\n").getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/ptcalc/")) {
			File file = new File(folder, path.substring("/ptcalc/".length()));
			if (file.isFile() && file.getParentFile().equals(folder)) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		ThemeServer server = new ThemeServer(new File(args[0]).getAbsoluteFile(), Integer.parseInt(args[1]));
		System.out.println("Theme server on 127.0.0.1:" + server.getPort() + " serving " + args[0]);
	}
}
