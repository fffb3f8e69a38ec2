/*
 * Hand-encodes an S2S byte stream and checks that StreamingS2S turns it into listener callbacks in
 * stream order. Each record is a tag byte followed by varints and length-prefixed UTF-8 strings.
 * After the 249 tag the rest of the stream is gzip data, which holds a second channel, an event,
 * an ack range, a channel drop and a timezone. The control channel's event is reported through
 * gotControlEvent, and every channel carries the forwarder signature given to the decoder.
 */
package com.splunk.s2s;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class StreamingS2STest {

	/**
	 * Writes the value seven bits at a time, low bits first, setting the high bit while more bytes
	 * follow. For example, 300 becomes 0xAC, 0x02.
	 */
	private static void varint(ByteArrayOutputStream out, long v) {
		while (v >= 0x80) {
			out.write((int) (v & 0x7f) | 0x80);
			v >>>= 7;
		}
		out.write((int) v);
	}

	private static void string(ByteArrayOutputStream out, String s) throws IOException {
		// The length prefix counts UTF-8 bytes, not characters, so the "é" below adds two bytes.
		byte[] b = s.getBytes("UTF-8");
		varint(out, b.length);
		out.write(b);
	}

	/**
	 * A channel record is tag 254, then the id, the control flag as 0 or 1, then host, source and
	 * sourcetype.
	 */
	private static void channel(ByteArrayOutputStream out, long id, boolean control, String host, String source, String st) throws IOException {
		out.write(254);
		varint(out, id);
		varint(out, control ? 1 : 0);
		string(out, host);
		string(out, source);
		string(out, st);
	}

	/**
	 * An event record is tag 252, then the channel id, the time in milliseconds and the raw text.
	 */
	private static void event(ByteArrayOutputStream out, long channelId, long timeMs, String raw) throws IOException {
		out.write(252);
		varint(out, channelId);
		varint(out, timeMs);
		string(out, raw);
	}

	@Test
	public void decodesEveryRecordInOrder() throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		channel(plain, 0, true, "fwd1", "control", "ctl");
		channel(plain, 300, false, "web01", "/var/log/access.log", "access_combined");
		event(plain, 300, 1404857486123L, "GET /index.html 200");
		event(plain, 0, 1404857487000L, "heartbeat");
		// Tag 251 carries a single value, which is reported as the ack range 7-7.
		plain.write(251);
		varint(plain, 7);
		plain.write(249);

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		channel(zipped, 2, false, "db01", "/var/log/db.log", "db");
		event(zipped, 2, 1404857488000L, "slow query \u00e9");
		// Tag 250 carries two values, reported as the ack range 8-12.
		zipped.write(250);
		varint(zipped, 8);
		varint(zipped, 12);
		// Tag 253 names channel 300, so the drop callback sees web01.
		zipped.write(253);
		varint(zipped, 300);
		zipped.write(255);
		string(zipped, "Europe/Berlin");
		// The gzip stream writes into plain, so the compressed bytes follow the 249 tag in the
		// same buffer. Closing it finishes the gzip trailer before toByteArray is read.
		GZIPOutputStream gz = new GZIPOutputStream(plain);
		gz.write(zipped.toByteArray());
		gz.close();

		final List<String> got = new ArrayList<String>();
		S2SListener listener = new S2SListener() {
			public void begin() { got.add("begin"); }
			public void gotChannel(Channel c) {
				// The server name comes from the TCPSignature passed to StreamingS2S, so it is
				// "fwd1" for every channel.
				got.add("channel " + c.getId() + " " + c.isControlChannel() + " " + c.getHost() + " " + c.getSource() + " " + c.getSourceType() + " " + c.getForwarderSignature().getServerName());
			}
			public void gotDropChannel(Channel c) { got.add("drop " + c.getHost()); }
			public void gotEvent(Event e) { got.add("event " + e.getChannel().getHost() + " " + e.getTimeMs() + " " + e.getRaw()); }
			public void gotControlEvent(Event e) { got.add("control " + e.getRaw()); }
			public void gotAck(long start, long end) { got.add("ack " + start + "-" + end); }
			public void gotTimezone(byte[] tz) {
				try { got.add("tz " + new String(tz, "UTF-8")); } catch (IOException e) { throw new RuntimeException(e); }
			}
			public void finish() { got.add("finish"); }
		};

		// run decodes the whole input on this thread before the assertion checks the list.
		new StreamingS2S(new TCPSignature("fwd1"), new ByteArrayInputStream(plain.toByteArray()), listener).run();

		assertEquals(Arrays.asList(
				"begin",
				"channel 0 true fwd1 control ctl fwd1",
				"channel 300 false web01 /var/log/access.log access_combined fwd1",
				"event web01 1404857486123 GET /index.html 200",
				"control heartbeat",
				"ack 7-7",
				"channel 2 false db01 /var/log/db.log db fwd1",
				"event db01 1404857488000 slow query \u00e9",
				"ack 8-12",
				"drop web01",
				"tz Europe/Berlin",
				"finish"), got);
	}
}
