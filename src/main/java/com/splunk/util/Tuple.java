/*
 * Pair of two values in public final fields, set once by the constructor.
 */
package com.splunk.util;

public class Tuple<A, B> {
	public final A first;
	public final B second;

	public Tuple(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
