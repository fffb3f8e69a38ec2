/*
 * Phrase leaf that checks for type "phrase" itself, then reuses term initialization with the term
 * type check turned off.
 */
package com.splunk.search;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class ParseNodePhrase extends ParseNodeTerm {
	
	Pattern _regex = null;
	ArrayList<String> _parts = null;

	@Override
	public Type getType() {
		return Type.phrase;
	}

	@Override
	public void initFrom(Map<String, Object> data) {
		checkNodeType(data, "phrase");
		super.initFromImpl(data, false);
	}

}
