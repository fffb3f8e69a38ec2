/*
 * Reads typed settings out of Jackson JSON trees, with defaults and validation. Scalar lookups use
 * node.path, which yields a missing node rather than null for an absent key, and textOf, which
 * yields text for strings, numbers and booleans and null for every other node. The getters differ
 * in how they treat missing, non-scalar or out-of-range values, as noted on each. The class also
 * converts objects to trees and lists an object's fields.
 */
package com.splunk.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.util.TokenBuffer;

public class JsonUtil {
	private static final Logger gLogger = LogManager.getLogger(JsonUtil.class);
	/**
	 * Splits on a comma with any spaces around it, e.g. "a , b,c" gives a, b and c.
	 */
	private static final Pattern commaSeparatorPattern = Pattern.compile(" *, *");
	
	public static String getString(JsonNode node, String key) {
		String val = null;
		
		JsonNode subnode = node.path(key);
		if (null != subnode && !subnode.isMissingNode()) {
			// String values are trimmed, so " x " reads as "x"; objects, arrays and JSON null give
			// null.
			val = textOf(subnode);
			if (null != val) {
			    val = val.trim();
			}
		}
		
		return val;
	}

	public static String getString(JsonNode node, String key, String defaultVal) {
		String val = getString(node, key);
		// The default replaces only null; an empty string is returned as is.
		return (null == val) ? defaultVal : val;
	}

	public static String[] getCommaSeparatedStringList(JsonNode node, String key) {
	    String raw = getString(node, key);
	    if (null == raw) {
	        // A missing key gives an empty array, while a present empty string gives one empty
	        // element, since splitting "" returns [""].
	        return new String[0];
	    }

	    return commaSeparatorPattern.split(raw);
	}

	public static boolean getBoolean(JsonNode node, String key, boolean defaultVal) {
	    String val = getString(node, key);
	    // The value is trimmed before it is parsed, and a missing key reaches parseBoolean as
	    // null.
	    return StrUtil.parseBoolean(val, defaultVal);
	}
	
	/** Numbers and booleans read as their text, so {"n":5} reads like {"n":"5"}. */
	private static String textOf(JsonNode n) {
		// getTextValue gives null for any node that is not a JSON string, including the missing
		// node.
		return (n.isNumber() || n.isBoolean()) ? n.asText() : n.getTextValue();
	}

	public static Path getPath(JsonNode node, String key, FileSystem fs) throws IOException {
		// The key must hold a JSON string; otherwise getTextValue is null and trim throws
		// NullPointerException.
		String raw = node.path(key).getTextValue().trim();
		Path p = new Path(raw);
		// makeQualified fills in the scheme and authority of fs, and resolves a relative path
		// against its working directory.
		return fs.makeQualified(p);
	}
	
	public static int getInt(JsonNode node, String key) {
		// A missing or non-scalar value gives a null string, which makes parseInt throw
		// NumberFormatException.
		String raw = textOf(node.path(key));
		return Integer.parseInt(raw);
	}
	
	public static int getPositiveInt(JsonNode node, String key, int defaultVal) {
		// Unlike the other getters, a present but non-scalar value reaches parseInt as null and
		// throws instead of falling back to the default.
		JsonNode subnode = node.path(key);
		if (subnode.isMissingNode())
			return defaultVal;
				
		int val = Integer.parseInt(textOf(subnode));
		// Zero and negative numbers are both rejected, e.g. "0" gives defaultVal with a warning.
		if (val <= 0) {
			gLogger.warn("Value of " + key + " must be positive. Ignoring value of " + val + " in favor of default value " + defaultVal);
			return defaultVal;
		}
		else
			return val;
	}
	
	/**
	 * Missing and non-scalar values fall back to the default; text that is not a number still
	 * throws.
	 */
	public static int getNonnegativeInt(JsonNode node, String key, int defaultVal) {
		String raw = textOf(node.path(key));
		if (null == raw)
			return defaultVal;

		int val = Integer.parseInt(raw);
		// Zero is accepted here, unlike in the positive getters.
		if (val < 0){
			gLogger.warn("Value of " + key + " must be non-negative. Ignoring value of " + val + " in favor of default value " + defaultVal);
			return defaultVal;
		}
		else {
			return val;
		}
	}
	
	/**
	 * Missing and non-scalar values fall back to the default; a number that is not a whole long,
	 * such as 1.5, reads as "1.5" and makes parseLong throw.
	 */
	public static long getPositiveLong(JsonNode node, String key, long defaultVal) {
		String raw = textOf(node.path(key));
		if (null == raw)
			return defaultVal;

		long val = Long.parseLong(raw);
		if (val <= 0){
			gLogger.warn("Value of " + key + " must be positive. Ignoring value of " + val + " in favor of default value " + defaultVal);
			return defaultVal;
		}
		else {
			return val;
		}
	}
	
	/** converts a value to a JsonNode tree by serializing it into a token buffer. **/
	public static JsonNode valueToTree(ObjectMapper objectMapper, Object value) throws IOException {
		// A null value gives null rather than a null node.
		if (value == null) {
			return null;
		}
		// The value is serialized into an in-memory token buffer, and the tokens are then parsed
		// back as a tree, with no text form in between.
		TokenBuffer tokenBuffer = new TokenBuffer(objectMapper);
		try {
			objectMapper.writeValue(tokenBuffer, value);
			return objectMapper.readTree(tokenBuffer.asParser());
		} finally {
			IOUtils.closeQuietly(tokenBuffer);
		}
	}
	
	public static List<Tuple<String, JsonNode>> getFields(JsonNode node) {
		List<Tuple<String, JsonNode>> fields = new ArrayList<Tuple<String, JsonNode>>();

		// Fields come in the node's own order; nodes that are not objects have no field names and
		// give an empty list.
		Iterator<String> fieldNames = node.getFieldNames();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			fields.add(new Tuple<String, JsonNode>(fieldName, node.get(fieldName)));
		}

		return fields;
	}
	
	public static boolean has(JsonNode node, String fieldName) {
		// get is null only for an absent field; a field holding JSON null returns a null node, so
		// has is true for it.
		return node.get(fieldName) != null;
	}
}
