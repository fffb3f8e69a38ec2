/*
 * AND/OR node of the search tree. initFrom reads op and builds each child through
 * ParseNode.getByType and that child's own initFrom, so nested groups are built recursively.
 * matches combines the child results and stops early.
 */
package com.splunk.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParseNodeGroup extends ParseNode {

	boolean _isConj = false;
	ArrayList<ParseNode> _children = null;
	
	public ParseNodeGroup() {
	}

	public ParseNodeGroup(boolean conjunctive, List<ParseNode> children) {
		_isConj = conjunctive;
		_children = new ArrayList<ParseNode>(children);
	}

	@Override
	public Type getType() {
		return Type.group;
	}

	public List<ParseNode> getChildren() {
		return _children;
	}

	public boolean isConjunctive() {
		return _isConj;
	}

	@Override
	public boolean matches(SearchContext sc, boolean defaultLeafResult) {
		// With no children, AND yields true and OR yields false, the identity value of each
		// operator.
		if (null==_children || _children.isEmpty()) 
			return _isConj;
		for (ParseNode pn : _children) {
			boolean val = pn.matches(sc, defaultLeafResult);
			// The first child whose result differs from _isConj decides the result: a false under
			// AND returns false, and a true under OR returns true. Later children are not
			// evaluated.
			if (val != _isConj) return !_isConj;			
		}
		return _isConj;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initFrom(Map<String, Object> data) {
		checkNodeType(data, "group");
		String op = String.valueOf(data.get("op"));		
		if (op.compareToIgnoreCase("OR")==0)
			_isConj = false;
		else if (op.compareToIgnoreCase("AND")==0)
			_isConj = true;
		else
			throw new IllegalArgumentException("Invalid operator. Use one of the following [AND, OR], got op="+op+".");		
		List<Map<String,Object>> kids = (List<Map<String,Object>>)data.get("children");
		// Without a children key, _children stays null, which matches treats as empty.
		if (null!=kids) {
			_children = new ArrayList<ParseNode>(kids.size());
			for (Map<String,Object> kid : kids) {
				ParseNode pn = ParseNode.getByType(String.valueOf(kid.get("type")));
				pn.initFrom(kid);
				_children.add(pn);				
			}
		}
	}

}
