package com.splunk.util;

import java.util.Map;

public class MapUtil {
	/** Puts value under key unless value is null or the map already holds a value there. */
	public static <K, V> boolean conditionalPut(Map<K, V> m, K key, V value) {
		// A key mapped to null counts as empty and gets overwritten.
		if (value == null || m.get(key) != null)
			return false;
		m.put(key, value);
		return true;
	}
}
