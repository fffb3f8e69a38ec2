/*
 * Decodes a stream of opcode-tagged records and reports each one to an S2SListener on the thread
 * that calls run. run calls begin, then reads one record at a time through readNext until
 * terminate sets _done or the input ends, and calls finish in every case. Channel registrations
 * fill a list indexed by channel id, and the Event and Channel decoders are given this object
 * while they read. A compression opcode swaps _in for a GZIP reader over the same stream, so every
 * later record is read decompressed.
 */
package com.splunk.s2s;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamingS2S implements Runnable {
	private static final Logger gLogger = LogManager.getLogger(StreamingS2S.class);
	
	/**
	 * Index equals channel id; slots for ids never registered, or dropped, hold null. 500 is only
	 * the initial capacity.
	 */
	ArrayList<Channel> _channels = new ArrayList<Channel>(500);
	InputStream _in = null;
	S2SListener _listener = null;
	/**
	 * Volatile so that terminate from another thread is seen by the loop; it is checked only
	 * between records, so a blocked read still waits for data.
	 */
	volatile boolean _done = false;
	TCPSignature _fwdSignature = null;
	
	public StreamingS2S(TCPSignature fwdSig, InputStream in, S2SListener listener) {
		_fwdSignature = fwdSig;
		_in = in;		
		_listener = listener;
	}
	
	public Channel getChannel(long id) {
		// Ids past the end of the list throw IndexOutOfBoundsException; a dropped id returns null.
		return _channels.get((int) id);
	}
	
	public void terminate() {
		_done = true;
	}
	
	@Override
	public void run() {
		_listener.begin();
		
        try {
            while(!_done)
	            readNext();
        } catch (EOFException e) { 
        } catch (Exception e) {
        	// A read or decode error is thrown to the caller (after finish()), not taken as the end.
        	throw new RuntimeException(e);
        } finally {
        	_listener.finish();
        }
        
        // Reached only when the loop ends by terminate or end of input; on other errors the
        // RuntimeException leaves first.
        _done = true;
	}

	protected void abandonChannel() throws IOException {
        // The id must name an existing slot; the listener gets the Channel before the slot is
        // cleared, and later lookups of that id return null until it is registered again.
        long id = S2SUtil.readBase128(_in);
        if (id < 0 || id >= _channels.size())
        	throw new IOException("Invalid channel id=" + id);
        int cid = (int) id;
        _listener.gotDropChannel(_channels.get(cid));
        _channels.set(cid, null);
	}

	protected void registerChannel() throws IOException {
		Channel c = new Channel(_fwdSignature);
		// The channel reads its own id from the stream, so the id is known only after decoding.
		c.readFromS2SV4(_in, this);
		long id = c.getId();
		// The upper bound keeps the cast to int from wrapping to a negative index.
		if (id < 0 || id >= Integer.MAX_VALUE)
			throw new IOException("Invalid channel id=" + id);
		int cid = (int) id;
		// Pads with null up to the new id; e.g. with 3 entries and id 5, indices 3, 4 and 5 are
		// added, then 5 is set. Registering an existing id replaces its channel.
		for (int i= _channels.size(); i<=cid; i++)
			_channels.add(null);
		
		_channels.set(cid, c);		
		_listener.gotChannel(c);
	}

	protected void readEvent() throws IOException {
		Event e = new Event();
		e.readFromS2SV4(_in, this);
		if (!e.getChannel().isControlChannel())
			_listener.gotEvent(e);
		else
			_listener.gotControlEvent(e);
	}

	protected void readAcks(boolean range) throws IOException {
		// A range ack carries start and end; a standard ack carries one number, reported as start
		// equal to end.
		long start = S2SUtil.readBase128(_in);
		long end = start;
		if (range)
			end = S2SUtil.readBase128(_in);
		
		_listener.gotAck(start, end);
	}

	protected void readNext() throws IOException {
		// read returns one unsigned byte, 0 to 255, or -1 at end of input.
		int opCode = _in.read();
		switch(opCode) {
			case -1:/*EOF*/					throw new EOFException();
			// GZIPInputStream reads the gzip header in its constructor, so this call blocks until
			// the header arrives.
			case 249: /*LITTLE_END_COMPRESS*/ _in = new GZIPInputStream(_in); break;					
			case 250: /*LITTLE_END_RANGE*/ 	readAcks(true); break;
			case 251: /*LITTLE_END_STANDARD*/ readAcks(false); break;
			case 252: /*LITTLE_END_EVENT*/ 	readEvent(); break;
			case 253: /*LITTLE_END_DROPBACK*/ abandonChannel(); break;
			case 254: /*LITTLE_END_CHANNEL*/ 	registerChannel(); break;
			case 255: /*LITTLE_END_TIMEZONE*/	
                long tzLength = S2SUtil.readBase128(_in);
				if (tzLength < 0 || tzLength > Integer.MAX_VALUE)
					throw new IOException("Invalid timezone length=" + tzLength);
				byte [] tzBytes = readBytes((int) tzLength);
				_listener.gotTimezone(tzBytes);
				break;
			default: throw new IOException("Unknown opcode="+opCode);
		}
	}

	private byte[] readBytes(int length) throws IOException {
		// read may return fewer bytes than asked, so this loops in 8 KiB chunks until exactly
		// length bytes are read; e.g. 20000 reads 8192, 8192, then 3616. The initial buffer is
		// capped so a large declared length does not preallocate memory. Input ending early throws
		// EOFException, which run treats as the end of the stream.
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = _in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
}
