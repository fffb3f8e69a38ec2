package com.splunk.mr.packaging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Builds a .tgz from the Splunk manifest, coordinating concurrent processes through temp files
 * created with createNewFile, and publishing the result by renaming.
 */
public class SplunkManifestPackager {

    private static final int TEMP_FILE_COUNT_LIMIT = 5;

    private static final Logger gLogger = Logger.getLogger(SplunkManifestPackager.class);

    private final GetsSplunkManifest getsSplunkManifest;
    private final ManifestPackager manifestPackager;

    public SplunkManifestPackager(GetsSplunkManifest getsSplunkManifest,
            ManifestPackager manifestPackager) {
        this.getsSplunkManifest = getsSplunkManifest;
        this.manifestPackager = manifestPackager;
    }

    /**
     * First removes temp files left for over 30 minutes, so that abandoned attempts do not use up
     * all TEMP_FILE_COUNT_LIMIT names.
     */
    public void ensurePackage(File packageFile) {
        deleteOldReallyOldFailedFiles(CountingTempFileProvider.getProvidedFiles(packageFile,
                TEMP_FILE_COUNT_LIMIT));
        // A temp file that is still fresh is treated as another process's write in progress, so we
        // wait on it; a stale one is passed over to the next count.
        SynchronizedFileExecuter.TempFileProvider tempFileProvider = new CountingTempFileProvider(
                packageFile, TEMP_FILE_COUNT_LIMIT, new IncrementFileCountWhenFileIsStale());
        doEnsurePackage(packageFile, tempFileProvider);
    }

    private void doEnsurePackage(File packageFile,
            SynchronizedFileExecuter.TempFileProvider tempFileProvider) {
        int retryMillisSleepPerTry = 100;
        try {
            SynchronizedFileExecuter.executeOnAcquiringFile(tempFileProvider,
                    handleAcquiredTempFile(packageFile),
                    stopTryingToAcquireFileCondtion(packageFile), retryMillisSleepPerTry);
        } catch (RuntimeException e) {
            validatePackageFileExists(packageFile, e);
        }
    }

    private void validatePackageFileExists(File packageFile, RuntimeException e) {
        if (!packageFile.exists()) {
            throw e;
        }
    }

    private SynchronizedFileExecuter.FileAcquiredHandler handleAcquiredTempFile(final File outputFile) {
        return new SynchronizedFileExecuter.FileAcquiredHandler() {
            @Override
            public void onFileAcquired(File acquired) {
                tryCreatingSplunkManifestPackage(outputFile, acquired);
            }
        };
    }

    /**
     * Retrying ends as soon as any process has produced the package.
     */
    private SynchronizedFileExecuter.AbortCondition stopTryingToAcquireFileCondtion(final File outputFile) {
        return new SynchronizedFileExecuter.AbortCondition() {
            @Override
            public boolean shouldStopRetrying() {
                return outputFile.exists();
            }
        };
    }

    /**
     * Checked again after acquiring the temp file, because another process may have renamed its
     * package into place meanwhile.
     */
    void tryCreatingSplunkManifestPackage(File outputFile, File acquired) {
        if (!outputFile.exists()) {
            createSplunkManifestPackage(outputFile, acquired);
        } else {
            gLogger.info("Package from manifest already existed. Using exiting package: "
                    + outputFile.getAbsolutePath());
        }
    }

    private void createSplunkManifestPackage(File outputFile, File tempFile) {
        gLogger.info("Creating package: " + outputFile.getAbsolutePath());
        try {
            writeAtomically(outputFile, tempFile);
            gLogger.info("Successfully created package: " + outputFile.getAbsolutePath());
        } catch (Exception e) {
            gLogger
                    .warn("Got exception when writing Splunk package. Deleting . Exception: " + e);
            gLogger.info("Package creation failed.");
            // The failed temp file is removed so the name can be acquired again.
            FileUtils.deleteQuietly(tempFile);
            throw new SplunkPackageException(e);
        }
    }

    /**
     * Readers see either no package or a complete one, because the rename happens only after the
     * write finishes.
     */
    private void writeAtomically(File outputFile, File tempFile) throws IOException {
        write(tempFile);
        renameWithExceptions(tempFile, outputFile);
    }

    private void write(File tempWrite) throws IOException, FileNotFoundException {
        manifestPackager.pack(getsSplunkManifest.getSplunkManifestFileInputStream(),
                getOutputStream(tempWrite));
    }

    private void renameWithExceptions(File src, File dst) throws IOException {
        if (!src.renameTo(dst)) {
            throw new IOException("Could not rename file:" + src + ", to: " + dst + ".");
        }
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    static int LONG_TIME_AGO_IN_MILLIS = 30 * 60 * 1000; // 30 minutes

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
        return new SplunkManifestPackager(getsSplunkManifest, new ManifestPackager(
                new TgzCompressor(LongFileModeSelector.selectTarLongFileMode(parser)), parser));
    }

    private static OutputStream getOutputStream(File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static File getPackageFile(String splunkHome) {
        File splunkManifestFile = new GetsSplunkManifest(splunkHome).getSplunkManifestFile();
        // e.g. "splunk-x-manifest" yields splunkHome/"splunk-x.tgz".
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
