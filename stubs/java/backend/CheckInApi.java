package backend;

/*
 * Stand-in for the check-in service the app calls (not the product's service): keeps the
 * check-ins posted to /checkin/add in memory per asset and item, and lists them newest first,
 * paged by start and rows, at /checkin/list.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInApi {
	// status codes the client reads (CheckInActivity): 0 done, 1 failed, 3 unknown user
	static final String SUCC = "0";
	static final String FAIL = "1";
	static final String UNKNOWNUSERNAME = "3";

	// "assetid_itemid" -> check-ins, newest first; each is {username, createtime, text_comments}
	private static final Map<String, List<String[]>> checkins = new HashMap<String, List<String[]>>();

	static void register(HttpServer server) {
		server.createContext("/checkin/add", CheckInApi::add);
		server.createContext("/checkin/list", CheckInApi::list);
	}

	static void add(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = Backend.params(ex);
		long assetid = number(p.get("assetid"), -1);
		long itemid = number(p.get("itemid"), 0);
		String username = p.get("username");
		if (assetid < 0 || itemid < 0) {
			Backend.reply(ex, FAIL);
			return;
		}
		if (username == null || username.trim().length() == 0) {
			Backend.reply(ex, UNKNOWNUSERNAME);
			return;
		}
		String text = p.get("text_comments") == null ? "" : p.get("text_comments");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (checkins) {
			List<String[]> list = checkins.get(assetid + "_" + itemid);
			if (list == null) {
				list = new ArrayList<String[]>();
				checkins.put(assetid + "_" + itemid, list);
			}
			list.add(0, new String[] { username.trim(), time, text });
		}
		Backend.reply(ex, SUCC);
	}

	static void list(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = Backend.params(ex);
		String key = number(p.get("assetid"), -1) + "_" + number(p.get("itemid"), 0);
		long start = Math.max(0, number(p.get("start"), 0));
		// the client drops everything after "start=" when it pages, so rows may be missing
		long rows = number(p.get("rows"), 20);
		if (rows < 1)
			rows = 20;
		StringBuilder json = new StringBuilder("{\"signList\":[");
		synchronized (checkins) {
			List<String[]> list = checkins.get(key);
			int n = list == null ? 0 : list.size();
			for (long i = start; i < n && i < start + rows; i++) {
				String[] c = list.get((int) i);
				if (i > start)
					json.append(',');
				json.append("{\"username\":").append(Backend.quote(c[0]))
						.append(",\"createtime\":").append(Backend.quote(c[1]))
						.append(",\"text_comments\":").append(Backend.quote(c[2])).append('}');
			}
		}
		json.append("]}");
		Backend.reply(ex, json.toString());
	}

	private static long number(String s, long def) {
		try {
			return s == null || s.trim().length() == 0 ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
