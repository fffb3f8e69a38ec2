/*
 * Frames data for a byte stream. Each write emits a text line "chunked 1.0,<header length>,<body
 * length>\n", then the raw header bytes, then the body bytes. The map and string overloads turn
 * their header into UTF-8 bytes (maps through Jackson JSON) and pass it to the two byte-level
 * writers, which do the framing. Writes and flush lock the wrapped stream, so frames from
 * different threads do not interleave. copyAll re-frames an input stream as a series of body-only
 * frames.
 */
package com.splunk.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ChunkedOutputStream {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private OutputStream _out = null;
	
	public ChunkedOutputStream(OutputStream out) {
		_out = out;
	}
	
	/**
	 * A null map gives a zero-length header. Any other map is serialized as JSON, so {"a":1}
	 * becomes a 7-byte header.
	 */
	public void write(Map<String, Object> header, String body) throws JsonGenerationException, JsonMappingException, IOException {
		if(header == null) {
			write((String)null, body);
		} else {
			ObjectMapper jsonMapper = new ObjectMapper();
			write(jsonMapper.writeValueAsString(header), body);
		}
	}
	
	public void write(Map<String, Object> header, ByteArrayOutputStream body) throws JsonGenerationException, JsonMappingException, IOException {
		if(header == null) {
			write((String)null, body);
		} else {
			ObjectMapper jsonMapper = new ObjectMapper();
			write(jsonMapper.writeValueAsString(header), body);
		}
	}
	 

	public void write(String header, String body) throws IOException {
		byte[] h = header == null ? new byte[0] : header.getBytes(UTF8);
		byte[] b = body == null ? new byte[0] : body.getBytes(UTF8);
		write(h, 0, h.length, b, 0, b.length);
	}

	public void write(String header, ByteArrayOutputStream body) throws IOException {
		byte[] h = header == null ? new byte[0] : header.getBytes(UTF8);
		write(h, 0, h.length, body);
	}
	
	public void write(byte[] header, int hOff, int hLen, byte[] body, int bOff, int bLen) throws IOException {
		// Lengths are byte counts. Header "{}" with body "abc" yields "chunked 1.0,2,3\n{}abc". A
		// null array is announced as length 0 whatever its length argument says.
		String chunked = String.format("chunked 1.0,%d,%d\n", header == null ? 0 : hLen, body == null ? 0 : bLen);
		byte[] c = chunked.getBytes(UTF8);
		synchronized(_out) {
			_out.write(c, 0, c.length);
			if(header != null && hLen > 0) _out.write(header, hOff, hLen);
			if(body != null && bLen > 0) _out.write(body, bOff, bLen);
		}
	}
	
	public void write(byte[] header, int hOff, int hLen, ByteArrayOutputStream body) throws IOException {
		// The body length comes from body.size(). The buffer's contents are written out, and the
		// buffer itself is left unchanged.
		String chunked = String.format("chunked 1.0,%d,%d\n", header == null ? 0 : hLen, body == null ? 0 : body.size());
		byte[] c = chunked.getBytes(UTF8);
		synchronized(_out) {
			_out.write(c, 0, c.length);
			if(header != null && hLen > 0) _out.write(header, hOff, hLen);
			if(body != null) body.writeTo(_out);
		}
	}

	public void flush() throws IOException {
		synchronized(_out) {
			_out.flush();
		}
		
	}
	
	public long copyAll(InputStream in, int bufferSize) throws IOException {
		byte[] buf = new byte[bufferSize];
		long count = 0;
		int n = 0;
		// Each read becomes its own frame with an empty header. The returned count is the sum of
		// body bytes and excludes the framing lines.
		while(-1 != (n = in.read(buf))) {
			write(null, 0, 0, buf, 0, n);
			count += n;
		}
		
		return count;
	}
}
