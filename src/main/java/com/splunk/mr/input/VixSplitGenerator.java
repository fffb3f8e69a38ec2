/*
 * Produces the job's splits by parsing the virtual indexes from the configuration and letting each
 * one generate splits into a shared acceptor. Glob paths from every index are gathered first, so
 * delegation tokens for their namenodes are obtained once, before any split is made.
 */
package com.splunk.mr.input;

import com.splunk.io.SearchMetricsReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.security.TokenCache;
import org.apache.log4j.Logger;

public class VixSplitGenerator {
  private static Logger gLogger = Logger.getLogger(VixSplitGenerator.class);
  protected SearchMetricsReporter _metrics = null;

  public VixSplitGenerator(SearchMetricsReporter metrics) {
    this._metrics = metrics;
  }

  public void generateSplits(JobContext job, ObjectAcceptor<VixInputSplit> acceptor) throws IOException {
    Configuration conf = job.getConfiguration();
    List<VirtualIndex> vix = VirtualIndex.parseIndexes(conf);

    List<Path> paths2glob = new ArrayList<Path>();
    for (VirtualIndex vi : vix) {
      for (String gpath : vi.getGlobPaths()) {
        paths2glob.add(new Path(gpath));
      }
    }

    // A job whose indexes name no paths fails here rather than producing no splits.
    if (paths2glob.size() == 0) {
      throw new IOException("No input paths specified in job.");
    }
    TokenCache.obtainTokensForNamenodes(job.getCredentials(), paths2glob.toArray(new Path[0]), job.getConfiguration());

    for (VirtualIndex vi : vix) {
      gLogger.debug("Generating splits for index=" + vi.getName());
      vi.setMetricsReporter(this._metrics);
      // An index returning false ends generation, so later indexes produce no splits.
      if (!vi.generateSplits(job, acceptor)) {
        break; // done!
      }
    }
  }

}
