package com.allavel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class StringUtil {

	static String TAG = "StringUtil";

	/**
	 * Replaces every occurrence of from, taken literally. A null value is put in as "".
	 */
	public static String replace(String src, String from, String to) {
		return src.replace(from, to == null ? "" : to);
	}

	/**
	 * How often sub stands in text; 0 for a null text.
	 */
	public static int numberOfStr(String text, String sub) {
		if (text == null || sub == null || sub.length() == 0)
			return 0;
		int count = 0;
		for (int i = text.indexOf(sub); i > -1; i = text.indexOf(sub, i + sub.length()))
			count++;
		return count;
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String getStringFromURL(String url) throws IOException {
		return request(url, null);
	}

	/**
	 * Posts the parameters as a form. A failed request throws an unchecked exception.
	 */
	public static String getStringURLtoPost(String url, Map<String, Object> parms) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> e : parms.entrySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(urlEncode(e.getKey())).append('=').append(urlEncode(String.valueOf(e.getValue())));
		}
		try {
			return request(url, form.toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Posts data as the request body and returns the reply's body.
	 */
	public static String requestInvoker(String url, String data) throws IOException {
		return request(url, data);
	}

	/**
	 * GET when data is null, else POST of data. Returns the body as UTF-8 text.
	 */
	private static String request(String url, String data) throws IOException {
		Log.v(TAG, url);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10 * 1000);
		con.setReadTimeout(30 * 1000);
		try {
			if (data != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(data.getBytes("UTF-8"));
				os.close();
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n = is.read(buf); n != -1; n = is.read(buf))
				bos.write(buf, 0, n);
			is.close();
			return bos.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
