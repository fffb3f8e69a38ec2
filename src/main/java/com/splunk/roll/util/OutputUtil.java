/*
 * Sends key=value records to the parent process as one JSON object per line on standard output,
 * and logs the same text when given a logger. Each public writeMap builds a raw line of the prefix
 * followed by key="value" pairs, logs it, and then hands off to the private writeMap, which adds
 * _time, _raw and prefix fields and writes the map. The public writers are synchronized on the
 * class, so records from concurrent callers do not interleave their bytes on stdout. A failed
 * write is either logged at debug and swallowed or, with pipeCheck, rethrown as
 * UnableToWriteToParentProcessException.
 */
package com.splunk.roll.util;

import com.splunk.util.MapUtil;
import com.splunk.util.TimeUtils;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class OutputUtil {
	private static final Logger gLogger = LogManager.getLogger(OutputUtil.class);	
	/**
	 * One shared mapper both quotes values for the raw line and serializes the whole map.
	 */
	private static ObjectMapper jsonMapper = new ObjectMapper();
	
	/** push key=value pairs out to parent process. **/
	public static synchronized void writeMap(Logger loggerOrNull, String prefix, Map<String,String> m) throws IOException {
		writeMap(loggerOrNull, prefix, m, false);
	}
	
	/** with pipeCheck the line is logged at debug level and a failed write to the parent process throws. **/
	public static synchronized void writeMap(Logger loggerOrNull, String prefix, Map<String,String> m, boolean pipeCheck) throws IOException {
		final String _raw = prefix + kvSeparated(m); 

		if (loggerOrNull != null) {
			if (pipeCheck) {
				loggerOrNull.debug(_raw);
			} else {
				loggerOrNull.info(_raw);
			}
		}
		
		writeMap(prefix, _raw, m, pipeCheck);
	}
	
	/**
	 * Reports a failure: the line and the throwable go to logger at warn level, so logger must not
	 * be null here, unlike the other overloads; write failures never throw.
	 */
	public static synchronized void writeMap(Logger logger, Throwable ex, String prefix, Map<String,String> m) throws IOException {	
		final String _raw = prefix + kvSeparated(m); 
		logger.warn(_raw, ex);
		writeMap(prefix, _raw, m, false);
	}
	
	private static void writeMap(String prefix, String raw, Map<String,String> m, boolean pipeCheck) throws IOException {
		// _raw was built from m before these fields are added, so it lists _time, _raw or prefix
		// only if the caller already put them in the map.
		MapUtil.conditionalPut(m, "_time", TimeUtils.getSplunkTime());
		MapUtil.conditionalPut(m, "_raw", raw);
		MapUtil.conditionalPut(m, "prefix", prefix);
		
		OutputStream out = null;
		try {
			// Each call wraps file descriptor 1 in a fresh stream and does not close it, since
			// closing would close the process's standard output; flush pushes the buffered bytes
			// out.
			out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
			IOUtils.write(jsonMapper.writeValueAsBytes(m), out);
			// The newline ends the record, so the parent can read one JSON object per line.
			IOUtils.write("\n", out);
			out.flush();
		}
		catch (IOException e) {
			String message = "Unable to write to parent process. The search may have been terminated. Message:\"" + raw + "\"";
			if (pipeCheck) {
				gLogger.warn(message, e);
				throw new UnableToWriteToParentProcessException(e.getMessage());
			} else {
				gLogger.debug(message, e);
			}
		}
	}
	/**
	 * Values are JSON-encoded, so they are quoted and escaped, while keys are written as is, and
	 * every pair gets a trailing space; e.g. {a=x, b=1"2} gives a="x" b="1\"2" , and an empty map
	 * gives an empty string.
	 */
	public static String kvSeparated(Map<String,String> m) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,String> e : m.entrySet()) {
			sb.append(e.getKey()).append("=").append(escape(e.getValue())).append(" ");
		}
		return sb.toString();
	}

	private static String escape(String s) {
		try {
			return jsonMapper.writeValueAsString(s);
		} catch (IOException e) {
			// Serializing a plain String is not expected to fail; the unchecked wrapper keeps
			// kvSeparated free of a throws clause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Extends IOException, so callers that already catch IOException from writeMap also catch
	 * this; it is raised only when pipeCheck is set.
	 */
	public static class UnableToWriteToParentProcessException extends IOException {
		public UnableToWriteToParentProcessException(String message) {
			super(message);
		}

		private static final long serialVersionUID = 1L;
	}
}
