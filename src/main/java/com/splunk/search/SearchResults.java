package com.splunk.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows a search pipeline produces: each row holds its fields in the order they were set.
 */
public class SearchResults {

	public static class Result {
		/**
		 * Setting a field again replaces its value but keeps its first position.
		 */
		private final Map<String, String> _fields = new LinkedHashMap<String, String>();

		public void set(String field, String value) {
			_fields.put(field, value);
		}

		public Map<String, String> getFields() {
			return _fields;
		}
	}

	private final List<Result> _results = new ArrayList<Result>();

	/**
	 * Appends a new, empty row and returns it.
	 */
	public Result addNewResult() {
		Result r = new Result();
		_results.add(r);
		return r;
	}

	public List<Result> getResults() {
		// Returns the live list, so changes by callers and clear() are seen by each other.
		return _results;
	}

	public void clear() {
		_results.clear();
	}
}
