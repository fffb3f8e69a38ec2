/*
 * Shared base for leaf nodes: it reports itself a leaf and sets is_negated only when the value's
 * string form is "true" in any case.
 */
package com.splunk.search;

import java.util.Map;

public abstract class ParseNodeLeaf extends ParseNode {

	boolean _is_negated = false;

	public boolean isNegated() {
		return _is_negated;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}
	
	@Override
	public void initFrom(Map<String, Object> data) {
		_is_negated = Boolean.valueOf(String.valueOf(data.get("is_negated")));
	}

}
