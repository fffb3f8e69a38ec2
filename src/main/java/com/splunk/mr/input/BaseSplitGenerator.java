/*
 * Shared base for split generators. init stores the job and the virtual index, then lazily builds
 * a compression codec factory and the required-field list from the job configuration. getConfVar
 * looks up a splitter setting for an input in the virtual index first, then falls back to the job
 * configuration.
 */
package com.splunk.mr.input;

import com.splunk.mr.SplunkMR;
import com.splunk.util.StrUtil;
import com.splunk.util.WildcardList;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.JobContext;

public abstract class BaseSplitGenerator implements SplitGenerator {
	protected CompressionCodecFactory _codecFactory = null;	
	protected VirtualIndex _vix;
	protected JobContext _job;
	protected WildcardList _requiredFields = SplunkMR.ACCEPT_ALL_WCL;	
	protected Boolean _useFieldFilter = null;
	
	public static final String REQUIRED_FIELDS_KEY = "splitgenerator.required_fields";

	public void init(FileStatusExt fstat, JobContext job, VirtualIndex vix, ObjectAcceptor<VixInputSplit> acceptor) throws IOException {
		_job = job;
		_vix = vix;
		Configuration conf = job.getConfiguration();
		// Built only on the first init, so later files reuse the same factory.
		if (_codecFactory == null) {
			_codecFactory = new CompressionCodecFactory(conf);
		}
		
		// Computed once per instance. With column filtering off (the flag defaults to true) the
		// list stays accept-all; otherwise it holds the comma-separated required fields,
		// defaulting to "*".
		if (_useFieldFilter == null) {
			_useFieldFilter = StrUtil.parseBoolean(conf.get("splunk.search.column.filter"), true);
			if (_useFieldFilter) {
				_requiredFields = new WildcardList(Arrays.asList(conf.get(SplunkMR.CONF_REQUIRED_FIELDS, "*").split(",")));
			}
		}	
	}

	public abstract String getName();


	public String getConfVar(String inputId, String name, String defaultVal) {
		String spName = getName();
		String result = null;
		if (_vix != null) {
			result = _vix.getSplitterConf(inputId, spName, name);
		}
		if (result == null) {
			// Example: for the "file" generator and the name "split.minsize", the fallback key is
			// splunk.search.splitter.file.split.minsize.
			result = _job.getConfiguration().get("splunk.search.splitter." + spName + "." + name, defaultVal);
		}
		return result;
	}

	public String getRequiredConfVar(String inputId, String name) throws IllegalArgumentException {
		String value = getConfVar(inputId, name, null);
		// Rejects both a missing value and an empty one.
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Property "+name+" is required and cannot be empty.");
		} 
		return value;
	}

}
