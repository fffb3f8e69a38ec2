/*
 * Checks that OutputUtil.writeMap prints one JSON line per map on standard output. The calls run
 * in main inside a child JVM, and the test parses that process's captured output. The first map
 * comes back with its keys plus prefix, an _raw of the prefix followed by key="value" pairs, and a
 * generated _time with three decimals. The second call passes true, and as asserted the map's own
 * prefix and _time values are kept.
 */
package com.splunk.roll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Run in a child JVM: OutputUtil writes to the process's standard output descriptor. */
	public static void main(String[] args) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("bucket", "db_1_2_3");
		m.put("msg", "copied \"x\"");
		OutputUtil.writeMap(LogManager.getLogger(OutputUtilTest.class), "ROLL ", m);
		Map<String, String> m2 = new LinkedHashMap<String, String>();
		m2.put("prefix", "keep");
		m2.put("_time", "1404857486.000");
		OutputUtil.writeMap(null, "ROLL ", m2, true);
	}

	@Test
	public void writesOneJsonLinePerMap() throws Exception {
		File out = tmp.newFile("out");
		File err = tmp.newFile("err");
		// The child runs this class's main with the same java binary and classpath, and its stdout
		// and stderr are sent to separate files.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), OutputUtilTest.class.getName())
				.redirectOutput(out).redirectError(err).start();
		assertEquals(0, p.waitFor());

		List<String> lines = FileUtils.readLines(out, "UTF-8");
		// Exactly two lines are expected, one for each writeMap call in main.
		assertEquals(2, lines.size());
		ObjectMapper mapper = new ObjectMapper();
		JsonNode first = mapper.readTree(lines.get(0));
		assertEquals("db_1_2_3", first.get("bucket").getTextValue());
		assertEquals("copied \"x\"", first.get("msg").getTextValue());
		assertEquals("ROLL ", first.get("prefix").getTextValue());
		// Inner quotes are backslash-escaped inside _raw, and every pair, including the last, is
		// followed by a space.
		assertEquals("ROLL bucket=\"db_1_2_3\" msg=\"copied \\\"x\\\"\" ", first.get("_raw").getTextValue());
		// The generated _time is seconds with exactly three decimal places.
		assertTrue(first.get("_time").getTextValue().matches("\\d+\\.\\d{3}"));
		JsonNode second = mapper.readTree(lines.get(1));
		assertEquals("keep", second.get("prefix").getTextValue());
		assertEquals("1404857486.000", second.get("_time").getTextValue());
	}
}
