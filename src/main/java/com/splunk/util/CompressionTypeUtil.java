/*
 * Detects whether a journal file is zstd or gzip compressed from its first byte, and locates the
 * journal file under a root directory, either on local disk or in a Hadoop FileSystem. Stream
 * detection seeks to byte 0 through the FileChannel and then restores the caller's position, so it
 * works on a stream that has already been partly read. The lookup methods try journal.gz, then
 * journal.zst, and when neither exists they return the journal.zst path without creating anything.
 */
package com.splunk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class CompressionTypeUtil {
    public static enum CompressionType {ZSTD, GZIP, UNKNOWN}

    /**
     * Order matters: when both files exist, journal.gz is returned.
     */
    private static final String[] JOURNAL_FILENAMES = new String[] {"journal.gz", "journal.zst"};
    private static final String JOURNAL_FILENAME_DEFAULT = "journal.zst";

    public static CompressionType getCompressionTypeFromStream(FileInputStream fin, String path) throws FileNotFoundException, IOException {
        FileChannel fc = fin.getChannel();
        // A FileInputStream reads from its channel's position, so moving the channel moves the
        // stream; the old position is saved to be restored after the peek.
        long pos = fc.position();
        if (pos != 0)
            fc.position(0);

        byte[] buf = new byte[1];
        // An empty file gives UNKNOWN.
        if (fin.read(buf) != buf.length)
            return CompressionType.UNKNOWN;

        fc.position(pos);

        // Only one byte is compared, so any file whose first byte is '(' is reported as ZSTD.
        switch (buf[0]) {
            case '(': // ZSTD
                return CompressionType.ZSTD;
            case 0x1f: // GZIP
                return CompressionType.GZIP;
            default:
                return CompressionType.UNKNOWN;
        }
    }

    /**
     * Opens the file only for the peek and closes it even when detection throws.
     */
    public static CompressionType getCompressionTypeFromPath(String path) throws FileNotFoundException, IOException, RuntimeException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            return getCompressionTypeFromStream(is, path);
        } finally {
            if (is != null)
                is.close();
        }
    }

    public static Path getRemoteJournalPath(Path root, FileSystem fs) throws IOException {
        for (String path : JOURNAL_FILENAMES) {
            Path journalPath = new Path(root, path);
            if (fs.exists(journalPath)) {
                return journalPath;
            }
        }
        return new Path(root, JOURNAL_FILENAME_DEFAULT);
    }

    public static Path getRemoteJournalPath(Path root, Configuration conf) throws IOException {
        // The FileSystem is resolved from root's scheme and authority, not from the default
        // filesystem.
        FileSystem fs = root.getFileSystem(conf);
        return getRemoteJournalPath(root, fs);
    }

    public static File getLocalJournalFile(String root) throws IOException {
        for (String path : JOURNAL_FILENAMES) {
            File journal = new File(root, path);
            if (journal.exists())
                return journal;
        }
        return new File(root, JOURNAL_FILENAME_DEFAULT);
    }

    public static File getLocalJournalFile(File root) throws IOException {
        // Delegates with the absolute path, so a relative root resolves against the working
        // directory.
        return getLocalJournalFile(root.getAbsolutePath());
    }
}
