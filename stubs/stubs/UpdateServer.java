/*
 * STAND-IN for the update server, for trying the launcher and for the tests; not part of the
 * launcher. A small HTTP file server over a folder on 127.0.0.1 (GET, honouring "Range: bytes=N-"),
 * and, when started from main, the project's own P2PServer over the same folder as the download
 * host's port-8499 service.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

import com.lorrelia.synchronizer.P2PServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(folder, exchange);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8");
		File file = new File(folder, path);
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int offset = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			offset = Math.min(data.length, Integer.parseInt(range.replaceAll("\\D", "")));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (data.length - 1) + "/" + data.length);
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		byte[] body = Arrays.copyOfRange(data, offset, data.length);
		exchange.sendResponseHeaders(range != null && offset > 0 ? 206 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** UpdateServer <folder> [http port, 80 by default] */
	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]).getCanonicalFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(folder, port);
		new P2PServer(folder, (byte) 0);
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/ and peer port 8499");
	}
}
