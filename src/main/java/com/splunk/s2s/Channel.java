package com.splunk.s2s;

import java.io.IOException;
import java.io.InputStream;

/**
 * One data stream of a forwarder (host, source, sourcetype), or its control channel.
 */
public class Channel {
	/**
	 * Only bit 0 of the flags varint is read; the other bits are ignored.
	 */
	private static final int FLAG_CONTROL = 1;

	private final TCPSignature _fwdSignature;
	private long _id;
	private boolean _control;
	private String _host;
	private String _source;
	private String _sourceType;

	/**
	 * Id, flags and strings stay at their defaults (0, false, null) until readFromS2SV4 runs.
	 */
	public Channel(TCPSignature fwdSig) {
		_fwdSignature = fwdSig;
	}

	/** Layout: varint id, varint flags (1 = control channel), then host, source and sourcetype strings. */
	public void readFromS2SV4(InputStream in, StreamingS2S s2s) throws IOException {
		_id = S2SUtil.readBase128(in);
		_control = (S2SUtil.readBase128(in) & FLAG_CONTROL) != 0;
		_host = S2SUtil.readString(in);
		_source = S2SUtil.readString(in);
		_sourceType = S2SUtil.readString(in);
	}

	public TCPSignature getForwarderSignature() {
		return _fwdSignature;
	}

	public long getId() {
		return _id;
	}

	public boolean isControlChannel() {
		return _control;
	}

	public String getHost() {
		return _host;
	}

	public String getSource() {
		return _source;
	}

	public String getSourceType() {
		return _sourceType;
	}
}
