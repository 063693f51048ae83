/*
 * Stand-in for qq.QQWeibo of the QQ weibo SDK, which no registry serves: the members
 * QQWeiboService calls, doing the OAuth-like token steps, posts and follows against the QQ part of
 * the weibo stand-in in the backend replacement (stubs/java/backend/UserApi.java, /weibo/qq/).
 */
package qq;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class QQWeibo {

	private static final String API = backend.Backend.BASE + "/weibo/qq/";

	private String customKey;

	private String customSecret;

	private String requestToken;

	private String access_token;

	private String access_token_secret;

	private String userCode;

	public QQWeibo(String customKey, String customSecret) {
		this.customKey = customKey;
		this.customSecret = customSecret;
	}

	/**
	 * Asks for a request token and returns the page where the user authorizes it. That page ends at
	 * a URL with the parameter oauth_verifier, the verifier for getAccessToken.
	 */
	public String getRequestToken() throws Exception {
		Map<String, String> reply = call("request_token?oauth_consumer_key=" + enc(customKey)
				+ "&oauth_consumer_secret=" + enc(customSecret), null);
		requestToken = reply.get("oauth_token");
		if (requestToken == null)
			throw new Exception("no request token");
		return API + "authorize?oauth_token=" + enc(requestToken);
	}

	/**
	 * Trades the authorized request token for the access token and secret, and learns the user's
	 * account name. Leaves them unset when the service refuses.
	 */
	public void getAccessToken(String verify) {
		try {
			Map<String, String> reply = call("access_token?oauth_token=" + enc(requestToken) + "&oauth_verifier="
					+ enc(verify), null);
			if (reply.get("oauth_token") == null)
				return;
			access_token = reply.get("oauth_token");
			access_token_secret = reply.get("oauth_token_secret");
			userCode = reply.get("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the text, with the bytes of the image file when imagePath is not null.
	 */
	public boolean publishMsg(String content, String imagePath) {
		try {
			byte[] image = imagePath == null ? null : Files.readAllBytes(Paths.get(imagePath));
			return "ok".equals(call("publish?" + tokens() + "&content=" + enc(content), image).get("reply"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean createfriends(String id) {
		try {
			return "ok".equals(call("follow?" + tokens() + "&name=" + enc(id), null).get("reply"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private String tokens() throws Exception {
		return "oauth_token=" + enc(access_token) + "&oauth_token_secret=" + enc(access_token_secret);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/**
	 * GET, or POST of body when it is not null. The reply's a=b&c=d pairs, and the whole reply
	 * under "reply".
	 */
	private static Map<String, String> call(String path, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(API + path).openConnection();
		try {
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream os = con.getOutputStream();
				os.write(body);
				os.close();
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n = is.read(buf); n != -1; n = is.read(buf))
				bos.write(buf, 0, n);
			is.close();
			String reply = bos.toString("UTF-8").trim();
			Map<String, String> result = new HashMap<String, String>();
			result.put("reply", reply);
			for (String pair : reply.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return result;
		} finally {
			con.disconnect();
		}
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getAccess_token_secret() {
		return access_token_secret;
	}

	public void setAccess_token_secret(String access_token_secret) {
		this.access_token_secret = access_token_secret;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getCustomKey() {
		return customKey;
	}
}
