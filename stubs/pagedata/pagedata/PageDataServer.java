/*
 * Stand-in for the page-data service that the app reads through JSONParser (page details, page
 * feeds) and whose pictures it downloads; that service can't be reached here. It serves, on
 * 127.0.0.1, the pages of a JSON data file, read again on every request so that an edit to the
 * file adds posts while it runs:
 *   {"pages": [{"id", "username", "name", "category", "picture": a file name,
 *               "entries": [{"id", "title", "content", "alternate"}]}]}
 * Files that the data file names are served from the data file's folder.
 */
package pagedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageDataServer {
	private final HttpServer server;
	private final File dataFile;

	/** Starts serving dataFile on 127.0.0.1 at port, or at any free port for 0. */
	public PageDataServer(File dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address that the paths below start from, ending with '/'. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
			JSONArray pages = new JSONObject(text).getJSONArray("pages");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("/feeds/page.php")) {
				JSONObject page = find(pages, "id", query.get("id"));
				if (page == null)
					send(exchange, 404, error("Unknown page id"));
				else
					send(exchange, 200, new JSONObject().put("entries", page.has("entries") ? page.getJSONArray("entries") : new JSONArray()));
			} else if (path.matches("/[^/]+/")) {
				JSONObject page = find(pages, "username", path.substring(1, path.length() - 1));
				if (page == null)
					send(exchange, 404, error("Unknown page"));
				else
					send(exchange, 200, details(page, query.get("fields")));
			} else {
				String name = path.substring(1);
				File file = new File(dataFile.getParentFile(), name);
				if (!name.isEmpty() && text.contains(name) && file.isFile())
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				else
					send(exchange, 404, error("No such file"));
			}
		} catch (Exception e) {
			send(exchange, 500, error(e.toString()));
		}
	}

	/** The page's id and each of the asked fields, the picture as picture.data.url. */
	private JSONObject details(JSONObject page, String fields) throws Exception {
		JSONObject answer = new JSONObject().put("id", page.getString("id"));
		for (String field : (fields == null ? "" : fields).split(",")) {
			if (field.equals("picture"))
				answer.put("picture", new JSONObject().put("data", new JSONObject().put("url", url() + page.getString("picture"))));
			else if (page.has(field) && !field.equals("entries"))
				answer.put(field, page.get(field));
		}
		return answer;
	}

	private static JSONObject find(JSONArray pages, String key, String value) throws Exception {
		for (int i = 0; i < pages.length(); i++) {
			if (pages.getJSONObject(i).getString(key).equalsIgnoreCase(value))
				return pages.getJSONObject(i);
		}
		return null;
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int at = pair.indexOf('=');
				if (at > 0)
					values.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static byte[] error(String message) {
		return ("{\"error\":{\"message\":" + JSONObject.quote(message) + "}}").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
