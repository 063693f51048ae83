/*
 * Failure hook that Asynchronous calls on the main thread with the thrown exception.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

public interface AsyncExceptionHandle {

	void handle(Context context, Exception e, Message m);
}
