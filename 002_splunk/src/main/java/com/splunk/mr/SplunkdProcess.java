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

/**
 * Runs "splunk cmd splunkd" as a child process and collects its output.
 */
public class SplunkdProcess {

    /**
     * normalize resolves "." and ".." segments in the joined path.
     */
    public static File getDispatchDir(String splunk_home, String searchId) {
        String dispatchDir = FilenameUtils.normalize(splunk_home + "/var/run/splunk/dispatch/" + searchId);
        return new File(dispatchDir);
    }

    public static class InputStreamDataCollector extends Thread {

        private static Logger logger = Logger.getLogger(InputStreamDataCollector.class);

        private InputStream _in = null;
        private Writer _out = null;
        private long _bytesCopied = 0;
        private IOException _error = null;

        public InputStreamDataCollector(InputStream ins, Writer out) {
            _in = ins;
            _out = out;
            start();
        }

        @Override
        public void run() {
            try {
                // InputStreamReader uses the platform default charset. The byte count is set only
                // if the copy completes.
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
     * Integer.MIN_VALUE stays the exit code until waitFor() returns.
     */
    int _rv = Integer.MIN_VALUE;

    public SplunkdProcess(String splunk_home, Writer procStdout, Writer procStderr, String... args) throws IOException {

        this.splunk_home = splunk_home;
        // Room for the three fixed arguments plus the caller's arguments.
        List<String> processArgs = new ArrayList<String>(args.length + 3);

        processArgs.add(FilenameUtils.normalize(splunk_home + "/bin/splunk"));
        processArgs.add("cmd");
        processArgs.add("splunkd");
        processArgs.addAll(Arrays.asList(args));

        ProcessBuilder pb = new ProcessBuilder(processArgs);

        splunkProcess = pb.start();

        toProc = splunkProcess.getOutputStream();
        // Both output streams are drained on their own threads from the start, so the child cannot
        // stall on a full stdout or stderr pipe.
        stdoutCollector = new InputStreamDataCollector(splunkProcess.getInputStream(), procStdout);
        stderrCollector = new InputStreamDataCollector(splunkProcess.getErrorStream(), procStderr);
    }

    @Override
    protected void finalize() {
        destroy();
    }

    public OutputStream getStdin() {
        return toProc;
    }

    /**
     * Destroy the Splunk spawned process.
     */
    public void destroy() {
        // Errors are ignored so that destroy() can run from finalize() or run more than once.
        try {
            splunkProcess.destroy();
            stdoutCollector.interrupt();
            stderrCollector.interrupt();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Gets the dispatch directory associated with the search id.
     * @param searchId
     */
    public File getDispatchDir(String searchId) {
        return getDispatchDir(splunk_home, searchId);
    }

    public void cleanupDispatchDir(String searchId) {
        File f = getDispatchDir(splunk_home, searchId);
        if (f.isDirectory())
            FileUtils.deleteQuietly(f);
    }

    /**
     * Waits for the Splunk spawned process to finish.
     * @return the process exit code
     * @throws InterruptedException
     * @throws IOException
     */
    public int waitFor() throws InterruptedException, IOException {
        // close the stdin
        toProc.close();
        // Closing stdin first lets a child that reads until end of input finish. The collectors
        // are joined so that byte counts and errors are final before returning.
        _rv = splunkProcess.waitFor();
        stdoutCollector.join();
        stderrCollector.join();
        return _rv;
    }

    public int getExitCode() {
        return _rv;
    }

    public long getStdoutBytesCopied() {
        return stdoutCollector.getBytesCopied();
    }

    public boolean hasStdoutError() {
        return stdoutCollector.getError() != null;
    }

    public IOException getStdoutError() {
        return stdoutCollector.getError();
    }

    public long getStderrBytesCopied() {
        return stderrCollector.getBytesCopied();
    }

    public boolean hasStderrError() {
        return stderrCollector.getError() != null;
    }
}
