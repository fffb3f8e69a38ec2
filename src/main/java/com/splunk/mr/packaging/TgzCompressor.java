/*
 * Writes manifest entries as a gzip-compressed tar stream. init must be called before
 * addManifestLine: it wraps the target in buffering, gzip and tar layers and sets the long file
 * name mode. Each added line becomes one tar entry, with file contents copied in for regular
 * files. close finishes and closes the whole chain, ignoring errors. Lines whose local file is
 * missing are logged and skipped, unless they are symlinks.
 */
package com.splunk.mr.packaging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TgzCompressor {
    
    private static final Logger gLogger = Logger.getLogger(TgzCompressor.class);
    private final int longFileMode;
    /**
     * Null until init, so addManifestLine before init throws NullPointerException, while close
     * before init fails silently.
     */
    private TarArchiveOutputStream out;

    public TgzCompressor(int longFileMode) {
        this.longFileMode = longFileMode;
    }
    
    /**
     * Initializes this object to write to the supplied OutputStream
     */
    public void init(OutputStream out) throws IOException {
        this.out = wrapTarArchiveOutputStream(out);
        this.out.setLongFileMode(longFileMode);
    }

    private TarArchiveOutputStream wrapTarArchiveOutputStream(OutputStream out) throws IOException {
        return new TarArchiveOutputStream(new GzipCompressorOutputStream(new BufferedOutputStream(out)));
    }

    public void addManifestLine(ManifestLine line) throws IOException {
        TarArchiveEntry entry = createEntry(line);
        // isSymbolicLink is tested first because symlink entries are built from a name alone and
        // carry no File, so getFile would return null.
        if (!entry.isSymbolicLink() && !entry.getFile().exists()) {
            gLogger.warn("File that was in manifest did not exist: " + line.getPath());
            return;
        }
        // TarArchiveOutputStream needs this order: put the header, write the contents, then close
        // the entry before the next put.
        addEntry(entry);
        writeEntry(entry);
        closeEntry();
    }
    
    private TarArchiveEntry createEntry(ManifestLine line) {
        TarArchiveEntry entry = doCreateEntry(line);
        entry.setMode(getCompressLibAdjustedFileMode(line));
        return entry;
    }
    
    private TarArchiveEntry doCreateEntry(ManifestLine line) {
        if (line.getType().equals(ManifestLine.Type.LINK)) {
            return createSymlinkEntry(line);
        }
        else
            return new TarArchiveEntry(line.getFile(), line.getPath());
    }

    // Symlink manifest paths have the form "dir/name -> target"; the target may hold slashes.
    private TarArchiveEntry createSymlinkEntry(ManifestLine line) {
        File manifestPath = new File(line.getPath());
        // The arrow is split from the whole path, so a link name or target containing " -> " is
        // cut wrongly.
        String[] linkSplit = manifestPath.getPath().split(" -> ");
        String linkFilename = linkSplit[0];
        // "splunk/lib/a.so -> a.so.1" gives the link name "splunk/lib/a.so" and the target
        // "a.so.1". A path with no arrow throws ArrayIndexOutOfBoundsException here.
        String linkPointerName = linkSplit[1];
        File linkFileWithoutArrow = new File(linkFilename);
        TarArchiveEntry entry = new TarArchiveEntry(linkFileWithoutArrow.getPath(),TarConstants.LF_SYMLINK);
        entry.setLinkName(linkPointerName);
        return entry;
    }
    
    private static final int S_IFDIR  = 16384;   // 000040000 directory
    private static final int S_IFREG  = 32768;   // 000100000 regular file
    
    /**
     * Adds the directory or regular file type bits to the permission mode of the manifest line.
     */
    private int getCompressLibAdjustedFileMode(ManifestLine line) {
        if (line.getType().equals(ManifestLine.Type.DIR)) {
            // A directory with mode 0755 (493) gives 16384 + 493 = 16877, octal 040755. A file
            // with 0644 gives 33188, octal 100644. Links also reach the else branch and get the
            // regular-file bits.
            return S_IFDIR + line.getMode();
        } else {
            return S_IFREG + line.getMode();
        }
    }

    private void addEntry(TarArchiveEntry entry) throws IOException {
        out.putArchiveEntry(entry);
    }
    
    private void writeEntry(final TarArchiveEntry entry) throws FileNotFoundException, IOException {
        // Only regular files have a body. Directories and symlinks are written as headers alone.
        if (entry.isFile() && !entry.isSymbolicLink()) {
            InputStream in = new BufferedInputStream(new FileInputStream(entry.getFile()));
            try {
                IOUtils.copyLarge(in, out);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    private void closeEntry() throws IOException {
        out.closeArchiveEntry();
    }

    public void close() {
        try {
            // Closing the tar stream also closes the gzip, buffer and caller's stream beneath it.
            // Errors are discarded so callers can close in finally blocks.
            out.close();
        } catch (Exception ignore) {}
    }
    
}
