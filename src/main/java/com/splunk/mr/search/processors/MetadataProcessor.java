/*
 * A generating processor that does its work once. The first execute sets done and runs
 * executeImpl, and later calls return true at once. executeImpl maps the type option to a field
 * and walks every split from the split generator with a callback that folds each split's times
 * into a TreeMap keyed by field value. It then writes one result per value in sorted order. An
 * IOException is wrapped in a RuntimeException.
 */
package com.splunk.mr.search.processors;

import com.splunk.mr.AsyncMRJob;
import com.splunk.mr.SplunkMR;
import com.splunk.mr.input.ObjectAcceptor;
import com.splunk.mr.input.VixInputSplit;
import com.splunk.mr.input.VixSplitGenerator;
import com.splunk.search.SearchProcessor;
import com.splunk.search.SearchResults;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Generating command "metadata type=hosts|sources|sourcetypes": one row per value of that field
 * over the index's splits, with the first and last event time and the most recent modification
 * time of the files holding it.
 */
public class MetadataProcessor extends SearchProcessor {

  private static final Logger gLogger = Logger.getLogger(MetadataProcessor.class);

  protected Configuration _conf = null;

  protected VixSplitGenerator _tif = null;

  protected boolean done = false;

  public MetadataProcessor(Configuration conf, VixSplitGenerator tif) {
    _conf = conf;
    _tif = tif;
  }

  @Override
  public boolean isGenerating() {
    return true;
  }

  @Override
  public boolean execute(SearchResults srs) {
    if (done) {
      return done;
    }

    // done is set before the work, so later calls return true whether or not this one threw.
    done = true;

    try {
      executeImpl(srs);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return done;
  }

  protected void executeImpl(SearchResults srs) throws IOException {
    // The type is matched ignoring case; null or any other value throws.
    String type = getOption("type");
    final String field;
    if ("hosts".equalsIgnoreCase(type)) {
      field = "host";
    } else if ("sources".equalsIgnoreCase(type)) {
      field = "source";
    } else if ("sourcetypes".equalsIgnoreCase(type)) {
      field = "sourcetype";
    } else {
      throw new IllegalArgumentException("Unknown type=" + type + ", expected hosts, sources or sourcetypes");
    }

    // value -> {firstTime, lastTime, recentTime}
    final Map<String, long[]> times = new TreeMap<String, long[]>();
    // The job is built from the configuration and search id only to be passed to generateSplits,
    // and it is not used after that.
    final AsyncMRJob dummy = new AsyncMRJob(_conf, _conf.get(SplunkMR.CONF_SEARCH_ID));
    _tif.generateSplits(dummy, new ObjectAcceptor<VixInputSplit>() {
      @Override
      public <T extends VixInputSplit> boolean accept(T split) {
        String value = split.getFields().get(field);
        if (value == null && "source".equals(field)) {
          value = split.getPath().toUri().getPath();
        }
        if (value == null) {
          return true;
        }
        // Each array holds {first, last, recent}: the minimum earliest time, the maximum latest
        // time and the maximum modification time. For example, splits (100, 200, 5) and (50, 150,
        // 9) give {50, 200, 9}.
        long[] t = times.get(value);
        if (t == null) {
          times.put(value, new long[] { split.getEarliestTime(), split.getLatestTime(), split.getModTime() });
        } else {
          t[0] = Math.min(t[0], split.getEarliestTime());
          t[1] = Math.max(t[1], split.getLatestTime());
          t[2] = Math.max(t[2], split.getModTime());
        }
        return true;
      }
    });

    gLogger.info("metadata type=" + type + ", values=" + times.size());
    for (Map.Entry<String, long[]> me : times.entrySet()) {
      SearchResults.Result r = srs.addNewResult();
      r.set(field, me.getKey());
      r.set("firstTime", String.valueOf(me.getValue()[0]));
      r.set("lastTime", String.valueOf(me.getValue()[1]));
      r.set("recentTime", String.valueOf(me.getValue()[2]));
      // The type is written in lower case, so "Hosts" becomes "hosts".
      r.set("type", type.toLowerCase());
    }
  }
}
