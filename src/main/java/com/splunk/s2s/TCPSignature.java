package com.splunk.s2s;

/**
 * Identifies the forwarder at the other end of a connection, as announced in its handshake.
 */
public class TCPSignature {
	/**
	 * Fixed at construction and passed to every channel read from that connection.
	 */
	private final String _serverName;

	public TCPSignature(String serverName) {
		_serverName = serverName;
	}

	public String getServerName() {
		return _serverName;
	}
}
