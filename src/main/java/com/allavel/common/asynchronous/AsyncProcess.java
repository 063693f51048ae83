package com.allavel.common.asynchronous;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The work an Asynchronous runs off the UI thread. What it sets with setCallbackParameter reaches
 * the AsyncCallback.
 */
public abstract class AsyncProcess {

	Map<String, Object> callbackParameter = new HashMap<String, Object>();

	public abstract int process(Context context, Map<String, Object> inputparameter) throws Exception;

	public void setCallbackParameter(String key, Object value) {
		callbackParameter.put(key, value);
	}
}
