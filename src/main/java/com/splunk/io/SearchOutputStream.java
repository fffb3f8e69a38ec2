/*
 * Sends search output as framed records through a ChunkedOutputStream, each with a JSON header
 * built from state that accumulates between writes. Messages, metrics, links, stream type and
 * extra entries are collected in one map under the object's lock. Every write takes that map
 * through getHeaderBytes, which stamps stream_type, version and stream_id, serializes the map and
 * empties it, so each entry travels with one record. Bodies can be raw bytes, a byte buffer, a
 * copied input stream or search results rendered as CSV. writeHeader sends pending entries with no
 * body.
 */
package com.splunk.io;

import com.splunk.search.SearchResults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SearchOutputStream implements SearchMetricsReporter {
	public static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Sent as "version" in every non-empty header.
	 */
	static final Integer PROTOCOL_VERSION = new Integer(1);
	
	protected ChunkedOutputStream _out = null;
	protected Map<String, Object> _header = new HashMap<String, Object>();
	protected String _metricPrefix = "";
	protected String _stream_type = "";
	/**
	 * Incremented when the stream type changes or a header map is added, so receivers see a new id
	 * after each such change.
	 */
	protected long _stream_id = 0;
	
	public SearchOutputStream(ChunkedOutputStream out) {
		_out = out;
	}

	public SearchOutputStream(OutputStream out) {
		this(new ChunkedOutputStream(out));
	}

	public long copyAll(InputStream in, int bufferSize) throws IOException {
		byte[] buf = new byte[bufferSize];
		long count = 0;
		int n = 0;
		while(-1 != (n = in.read(buf))) {
			// Only the first frame carries the pending header, because reading it empties the map.
			// Later frames get an empty header unless new entries arrive in between.
			byte[] header = getHeaderBytes();
			_out.write(header, 0, header.length, buf, 0, n);
			count += n;
		}
		
		return count;
	}

	public void flush() throws IOException {
		_out.flush();
	}

	public void write(ByteArrayOutputStream body) throws IOException {
		byte[] h = getHeaderBytes();
		_out.write(h, 0, h.length, body);
	}
	
	public void write(byte[] body, int off, int len) throws IOException {
		byte[] h = getHeaderBytes();
		_out.write(h, 0, h.length, body, off, len);
	}
	
	/**
	 * Sends the results as one record with a CSV body: the field names in the order first seen,
	 * then one line per result. The results are drained, like the pending header. With no
	 * results only a pending header is sent.
	 */
	public void write(SearchResults results) throws IOException {
		List<SearchResults.Result> rows = results.getResults();
		if(rows.isEmpty()) {
			writeHeader();
			return;
		}
		Set<String> fields = new LinkedHashSet<String>();
		for(SearchResults.Result r : rows) {
			fields.addAll(r.getFields().keySet());
		}

		StringBuilder sb = new StringBuilder();
		appendCSVLine(sb, fields);
		for(SearchResults.Result r : rows) {
			List<String> values = new ArrayList<String>();
			for(String f : fields) {
				values.add(r.getFields().get(f));
			}
			appendCSVLine(sb, values);
		}
		results.clear();

		byte[] body = sb.toString().getBytes(UTF8);
		write(body, 0, body.length);
	}

	private static void appendCSVLine(StringBuilder sb, Collection<String> values) {
		boolean first = true;
		for(String v : values) {
			if(!first) sb.append(',');
			first = false;
			if(v == null) continue;
			// A field holding a comma, quote, CR or LF is quoted with its inner quotes doubled, so
			// a"b,c becomes "a""b,c". A null value leaves the field empty.
			if(v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
				sb.append('"').append(v.replace("\"", "\"\"")).append('"');
			} else {
				sb.append(v);
			}
		}
		sb.append('\n');
	}

	public void writeHeader() throws IOException {
		byte[] h = getHeaderBytes();
		if(h.length > 0) {
			_out.write(h, 0, h.length, null, 0, 0);
			_out.flush();
		}
	}
	 
	public synchronized void setStreamType(String st) {
		// Setting the same type again changes nothing, so stream_id only advances on a real
		// change.
		if(_stream_type.equals(st)) return;
		
		_header.put("stream_type", st);
		_stream_id += 1;
		_stream_type = st;
	}
	
	/**
	 * The part of the search that was not run here; the search head runs it on the report.
	 */
	public synchronized void setReportPostProcessSearch(String search) {
		_header.put("report_post_process_search", search);
	}

	public synchronized void addHeader(Map<String, Object> header) {
		_header.putAll(header);
		_stream_id += 1;
	}
	
	public synchronized void addMessage(String level, String message) {
		int i=0;
		// Messages are numbered by how many message.* keys are already pending. With two pending,
		// addMessage("WARN", m) stores message.2.WARN. Numbering restarts after each header is
		// sent.
		for(String key : _header.keySet()) {
			if(key.startsWith("message.")) i += 1;
		}
		
		_header.put("message." + i + "." + level, message);
	}

	public synchronized void addMessage(String level, Exception e) {
		// Keeps only the first line of the exception text. A null message becomes "null", giving
		// for example "IOException - null".
		String message = String.valueOf(e.getMessage()).split("\n")[0];
		addMessage(level, e.getClass().getSimpleName() + " - " + message);
	}

	public void setMetricPrefix(String prefix) {
		_metricPrefix = prefix;
	}
	
	public void addCountMetric(String name, long input, long output) {
		addMetricImpl("count_metric."+_metricPrefix+name, input, output);
	}

	public void addMetric(String name, long elapsed_ms, long calls) {
		addMetricImpl("metric." +_metricPrefix+name, elapsed_ms, calls);
	}

	/**
	 * Sends a named link (e.g. a job's tracking URL) as "link.<name>" in the next header.
	 */
	public synchronized void addLink(String name, String url) {
		_header.put("link." + name, url);
	}

	protected synchronized void addMetricImpl(String fullName, long first, long second) {
		Object val = _header.get(fullName);
		if(val != null) {
			// Metric values are stored as "first,second" strings and summed into the pending
			// value, so "10,2" plus (5,1) gives "15,3". A stored value that does not split into
			// two parts is replaced, not summed.
			String[] vals = val.toString().split(",");
			if(vals.length == 2) {
				first += Long.valueOf(vals[0].trim());
				second += Long.valueOf(vals[1].trim());
			}
		}
		
		_header.put(fullName, String.valueOf(first) + "," + String.valueOf(second));
	}
	
	
	protected synchronized byte[] getHeaderBytes() throws JsonGenerationException, JsonMappingException, IOException {
		// With nothing pending the header is zero bytes, and stream_type, version and stream_id
		// are not sent.
		if(_header.isEmpty()) return new byte[0];
		
		ObjectMapper jsonMapper = new ObjectMapper();
		
		// A stream_type put by setStreamType since the last send is kept; otherwise the current
		// type is repeated.
		if(!_header.containsKey("stream_type")) _header.put("stream_type", _stream_type);
		_header.put("version", PROTOCOL_VERSION);
		_header.put("stream_id", _stream_id);
		
		byte[] result = jsonMapper.writeValueAsString(_header).getBytes(UTF8);
		// Clearing here ties each entry to a single record. Serialization and clearing run under
		// the same lock as the methods that add entries.
		_header.clear();
		return result;
	}
}
