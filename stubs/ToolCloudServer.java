/*
 * Stand-in for the cloud server at tool-cloud.example, which cannot be had here.
 * It answers from DATA_DIR what the program asks:
 *   /system/api/?key=K&module=projects|structure|object&...: the projects of key K, the folders in DATA_DIR/projects/K/;
 *   any other path: the file under DATA_DIR (the version file and the update under ide4gr/).
 * Run: java stubs/ToolCloudServer.java PORT DATA_DIR (PORT 0 takes a free one; the port is printed),
 * then start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ToolCloudServer {
	public static void main(String[] args) throws IOException {
		Path dataDir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/system/api/")) {
					api(exchange, dataDir);
				} else {
					send(exchange, dataDir.resolve(path.substring(1)));
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static void api(HttpExchange exchange, Path dataDir) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String key = query.getOrDefault("key", "");
		Path keyDir = dataDir.resolve("projects").resolve(key);
		if (key.isEmpty() || !Files.isDirectory(keyDir)) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		String module = query.get("module");
		Path folder = keyDir.resolve(query.getOrDefault("project", "") + query.getOrDefault("path", ""));
		if (module.equals("projects")) {
			json(exchange, "projects", Files.list(keyDir).filter(Files::isDirectory), entry -> "{\"name\":\"" + entry.getFileName() + "\"}");
		} else if (module.equals("structure")) {
			json(exchange, "structure", Files.list(folder),
					entry -> "{\"name\":\"" + entry.getFileName() + "\",\"type\":\"" + (Files.isDirectory(entry) ? 1 : 2) + "\"}");
		} else {
			send(exchange, folder.resolve(query.get("name")));
		}
	}

	static void json(HttpExchange exchange, String name, Stream<Path> entries, Function<Path, String> item) throws IOException {
		byte[] body = ("{\"" + name + "\":[" + entries.sorted().map(item).collect(Collectors.joining(",")) + "]}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	static void send(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long size = Files.size(file);
		exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
		Files.copy(file, exchange.getResponseBody());
	}
}
