package com.splunk.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.splunk.search.SearchResults;

public class SearchOutputStreamTest {

	@Test
	public void writesResultsAsOneCsvRecord() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		SearchOutputStream out = new SearchOutputStream(buf);
		out.setStreamType("report");
		out.setReportPostProcessSearch("stats count");

		SearchResults sr = new SearchResults();
		SearchResults.Result r = sr.addNewResult();
		r.set("a", "plain");
		r.set("b", "x,\"y\"");
		r = sr.addNewResult();
		r.set("b", "two\nlines");
		r.set("c", null);
		r.set("d", "4");
		out.write(sr);

		String csv = "a,b,c,d\n"
				+ "plain,\"x,\"\"y\"\"\",,\n"
				+ ",\"two\nlines\",,4\n";
		String s = buf.toString("UTF-8");
		String header = s.substring(s.indexOf('\n') + 1, s.length() - csv.length());
		assertTrue(s.startsWith("chunked 1.0," + header.getBytes("UTF-8").length + "," + csv.length() + "\n"));
		assertTrue(header, header.contains("\"stream_type\":\"report\""));
		assertTrue(header, header.contains("\"report_post_process_search\":\"stats count\""));
		assertTrue(s.endsWith(csv));
		assertTrue(sr.getResults().isEmpty());

		// drained: a second pass with no rows and no pending header sends nothing
		buf.reset();
		out.write(sr);
		assertEquals(0, buf.size());
	}
}
