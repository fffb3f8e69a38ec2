/*
 * Immutable record of one parsed manifest line: entry type, permission bits as an int, owner,
 * group, the path as written in the manifest, and the local File it maps to. The nested Type maps
 * the manifest letters f, d and l to enum constants.
 */
package com.splunk.mr.packaging;

import java.io.File;

public class ManifestLine {
    private final Type type;
    private final int mode;
    private final String user;
    private final String group;
    /**
     * For links this holds the whole "name -> target" text, which TgzCompressor splits later.
     */
    private final String path;
    private final File file;
    
    public ManifestLine(Type type, int mode, String user, String group, String path, File file) {
        this.type = type;
        this.mode = mode;
        this.user = user;
        this.group = group;
        this.path = path;
        this.file = file;
    }
    
    public Type getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }
    
    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return file;
    }

    public static enum Type {
        FILE("f"), DIR("d"), LINK("l");
        
        private final String letter;
        Type(String letter) {
            this.letter = letter;
        }
        public String getLetter() {
            return letter;
        }
        public static Type createByLetter(String letter) {
            // Only the first character is read, case-insensitively, so "Dir" gives DIR. An empty
            // string throws ArrayIndexOutOfBoundsException rather than the RuntimeException below.
            char l = letter.toLowerCase().toCharArray()[0];
            switch (l) {
            case 'd':
                return DIR;
            case 'f':
                return FILE;
            case 'l':
                return LINK;
            default:
                throw new RuntimeException("Unknown manifest line type letter.");
            }
        }
    }

}
