package com.splunk.s2s;

import java.io.IOException;
import java.io.InputStream;

/**
 * One event of a registered channel.
 */
public class Event {
	private Channel _channel;
	private long _timeMs;
	private String _raw;

	/** Layout: varint channel id, varint time in epoch milliseconds, raw text string. */
	public void readFromS2SV4(InputStream in, StreamingS2S s2s) throws IOException {
		// The channel must already be registered; the id of a dropped channel yields a null
		// channel.
		_channel = s2s.getChannel(S2SUtil.readBase128(in));
		_timeMs = S2SUtil.readBase128(in);
		_raw = S2SUtil.readString(in);
	}

	public Channel getChannel() {
		return _channel;
	}

	public long getTimeMs() {
		return _timeMs;
	}

	public String getRaw() {
		return _raw;
	}
}
