/*
 * Turns manifest text into ManifestLine objects. Each line is split on single spaces into a type
 * letter, an octal mode, user, group, and a path that may itself contain spaces. The path's first
 * directory is dropped and the rest is resolved against splunkHome to find the local file.
 */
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
        // Every line is parsed, including blank ones. A blank line reaches createByLetter with an
        // empty string and throws, aborting the whole list.
        for (String line : IOUtils.readLines(in)) {
            lines.add(parseLine(line));
        }
        return lines;
    }
    
    // Format example (for a manifest file that has been extracted to SPLUNK_HOME):
    //f 644 splunk splunk splunk/share/splunk/search_mrsparkle/exposed/js/collections/services/admin/Alerts.js
    //d 755 splunk splunk splunk/share/splunk/search_mrsparkle/exposed/js/collections/services/admin
    public ManifestLine parseLine(String line) {
        String[] s = line.split(" ");
        ManifestLine.Type type = ManifestLine.Type.createByLetter(s[0]);
        String mode = adjustModeOnDirectories(s[1], type);
        // The mode is octal: a file's "644" becomes 420, and a directory's "555" is first raised
        // to "755" and becomes 493.
        int parsedMode = Integer.parseInt(mode, 8);
        String path = createPathFromSplit(s);
        return new ManifestLine(type, parsedMode, s[2], s[3], path, pathToFile(path));
    }

    // Directories always get full owner permissions: the first mode digit is replaced by "7".
    private String adjustModeOnDirectories(String mode, ManifestLine.Type type) {
        return type==ManifestLine.Type.DIR ? "7" + mode.substring(1) : mode;
    }
    
    private String createPathFromSplit(String[] s) {
        StringBuilder path = new StringBuilder();
        // Fields from index 4 on are rejoined with single spaces, so "l 777 u g splunk/lib/a.so ->
        // a.so.1" keeps the path "splunk/lib/a.so -> a.so.1". Runs of spaces survive as empty
        // fields, but trailing spaces are lost because split drops trailing empty strings.
        for (int i=4;i<s.length;i++) {
            path.append(s[i]);
            if (i<s.length -1) {
                path.append(" ");
            }
        }
        return path.toString();
    }
    
    public File pathToFile(String path) {
        return new File(splunkHome, getPathWithoutFirstDir(path));
    }
    
    public static String getPathWithoutFirstDir(String path) {
        // "splunk/bin/x" gives "bin/x". A path with no slash has indexOf -1, so the whole path is
        // returned.
        return path.substring(path.indexOf("/")+1);
    }

}
