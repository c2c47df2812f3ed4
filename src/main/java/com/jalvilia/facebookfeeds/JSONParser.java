/*
 * Fetches a URL with a plain GET and parses the whole body into a JSONObject. Any failure along
 * the way, including a non-2xx status or a body that is not a JSON object, is logged and returns
 * null.
 */
package com.jalvilia.facebookfeeds;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads a JSON object from an address with an HTTP GET. Returns null when the request fails, the
 * answer is not 2xx or its body is not a JSON object.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 /
			// 100 is 4 and returns null.
			if (connection.getResponseCode() / 100 != 2)
				return null;
			// The \\A delimiter makes next() return the whole stream as one token. An empty body
			// yields no token and becomes "", which the JSONObject constructor rejects, so the
			// catch returns null.
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String body = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return new JSONObject(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
