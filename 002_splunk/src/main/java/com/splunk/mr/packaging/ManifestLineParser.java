package com.splunk.mr.packaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ManifestLineParser {

    private final File splunkHome;

    public ManifestLineParser(File splunkHome) {
        this.splunkHome = splunkHome;
    }

    public List<ManifestLine> parseLines(InputStream in) throws IOException {
        List<ManifestLine> lines = new ArrayList<ManifestLine>();
        for (String line : IOUtils.readLines(in)) {
            lines.add(parseLine(line));
        }
        return lines;
    }

    /**
     * Expects "<type> <octal mode> <s[2]> <s[3]> <path...>", with single spaces; the path may
     * itself contain spaces.
     */
    public ManifestLine parseLine(String line) {
        String[] s = line.split(" ");
        ManifestLine.Type type = ManifestLine.Type.createByLetter(s[0]);
        String mode = adjustModeOnDirectories(s[1], type);
        int parseAsOctal = Integer.parseInt(mode, 8);
        String path = createPathFromSplit(s);
        return new ManifestLine(type, parseAsOctal, s[2], s[3], path, pathToFile(path));
    }

    /**
     * For directories the leading mode digit is forced to 7, e.g. "0755" becomes "7755"... i.e.
     * only the first character is replaced.
     */
    private String adjustModeOnDirectories(String mode, ManifestLine.Type type) {
        return type == ManifestLine.Type.DIR ? ("7" + mode.substring(1)) : mode;
    }

    private String createPathFromSplit(String[] s) {
        StringBuilder path = new StringBuilder();
        for (int i = 4; i < s.length; i++) {
            path.append(s[i]);
            if (i < (s.length - 1)) {
                path.append(" ");
            }
        }
        return path.toString();
    }

    /**
     * Drops the first path component and resolves the rest under splunkHome, e.g. "splunk/bin/x"
     * becomes splunkHome/bin/x; a path with no "/" throws StringIndexOutOfBoundsException.
     */
    public File pathToFile(String path) {
        String pathWithoutFirstDir = path.substring(path.indexOf("/"));
        return new File(splunkHome, pathWithoutFirstDir);
    }
}
