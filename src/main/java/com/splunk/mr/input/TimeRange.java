package com.splunk.mr.input;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * A time range in seconds since the epoch.
 */
public class TimeRange {

    public long et;
    public long lt;

    public TimeRange(long et, long lt) {
        this.et = et;
        this.lt = lt;
    }

    /**
     * The search's _search_et/_search_lt; a missing, unparsable or zero end time means no upper bound.
     */
    public static TimeRange createSearchTimeRange(Configuration conf) {
        long _searchET = 0;
        long _searchLT = Long.MAX_VALUE;
        // A null search info map makes each lookup below throw, so both defaults, 0 and
        // Long.MAX_VALUE, stay in place.
        Map<String, Object> search_info = VirtualIndex.getSearchInfo(conf);
        try {
            // Times are parsed as doubles and truncated, so "1400000000.5" becomes 1400000000.
            _searchET = (long)Double.parseDouble(search_info.get("_search_et").toString());
        } catch(Exception ignore) { }
        try {
            _searchLT = (long)Double.parseDouble(search_info.get("_search_lt").toString());
            // e.g. a _search_lt of "0" or "0.0" becomes Long.MAX_VALUE.
            if (_searchLT == 0) {
                _searchLT = Long.MAX_VALUE;
            }
        } catch(Exception ignore) { }
        // e.g. _search_et "1400000000.5" with _search_lt "0" gives [et=1400000000,
        // lt=9223372036854775807].
        return new TimeRange(_searchET, _searchLT);
    }

    @Override
    public String toString() {
        return "[et=" + et + ", lt=" + lt + "]";
    }
}
