package com.norvivia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Storage, screen and URL helpers of the ad SDK. Ads and cfg.bin live in the app's external files
 * dir when external storage is mounted, otherwise in its internal files dir.
 */
public class AdUtils {
	static final String SDK_VERSION = "1.0";

	private static final AdUtils instance = new AdUtils();

	public static AdUtils getInstance() {
		return instance;
	}

	public String getStoragePath(Context context) {
		if (hasExternalStorage()) {
			return context.getExternalFilesDir(null).getAbsolutePath() + "/norvivia";
		}
		return context.getFilesDir().getAbsolutePath();
	}

	public boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 0 for phone-sized screens, 1 for large and extra-large ones.
	 */
	public int getScreenType(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The file's bytes, or null when it is missing or unreadable.
	 */
	public static byte[] readFile(String path, String name) {
		File file = new File(path, name);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean fileExists(String path, String name) {
		return new File(path, name).isFile();
	}

	public static boolean deleteFile(Context context, String path) {
		return new File(path).delete();
	}

	public static boolean writeFile(Context context, String path, String name, byte[] data) {
		try {
			File dir = new File(path);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean writeInternalFile(Context context, String name, byte[] data) {
		return writeFile(context, context.getFilesDir().getAbsolutePath(), name, data);
	}

	/**
	 * An image from the app's assets, or null when it cannot be read.
	 */
	public static Drawable loadDrawable(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				return Drawable.createFromStream(in, name);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Appends the params, URL-encoded, to the URL's query string.
	 */
	public static String buildUrl(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * The parameters every request of the SDK carries.
	 */
	public static Map<String, String> getRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("sdk", SDK_VERSION);
		params.put("os", "android");
		params.put("osv", String.valueOf(Build.VERSION.SDK_INT));
		return params;
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
