package com.splunk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers shared by the search process driver, the record readers and the library part.
 */
public class StrUtil {

    /**
     * Parses a boolean setting: true/false, 1/0, yes/no, t/f, y/n (any case, trimmed). Returns
     * dflt for null or anything else.
     */
    public static boolean parseBoolean(String val, boolean dflt) {
        if (val == null) return dflt;
        String v = val.trim().toLowerCase();
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("t") || v.equals("y")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("f") || v.equals("n")) return false;
        return dflt;
    }

    /**
     * Splits one CSV line into its fields. A field may be quoted with quote (a doubled quote inside
     * stands for one quote); escape takes the next character literally. Returns an empty array for
     * a null line.
     * @param expectedCount a hint of the number of fields
     */
    public static String[] parseCSVLine(String line, int expectedCount, char delim, char quote, char escape) {
        if (line == null) return new String[0];
        List<String> fields = new ArrayList<String>(Math.max(expectedCount, 1));
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Checked before the quote test, so an escaped quote is kept as text and does not
            // toggle quoting; an escape as the last character is kept as itself.
            if (c == escape && i + 1 < line.length()) {
                sb.append(line.charAt(++i));
            } else if (c == quote) {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == quote) {
                    sb.append(quote);
                    i++;
                } else {
                    // Quotes are removed wherever they appear: x"y"z gives xyz, and an unclosed
                    // quote makes the rest of the line one field.
                    inQuotes = !inQuotes;
                }
            } else if (c == delim && !inQuotes) {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last field is always added: "" gives [""] and "a," gives ["a",""].
        fields.add(sb.toString());
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Reads one line, byte by byte so that nothing after the line is consumed, and returns it
     * without its line end; null at the end of the stream.
     */
    public static String readline(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            bos.write(b);
        }
        // A final line without a newline is still returned; null comes only when nothing is left.
        if (b == -1 && bos.size() == 0) return null;
        // Bytes are decoded only once the line is complete, so multibyte characters are not split.
        String line = bos.toString(charset);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }
}
