/*
 * Registers the /video handlers, each answering from the data rows read through Backend: an
 * asset's JSON with its play URLs, the asset keys of a type with their count, and the URL list of
 * a referer. An unknown asset key or referer gets an empty 404. The media paths answer with the
 * text "media " plus the path, the page path with that path in HTML, and the redirect path with a
 * 302 to the media path.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The video service: asset details with their play URLs (data rows "asset" and "playurl"), asset
 * keys by type, fresh play URLs of a page (rows "referer"), the media files themselves (mp4 and
 * flv), one path answering with a redirect to them, and the web pages.
 */
class VideoApi {

	static void register(HttpServer server) {
		server.createContext("/video/asset", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String key = Backend.params(ex).get("key");
				for (String[] a : Backend.rows("asset")) {
					if (a[0].equals(key)) {
						Backend.reply(ex, asset(a));
						return;
					}
				}
				Backend.reply(ex, 404, "text/plain", new byte[0]);
			}
		});
		server.createContext("/video/keys", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String type = Backend.params(ex).get("type");
				StringBuilder keys = new StringBuilder();
				int count = 0;
				for (String[] a : Backend.rows("asset")) {
					if (a[1].equals(type)) {
						keys.append(count++ == 0 ? "" : ",").append("{\"assetkey\":").append(Backend.quote(a[0])).append("}");
					}
				}
				Backend.reply(ex, "{\"data\":[" + keys + "],\"totalCount\":" + count + "}");
			}
		});
		server.createContext("/video/refresh", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String referer = Backend.params(ex).get("referer");
				for (String[] r : Backend.rows("referer")) {
					if (r[0].equals(referer)) {
						StringBuilder urls = new StringBuilder();
						for (int i = 1; i < r.length; i++)
							urls.append(i == 1 ? "" : ",").append(Backend.quote(r[i]));
						Backend.reply(ex, "{\"urls\":[" + urls + "]}");
						return;
					}
				}
				Backend.reply(ex, 404, "text/plain", new byte[0]);
			}
		});
		HttpHandler media = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				Backend.reply(ex, 200, path.endsWith(".flv") ? "video/x-flv" : "video/mp4",
						("media " + path).getBytes(StandardCharsets.UTF_8));
			}
		};
		server.createContext("/video/media/", media);
		server.createContext("/video/flv/", media);
		server.createContext("/video/page/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String page = "<html><body>" + ex.getRequestURI().getPath() + "</body></html>";
				Backend.reply(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/video/redirect/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().substring("/video/redirect/".length());
				ex.getResponseHeaders().set("Location", Backend.BASE + "/video/media/" + name);
				Backend.reply(ex, 302, "text/plain", new byte[0]);
			}
		});
	}

	/**
	 * The asset row as JSON; its key "assetId_itemId" gives both ids.
	 */
	private static String asset(String[] a) {
		String[] ids = a[0].split("_");
		StringBuilder urls = new StringBuilder();
		for (String[] u : Backend.rows("playurl")) {
			if (u[0].equals(a[0]))
				urls.append(urls.length() == 0 ? "" : ",").append("{\"resourcecode\":").append(Backend.quote(u[1]))
						.append(",\"hd\":").append(u[2]).append(",\"url\":").append(Backend.quote(u[3])).append("}");
		}
		return "{\"assetId\":" + ids[0] + ",\"itemId\":" + ids[1] + ",\"assetType\":" + Backend.quote(a[1])
				+ ",\"assetName\":" + Backend.quote(a[2]) + ",\"assetCode\":" + Backend.quote(a[3])
				+ ",\"imageUrl\":" + Backend.quote(a[4]) + ",\"showTime\":" + Backend.quote(a[5])
				+ ",\"assetIdX\":" + a[6] + ",\"playUrls\":[" + urls + "]}";
	}
}
