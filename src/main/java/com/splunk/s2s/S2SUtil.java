package com.splunk.s2s;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class S2SUtil {
	/** Reads a little-endian base-128 varint: 7 bits per byte, low group first, high bit set on all but the last byte. */
	public static long readBase128(InputStream in) throws IOException {
		long val = 0;
		// At most ten bytes (shifts 0 to 63). For example, bytes 0xAC 0x02 decode to 44 + 2*128 =
		// 300.
		for (int shift = 0; shift < 64; shift += 7) {
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			// At shift 63 only the lowest payload bit fits; higher bits are shifted out.
			val |= (long) (b & 0x7f) << shift;
			if ((b & 0x80) == 0)
				return val;
		}
		throw new IOException("Varint too long");
	}

	/** Reads a string written as a varint byte length followed by its UTF-8 bytes. */
	public static String readString(InputStream in) throws IOException {
		long len = readBase128(in);
		byte[] b = new byte[(int) len];
		// readFully blocks until len bytes arrive or throws EOFException; a zero length yields an
		// empty string.
		new DataInputStream(in).readFully(b);
		return new String(b, "UTF-8");
	}
}
