/*
 * Template for list screens. A subclass calls initList to bind a row adapter to its list, then
 * calls getData. getData runs beforeGetData on the UI thread and buildData on a worker thread.
 * Back on the UI thread, it either appends the results to the adapter and calls afterGetData, or
 * calls errorGetData if buildData threw. initList must come before getData, getItemObject and
 * clearRowAdapter, since each of them uses the adapter it creates.
 */
package com.allavel.common.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.List;
import java.util.Map;

/**
 * A list screen whose rows are loaded off the UI thread by the subclass's buildData and drawn by
 * its buildRow from the row layout given to initList.
 */
public abstract class CommonListActivity extends ListActivity {

	private RowAdapter rowAdapter;

	protected abstract void beforeGetData();

	protected abstract CommonResultSet buildData();

	protected abstract void afterGetData(BaseAdapter ba, CommonResultSet ars);

	protected abstract void errorGetData();

	protected abstract View buildRow(Object rowObj, int position, View v, ViewGroup parent);

	/**
	 * The flag and the number are the paging settings of the screens; these lists load whole.
	 */
	protected void initList(Context context, List list, int rowLayoutId, boolean paging, int pageSize) {
		// The adapter keeps the caller's list itself, so rows that getData appends also appear in
		// that list.
		rowAdapter = new RowAdapter(context, list, rowLayoutId);
		setListAdapter(rowAdapter);
	}

	protected void getData() {
		beforeGetData();
		// No loading message is set, so no progress dialog is shown.
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context c, Map<String, Object> inputparameter) {
				setCallbackParameter("results", buildData());
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> outputparameter, Message m) {
				CommonResultSet results = (CommonResultSet) outputparameter.get("results");
				// Results are appended to the existing rows rather than replacing them; call
				// clearRowAdapter first to reload from scratch.
				if (results.getResults() != null)
					rowAdapter.rows.addAll(results.getResults());
				rowAdapter.notifyDataSetChanged();
				afterGetData(rowAdapter, results);
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context c, Exception e, Message m) {
				errorGetData();
			}
		});
		asynchronous.start();
	}

	protected Object getItemObject(int position) {
		return rowAdapter.getItem(position);
	}

	protected void clearRowAdapter() {
		rowAdapter.rows.clear();
		rowAdapter.notifyDataSetChanged();
	}

	private class RowAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List rows;
		private int rowLayoutId;

		RowAdapter(Context context, List rows, int rowLayoutId) {
			this.inflater = LayoutInflater.from(context);
			this.rows = rows;
			this.rowLayoutId = rowLayoutId;
		}

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// buildRow gets either a recycled view or a freshly inflated row layout and returns
			// the view to show.
			View v = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
			return buildRow(rows.get(position), position, v, parent);
		}
	}
}
