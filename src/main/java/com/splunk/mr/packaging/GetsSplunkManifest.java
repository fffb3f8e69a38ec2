/*
 * Locates the manifest file in a Splunk installation directory and opens it for reading.
 * getSplunkManifestFileInputStream goes through getSplunkManifestFile. That method lists the
 * directory entries whose names end in "-manifest" and whose product name SplunkMR accepts, then
 * picks the one with the newest modification time. Failures along that path, including an empty
 * listing, surface as the unchecked ManifestFileNotExists.
 */
package com.splunk.mr.packaging;

import com.splunk.mr.SplunkMR;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class GetsSplunkManifest {
    
    private static Logger gLogger = Logger.getLogger(GetsSplunkManifest.class);
    private File splunkHome;
    
    public GetsSplunkManifest(String splunkHome) {
        this.splunkHome = new File(splunkHome);
    }
    
    /**
     * Returns an InputStream over the last modified manifest of this Splunk installation.
     * The returned input stream should be closed.
     */
    public InputStream getSplunkManifestFileInputStream() {
        try {
            return new FileInputStream(getSplunkManifestFile());
        } catch (FileNotFoundException e) {
            throw new ManifestFileNotExists(e);
        }
    }
    
    /**
     * @return A File that represents an existing manifest file
     */
    public File getSplunkManifestFile() {
        try {
            return getLastModifiedManifestFile();
        } catch (ManifestFileNotExists mf) {
            // Rethrown unchanged so that its specific message is not wrapped a second time. Other
            // exceptions are wrapped below. One example is the NullPointerException raised when
            // listFiles returns null because splunkHome is not a readable directory.
            throw mf;
        } catch (Exception e) {
            throw new ManifestFileNotExists(e);
        }
    }

    private File getLastModifiedManifestFile() {
        File[] manifestFiles = splunkHome.listFiles(new SplunkManifestFileFilter());
        throwIfNoManifestFile(manifestFiles);
        File latestModifiedManifestFile = getLatestModifiedFile(manifestFiles);
        // The newest file is used either way; this only logs when there was a choice.
        if (manifestFiles.length > 1) {
            gLogger.info("Discovered more than one manifest file. Using the last modified one: " + latestModifiedManifestFile.getAbsolutePath());
        }
        return latestModifiedManifestFile;
    }

    private void throwIfNoManifestFile(File[] manifestFiles) {
        if (manifestFiles.length == 0) {
            throw new ManifestFileNotExists(
                    "No manifest file was found in SPLUNK_HOME: " + splunkHome.getAbsolutePath() +
                    ". Either get a manifest file or set: vix." + SplunkMR.CONF_SETUP_PACKAGE + " to an absolute path of a hunk.tgz package");                    
        }
    }

    private File getLatestModifiedFile(File[] files) {
        // files[0] exists because throwIfNoManifestFile already rejected an empty array. The
        // strict "<" keeps the earlier-listed file on a tie: with times 100, 300, 300, the second
        // file wins.
        File latest = files[0];
        for (File f : files) {
            if (latest.lastModified() < f.lastModified()) {
                latest = f;
            }
        }
        return latest;
    }

    private static class SplunkManifestFileFilter implements FileFilter {
        public boolean accept(File file) {
            String filename = file.getName();
            if (!filename.endsWith("-manifest")) {
                return false;
            } 
            // Both the "-manifest" suffix and a supported product name are needed before a file
            // counts as a manifest.
            return SplunkMR.isSupportedProductName(SplunkMR.getProductName(filename));
        }
    }
    
    public File getSplunkManifestBaseFile() {
        return splunkHome.getParentFile();
    }

    /**
     * Unchecked, so callers of the public getters need no throws clause.
     */
    public static class ManifestFileNotExists extends RuntimeException {
        public ManifestFileNotExists(Exception e) {
            super(e);
        }
        public ManifestFileNotExists(String msg) {
            super(msg);
        }
    }

}
