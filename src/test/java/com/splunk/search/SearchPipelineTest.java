package com.splunk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class SearchPipelineTest {

	/** Generates one row per pass, for two passes; "tag" appends a field to each row. */
	static List<String> calls = new ArrayList<String>();

	static class Gen extends SearchProcessor {
		int passes = 0;
		public boolean isGenerating() { return true; }
		public void aboutToExecute() { calls.add("about:" + _name); }
		public boolean execute(SearchResults r) {
			r.addNewResult().set("n", String.valueOf(++passes));
			return passes == 2;
		}
		public void lastExecute(SearchResults r) { calls.add("last:" + _name); }
	}

	static class Tag extends SearchProcessor {
		public void aboutToExecute() { calls.add("about:" + _name); }
		public boolean execute(SearchResults r) {
			for (SearchResults.Result row : r.getResults())
				row.set("tag", getOption("value"));
			return false;
		}
	}

	static Map<String, Object> proc(String name, String search, Map<String, Object>... args) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("type", "processor");
		m.put("name", name);
		m.put("search_string", search);
		m.put("args", Arrays.asList(args));
		return m;
	}

	static Map<String, Object> option(String name, String value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("type", "option");
		m.put("raw", name + "=" + value);
		m.put("name", name);
		m.put("value", value);
		return m;
	}

	static SearchPipeline pipeline(Map<String, Object>... procs) {
		SearchPipeline.registerFactory(new SearchProcessor.Factory() {
			public SearchProcessor createProcessor(String name) {
				if ("gen".equals(name)) return new Gen();
				if ("tag".equals(name)) return new Tag();
				return null;
			}
		});
		return new SearchPipeline(Arrays.asList(procs));
	}

	@After
	public void reset() {
		calls.clear();
		SearchPipeline.registerFactory(new SearchProcessor.DefaultFactory());
	}

	@Test
	public void runsImplementedPrefixAndHandsBackTheRest() {
		SearchPipeline sp = pipeline(proc("gen", ""), proc("tag", "value=x", option("value", "x")),
				proc("stats", "count by tag"), proc("tag", "value=y", option("value", "y")));
		assertTrue(sp.isImplemented());
		// the tail starts at the first unimplemented processor, even if implemented ones follow
		assertEquals("stats count by tag | tag value=y", sp.getUnimplmented());

		SearchResults r = new SearchResults();
		assertFalse(sp.execute(r));
		assertEquals(Arrays.asList("about:gen", "about:tag"), calls);
		assertTrue(sp.execute(r));
		assertEquals(Arrays.asList("about:gen", "about:tag", "last:gen"), calls);
		assertEquals(2, r.getResults().size());
		assertEquals("2", r.getResults().get(1).getFields().get("n"));
		assertEquals("x", r.getResults().get(1).getFields().get("tag"));
	}
}
