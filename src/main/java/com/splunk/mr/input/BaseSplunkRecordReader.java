/*
 * Common setup for record readers over virtual-index splits. initialize runs once per instance: it
 * loads the index and the required-field list, and checks the split path against the reader's file
 * regex. It then hands over to the subclass's vixInitialize and marks header fields on the split
 * according to the output format. Configuration lookups prefer per-input record-reader settings
 * from the virtual index and fall back to job configuration keys.
 */
package com.splunk.mr.input;

import com.splunk.mr.SplunkMR;
import com.splunk.util.StrUtil;
import com.splunk.util.WildcardList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;

public abstract class BaseSplunkRecordReader extends RecordReader<Text, Text> {
	private static Logger gLogger = Logger.getLogger(BaseSplunkRecordReader.class);

	protected Configuration _conf = null;
	protected VirtualIndex _index = null;
	protected String _inputId = null;
	protected boolean _inited = false;
	protected WildcardList _requiredFields = SplunkMR.ACCEPT_ALL_WCL;	
	protected Boolean _useFieldFilter = null;

	@Override
	public final void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		// Repeat calls are ignored, so a subclass is initialized only once even if initialize is
		// called again.
		if (_inited) {
			return;
		}
		
		VixInputSplit vixSplit = (VixInputSplit) split;

		_conf = context.getConfiguration();		
		// _conf, _index and _inputId must be set before the getConfVar call below, which reads all
		// three.
		_index = VirtualIndex.parseIndex(_conf, vixSplit.getIndex());
		_inputId = vixSplit.getInputId();
		
		if (_useFieldFilter == null) {
			_useFieldFilter = StrUtil.parseBoolean(_conf.get("splunk.search.column.filter"), true);
			if (_useFieldFilter) {
				_requiredFields = new WildcardList(Arrays.asList(_conf.get(SplunkMR.CONF_REQUIRED_FIELDS, "*").split(",")));
			}
		}

		String confRegex = getConfVar("regex", null);
		// A configured regex replaces the subclass's file pattern. find() accepts a match anywhere
		// in the path; for example, \.avro$ matches /data/x.avro.
		Pattern regex = confRegex == null ? getFilePattern() : Pattern.compile(confRegex);
		if ( regex == null) {
			throw new IOException("Regex cannot be null for record reader class="+getClass().getName()+".");
		}
		String path = vixSplit.getPath().toUri().getPath();
		if (!regex.matcher(path).find()) {
			throw new IOException(String.format("File path does not match regex to use this record reader, name=%s, path=%s, regex=%s",
					getClass().getName(), vixSplit.getPath().toString(), regex.pattern())+".");

		}

		vixInitialize(vixSplit, context);
		String dataType = getOutputDataFormat().toLowerCase();
		// JSON and XML output get line merging turned off and KV_MODE set to the format.
		// INDEXED_EXTRACTIONS is cleared for every reader.
		if (dataType.equals("json") || dataType.equals("xml")) {
			vixSplit.setHeaderField("props.SHOULD_LINEMERGE", "0");
			vixSplit.setHeaderField("props.KV_MODE", dataType);
		}
		vixSplit.setHeaderField("props.INDEXED_EXTRACTIONS", "");
		_inited = true;
	}

	public abstract String getName();

	public abstract Pattern getFilePattern();

	public abstract void vixInitialize(VixInputSplit filesplit, TaskAttemptContext context) throws IOException, InterruptedException;

	public String getOutputDataFormat() {
		return "";
	}

	public boolean appendNewLine() {
		return true;
	}

	public boolean needsNewHeader(Map<String, Object> header) {
		return false;
	}

	public String getConfVar(String name, String defaultVal) {
		String rrName = getName();
		String result = null;
		if (_index != null) {
			result = _index.getRecordReaderConf(_inputId, rrName, name);
		}
		if (result == null) {
			// Example key for the avro reader: splunk.search.recordreader.avro.regex.
			result = _conf.get("splunk.search.recordreader." + rrName + "." + name, defaultVal);
		}
		return result;
	}

	public void serializeCurrentValueTo(OutputStream out) throws IOException, InterruptedException {
		Text cv = getCurrentValue();
		if (cv == null) {
			return;
		}
		// Only getLength bytes are written, because the Text backing array can be longer than its
		// current content.
		out.write(cv.getBytes(), 0, cv.getLength());
	}	

	@Override
	public void close() throws IOException {

	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return 0;
	}	
}
