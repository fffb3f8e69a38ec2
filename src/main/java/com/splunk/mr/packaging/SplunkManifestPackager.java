/*
 * Builds a .tgz package of a Splunk installation from its manifest, coordinating concurrent
 * builders through temp files. ensurePackage first deletes leftover temp files older than 30
 * minutes. It then lets SynchronizedExecuter loop: each pass claims a temp file by creating it
 * atomically, writes the package into it, and renames it onto the package file. The loop ends once
 * the package file exists. A builder whose loop throws is excused if the package appeared
 * meanwhile.
 */
package com.splunk.mr.packaging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SplunkManifestPackager {

    private static final int TEMP_FILE_COUNT_LIMIT = 5;
    private static final Logger gLogger = Logger.getLogger(SplunkManifestPackager.class);
    /**
     * Prefixes are relative to the installation root and are matched after ManifestPackager drops
     * the manifest's first directory. For example, "splunk/bin/jars/a.jar" becomes
     * "bin/jars/a.jar" and is skipped.
     */
    private static final List<String> ignoreList = Arrays.asList("share/splunk/search_mrsparkle/",
                                                                 "share/splunk/mbtiles/",
                                                                 "etc/apps/sample_app/",
                                                                 "etc/apps/gettingstarted/",
                                                                 "etc/apps/cupcake_demo/",
                                                                 "bin/jars/");
    
    private final GetsSplunkManifest getsSplunkManifest;
    private final ManifestPackager manifestPackager;
    
    public SplunkManifestPackager(GetsSplunkManifest getsSplunkManifest, ManifestPackager manifestPackager) {
        this.getsSplunkManifest = getsSplunkManifest;
        this.manifestPackager = manifestPackager;        
    }
    
    public void ensurePackage(final File packageFile) {
        // Cleanup runs before the provider is built, so long-abandoned temp names from crashed
        // builders are removed before claiming starts.
        deleteOldReallyOldFailedFiles(CountingTempFileProvider.getProvidedFiles(packageFile, TEMP_FILE_COUNT_LIMIT));
        SynchronizedExecuter.TempProvider<File> tempFileProvider = new CountingTempFileProvider(packageFile, TEMP_FILE_COUNT_LIMIT, new IncrementFileCountWhenFileIsStale());
        doEnsurePackage(packageFile, tempFileProvider);
    }
    
    private void doEnsurePackage(final File packageFile, SynchronizedExecuter.TempProvider<File> tempFileProvider) {
        // Pause between failed claim attempts while another builder holds a temp file.
        int retryMillisSleepPerTry = 100;
        try {
            // The loop only ends normally once packageFile exists. An exception from packaging
            // escapes it and lands in the catch below.
            SynchronizedExecuter.executeOnAcquired(tempFileProvider,
                    handleAcquiredTempFile(packageFile),
                    stopTryingToAcquireFileCondtion(packageFile),
                    SynchronizedExecuter.createFileAtomically(),
                    retryMillisSleepPerTry);
        } catch (RuntimeException e) {
            // Have to check for concurrency:
            // If another process managed to create the file we're trying to create, reuse it
            if (!packageFile.exists()) {
                // Rethrown only when no package exists. If another builder finished in the
                // meantime, its package is reused silently.
                throw e;
            }
        }
    }

    private SynchronizedExecuter.AcquiredHandler<File> handleAcquiredTempFile(final File outputFile) {
        return new SynchronizedExecuter.AcquiredHandler<File>() {
            @Override
            public void onAcquired(File acquired) {
                tryCreatingSplunkManifestPackage(outputFile, acquired);
            }
        };
    }
    
    private SynchronizedExecuter.AbortCondition stopTryingToAcquireFileCondtion(final File outputFile) {
        return new SynchronizedExecuter.AbortCondition() {
            @Override
            public boolean shouldStopRetrying() {
                // Checked before every claim attempt, so the pass after a successful rename stops
                // the loop.
                return outputFile.exists();
            }
        };
    }
    
    void tryCreatingSplunkManifestPackage(File outputFile, File acquired) {
        // Checked again because another builder may have renamed its package into place between
        // the abort check and this claim.
        if (!outputFile.exists()) {
            createSplunkManifestPackage(outputFile, acquired);
        } else {
            gLogger.info("Package from manifest already existed. Using exiting package: " + outputFile.getAbsolutePath());
        }
    }
    
    private void createSplunkManifestPackage(File outputFile, File tempFile) {
        gLogger.info("Creating package: " + outputFile.getAbsolutePath());
        try {
            writeAtomically(outputFile, tempFile);
            gLogger.info("Successfully created package: " + outputFile.getAbsolutePath());
        } catch (Exception e) {
            gLogger.warn("Got exception when writing Splunk package. Deleting . Exception: " + e);
            gLogger.info("Package creation failed.");
            // The partial temp file is removed so a failed write leaves no half-written archive
            // behind. The error is then rethrown wrapped.
            FileUtils.deleteQuietly(tempFile);
            throw new SplunkPackageException(e);
        }
    }
    
    private void writeAtomically(File outputFile, File tempFile) throws IOException {
        // Writing to the temp file first means the package path only ever receives a finished
        // archive, through the rename.
        write(tempFile);
        renameWithExceptions(tempFile, outputFile);
    }

    private void write(File tempWrite) throws IOException, FileNotFoundException {
        InputStream manifest = getsSplunkManifest.getSplunkManifestFileInputStream();
        try {
            // pack closes the output stream through its compressor, so only the manifest input is
            // closed here.
            manifestPackager.pack(manifest, getOutputStream(tempWrite));
        } finally {
            IOUtils.closeQuietly(manifest);
        }
    }

    private void renameWithExceptions(File src, File dst) throws IOException {
        // renameTo reports failure by returning false. It is turned into an exception so
        // createSplunkManifestPackage deletes the temp file and fails.
        if (!src.renameTo(dst)) {
            throw new IOException("Could not rename file:" + src + ", to: " + dst + ".");                
        }
    }
    
    /**
     * Deletes temporary files stale for more than 30 minutes.
     */
    static int LONG_TIME_AGO_IN_MILLIS = 30 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so a file last modified 31 minutes ago is deleted. A missing
     * file reports lastModified 0, counts as stale, and its quiet delete does nothing.
     */
    static void deleteOldReallyOldFailedFiles(List<File> files) {
        for (File f : files) {
            if (isFileStaleForALongTime(f)) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    private static boolean isFileStaleForALongTime(File f) {
        long longTimeAgo = System.currentTimeMillis() - LONG_TIME_AGO_IN_MILLIS;
        return f.lastModified() < longTimeAgo;
    }

    public static SplunkManifestPackager create(String splunkHome) {
        GetsSplunkManifest getsSplunkManifest = new GetsSplunkManifest(splunkHome);
        ManifestLineParser parser = new ManifestLineParser(new File(splunkHome));
        // Building the packager runs the long file mode trial immediately, so create throws if
        // neither tar mode works. Parser and manifest lookup share the same splunkHome.
        return new SplunkManifestPackager(getsSplunkManifest,
                new ManifestPackager(
                        new TgzCompressor(LongFileModeSelector.selectTarLongFileMode(parser)),
                        parser,
                        ignoreList));
    }
    
    private static OutputStream getOutputStream(File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static File getPackageFile(String splunkHome) {
        File splunkManifestFile = new GetsSplunkManifest(splunkHome).getSplunkManifestFile();
        // Every "-manifest" in the name is replaced, so "abc-manifest" gives "abc.tgz". The
        // package sits in splunkHome itself, next to the manifest.
        return new File(splunkHome, splunkManifestFile.getName().replace("-manifest", ".tgz"));
    }
    
    public static class SplunkPackageException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public SplunkPackageException(Exception e) {
            super("Got exception while creating Splunk Package from manifest", e);
        }
        public SplunkPackageException(String message) {
            super(message);
        }
    }
}
