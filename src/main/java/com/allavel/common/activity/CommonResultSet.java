/*
 * Row list handed to CommonListActivity. It starts empty, and getSize reports 0 when it is set to
 * null.
 */
package com.allavel.common.activity;

import java.util.ArrayList;
import java.util.List;

public class CommonResultSet {

	private List results = new ArrayList();

	public void setResults(List results) {
		this.results = results;
	}

	public List getResults() {
		return results;
	}

	public int getSize() {
		return results == null ? 0 : results.size();
	}
}
