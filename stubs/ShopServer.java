/*
 * Stand-in for the shop's server, which can't be had here: a small working replacement written
 * from the app's calls, on the JDK's HTTP server. It answers list, search and savesearch from
 * the products in stubs/products.txt, and serves stubs/images/ under images/.
 * Run from the project's folder: java stubs/ShopServer.java [port]   (port 8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopServer {

	static final File folder = new File("stubs");

	// Every saved search, as "term for user U at location L"
	public static final List<String> saved = new ArrayList<String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop server stand-in on http://localhost:"
				+ server.getAddress().getPort() + "/");
	}

	// Starts the server on this machine; port 0 takes a free one
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/list", exchange -> {
			Map<String, String> params = params(exchange);
			reply(exchange, products(params.get("sq"), params.get("locationid"), null));
		});
		server.createContext("/search", exchange -> {
			Map<String, String> params = params(exchange);
			String term = params.getOrDefault("search", "");
			reply(exchange, term.isEmpty()
					? "{\"status\":\"failure\",\"msg\":\"Please type what you are looking for\"}"
					: products(null, params.get("userlocation"), term.toLowerCase()));
		});
		server.createContext("/savesearch", exchange -> {
			Map<String, String> params = params(exchange);
			String term = params.getOrDefault("search", "");
			if (term.isEmpty()) {
				reply(exchange, "{\"status\":\"failure\",\"message\":\"Nothing to save\"}");
				return;
			}
			String entry = term + " for user " + params.get("user") + " at location "
					+ params.get("location");
			synchronized (saved) {
				saved.add(entry);
			}
			System.out.println("Saved search: " + entry);
			reply(exchange, "{\"status\":\"success\",\"message\":\"Search saved\"}");
		});
		server.createContext("/images/", exchange -> {
			File images = new File(folder, "images");
			File image = new File(images, exchange.getRequestURI().getPath().substring(8));
			if (!image.isFile() || !images.equals(image.getParentFile())) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			send(exchange, "image/png", Files.readAllBytes(image.toPath()));
		});
		server.start();
		return server;
	}

	// The query's and the form body's parameters alike
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty()) {
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	// The products of a category (when given) at a location whose name or description holds the
	// term (when given)
	static String products(String category, String location, String term) throws IOException {
		StringBuilder json = new StringBuilder("{\"status\":\"success\",\"products\":[");
		String[] keys = { "productid", "productname", "productimage", "productdescription",
				"productprice", "productcode" };
		for (String line : Files.readAllLines(new File(folder, "products.txt").toPath())) {
			String[] p = line.split("\t", -1);
			if (line.startsWith("#") || p.length < 8 || !p[7].equals(location)
					|| (category != null && !p[6].equals(category))
					|| (term != null && !(p[1] + "\n" + p[3]).toLowerCase().contains(term))) {
				continue;
			}
			json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
			for (int i = 0; i < keys.length; i++) {
				json.append(i == 0 ? "" : ",").append('"').append(keys[i]).append("\":\"")
						.append(p[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	static void reply(HttpExchange exchange, String json) throws IOException {
		send(exchange, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
