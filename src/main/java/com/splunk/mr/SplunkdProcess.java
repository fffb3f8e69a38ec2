/*
 * Starts a local splunkd search through SPLUNK_HOME/bin/splunk cmd splunkd and wires its three
 * standard streams. Stdin is exposed for the caller to write to. Stdout and stderr are each
 * drained into a Writer by a thread that starts as soon as it is built. waitFor closes stdin,
 * waits for the exit code, joins both threads and caches the result, so byte counts and copy
 * errors are final only after it returns. Dispatch directory helpers locate and delete a search's
 * working directory.
 */
package com.splunk.mr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SplunkdProcess {

  /**
   * Example: home /opt/hunk and id s1 give /opt/hunk/var/run/splunk/dispatch/s1 after
   * normalization.
   */
  public static File getDispatchDir(String splunk_home, String searchId) {
    return new File(FilenameUtils
        .normalize(splunk_home + "/var/run/splunk/dispatch/" + searchId));
  }

  public static class InputStreamDataCollector extends Thread {
    private static Logger logger = Logger.getLogger(InputStreamDataCollector.class);

    private InputStream _in = null;
    private Writer _out = null;
    private long _bytesCopied = 0L;
    private IOException _error = null;

    public InputStreamDataCollector(InputStream ins, Writer out) {
      _in = ins;
      _out = out;
      // Starting in the constructor means copying begins before the caller gets the object.
      this.start();
    }

    @Override
    public void run() {
      try {
        // Decodes with the platform default charset, so the count is characters rather than bytes.
        // Fields are not volatile; readers see final values after join.
        _bytesCopied = IOUtils.copyLarge(new InputStreamReader(_in), _out);
      } catch (IOException ex) {
        _error = ex;
        logger.error(ex);
      }
    }

    public long getBytesCopied() {
      return _bytesCopied;
    }

    public IOException getError() {
      return _error;
    }
  }

  Process splunkProcess = null;
  InputStreamDataCollector stdoutCollector = null;
  InputStreamDataCollector stderrCollector = null;
  OutputStream toProc = null;
  String splunk_home;

  /**
   * Integer.MIN_VALUE means waitFor has not completed.
   */
  int _rv = Integer.MIN_VALUE;

  public SplunkdProcess(String splunk_home, Writer procStdout, Writer procStderr, String... args)
      throws IOException {
    this.splunk_home = splunk_home;

    List<String> processArgs = new ArrayList<String>(args.length + 3);
    processArgs.add(FilenameUtils.normalize(splunk_home + "/bin/splunk"));
    processArgs.add("cmd");
    processArgs.add("splunkd");
    processArgs.addAll(Arrays.asList(args));

    ProcessBuilder pb = new ProcessBuilder(processArgs);

    this.splunkProcess = pb.start();

    toProc = splunkProcess.getOutputStream();
    stdoutCollector = new InputStreamDataCollector(splunkProcess.getInputStream(), procStdout);
    stderrCollector = new InputStreamDataCollector(splunkProcess.getErrorStream(), procStderr);
  }

  @Override
  protected void finalize() {
    this.destroy();
  }

  public OutputStream getStdin() {
    return toProc;
  }

  /**
   * Exceptions are ignored, so it can also run from finalize.
   */
  public void destroy() {
    try {
      this.splunkProcess.destroy();
      this.stdoutCollector.interrupt();
      this.stderrCollector.interrupt();
    } catch (Exception ex) {
    }
  }

  public File getDispatchDir(String searchId) {
    return getDispatchDir(this.splunk_home, searchId);
  }

  public void cleanupDispatchDir(String searchId) {
    File f = getDispatchDir(this.splunk_home, searchId);

    if (f.isDirectory()) {
      FileUtils.deleteQuietly(f);
    }
  }

  public int waitFor() throws InterruptedException, IOException {
    if (_rv == Integer.MIN_VALUE) {
      try {
        // Closing stdin signals end of input to splunkd, which must happen before waiting. If
        // close fails, _rv stays unset.
        this.toProc.close();
      } catch (IOException e) {
        // handle in parent.
        throw e;
      }

      _rv = this.splunkProcess.waitFor();
      this.stdoutCollector.join();
      this.stderrCollector.join();
    }

    return _rv;
  }

  public int getExitCode() {
    return _rv;
  }

  public long getStdoutBytesCopied() {
    return this.stdoutCollector.getBytesCopied();
  }

  public boolean hasStdoutError() {
    return this.stdoutCollector.getError() != null;
  }

  public IOException getStdoutError() {
    return this.stdoutCollector.getError();
  }

  public long getStderrBytesCopied() {
    return this.stderrCollector.getBytesCopied();
  }

  public boolean hasStderrError() {
    return this.stderrCollector.getError() != null;
  }

  /**
   * Builds the same argument set as the mapper, but with fixed user and app, no reduce flag, and
   * the search passed as --search with a stdin source prepended if missing.
   */
  public static SplunkdProcess createProcess(String splunk_home, String searchId, String search,
      Writer stdout, Writer stderr) throws IOException {
    // Keep this synced with SplunkSearchMapper::startSplunkProcess()
    // except app and user.
    if (!search.startsWith("stdin")) {
      search = "stdin | " + search;
    }

    ArrayList<String> args = new ArrayList<String>(10);

    args.add("search");
    args.add("--streaming");
    {
      args.add("--annotateMessages=true");
      args.add("--outCsv");
      args.add("--pro");
      args.add("--user=admin");
      args.add("--app=search");
      args.add("--roles=admin");
      args.add("--maxout=0");
      args.add("--maxbuckets=0");
      args.add("--id=" + searchId);
    }

    args.add("--search=" + search);

    return new SplunkdProcess(splunk_home, stdout, stderr, args.toArray(new String[0]));
  }
}
