package com.splunk.search;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class ParseNodeCmp extends ParseNodeLeaf {

	static final HashSet<String> VALID_OP = new HashSet<String>();
	static {
		VALID_OP.add("=");
		VALID_OP.add("!=");
		VALID_OP.add("<");
		VALID_OP.add("<=");
		VALID_OP.add(">");
		VALID_OP.add(">=");
	}
	
	String  _op = null;	
	String  _lhs = null;
	String  _rhs = null;
	boolean _is_numeric = false;
	boolean _is_literal_term = false;
	boolean _is_case_sensitive = false;
	boolean _is_cidr_match = false;
	
	double _nrhs  = Double.NaN;
	boolean _orLT = false;
	boolean _orGT = false;
	boolean _orEQ = false;
	
	Pattern _regex;	
	
	public enum Operator {
		EQUALS("="), NOT_EQUALS("!="), LESS_THAN("<"), LESS_THAN_EQUALS("<="), GREATER_THAN(">"), GREATER_THAN_EQUALS(">=");

		final String _symbol;

		Operator(String symbol) {
			_symbol = symbol;
		}
	}

	public ParseNodeCmp() {
	}

	/**
	 * Builds the node as initFrom does from a "cmp" map with this operator, lhs and rhs.
	 */
	public ParseNodeCmp(Operator op, String lhs, String rhs) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("type", "cmp");
		data.put("op", op._symbol);
		data.put("lhs", lhs);
		data.put("rhs", rhs);
		initFrom(data);
	}

	@Override
	public Type getType() {
		return Type.cmp;
	}

	public Operator getOperator() {
		for (Operator op : Operator.values()) {
			if (op._symbol.equals(_op))
				return op;
		}
		return null;
	}

	public String getLeftHandSide() {
		return _lhs;
	}

	public String getRightHandSide() {
		return _rhs;
	}

	public boolean hasRegex() {
		return null!=_regex;
	}

	@Override
	public boolean matches(SearchContext sc, boolean defaultLeafResult) {
		
		String val = sc.getFieldValue(_lhs);
		if (null==val)
			return defaultLeafResult;
		
		// CIDR matching is not evaluated here; fall back to the default result.
		if (_is_cidr_match) 
			return defaultLeafResult;
		
		// The operator flags come from initFrom: "!=" sets LT and GT, and any operator ending in
		// '=' sets EQ.
		boolean cmpResult = false;
		boolean done = false;
		// it's a number, do numeric comparison
		if (_is_numeric) {
			try {
				double nval = Double.parseDouble(val);
				// if the value is not a number, fall back to string comparison below
				cmpResult = ((_orLT && nval < _nrhs) || (_orGT && nval > _nrhs) || (_orEQ && nval==_nrhs));
				done = true;
			} catch (NumberFormatException ignore) {				
			}
		} 
		
		// Reached for non-numeric nodes and for numeric nodes whose field value failed to parse;
		// the comparison then uses _rhs as a string.
		if ( !done ) {
			if (!_is_case_sensitive) 
				val = val.toLowerCase();
			if (null!=_regex)
				// if either _orLT or _orGT is true, the operator is either "!=" so if it matches then the result of comparison is false
				// or _orEQ is true, then the result is true
				cmpResult = (_regex.matcher(val).matches())==_orEQ; 
			else {
				int rv = val.compareTo(_rhs);
				cmpResult = ((_orLT && rv < 0) || (_orGT && rv > 0) || (_orEQ && rv==0));
			}
		}
		// Negation is applied after the comparison, including the string fallback, but not to the
		// early default results.
		return (cmpResult!=_is_negated);		
	}
	
	@Override
	public void initFrom(Map<String, Object> data) {		
		checkNodeType(data, "cmp");
		super.initFrom(data);
		// Missing keys become the string "null", which then fails the operator check or parses as
		// false for the flags.
		_op = String.valueOf(data.get("op"));
		_lhs = String.valueOf(data.get("lhs"));
		_rhs = String.valueOf(data.get("rhs"));
		_is_numeric = Boolean.valueOf(String.valueOf(data.get("is_numeric")));
		_is_literal_term = Boolean.valueOf(String.valueOf(data.get("is_literal_term")));
		_is_case_sensitive = Boolean.valueOf(String.valueOf(data.get("is_case_sensitive")));
		_is_cidr_match = Boolean.valueOf(String.valueOf(data.get("is_cidr_match")));

		if ( ! VALID_OP.contains(_op))
			throw new IllegalArgumentException("Invalid operator, value="+_op+".");
		
		if (_op.equals("!=")) {
			_orGT = _orLT = true;
			_orEQ = false;
		} else {
			// For "<=" this sets LT and EQ; for "<" only LT, since EQ depends on the last
			// character.
			_orLT = (_op.charAt(0)=='<');
			_orGT = (_op.charAt(0)=='>');				
			_orEQ = (_op.charAt(_op.length()-1)=='=' 
						|| _op.equals("::"));
		}
				
		// The field value is lowercased the same way in matches, so both sides compare in one
		// case.
		if (!_is_case_sensitive)
			_rhs = _rhs.toLowerCase();
		if (_is_numeric) {
			// A non-numeric rhs throws NumberFormatException here, so bad numeric nodes fail at
			// parse time, not at match time.
			_nrhs = Double.parseDouble(_rhs);
		} else if ((_orGT==_orLT) && _rhs.contains("*")) {
			// treat any * as patterns 
			StringBuilder sb = new StringBuilder(_rhs.length());
			for (int i=0; i<_rhs.length(); i++) {
				char c = _rhs.charAt(i);
				// Non-alphanumeric characters are escaped so they match literally; "a.b*" becomes
				// "a\.b.*?", matched against the whole value.
				if (Character.isLetterOrDigit(c)) {
					sb.append(c);
				} 
				else if (c=='*') {
					sb.append(".*?");
				}
				else {					
					sb.append("\\").append(c);
				}
			}
			_regex = Pattern.compile(sb.toString());
		}		
	}
}
