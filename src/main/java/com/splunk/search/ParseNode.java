/*
 * Base of a search parse tree built from maps. getByType picks the node class by a
 * case-insensitive type name, initFrom fills it, and matches evaluates it against a SearchContext,
 * returning the given default unless a subclass overrides it.
 */
package com.splunk.search;

import java.util.Map;

public abstract class ParseNode {

	public enum Type { term, phrase, group, cmp }

	public abstract Type getType();

	public boolean matches(SearchContext sc, boolean defaultLeafResult) {
		return defaultLeafResult;
	}
	
	public boolean isLeaf() {
		return false;
	}
	
	public static ParseNode getByType(String type) {
		if (type.compareToIgnoreCase("term")==0)
			return new ParseNodeTerm();
		else if (type.compareToIgnoreCase("phrase")==0)
			return new ParseNodePhrase();
		else if (type.compareToIgnoreCase("group")==0)
			return new ParseNodeGroup();
		else if (type.compareToIgnoreCase("cmp")==0)
			return new ParseNodeCmp();
		throw new IllegalArgumentException("Unknown node type="+type+".");
	}

	public abstract void initFrom(Map<String, Object> data);
	
	public static void checkNodeType(Map<String, Object> data, String expected) {
		// A missing "type" key becomes the string "null" through String.valueOf, so it fails this
		// check with a message.
		String type = String.valueOf(data.get("type")); 
		if (type.compareToIgnoreCase(expected)!=0)
			throw new IllegalArgumentException("Invalid type, the expected type="+expected+", got type="+type+".");
	}
}
