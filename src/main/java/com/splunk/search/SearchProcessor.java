/*
 * Describes one command of a search pipeline, built from a "processor" map. initFrom records the
 * name, search string and position, and turns each args entry into an Arg, OptionArg or
 * PipelineArg according to its type. The base class does nothing when run: subclasses override
 * aboutToExecute, execute and lastExecute. A Factory creates processors by name, and
 * DefaultFactory always returns this base class.
 */
package com.splunk.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchProcessor {

	public static class Arg {
		String _raw = null;
		String _value = null;
		
		public Arg(Map<String, Object> data) {
			_raw = String.valueOf(data.get("raw"));
			String type = (String)data.get("type");
			// Only literal args take their value here; OptionArg sets its value after this
			// constructor, and PipelineArg leaves it null.
			if ("literal".compareToIgnoreCase(type)==0)
				_value = (String)data.get("value");
		}
		
		public String getValue() { return _value; }
		public boolean isOption() { return false; }
		public boolean isPipeline() { return false; }
		public final String getRawString() { return _raw;}
		
		public String toString() { return getRawString(); }
		
		public static Arg parseArg(Map<String, Object> data) {
			String type = (String)data.get("type");
			if ("literal".compareToIgnoreCase(type)==0)
				return new Arg(data);
			else if ("option".compareToIgnoreCase(type)==0)
				return new OptionArg(data);
			else if ("pipeline".compareToIgnoreCase(type)==0)
				return new PipelineArg(data);
			
			throw new IllegalArgumentException("unknown arg type=" + type);
		}
	}
	
	public static class OptionArg extends Arg {
		String _name;
		public OptionArg(Map<String, Object> data) {
			super(data);
			String type = (String)data.get("type");
			if (!"option".equalsIgnoreCase(type))
				throw new IllegalArgumentException("Cannot initialize OptionArg from type="+type);
			_name = (String)data.get("name");
			_value = (String) data.get("value");
		}
		
		public boolean isOption() { return true; }
		public String getName() { return _name; }
	}
	
	public static class PipelineArg extends Arg {
		SearchPipeline _pipe;
		
		@SuppressWarnings("unchecked")
		public PipelineArg(Map<String, Object> data) {
			super(data);
			String type = (String)data.get("type");
			if (!"pipeline".equalsIgnoreCase(type))
				throw new IllegalArgumentException("Cannot initialize PipelineArg from type="+type);			
			// For a pipeline arg, the value entry is a list of maps that is handed to the nested
			// SearchPipeline.
			_pipe = new SearchPipeline((List<Map<String, Object>>)data.get("value"));
		}
		
		public boolean isPipeline() { return true;}
		public SearchPipeline getPipeline() { return _pipe; }
	}
	
	public static interface Factory {
		public SearchProcessor createProcessor(String name);
	}
	
	public static class DefaultFactory implements SearchProcessor.Factory {

		public SearchProcessor createProcessor(String name) {			
			return new SearchProcessor();
		}
	}

	protected String _name = null;
	protected String _search_string = null;
	protected List<Arg> _args = new ArrayList<Arg>();
	
	/**
	 * Stays -1 until initFrom sets the position, so isFirst is true only for a processor placed at
	 * position 0.
	 */
	protected int _pipelineLocation = -1;
	
	public boolean isFirst () { return 0==_pipelineLocation; }
	public boolean isPipeline() { return false; }
	public boolean isGenerating() { return false; }
	
	/**
	 * Any subclass counts as implemented; only a plain SearchProcessor, as DefaultFactory creates,
	 * reports false.
	 */
	public boolean isImplemented() { return !this.getClass().equals(SearchProcessor.class); }
	public String getUnimplmented() { return this.toString(); }
	
	public String getName() { return _name; }
	
	public String toString() {
		// A search string that already starts with a space is joined directly, so name "stats" and
		// " count" give "stats count" with no double space.
		if (_search_string.startsWith(" "))
			return _name + _search_string;
		return _name + " " + _search_string;
	}

	public String getOption(String name) {
		for (Arg arg : _args) {
			if (!arg.isOption()) continue;
			OptionArg opArg = (OptionArg)arg;
			// Returns the value of the first option whose name matches case-insensitively, or null
			// if none does.
			if (opArg.getName().equalsIgnoreCase(name))
				return opArg.getValue();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void initFrom(Map<String, Object> data, int pipeLocation) {
		String type = (String)data.get("type");
		if (!"processor".equalsIgnoreCase(type))
			throw new IllegalArgumentException("Cannot initialize SearchProcessor from type="+type);
		_pipelineLocation = pipeLocation;
		_name = (String)data.get("name");
		_search_string = (String) data.get("search_string");
		List<Map<String,Object>> args = (List<Map<String,Object>>) data.get("args");
		// Parsed args are appended to _args in their given order; the list is not cleared first.
		for (Map<String,Object> arg : args)
			_args.add(Arg.parseArg(arg));
	}
	
	public void aboutToExecute() {
		// default to do nothing
		// derived class can do some sanity check / perf tuning here
	};
	
	/**
	 * The base version leaves results untouched and returns false.
	 */
	public boolean execute(SearchResults results) { return false; }
	
	public void lastExecute(SearchResults results) {
		// default to do nothing
	};

}
