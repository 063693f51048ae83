/*
 * Backend replacement, user part: sign-in and share bindings (/user) and the weibo stand-in for
 * Sina and QQ (/weibo), which the app's SinaWeiboService and the qq.QQWeibo stand-in talk to.
 * Users are the data file's `user` rows, weibo accounts its `weibo` rows (type 1 Sina, 2 QQ,
 * name, password); bindings, tokens, statuses and follows are kept in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserApi {

	/** Bindings: type, share name, share user, share password, the app user, the weibo account. */
	private static final List<String[]> bindings = new ArrayList<String[]>();

	/** Statuses (type, account, text, image) and follows (type, account, followed account). */
	private static final List<String[]> statuses = new ArrayList<String[]>();
	private static final List<String[]> follows = new ArrayList<String[]>();

	/** QQ request tokens: token -> {account, verifier} once authorized, {} before. */
	private static final Map<String, String[]> requestTokens = new HashMap<String, String[]>();

	/** QQ access tokens: token -> {secret, account}. */
	private static final Map<String, String[]> accessTokens = new HashMap<String, String[]>();

	private static int counter;

	static void register(HttpServer server) {
		server.createContext("/user/login", ex -> {
			Map<String, String> p = Backend.params(ex);
			Backend.reply(ex, known("user", p.get("username"), p.get("password")) ? "1" : "0");
		});
		server.createContext("/user/bindings", ex -> {
			String user = Backend.params(ex).get("username");
			StringBuilder lines = new StringBuilder();
			synchronized (UserApi.class) {
				for (String[] b : bindings)
					if (b[4].equals(user))
						lines.append(String.join("\t", b[0], b[1], b[2], b[3])).append('\n');
			}
			Backend.reply(ex, lines.toString());
		});
		server.createContext("/user/bind", ex -> Backend.reply(ex, bind(Backend.params(ex))));
		server.createContext("/user/unbind", ex -> {
			Map<String, String> p = Backend.params(ex);
			synchronized (UserApi.class) {
				boolean removed = bindings.removeIf(b -> b[4].equals(p.get("username")) && b[0].equals(p.get("type")));
				Backend.reply(ex, removed ? "1" : "0");
			}
		});

		server.createContext("/weibo/sina/login", ex -> {
			Map<String, String> p = Backend.params(ex);
			Backend.reply(ex, known("weibo", "1", p.get("name"), p.get("password")) ? p.get("name") : "");
		});
		server.createContext("/weibo/sina/update", ex -> {
			Map<String, String> p = Backend.params(ex);
			String pic = p.get("pic");
			Backend.reply(ex, known("weibo", "1", p.get("name"), p.get("password"))
					? record(statuses, "1", p.get("name"), p.get("status"), pic == null ? "" : pic) : "");
		});
		server.createContext("/weibo/sina/follow", ex -> {
			Map<String, String> p = Backend.params(ex);
			boolean ok = known("weibo", "1", p.get("name"), p.get("password"));
			if (ok)
				record(follows, "1", p.get("name"), p.get("target"));
			Backend.reply(ex, ok ? "ok" : "");
		});

		server.createContext("/weibo/qq/request_token", ex -> {
			if (Backend.params(ex).getOrDefault("oauth_consumer_key", "").isEmpty()) {
				Backend.reply(ex, "");
				return;
			}
			synchronized (UserApi.class) {
				String token = "rt" + (++counter);
				requestTokens.put(token, new String[0]);
				Backend.reply(ex, "oauth_token=" + token + "&oauth_token_secret=rs" + counter);
			}
		});
		server.createContext("/weibo/qq/authorize", UserApi::authorize);
		server.createContext("/weibo/qq/authorized", ex -> page(ex, "<p>授权成功</p>"));
		server.createContext("/weibo/qq/access_token", ex -> {
			Map<String, String> p = Backend.params(ex);
			synchronized (UserApi.class) {
				String[] authorized = requestTokens.get(p.get("oauth_token"));
				if (authorized == null || authorized.length == 0 || !authorized[1].equals(p.get("oauth_verifier"))) {
					Backend.reply(ex, "");
					return;
				}
				requestTokens.remove(p.get("oauth_token"));
				String token = "at" + (++counter), secret = "as" + counter;
				accessTokens.put(token, new String[] { secret, authorized[0] });
				Backend.reply(ex, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&name=" + authorized[0]);
			}
		});
		server.createContext("/weibo/qq/publish", ex -> {
			byte[] image = ex.getRequestBody().readAllBytes();
			Map<String, String> p = Backend.params(ex);
			String account = qqAccount(p.get("oauth_token"), p.get("oauth_token_secret"));
			if (account != null)
				record(statuses, "2", account, p.get("content"), image.length == 0 ? "" : image.length + " bytes");
			Backend.reply(ex, account == null ? "" : "ok");
		});
		server.createContext("/weibo/qq/follow", ex -> {
			Map<String, String> p = Backend.params(ex);
			String account = qqAccount(p.get("oauth_token"), p.get("oauth_token_secret"));
			if (account != null)
				record(follows, "2", account, p.get("name"));
			Backend.reply(ex, account == null ? "" : "ok");
		});

		// read back by tests: one line a status (text, image) or followed account
		server.createContext("/weibo/statuses", ex -> Backend.reply(ex, list(statuses, Backend.params(ex), 2, 3)));
		server.createContext("/weibo/follows", ex -> Backend.reply(ex, list(follows, Backend.params(ex), 2, 2)));
		server.createContext("/weibo/register", ex -> page(ex,
				"<h3>注册新浪微博</h3><p>发送短信到 <a href=\"sms:10690090\">10690090</a> 即可注册</p>"));
	}

	/**
	 * Codes: 1 bound, 2 this user has this type bound already, 4 that weibo account is bound by
	 * another user, 3 the weibo account is unknown (QQ: the access token), 0 unknown user.
	 */
	private static synchronized String bind(Map<String, String> p) {
		String user = p.get("username"), type = p.get("type"), shareUser = p.get("shareuser");
		if (!known("user", user))
			return "0";
		String account = "2".equals(type) ? qqAccount(shareUser, p.get("sharepassword"))
				: known("weibo", type, shareUser, p.get("sharepassword")) ? shareUser : null;
		if (account == null)
			return "3";
		for (String[] b : bindings) {
			if (b[4].equals(user) && b[0].equals(type))
				return "2";
			if (b[0].equals(type) && b[5].equals(account))
				return "4";
		}
		bindings.add(new String[] { type, p.getOrDefault("sharename", ""), shareUser, p.get("sharepassword"), user,
				account });
		return "1";
	}

	/**
	 * QQ's authorization page: a form for the weibo name and password; when they are right, on to
	 * the authorized page with the verifier.
	 */
	private static void authorize(HttpExchange ex) throws IOException {
		Map<String, String> p = Backend.params(ex);
		String token = p.getOrDefault("oauth_token", ""), name = p.get("name");
		synchronized (UserApi.class) {
			if (requestTokens.containsKey(token) && known("weibo", "2", name, p.get("password"))) {
				String verifier = "v" + (++counter);
				requestTokens.put(token, new String[] { name, verifier });
				ex.getResponseHeaders().add("Location",
						Backend.BASE + "/weibo/qq/authorized?oauth_token=" + token + "&oauth_verifier=" + verifier);
				Backend.reply(ex, 302, "text/html;charset=UTF-8", new byte[0]);
				return;
			}
		}
		page(ex, (name == null ? "" : "<p>用户名或密码错误</p>")
				+ "<form action=\"/weibo/qq/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token
				+ "\"/>QQ: <input name=\"name\"/> 密码: <input type=\"password\" name=\"password\"/>"
				+ "<input type=\"submit\" value=\"授权\"/></form>");
	}

	private static synchronized String qqAccount(String token, String secret) {
		String[] t = accessTokens.get(token);
		return t != null && t[0].equals(secret) ? t[1] : null;
	}

	/** Whether the data file has a row of that kind with these fields first. */
	private static boolean known(String kind, String... fields) {
		for (String[] row : Backend.rows(kind)) {
			boolean match = row.length >= fields.length;
			for (int i = 0; match && i < fields.length; i++)
				match = row[i].equals(fields[i]);
			if (match)
				return true;
		}
		return false;
	}

	/** Adds the row and returns its number. */
	private static synchronized String record(List<String[]> list, String... row) {
		list.add(row);
		return String.valueOf(list.size());
	}

	/** Fields from..to of the rows with the given type and name. */
	private static synchronized String list(List<String[]> list, Map<String, String> p, int from, int to) {
		StringBuilder lines = new StringBuilder();
		for (String[] row : list)
			if (row[0].equals(p.get("type")) && row[1].equals(p.get("name")))
				lines.append(String.join("\t", java.util.Arrays.copyOfRange(row, from, to + 1))).append('\n');
		return lines.toString();
	}

	private static void page(HttpExchange ex, String body) throws IOException {
		Backend.reply(ex, 200, "text/html;charset=UTF-8",
				("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
	}
}
