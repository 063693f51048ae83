package backend;

/*
 * A plain stand-in for the ad service of the norviVia SDK (not the real service): it answers an
 * ad description for the spaces listed as `ad` rows in backend.data, serves each ad's page (a small
 * HTML made here), a landing page for the ad's link, and counts the impression and click pings.
 *   /ad/get?space=S              the description as JSON, 404 for an unknown space
 *   /ad/file/<fileName>          the ad's page
 *   /ad/impression?space=S, /ad/click?space=S   count one ping
 *   /ad/count?space=S&kind=impression|click     the count so far
 *   /ad/landing?space=S          where a click on the ad leads
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdApi {
	// "kind space" -> pings counted
	private static final Map<String, Integer> counts = new HashMap<String, Integer>();

	static void register(HttpServer server) {
		server.createContext("/ad", AdApi::handle);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = Backend.params(ex);
		String space = p.get("space");
		if (path.equals("/ad/get")) {
			String[] ad = ad(space, 0);
			if (ad == null)
				notFound(ex);
			else
				Backend.reply(ex, description(ad));
		} else if (path.startsWith("/ad/file/")) {
			String[] ad = ad(path.substring("/ad/file/".length()), 2);
			if (ad == null)
				notFound(ex);
			else
				Backend.reply(ex, 200, "text/html;charset=UTF-8", page(ad).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ad/impression") || path.equals("/ad/click")) {
			synchronized (counts) {
				String key = path.substring(4) + " " + space;
				counts.put(key, count(key) + 1);
			}
			Backend.reply(ex, "ok");
		} else if (path.equals("/ad/count")) {
			synchronized (counts) {
				Backend.reply(ex, String.valueOf(count(p.get("kind") + " " + space)));
			}
		} else if (path.equals("/ad/landing")) {
			Backend.reply(ex, 200, "text/html;charset=UTF-8",
					("<html><body>Advertiser of space " + space + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			notFound(ex);
		}
	}

	/** The ad row (space, kind, fileName, link, shareType) whose field `field` is value. */
	private static String[] ad(String value, int field) {
		for (String[] row : Backend.rows("ad"))
			if (row[field].equals(value))
				return row;
		return null;
	}

	private static int count(String key) {
		Integer n = counts.get(key);
		return n == null ? 0 : n;
	}

	private static String description(String[] ad) {
		String ping = Backend.BASE + "/ad/%s?space=" + ad[0];
		return "{\"url\":" + Backend.quote(Backend.BASE + "/ad/file/" + ad[2])
				+ ",\"fileName\":" + Backend.quote(ad[2])
				+ ",\"type\":" + Backend.quote(ad[1])
				+ ",\"scale\":1.0"
				+ ",\"link\":" + Backend.quote(ad[3])
				+ ",\"share\":" + Backend.quote(ad[4])
				+ ",\"impressionUrls\":[" + Backend.quote(String.format(ping, "impression")) + "]"
				+ ",\"clickUrls\":[" + Backend.quote(String.format(ping, "click")) + "]}";
	}

	private static String page(String[] ad) {
		String size = ad[1].equals("banner") ? "height:50px" : "height:100%";
		return "<html><body style=\"margin:0\"><div style=\"" + size
				+ ";background:#3366cc;color:#fff\">Ad of space " + ad[0] + "</div></body></html>";
	}

	private static void notFound(HttpExchange ex) throws IOException {
		Backend.reply(ex, 404, "text/plain;charset=UTF-8", "no such ad".getBytes(StandardCharsets.UTF_8));
	}
}
