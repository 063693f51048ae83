/*
 * Success hook that Asynchronous calls on the main thread with the process's parameters.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

import java.util.Map;

public interface AsyncCallback {

	void callback(Context context, Map<String, Object> outputparameter, Message m);
}
