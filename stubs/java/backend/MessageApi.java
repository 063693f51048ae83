package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the short message service (backend replacement, written for the tests and local runs).
 * Requests to /message/receive are Base64 of a flat JSON object naming an "action"; names and texts
 * inside travel GBK-urlencoded, as does the poll's username. Answers of receive and getdetail are
 * Base64 of a JSON array.
 * Messages are seeded from the data file rows `message id type from to content date` (to empty: a
 * broadcast); status 0 unread, 1 read.
 */
public class MessageApi {
	static class Msg {
		long id;
		int type;
		int status;
		String from, to, content, date;
	}

	private static final List<Msg> messages = new ArrayList<Msg>();
	private static long nextId = 1;
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

	static void register(HttpServer server) {
		synchronized (MessageApi.class) {
			messages.clear();
			for (String[] r : Backend.rows("message")) {
				Msg m = new Msg();
				m.id = Long.parseLong(r[0]);
				m.type = Integer.parseInt(r[1]);
				m.from = r[2];
				m.to = r.length > 3 ? r[3] : "";
				m.content = r.length > 4 ? r[4] : "";
				m.date = r.length > 5 ? r[5] : now();
				messages.add(m);
				nextId = Math.max(nextId, m.id + 1);
			}
		}
		server.createContext("/message/receive", MessageApi::receive);
		server.createContext("/message/poll", ex -> Backend.reply(ex,
				poll(gbk(ex.getRequestURI().getRawQuery().replaceFirst("^username=", "")))));
		server.createContext("/message/list", ex -> Backend.reply(ex, list(Backend.params(ex))));
	}

	private static void receive(HttpExchange ex) throws IOException {
		Map<String, String> req = new HashMap<String, String>();
		try {
			String json = new String(Base64.getDecoder().decode(Backend.body(ex).trim()), StandardCharsets.UTF_8);
			Matcher m = FIELD.matcher(json);
			while (m.find()) req.put(m.group(1), m.group(2));
		} catch (IllegalArgumentException e) {
			Backend.reply(ex, "error");
			return;
		}
		String action = req.get("action");
		String answer;
		if ("receive".equals(action)) {
			answer = wrap(summary(gbk(req.get("fromuser")), num(req.get("sysmessageid"))));
		} else if ("getdetail".equals(action)) {
			answer = wrap(detail(gbk(req.get("fromuser")), gbk(req.get("touser")), num(req.get("lastmessageid"))));
		} else if ("reply".equals(action)) {
			answer = reply(gbk(req.get("fromuser")), gbk(req.get("touser")), gbk(req.get("message")), (int) num(req.get("type")));
		} else if ("del".equals(action)) {
			answer = delete(req.get("messageids"));
		} else {
			answer = "error";
		}
		Backend.reply(ex, answer);
	}

	/** One row per sender and type of the messages to user, and of the broadcasts after sysmessageid. */
	private static synchronized String summary(String user, long sysmessageid) {
		Map<String, int[]> rows = new LinkedHashMap<String, int[]>();
		for (Msg m : messages) {
			boolean mine = m.to.equals(user) && !user.isEmpty();
			boolean broadcast = m.to.isEmpty() && m.id > sysmessageid;
			if (!mine && !broadcast) continue;
			int[] c = rows.computeIfAbsent(m.type + "\t" + m.from, k -> new int[2]);
			c[0]++;
			if (m.status == 0) c[1]++;
		}
		StringBuilder sb = new StringBuilder("[");
		for (Map.Entry<String, int[]> e : rows.entrySet()) {
			String[] k = e.getKey().split("\t", 2);
			if (sb.length() > 1) sb.append(',');
			sb.append("{\"fromUser\":\"").append(enc(k[1])).append("\",\"type\":").append(k[0])
					.append(",\"messageCount\":").append(e.getValue()[0])
					.append(",\"unreadMessageCount\":").append(e.getValue()[1]).append('}');
		}
		return sb.append(']').toString();
	}

	/**
	 * The messages between fromuser and touser both ways (and fromuser's broadcasts) after lastid;
	 * marks read those that touser, the asking user, receives.
	 */
	private static synchronized String detail(String from, String to, long lastid) {
		StringBuilder sb = new StringBuilder("[");
		for (Msg m : messages) {
			boolean received = m.from.equals(from) && (m.to.equals(to) || m.to.isEmpty());
			if (m.id <= lastid || !received && !(m.from.equals(to) && m.to.equals(from))) continue;
			if (sb.length() > 1) sb.append(',');
			sb.append("{\"id\":").append(m.id).append(",\"type\":").append(m.type)
					.append(",\"createTime\":").append(Backend.quote(m.date)).append(",\"message\":\"").append(enc(m.content))
					.append("\",\"fromUser\":\"").append(enc(m.from)).append("\",\"toUser\":\"").append(enc(m.to))
					.append("\",\"status\":").append(m.status).append('}');
			if (received) m.status = 1;
		}
		return sb.append(']').toString();
	}

	private static synchronized String reply(String from, String to, String content, int type) {
		if (from.isEmpty() || to.isEmpty() || content.trim().isEmpty()) return "error";
		Msg m = new Msg();
		m.id = nextId++;
		m.type = type;
		m.from = from;
		m.to = to;
		m.content = content;
		m.date = now();
		messages.add(m);
		return "ok";
	}

	/** ids: "5;9;" */
	private static synchronized String delete(String ids) {
		if (ids == null) return "error";
		List<Long> del = new ArrayList<Long>();
		for (String id : ids.split(";")) {
			if (!id.trim().isEmpty()) del.add(num(id));
		}
		messages.removeIf(m -> del.contains(m.id));
		return "ok";
	}

	/** "unread|lastBroadcastId": the user's unread messages and the highest broadcast id; "0" when nothing. */
	static synchronized String poll(String user) {
		int unread = 0;
		long broadcast = 0;
		for (Msg m : messages) {
			if (user != null && m.to.equals(user) && m.status == 0) unread++;
			if (m.to.isEmpty()) broadcast = Math.max(broadcast, m.id);
		}
		if (unread == 0 && broadcast == 0) return "0";
		return unread + "|" + broadcast;
	}

	/** For tests: "id type from to status content" lines, filtered by touser and/or from. */
	private static synchronized String list(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (Msg m : messages) {
			if (p.get("touser") != null && !p.get("touser").equals(m.to)) continue;
			if (p.get("from") != null && !p.get("from").equals(m.from)) continue;
			sb.append(m.id).append('\t').append(m.type).append('\t').append(m.from).append('\t').append(m.to)
					.append('\t').append(m.status).append('\t').append(m.content).append('\n');
		}
		return sb.toString();
	}

	private static String wrap(String json) {
		return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	private static String gbk(String s) {
		if (s == null) return "";
		try {
			return URLDecoder.decode(s, "GBK");
		} catch (Exception e) {
			return s;
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "GBK");
		} catch (Exception e) {
			return s;
		}
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
