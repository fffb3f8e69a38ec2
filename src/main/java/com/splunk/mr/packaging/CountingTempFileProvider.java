/*
 * Hands out temp file names built from the seed path plus ".tmp" and a counter, stepping the
 * counter while a pluggable condition says the current name should be skipped. Each getTemp call
 * restarts at 1, so the condition alone picks the returned name, and a TempFileRetryException is
 * thrown once it still asks to skip at countLimit. getProvidedFiles pairs it with a condition that
 * remembers names already handed out, to list every name the provider can yield.
 */
package com.splunk.mr.packaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CountingTempFileProvider implements SynchronizedExecuter.TempProvider<File> {

    private static final String TMP_FILE_SUFFIX = ".tmp";

    public static interface IncrementCondition {
        boolean shouldIncrementCount(File file);
    }

    private final File seedFile;
    private final IncrementCondition incrementCondition;
    private int countLimit;

    public CountingTempFileProvider(File seedFile, int countLimit,
            IncrementCondition incrementCondition) {
        this.seedFile = seedFile;
        this.incrementCondition = incrementCondition;
        this.countLimit = countLimit;
    }

    @Override
    public File getTemp() {
        return getTempFileWithCount();
    }

    private File getTempFileWithCount() {
        int count = 1;
        // Suffixes run 1 to countLimit: with countLimit 3 and every name skipped, the checks at 1
        // and 2 pass and the check at 3 throws.
        while (incrementCondition.shouldIncrementCount(getFileWithCurrentCount(count))) {
            checkRetryLimit(count);
            count++;
        }
        return getFileWithCurrentCount(count);
    }

    private void checkRetryLimit(int count) {
        if (count >= countLimit) {
            throw new TempFileRetryException(
                    "Reached maximum retries for getting a temp file. Count: " + countLimit
                            + ", File: " + getFileWithCurrentCount(count).getAbsolutePath() + ".");
        }
    }

    private File getFileWithCurrentCount(int count) {
        return new File(seedFile.getAbsolutePath() + TMP_FILE_SUFFIX + count);
    }

    public static class TempFileRetryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TempFileRetryException(String msg) {
            super(msg);
        }

    }

    /**
     * Returns true only for a path it has already seen, so one shared instance makes each getTemp
     * call return the next unseen suffix.
     */
    static class IncrementEveryOtherFile implements IncrementCondition {
        Set<String> filePaths = new HashSet<String>();

        @Override
        public boolean shouldIncrementCount(File file) {
            if (filePaths.contains(file.getAbsolutePath())) {
                return true;
            }
            filePaths.add(file.getAbsolutePath());
            return false;
        }
    }

    public static List<File> getProvidedFiles(File seedFile, int countLimit) {
        List<File> files = new ArrayList<File>();

        SynchronizedExecuter.TempProvider<File> tempFileProvider = new CountingTempFileProvider(
                seedFile, countLimit, new IncrementEveryOtherFile());
        // The loop ends only through the exception: with countLimit 3 it collects .tmp1, .tmp2 and
        // .tmp3, and the fourth call throws at count 3.
        try {
            while (true) {
                files.add(tempFileProvider.getTemp());
            }
        } catch (TempFileRetryException meansWereDoneHere) {
            return files;
        }
    }
}
