package com.splunk.mr.packaging;

import java.io.File;
import java.io.IOException;

public class SynchronizedFileExecuter {

    /**
     * Loops until the abort condition holds or the thread is interrupted; a handler exception
     * propagates out of the loop. After a successful handler the loop checks the condition again
     * right away, without sleeping.
     */
    public static void executeOnAcquiringFile(TempFileProvider tempFileProvider,
            FileAcquiredHandler fileAcquiredHandler, AbortCondition abortCondition, long millisSleepPerTry) {
        while (!abortCondition.shouldStopRetrying() && !Thread.currentThread().isInterrupted()) {
            File tempFile = tempFileProvider.getTempFile();
            if (createdFile(tempFile)) {
                fileAcquiredHandler.onFileAcquired(tempFile);
            } else {
                sleep(millisSleepPerTry);
            }
        }
    }

    /**
     * createNewFile is atomic, so only one caller can create a given name; an IOException is
     * treated as not acquired.
     */
    private static boolean createdFile(File tempFile) {
        try {
            return tempFile.createNewFile();
        } catch (IOException ignore) {
        }
        return false;
    }

    /**
     * An interrupt restores the interrupt flag, which ends the retry loop.
     */
    private static void sleep(long timeInMillis) {
        try {
            Thread.sleep(timeInMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static interface TempFileProvider {
        public File getTempFile();
    }

    public static interface FileAcquiredHandler {
        public void onFileAcquired(File acquired);
    }

    public static interface AbortCondition {
        public boolean shouldStopRetrying();
    }
}
