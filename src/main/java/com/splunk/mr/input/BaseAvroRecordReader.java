/*
 * Reads one byte range of an Avro data file as records and emits each record's string form as a
 * Text value in JSON format. vixInitialize opens the file and narrows the writer schema down to
 * the required fields. It then moves the reader to the first sync marker at or after the split
 * start. nextKeyValue reads until the file ends or a sync marker past the split end is crossed, so
 * a block that begins past the split end is left to the next split.
 */
package com.splunk.mr.input;

import com.splunk.filter.schema.AvroSchemaFilter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.FileReader;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.mapred.FsInput;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;

public class BaseAvroRecordReader extends BaseSplunkRecordReader {
	protected long _start;
	protected long _end;

	protected FileReader _reader;
	protected SeekableInput _in;

	protected Text _key = new Text();
	protected Text _val = new Text();

	/**
	 * Matched with find(), so any path ending in .avro is accepted unless a regex is configured.
	 */
	private final Pattern FILE_PATTERN = Pattern.compile("\\.avro$");	

	private static Logger gLogger = Logger.getLogger(BaseAvroRecordReader.class);



	@Override
	public void vixInitialize(VixInputSplit filesplit, TaskAttemptContext context) throws IOException, InterruptedException {
		GenericDatumReader<Object> gdr = new GenericDatumReader<Object>();		
		_in = new FsInput(filesplit.getPath(), _conf);
		_reader = DataFileReader.openReader(_in, gdr);
		
		// Older Avro versions lack getSchema(); fall back to reading the "actual" field reflectively
		Schema writerSchema = null;
		try {
			writerSchema = gdr.getSchema();
		} catch (NoSuchMethodError e) {
			try {
				Field f = gdr.getClass().getDeclaredField("actual");
				f.setAccessible(true);
				writerSchema = (Schema)f.get(gdr);
			} catch (Exception e1) {
				gLogger.error("Failed to get avro writer schema: ", e1);
				throw new RuntimeException("Failed to get avro writer schema: ", e1);
			}
		}
		AvroSchemaFilter filter = new AvroSchemaFilter();
		// The writer schema is narrowed to the required fields. Setting that result as the
		// expected schema makes later next() calls resolve each record to the narrower shape.
		Schema readSchema = filter.filter(writerSchema, _requiredFields);
		gLogger.debug("readSchema="+readSchema);
		gdr.setExpected(readSchema);		

		// sync() moves to the first sync marker after the split start, so a split that starts
		// mid-block skips ahead. _start is this resolved position, not the raw split offset.
		_reader.sync(filesplit.getStart());
		_start = _reader.tell();
		_end = filesplit.getStart() + filesplit.getLength();
	}


	@Override
	public String getOutputDataFormat() {
		return "json";
	}

	@Override
	public void close() throws IOException {
		IOUtils.closeQuietly(_in);
		IOUtils.closeQuietly(_reader);
	}

	@Override
	public Text getCurrentKey() throws IOException {
		// This class never sets the key, so it stays an empty Text.
		return _key;
	}

	@Override
	public Text getCurrentValue() throws IOException {
		return _val;
	}

	@Override
	public float getProgress() throws IOException {
		if ( (null == _reader) || (_end == _start)) {
			return 0.0f;
		} else {
			// Example: _start 100, _end 300 and tell 200 give 0.5. The min caps the result at 1
			// because the last block read can extend past _end.
			return Math.min(1.0f, (_reader.tell() - _start) / (float)(_end - _start));
		}
	}	

	public Object processEvent(Object o) {
		return o;
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		if (null == _reader) {
			return false;
		}

		if ((_reader.hasNext()) && (!_reader.pastSync(_end))) {			
			// processEvent is an identity hook for subclasses, and String.valueOf renders the
			// generic record as JSON-style text.
			_val.set(String.valueOf(processEvent(_reader.next())));
			return true;
		}
		return false;
	}

	@Override
	public Pattern getFilePattern() {
		return FILE_PATTERN;
	}

	@Override
	public String getName() {
		return "avro";
	}

}
