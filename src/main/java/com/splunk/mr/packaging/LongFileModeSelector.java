/*
 * Chooses the tar long file mode that TgzCompressor will use, by trial. selectTarLongFileMode
 * parses three fixed manifest lines with long paths through the given parser. For POSIX/PAX and
 * then GNU, it tars those lines into a stream that discards every byte. The first mode whose trial
 * throws nothing is logged and returned. If both fail, a RuntimeException asks for a prebuilt
 * package to be configured instead.
 */
package com.splunk.mr.packaging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.log4j.Logger;

public class LongFileModeSelector {
    
    private static final String LONG_TAR_LINE_1 = "f 444 splunk splunk splunk/share/splunk/search_mrsparkle/exposed/js/collections/services/admin/Alerts.js";
    private static final String LONG_TAR_LINE_2 = "d 555 splunk splunk splunk/share/splunk/search_mrsparkle/exposed/js/collections/services/authentication";
    private static final String LONG_TAR_LINE_3 = "f 444 splunk splunk splunk/share/splunk/search_mrsparkle/exposed/js/collections/services/authentication/CurrentContexts.js";
    
    private static final Logger gLogger = Logger.getLogger(LongFileModeSelector.class);

    /**
     * Tries the POSIX/PAX and then the GNU long file mode and returns the first one
     * that can tar the long fake manifest lines, see 'LONG_TAR_LINE':es above.
     * @throws RuntimeException in case neither mode is supported
     */
    public static int selectTarLongFileMode(ManifestLineParser parser) {
        List<ManifestLine> lines = createLongManifestLines(parser);
        // POSIX/PAX comes first in getModes, so GNU is only chosen when the POSIX trial fails.
        for (int longFileMode : getModes()) {
            if (isLongFileModeSupported(lines, longFileMode)) {
                logLongFileModeChoice(longFileMode);
                return longFileMode;
            }
        }
        gLogger.info("Could not tar with POSIX/PAX nor GNU extensions.");
        throw new RuntimeException("Operative system does not support neither POSIX/PAX nor GNU tar extensions. Please configure vix.splunk.setup.package to point to a splunk package.");
    }

    private static void logLongFileModeChoice(int longFileMode) {
        // Any value other than LONGFILE_POSIX is reported as GNU, which holds because getModes
        // yields only these two.
        gLogger.info("Using tar long file mode: " + (longFileMode == TarArchiveOutputStream.LONGFILE_POSIX ? "POSIX/PAX" : "GNU"));
    }

    private static List<Integer> getModes() {
        return Arrays.asList(TarArchiveOutputStream.LONGFILE_POSIX, TarArchiveOutputStream.LONGFILE_GNU);
    }

    static List<ManifestLine> createLongManifestLines(ManifestLineParser parser) {
        return Arrays.asList(
				parser.parseLine(LONG_TAR_LINE_1),
				parser.parseLine(LONG_TAR_LINE_2),
				parser.parseLine(LONG_TAR_LINE_3));
    }

    static boolean isLongFileModeSupported(List<ManifestLine> lines, int longFileMode) {
        // A fresh compressor per trial keeps one failed mode from affecting the next. The finally
        // block closes it whether the trial passed or not.
        TgzCompressor compressor = new TgzCompressor(longFileMode);
        try {
            compressor.init(new NoOpOutputStream());
            for (ManifestLine line : lines) {
                // addManifestLine skips lines whose file is missing under the parser's splunk
                // home, so only existing files are actually written during the trial.
                compressor.addManifestLine(line);
            }
            return true;
        } catch (Exception e) {
            // Any exception, not only one about long names, makes this mode count as unsupported.
            return false;
        } finally {
            compressor.close();
        }
    }
    
    /**
     * Swallows all output so the trial writes nothing to disk. close is inherited and also does
     * nothing.
     */
    private static class NoOpOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {}
        @Override
        public void write(byte[] b, int off, int len) throws IOException {}
        @Override
        public void write(byte[] b) throws IOException {}
    }

}
