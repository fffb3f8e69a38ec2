/*
 * Skips a counted temp name when its file exists and was last modified more than seven seconds
 * ago, so a missing file ends the skipping.
 */
package com.splunk.mr.packaging;

import java.io.File;
import java.io.FileNotFoundException;

public class IncrementFileCountWhenFileIsStale implements CountingTempFileProvider.IncrementCondition {

    final static int FILE_MODIFY_LIMIT_IN_SECONDS = 7;

    @Override
    public boolean shouldIncrementCount(File file) {
        try {
            return isFileStale(file);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    static boolean isFileStale(File file) throws FileNotFoundException {
        if (!file.exists())
            throw new FileNotFoundException();
        return wasLastModifiedLongerThanSecsAgo(file.lastModified(), FILE_MODIFY_LIMIT_IN_SECONDS);
    }

    /**
     * Both times are cut to whole seconds first: at 100 s now and secs 7, only a modification at
     * 92 s or earlier counts as stale.
     */
    public static boolean wasLastModifiedLongerThanSecsAgo(long lastModifiedMillis, int secs) {
        long currentSec = toSec(System.currentTimeMillis());
        long lastModified = toSec(lastModifiedMillis);
        return lastModified < (currentSec - secs);
    }

    private static long toSec(long millis) {
        return millis / 1000L;
    }

}
