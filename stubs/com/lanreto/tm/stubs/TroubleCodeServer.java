package com.lanreto.tm.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the maker's server, on 127.0.0.1 at a free port. The app's addresses stay as they
 * are: the JVM's http.proxyHost and http.proxyPort point its requests here.
 * GET /Pub/kanche?action=obd&code=X answers the rows of stubs/trouble_codes.json whose trouble_code
 * is X, ignoring case; any other path answers the file of that path under the folder given.
 */
public class TroubleCodeServer {
	private final HttpServer mServer;
	private final File mFolder;
	private final JsonArray mRows;

	public TroubleCodeServer(File folder) throws IOException {
		mFolder = folder;
		Reader in = new InputStreamReader(new FileInputStream("stubs/trouble_codes.json"), "UTF-8");
		mRows = JsonParser.parseReader(in).getAsJsonArray();
		in.close();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/Pub/kanche")) {
			String code = query(exchange.getRequestURI().getRawQuery(), "code");
			JsonArray found = new JsonArray();
			for (JsonElement row : mRows) {
				if (row.getAsJsonObject().get("trouble_code").getAsString().equalsIgnoreCase(code)) {
					found.add(row);
				}
			}
			body = found.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		} else {
			File file = new File(mFolder, path);
			if (file.isFile()) {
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

	private static String query(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}
}
