package com.splunk.search;

import java.util.HashMap;
import java.util.Map;

/**
 * The field values a search expression (ParseNode tree) is evaluated against.
 */
public class SearchContext extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public SearchContext(Map<String, String> fields) {
		// The entries are copied, so later changes to the passed map do not reach this context.
		super(fields);
	}

	/**
	 * @return the field's value, or null when the field is absent
	 */
	public String getFieldValue(String field) {
		// Also null when the field is present with a null value.
		return get(field);
	}
}
