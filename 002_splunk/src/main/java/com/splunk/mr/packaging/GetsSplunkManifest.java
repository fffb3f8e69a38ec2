package com.splunk.mr.packaging;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Finds the "splunk*-manifest" file directly under splunkHome.
 */
public class GetsSplunkManifest {
    private static Logger gLogger = Logger.getLogger(GetsSplunkManifest.class);

    private File splunkHome;

    public GetsSplunkManifest(String splunkHome) {
        this.splunkHome = new File(splunkHome);
    }

    public InputStream getSplunkManifestFileInputStream() {
        try {
            return new FileInputStream(getSplunkManifestFile());
        } catch (FileNotFoundException e) {
            throw new ManifestFileNotExists(e);
        }
    }

    /**
     * Any failure, including no matching file or an unreadable directory, is wrapped in
     * ManifestFileNotExists.
     */
    public File getSplunkManifestFile() {
        try {
            return getLastModifiedManifestFile();
        } catch (Exception e) {
            throw new ManifestFileNotExists(e);
        }
    }

    private File getLastModifiedManifestFile() {
        // listFiles returns null when splunkHome is not a readable directory and an empty array
        // when nothing matches; both then fail below and are wrapped by the caller.
        File[] manifestFiles = splunkHome.listFiles(new SplunkManifestFileFilter());
        File latestModifiedManifestFile = getLatestModifiedFile(manifestFiles);
        if (manifestFiles.length > 1) {
            gLogger.info("Discovered more than one manifest file. Using the last modified one: "
                    + latestModifiedManifestFile.getAbsolutePath());
        }
        return latestModifiedManifestFile;
    }

    private File getLatestModifiedFile(File[] files) {
        File latest = files[0];
        // Ties keep the earlier entry of listFiles, whose order is not specified.
        for (File f : files) {
            if (latest.lastModified() < f.lastModified()) {
                latest = f;
            }
        }
        return latest;
    }

    private static class SplunkManifestFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            String filename = file.getName();
            return filename.startsWith("splunk") && filename.endsWith("-manifest");
        }
    }

    public File getSplunkManifestBaseFile() {
        return splunkHome.getParentFile();
    }

    public static class ManifestFileNotExists extends RuntimeException {
        public ManifestFileNotExists(Exception e) {
            super(e);
        }
    }
}
