/*
 * Stand-in for the app's content server, which can't be had here: on localhost:8765 (the
 * content_server setting), GET /Session gives a new session id, /ApplicationConfiguration and
 * /ContentList/{cid}?sessionId=ID the XML files of those names in DATA_DIR (401 to a session it
 * did not issue, 404 with no file).
 * Run: java stubs/server/com/talreria/server/ContentServer.java DATA_DIR
 */
package com.talreria.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ContentServer {

	public static void main(String[] args) throws IOException {
		Path dir = Paths.get(args[0]);
		Set<String> sessions = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			byte[] body = new byte[0];
			int status = 404;
			Path file = null;
			if (path.equals("/Session")) {
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				body = id.getBytes("UTF-8");
				status = 200;
			} else if (path.equals("/ApplicationConfiguration")) {
				file = dir.resolve("ApplicationConfiguration.xml");
			} else if (path.startsWith("/ContentList/") && !sessions.contains(query.replaceFirst(".*sessionId=([^&]*).*", "$1"))) {
				status = 401;
			} else if (path.startsWith("/ContentList/")) {
				file = dir.resolve("ContentList").resolve(Paths.get(path).getFileName() + ".xml");
			}
			if (file != null && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				status = 200;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Content server on http://localhost:8765/ serving " + dir.toAbsolutePath());
	}
}
