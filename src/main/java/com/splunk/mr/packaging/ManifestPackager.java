/*
 * Streams a manifest into a tar.gz archive. pack initialises the compressor on the output, parses
 * all lines, and adds each line whose path, minus its first directory, does not start with an
 * ignore prefix. The compressor is closed even when packing fails, which also closes the output
 * stream; the input stays open for the caller.
 */
package com.splunk.mr.packaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ManifestPackager {

    private final TgzCompressor compressor;
    private final ManifestLineParser parser;
    private final List<String> ignorePaths;

    public ManifestPackager(TgzCompressor compressor, ManifestLineParser parser) {
        this(compressor, parser, new ArrayList<String>());
    }
    
    public ManifestPackager(TgzCompressor compressor, ManifestLineParser parser, List<String> ignorePaths) {
        this.compressor = compressor;
        this.parser = parser;
        this.ignorePaths = ignorePaths;
    }

    /**
     * Packages a manifest set as a tar.gzipped collection.
     * The output stream is closed together with the compressor;
     * the caller is responsible for closing the input stream.
     */
    public void pack(InputStream in, OutputStream out) throws IOException {
        try {
            doPack(in, out);
        } finally {
            // TgzCompressor.close swallows its own errors, so an exception from doPack is never
            // replaced by one from closing.
            compressor.close();
        }
    }
    
    private void doPack(InputStream in, OutputStream out) throws IOException {
        compressor.init(out);
        // All lines are parsed before any entry is added, so a malformed line fails the pack
        // before any entries are written.
        List<ManifestLine> lines = parser.parseLines(in);
        for (ManifestLine line : lines) {
            if (!isIgnored(line)) {
                compressor.addManifestLine(line);
            }
        }
    }

    private boolean isIgnored(ManifestLine line) {
        String pathWithoutFirstDir = ManifestLineParser.getPathWithoutFirstDir(line.getPath());
        for (String s : ignorePaths) {
            // This is a plain prefix match: "bin/jars/" skips "bin/jars/a.jar" but not
            // "bin/jarsX/a.jar".
            if (pathWithoutFirstDir.startsWith(s)) {
                return true;
            }
        }
        return false;
    }
}
