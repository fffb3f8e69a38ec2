package com.splunk.mr;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Removes the dispatch dirs that searches left behind: on start, each HDFS dispatch dir whose
 * search no longer has a dispatch dir on the search head and that was not modified for
 * DEFAULT_MAX_AGE_MS (a running search beats its heart into its dir). The search of this process
 * keeps its local dir, so its HDFS dir is never removed.
 */
public class DispatchReaper extends Thread {
    private static Logger gLogger = Logger.getLogger(DispatchReaper.class);

    /**
     * One day: 24 * 3600 * 1000 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MS = 24 * 3600 * 1000L;
    private static final String TASK_DISPATCH_PREFIX = "SplunkMR_";

    private final FileSystem _fs;
    private final Path _hdfsDispatchRoot;
    private final File _localDispatchRoot;

    public DispatchReaper(FileSystem fs, Path hdfsDispatchRoot, File localDispatchRoot) {
        _fs = fs;
        _hdfsDispatchRoot = hdfsDispatchRoot;
        _localDispatchRoot = localDispatchRoot;
        setName("DispatchReaper");
        // Daemon, so an unfinished scan never keeps the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // The cutoff is one day before now; only dirs last modified earlier qualify.
            reapHDFSDispatchDirs(System.currentTimeMillis() - DEFAULT_MAX_AGE_MS);
        } catch (Exception e) {
            gLogger.warn("Failed to reap dispatch dirs in " + _hdfsDispatchRoot + ": " + e.getMessage(), e);
        }
    }

    void reapHDFSDispatchDirs(long reapTime) throws IOException {
        // A missing root is not an error; there is simply nothing to reap.
        if (!_fs.exists(_hdfsDispatchRoot)) return;

        for (FileStatus status : _fs.listStatus(_hdfsDispatchRoot)) {
            String sid = status.getPath().getName();
            // The entry name is taken as the search id; a matching local dir keeps it, as does a
            // modification at or after the cutoff.
            if (!status.isDirectory() || new File(_localDispatchRoot, sid).exists()
                    || status.getModificationTime() >= reapTime) {
                continue;
            }
            // A failure on one dir is logged and the scan goes on with the next entry.
            try {
                _fs.delete(status.getPath(), true);
                gLogger.info("Deleted dispatch dir of finished search, path=" + status.getPath());
            } catch (Exception e) {
                gLogger.warn("Failed to delete dispatch dir=" + status.getPath() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Deletes the search process dispatch dirs of map tasks (SplunkMR_*) on this node that were not
     * modified for maxAgeMs; 0 or less means DEFAULT_MAX_AGE_MS, so dirs of tasks still running
     * on the node stay.
     */
    public static void cleanupLocalDispatchDir(File dispatchRoot, long maxAgeMs) {
        File[] dirs = dispatchRoot.listFiles();
        // listFiles gives null when the root is not a readable directory, which ends the cleanup
        // quietly.
        if (dirs == null) return;

        // For example, maxAgeMs 3600000 deletes matching dirs last touched over an hour ago.
        long reapTime = System.currentTimeMillis() - (maxAgeMs > 0 ? maxAgeMs : DEFAULT_MAX_AGE_MS);
        for (File dir : dirs) {
            if (dir.isDirectory() && dir.getName().startsWith(TASK_DISPATCH_PREFIX) && dir.lastModified() < reapTime) {
                gLogger.info("Deleting stale dispatch dir=" + dir);
                FileUtils.deleteQuietly(dir);
            }
        }
    }
}
