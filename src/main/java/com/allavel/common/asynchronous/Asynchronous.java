/*
 * Runs one AsyncProcess on a new thread and reports back through a Handler on the main looper. Set
 * the process, and optionally the loading message, callback and exception handler, before calling
 * start.
 */
package com.allavel.common.asynchronous;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

/**
 * Shows the loading message, runs the process off the UI thread, then on the UI thread hands the
 * callback parameters to the callback, or the exception to the handler.
 */
public class Asynchronous {

	private Context context;
	private String loadingMsg;
	private AsyncProcess process;
	private AsyncCallback callback;
	private AsyncExceptionHandle exceptionHandle;

	public Asynchronous(Context context) {
		this.context = context;
	}

	public void setLoadingMsg(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	public void asyncProcess(AsyncProcess process) {
		this.process = process;
	}

	public void asyncCallback(AsyncCallback callback) {
		this.callback = callback;
	}

	public void asyncExceptionHandle(AsyncExceptionHandle exceptionHandle) {
		this.exceptionHandle = exceptionHandle;
	}

	public void start() {
		// A dialog appears only when a loading message is set; it is created on the calling
		// thread, so start must then run on the UI thread.
		final ProgressDialog dialog = loadingMsg == null ? null : ProgressDialog.show(context, null, loadingMsg, true);
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// Errors from dismissing the dialog, such as its window already being gone, are
				// swallowed so that the result is still delivered.
				try {
					if (dialog != null)
						dialog.dismiss();
				} catch (Exception e) {
				}
				if (m.obj instanceof Exception) {
					if (exceptionHandle != null)
						exceptionHandle.handle(context, (Exception) m.obj, m);
				} else if (callback != null) {
					callback.callback(context, process.callbackParameter, m);
				}
			}
		};
		new Thread() {
			public void run() {
				Message m = handler.obtainMessage();
				try {
					// The process's return value travels in what, and a thrown exception goes in
					// obj; handleMessage uses obj to tell failure from success.
					m.what = process.process(context, new HashMap<String, Object>());
				} catch (Exception e) {
					m.obj = e;
				}
				m.sendToTarget();
			}
		}.start();
	}
}
