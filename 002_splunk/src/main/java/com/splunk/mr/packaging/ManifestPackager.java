package com.splunk.mr.packaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ManifestPackager {

    private final TgzCompressor compressor;
    private final ManifestLineParser parser;

	public ManifestPackager(TgzCompressor compressor,
            ManifestLineParser parser) {
        this.compressor = compressor;
        this.parser = parser;
    }

    /**
     * The compressor is closed even if init or parsing fails.
     */
    public void pack(InputStream in, OutputStream out) throws IOException {
	    try {
	        doPack(in, out);
	    } finally {
	        compressor.close();
	    }
	}

    private void doPack(InputStream in, OutputStream out) throws IOException {
        compressor.init(out);
        List<ManifestLine> lines = parser.parseLines(in);

        for (ManifestLine line : lines) {
            compressor.addManifestLine(line);
        }
    }

}
