/*
 * Package-visible record and byte counters that start at zero.
 */
package com.splunk.mr;

public class StreamStats {
    long records = 0, bytes = 0;
}
