/*
 * Turns a map into a root parse node chosen by its type, then evaluates that tree against a
 * SearchContext. Unless told otherwise, leaves that cannot decide yield false.
 */
package com.splunk.search;

import java.util.Map;

public class SearchEvaluator {
	
	ParseNode _root = null;
	
	protected SearchEvaluator(ParseNode root) {
		_root = root;
	}
	
	public boolean matches(SearchContext sc) {
		return matches(sc, false);
	}
	
	public boolean matches(SearchContext sc, boolean defaultLeafResult) {
		return _root.matches(sc, defaultLeafResult);
	}
	
	public static SearchEvaluator parse(Map<String, Object> data) {
		String type = String.valueOf(data.get("type"));
		ParseNode root = ParseNode.getByType(type);
		root.initFrom(data);
		return new SearchEvaluator(root);
	}
}
