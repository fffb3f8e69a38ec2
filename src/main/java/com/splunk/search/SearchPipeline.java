package com.splunk.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The processors of a search, in pipeline order. Only the leading run of implemented processors
 * is executed here; the rest is handed back as search text.
 */
public class SearchPipeline extends SearchProcessor {

	/**
	 * Static, so a registered factory applies to every pipeline built afterwards, not to ones
	 * already built.
	 */
	private static SearchProcessor.Factory gFactory = new SearchProcessor.DefaultFactory();

	protected List<SearchProcessor> _processors = new ArrayList<SearchProcessor>();
	protected int _implemented = 0;
	protected boolean _started = false;

	public static void registerFactory(SearchProcessor.Factory factory) {
		gFactory = factory;
	}

	public SearchPipeline(List<Map<String, Object>> processors) {
		for (int i = 0; i < processors.size(); i++) {
			Map<String, Object> data = processors.get(i);
			// When the factory returns null, a plain SearchProcessor stands in, so each entry
			// keeps its position i.
			SearchProcessor p = gFactory.createProcessor((String) data.get("name"));
			if (p == null)
				p = new SearchProcessor();
			p.initFrom(data, i);
			_processors.add(p);
		}
		// Counts only the leading run: for processors [implemented, not, implemented] _implemented
		// is 1, and the third goes to getUnimplmented.
		while (_implemented < _processors.size() && _processors.get(_implemented).isImplemented())
			_implemented++;
	}

	public boolean isPipeline() { return true; }

	public boolean isImplemented() { return _implemented > 0; }

	public String getUnimplmented() {
		StringBuilder sb = new StringBuilder();
		for (int i = _implemented; i < _processors.size(); i++) {
			if (sb.length() > 0) sb.append(" | ");
			sb.append(_processors.get(i).getUnimplmented());
		}
		return sb.toString();
	}

	/**
	 * Runs the implemented processors in order on the same results and returns what the first
	 * one returns. Once that is true, each of them gets its lastExecute.
	 */
	public boolean execute(SearchResults results) {
		// All implemented processors get aboutToExecute once, before the first execute, not on
		// every batch.
		if (!_started) {
			_started = true;
			for (int i = 0; i < _implemented; i++)
				_processors.get(i).aboutToExecute();
		}
		boolean done = true;
		for (int i = 0; i < _implemented; i++) {
			boolean d = _processors.get(i).execute(results);
			// Return values of later processors are ignored; only the first one decides
			// completion.
			if (i == 0) done = d;
		}
		if (done) {
			for (int i = 0; i < _implemented; i++)
				_processors.get(i).lastExecute(results);
		}
		return done;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SearchProcessor p : _processors) {
			if (sb.length() > 0) sb.append(" | ");
			sb.append(p.toString());
		}
		return sb.toString();
	}
}
