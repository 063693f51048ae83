/*
 * Keeps cfg.bin, a JSON index of cached ad files, with a running byte total "useSize" and an "ad"
 * array whose entries hold name, time, useSize and url. Each operation first reloads the index
 * through getJson into the shared json and adArray fields, then edits it and writes it back
 * through AdUtils. The byte quota comes from getMemory, and cacheAd fits a new ad in by deleting
 * entries from the front of the array. removeExpiredAds drops entries older than 30 days, and
 * deleteAllRes empties the index.
 */
package com.norvivia;

import android.content.Context;

import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存储在设备上的广告缓存配置（cfg.bin）
 * 
 * 如果广告缓存占用空间 大于可用空间
 * 则逐渐删除在局部存储的广告
 * 
 */
@SuppressWarnings("deprecation")
public class MySharedPreferences {
	// 本地缓存
	private static double normalCacheSize = 2 * 1024; // 默认为2M
	/**
	 * Both sizes are in kilobytes, because getMemory multiplies by 1024: 2048 gives 2,097,152
	 * bytes and 10240 gives 10,485,760 bytes.
	 */
	private static double largeCacheSize = 5 * 2 * 1024; // 默认为10M
	private JSONObject json = null;
	private JSONArray adArray = null;

	/**
	 * Rereads cfg.bin on every call, replacing json and adArray. A missing file yields an empty
	 * index with useSize 0, a corrupt one an empty index without useSize.
	 */
	public JSONObject getJson(Context context) {
		byte[] bytes = AdUtils.readFile(AdUtils.getInstance().getStoragePath(context), "cfg.bin");
		try {
			if (bytes == null) {
				json = new JSONObject();
				// JSONArray 存储配置
				try {
					json.put("useSize", 0L);
					adArray = new JSONArray();
					json.put("ad", adArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				json = new JSONObject(new String(bytes));
				adArray = json.getJSONArray("ad");
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			// A corrupt index counts as empty; the next write puts a whole one back.
			json = new JSONObject();
			adArray = new JSONArray();
		}
		return json;
	}

	/**
	 * Matches entries by url, then requires the file named by that entry to still exist; a match
	 * whose file is gone does not stop the scan. Exactly one of HasRes or noHasRes is sent per
	 * call.
	 */
	final boolean hasLocalResource(NorviViaAdView adView, AdInfo currentAd) {
		getJson(adView.getContext());
		try {
			for (int i = 0; i < adArray.length(); i++) {
				JSONObject jb = adArray.getJSONObject(i);
				String urlStr = jb.getString("url");
				if (urlStr.equals(currentAd.getUrl())) {
					String adName = jb.getString("name");
					boolean exists = AdUtils.fileExists(AdUtils.getInstance().getStoragePath(adView.getContext()), adName);
					if(exists){
						adView.onEvent(NorviViaEventCode.HasRes);
						return true;
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			adView.onEvent(NorviViaEventCode.noHasRes);
			return false;
		}
		adView.onEvent(NorviViaEventCode.noHasRes);
		return false;
	}

	/**
	 * For example, a quota of 10,485,760 with a useSize of 4,000,000 gives 6,485,760. If useSize
	 * is missing, as after a corrupt index, the result stays -1, so cacheAd takes the eviction
	 * branch.
	 */
	public long getFreeMemory(Context context) {
		long result = -1;
		getJson(context);
		try {
			result = getMemory() - json.getLong("useSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads json and adArray as getFreeMemory just loaded them, so that call must come first.
	 * currentAd.data must be non-null and is set to null after saving.
	 */
	final boolean cacheAd(NorviViaAdView view, AdInfo currentAd) {
		long memorySize = this.getFreeMemory(view.getContext());
		boolean result = false;
		if (currentAd.data.length <= memorySize) {
			JSONObject jb = new JSONObject();
			try {
				jb.put("name", currentAd.getFileName());
				jb.put("time", System.currentTimeMillis());
				jb.put("useSize", currentAd.data.length);
				jb.put("url", currentAd.getUrl());
				adArray = json.getJSONArray("ad");
				adArray.put(jb);
				json.put("ad", adArray);

				long useSize = json.getLong("useSize");
				useSize += currentAd.data.length;
				json.put("useSize", useSize);
				result = saveToStorage(view.getContext(), currentAd);
				currentAd.data = null;
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			}

		} else {
			// 计算需要删除的广告
			long count = memorySize;
			long sumSize = 0;
			try {
				int i = 0;
				boolean freed = false;
				for (i = 0; i < adArray.length(); i++) {
					JSONObject jb = adArray.getJSONObject(i);
					long useSize = jb.getLong("useSize");
					String adName = jb.getString("name");
					String path = AdUtils.getInstance()
							.getStoragePath(view.getContext()) + "/" + adName;
					AdUtils.deleteFile(view.getContext(), path);
					count += useSize;
					if (count >= currentAd.data.length) {
						// Moves past the entry just deleted, so the copy loop below keeps only the
						// entries after it.
						i++;
						freed = true;
						break;
					}
				}
				// 全部删除后仍不够时，保留所有记录
				if (!freed) {
					// By now every listed file has been deleted, and the copy loop keeps all of
					// their records. hasLocalResource then reports noHasRes for them, because
					// their files no longer exist.
					i = 0;
				}

				// useSize is rebuilt from the kept entries plus the new ad rather than adjusted,
				// so the total matches the array that gets written.
				JSONArray keptAds = new JSONArray();
				for (; i < adArray.length(); i++) {
					JSONObject jb = adArray.getJSONObject(i);
					sumSize += jb.getLong("useSize");
					keptAds.put(jb);
				}

				JSONObject jb = new JSONObject();
				jb.put("name", currentAd.getFileName());
				jb.put("time", System.currentTimeMillis());
				jb.put("useSize", currentAd.data.length);
				jb.put("url", currentAd.getUrl());
				sumSize += currentAd.data.length;
				keptAds.put(jb);
				json.remove("ad");
				json.put("ad", keptAds);
				json.put("useSize", sumSize);
				boolean saved = saveToStorage(view.getContext(), currentAd);
				currentAd.data = null;
				result = saved;
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			}

		}
		return result;

	}

	/**
	 * Writes the index first, then the ad file, and returns only the ad file's result. Any
	 * exception yields false.
	 */
	private boolean saveToStorage(Context context, AdInfo currentAd) {
		boolean result = false;
		try {
			if (AdUtils.getInstance().hasExternalStorage()) {
				AdUtils.writeFile(context, AdUtils.getInstance()
						.getStoragePath(context), "cfg.bin", json.toString().getBytes());
				result = AdUtils.writeFile(context, AdUtils.getInstance()
						.getStoragePath(context), currentAd.getFileName(), currentAd.data);
			} else {
				AdUtils.writeInternalFile(context, "cfg.bin", json.toString().getBytes());
				result = AdUtils.writeInternalFile(context, currentAd.getFileName(), currentAd.data);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Age in days is the milliseconds divided down. An entry aged 31 days is deleted, and one aged
	 * exactly 30.0 days is kept. json and adArray are cleared afterwards, so the next user must
	 * reload through getJson. The method returns true even after a JSONException.
	 */
	final boolean removeExpiredAds(Context context) {
		getJson(context);
		try {
			JSONArray keptAds = new JSONArray();
			long sumSize = 0;
			for (int i = 0; i < adArray.length(); i++) {
				JSONObject jb = adArray.getJSONObject(i);
				long time = jb.getLong("time");

				if ((System.currentTimeMillis() - time) / 1000.0 / 60.0 / 60.0 / 24.0 > 30.0) {
					String path = AdUtils.getInstance().getStoragePath(context);
					String adName = jb.getString("name");
					String pathn = path + "/" + adName;
					AdUtils.deleteFile(context, pathn);
				} else {
					long useSize = jb.getLong("useSize");
					sumSize += useSize;
					keptAds.put(jb);
				}
			}

			json.put("ad", keptAds);
			json.put("useSize", sumSize);
			if (AdUtils.getInstance().hasExternalStorage()) {
				AdUtils.writeFile(context, AdUtils.getInstance()
						.getStoragePath(context), "cfg.bin", json.toString().getBytes());
			} else {
				AdUtils.writeInternalFile(context, "cfg.bin", json.toString().getBytes());
			}
			adArray = null;
			json = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Compares only against the full quota, not the space in use. The test is strict, so an ad of
	 * exactly getMemory() bytes gets false.
	 */
	final boolean hasEnoughMemory(long currentAdSize) {
		if (currentAdSize < getMemory()) {
			return true;
		}
		return false;
	}

	/**
	 * The quota in bytes. It is 10 MB when hasExternalStorage is true, otherwise normalCacheSize
	 * times 1024.
	 */
	public long getMemory() {
		double cacheSize = normalCacheSize;
		if (AdUtils.getInstance().hasExternalStorage()) {
			cacheSize = largeCacheSize;
		}
		return (long) (cacheSize * 1024);
	}

	public void deleteAllRes(Context context) {
		getJson(context);
		try {
			for (int i = 0; i < adArray.length(); i++) {
				JSONObject jb = adArray.getJSONObject(i);
				String adName = jb.getString("name");
				String pathn = AdUtils.getInstance()
						.getStoragePath(context) + "/" + adName;
				AdUtils.deleteFile(context, pathn);
			}
			json.put("ad", new JSONArray());
			json.put("useSize", 0);
			// The index is written with writeFile to the storage path whether or not external
			// storage exists.
			AdUtils.writeFile(context, AdUtils.getInstance()
					.getStoragePath(context), "cfg.bin", json.toString().getBytes());
			adArray = null;
			json = null;

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Accepts values in (0, 2048] kilobytes and ignores others silently. The field is static, so
	 * it affects every instance, and largeCacheSize is unchanged.
	 */
	static void setNormalCacheSize(double s){
		if (s <= 2 * 1024 && s > 0) { // 设备分配最大值是 2M
			normalCacheSize = s;
		}
	}

}
