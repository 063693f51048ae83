/*
 * Turns the backend's machine list into MachineInfo objects, and one MachineInfo back into JSON.
 * getMachineInfoList fetches the array text and parses each element through
 * convertJson2MachineInfo.
 */
package com.allavel.CloudShare;

import com.allavel.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataInterfaceService {

	/**
	 * The user's machines, as the backend lists them at url.
	 */
	public static List<MachineInfo> getMachineInfoList(String url) throws Exception {
		JSONArray array = new JSONArray(StringUtil.getStringFromURL(url));
		List<MachineInfo> list = new ArrayList<MachineInfo>();
		// Each element goes through convertJson2MachineInfo, so an element lacking modelnum or mac
		// adds a null entry instead of failing the whole list.
		for (int i = 0; i < array.length(); i++)
			list.add(convertJson2MachineInfo(array.getJSONObject(i).toString()));
		return list;
	}

	/**
	 * Null for null or blank text.
	 */
	public static MachineInfo convertJson2MachineInfo(String json) {
		if (json == null || json.trim().length() == 0)
			return null;
		try {
			JSONObject o = new JSONObject(json);
			return new MachineInfo(o.getString("modelnum"), o.getString("mac"));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Writes the same two keys that convertJson2MachineInfo reads.
	 */
	public static String convertMachineInfo2Json(MachineInfo machineInfo) {
		try {
			return new JSONObject().put("modelnum", machineInfo.getModelnum()).put("mac", machineInfo.getMac()).toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
