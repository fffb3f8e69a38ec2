/*
 * Checks JsonUtil's typed readers against one parsed JSON object, expecting trimmed strings, split
 * lists, text converted to numbers, and defaults when a key is missing or a value fails its bound.
 */
package com.splunk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class JsonUtilTest {
	@Test
	public void readsTypedSettingsAndDefaults() throws Exception {
		// Values are chosen to hit edge cases: a quoted number, zero, a negative, and the string
		// "no".
		JsonNode n = new ObjectMapper().readTree("{\"name\":\" idx \",\"threads\":5,\"splits\":\"7\",\"ttl\":60000,"
				+ "\"zero\":0,\"neg\":-3,\"on\":true,\"off\":\"no\",\"cols\":\"a , b,c\"}");

		assertEquals("idx", JsonUtil.getString(n, "name"));
		assertEquals("dflt", JsonUtil.getString(n, "missing", "dflt"));
		assertArrayEquals(new String[] {"a", "b", "c"}, JsonUtil.getCommaSeparatedStringList(n, "cols"));
		assertEquals(0, JsonUtil.getCommaSeparatedStringList(n, "missing").length);

		assertEquals(5, JsonUtil.getInt(n, "threads"));
		// "splits" is a JSON string, so this expects text to be parsed as an int.
		assertEquals(7, JsonUtil.getInt(n, "splits"));
		assertEquals(5, JsonUtil.getPositiveInt(n, "threads", 1));
		assertEquals(1, JsonUtil.getPositiveInt(n, "missing", 1));
		// Zero fails the positive check and yields the default 1, while the non-negative reader
		// below accepts it.
		assertEquals(1, JsonUtil.getPositiveInt(n, "zero", 1));
		assertEquals(0, JsonUtil.getNonnegativeInt(n, "zero", 2));
		assertEquals(2, JsonUtil.getNonnegativeInt(n, "neg", 2));
		assertEquals(60000L, JsonUtil.getPositiveLong(n, "ttl", 10L));
		assertEquals(10L, JsonUtil.getPositiveLong(n, "neg", 10L));

		assertTrue(JsonUtil.getBoolean(n, "on", false));
		// The string "no" is expected to read as false rather than fall back to the default true.
		assertFalse(JsonUtil.getBoolean(n, "off", true));
		assertTrue(JsonUtil.getBoolean(n, "missing", true));

		assertNull(JsonUtil.getString(n, "missing"));
	}
}
