/*
 * Stand-in for the ad-config server that ResourceUtil.loadDefault asks, which cannot be had here.
 * An HTTP server on 127.0.0.1 that answers GET /adupdate with the JSON config file it is given, as it is.
 * Point the library at it with Java's HTTP proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Start: java stubs/AdConfigServer.java PORT CONFIG.json
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdConfigServer {

	public static HttpServer start(int port, Path config) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/adupdate", exchange -> {
			byte[] body = Files.readAllBytes(config);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("ad-config stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}
