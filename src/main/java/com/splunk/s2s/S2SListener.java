package com.splunk.s2s;

/**
 * Receives the records of a stream in the order StreamingS2S decodes them.
 */
public interface S2SListener {
	/**
	 * Called once before any other callback.
	 */
	void begin();

	void gotChannel(Channel c);

	/** c is null when the dropped id held no channel. */
	void gotDropChannel(Channel c);

	void gotEvent(Event e);

	void gotControlEvent(Event e);

	void gotAck(long start, long end);

	void gotTimezone(byte[] tz);

	/**
	 * Called once after the last record, on every exit from the read loop.
	 */
	void finish();
}
