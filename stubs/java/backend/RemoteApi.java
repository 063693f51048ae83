package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The remote-control service: each user's machines (data rows "machine") and the pushes to them.
 * A push answers 0 when sent, 1 when the MAC is not the user's, 2 when that URL was already
 * pushed to that machine.
 */
class RemoteApi {

	/** Each push kept: mac, type, videotype, playurl, videoname. */
	static final List<String[]> pushes = new ArrayList<String[]>();

	static void register(HttpServer server) {
		server.createContext("/remote/machines", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String user = Backend.params(ex).get("username");
				StringBuilder json = new StringBuilder();
				for (String[] m : Backend.rows("machine")) {
					if (m[0].equals(user))
						json.append(json.length() == 0 ? "" : ",").append("{\"mac\":").append(Backend.quote(m[1]))
								.append(",\"modelnum\":").append(Backend.quote(m[2])).append("}");
				}
				Backend.reply(ex, "[" + json + "]");
			}
		});
		server.createContext("/remote/push", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = Backend.params(ex);
				Backend.reply(ex, String.valueOf(push(p)));
			}
		});
		server.createContext("/remote/pushes", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String mac = Backend.params(ex).get("mac");
				StringBuilder text = new StringBuilder();
				synchronized (pushes) {
					for (String[] push : pushes) {
						if (push[0].equals(mac))
							text.append(String.join("\t", push)).append("\n");
					}
				}
				Backend.reply(ex, text.toString());
			}
		});
	}

	private static int push(Map<String, String> p) {
		boolean owned = false;
		for (String[] m : Backend.rows("machine"))
			owned |= m[0].equals(p.get("username")) && m[1].equals(p.get("mac"));
		if (!owned)
			return 1;
		synchronized (pushes) {
			for (String[] push : pushes) {
				if (push[0].equals(p.get("mac")) && push[3].equals(p.get("playurl")))
					return 2;
			}
			pushes.add(new String[] { p.get("mac"), p.get("type"), p.get("videotype"), p.get("playurl"), p.get("videoname") });
		}
		return 0;
	}
}
