/*
 * Term leaf whose initialization checks the type and reads negation; initFromImpl lets a subclass
 * that checked its own type skip the "term" check.
 */
package com.splunk.search;

import java.util.Map;

public class ParseNodeTerm extends ParseNodeLeaf {

	String _value = null;
	boolean _is_literal_term = false;
	boolean _is_case_sensitive = false;

	@Override
	public Type getType() {
		return Type.term;
	}

	@Override
	public void initFrom(Map<String, Object> data) {
		initFromImpl(data, true);
	}
	protected void initFromImpl(Map<String, Object> data, boolean checkType) {
		if (checkType) checkNodeType(data, "term");
		super.initFrom(data);
		
	}
	
}
