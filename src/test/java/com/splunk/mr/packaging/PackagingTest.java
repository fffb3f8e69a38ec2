/*
 * Covers packaging a Splunk home into a tgz driven by manifest lines. ManifestLineParser turns
 * each line into a type, an octal mode, a path and a file under the given home, with the leading
 * "splunk/" removed. SplunkManifestPackager derives "splunk-t.tgz" from the home's
 * "splunk-t-manifest" and packs the listed files, except the jar under bin/jars. TgzCompressor
 * writes link entries whose target keeps its relative form. CountingTempFileProvider picks
 * numbered ".tmpN" files next to the package and moves past stale ones until its limit is reached.
 */
package com.splunk.mr.packaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackagingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void manifestLinesResolveUnderSplunkHome() {
        File home = new File("/opt/sh");
        ManifestLineParser parser = new ManifestLineParser(home);

        // The owner and group fields are skipped. The path is everything after them, including the
        // space in "my app".
        ManifestLine f = parser.parseLine("f 644 splunk splunk splunk/etc/my app/x.conf");
        assertEquals(ManifestLine.Type.FILE, f.getType());
        // The mode field "644" is read as octal.
        assertEquals(0644, f.getMode());
        assertEquals("splunk/etc/my app/x.conf", f.getPath());
        assertEquals(new File(home, "etc/my app/x.conf"), f.getFile());

        ManifestLine d = parser.parseLine("d 555 splunk splunk splunk/bin");
        assertEquals(ManifestLine.Type.DIR, d.getType());
        assertEquals(0755, d.getMode());

        ManifestLine l = parser.parseLine("l 777 splunk splunk splunk/lib/libx.so -> libx.so.1");
        assertEquals(ManifestLine.Type.LINK, l.getType());
        // For links, getPath keeps the whole "name -> target" text.
        assertEquals("splunk/lib/libx.so -> libx.so.1", l.getPath());
    }

    @Test
    public void packageLeavesOutIgnoredPaths() throws Exception {
        File home = tmp.newFolder("home");
        FileUtils.write(new File(home, "etc/a.conf"), "a");
        FileUtils.write(new File(home, "bin/jars/x.jar"), "x");
        FileUtils.write(new File(home, "splunk-t-manifest"),
                "f 644 splunk splunk splunk/etc/a.conf\nf 644 splunk splunk splunk/bin/jars/x.jar\n");
        File pkg = SplunkManifestPackager.getPackageFile(home.getPath());
        assertEquals(new File(home, "splunk-t.tgz"), pkg);
        SplunkManifestPackager.create(home.getPath()).ensurePackage(pkg);

        List<String> names = new ArrayList<String>();
        TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(pkg)));
        for (TarArchiveEntry e; (e = tar.getNextTarEntry()) != null; ) {
            names.add(e.getName());
        }
        tar.close();
        // Both files are listed in the manifest and exist, yet only etc/a.conf is packed, so the
        // bin/jars entry is left out by path.
        assertEquals(Arrays.asList("splunk/etc/a.conf"), names);
    }

    @Test
    public void symlinkTargetMayLieInAnotherDirectory() throws Exception {
        File tgz = new File(tmp.getRoot(), "links.tgz");
        // LONGFILE_POSIX lets commons-compress write names longer than the classic tar header
        // limit as PAX headers.
        TgzCompressor c = new TgzCompressor(TarArchiveOutputStream.LONGFILE_POSIX);
        c.init(new FileOutputStream(tgz));
        c.addManifestLine(new ManifestLineParser(tmp.getRoot()).parseLine("l 777 splunk splunk splunk/lib/libx.so -> ../lib64/libx.so.1"));
        c.close();

        TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tgz)));
        TarArchiveEntry e = tar.getNextTarEntry();
        tar.close();
        assertEquals("splunk/lib/libx.so", e.getName());
        // The target is stored as written, with "..", and is not resolved against the link's
        // directory.
        assertEquals("../lib64/libx.so.1", e.getLinkName());
    }

    @Test
    public void tempFileProviderPassesOverStaleTempsUpToItsLimit() throws Exception {
        File pkg = new File(tmp.getRoot(), "splunk-x.tgz");
        File tmp1 = new File(pkg.getPath() + ".tmp1");
        File tmp2 = new File(pkg.getPath() + ".tmp2");
        File tmp3 = new File(pkg.getPath() + ".tmp3");
        // The limit of 3 allows .tmp1 to .tmp3.
        CountingTempFileProvider p = new CountingTempFileProvider(pkg, 3, new IncrementFileCountWhenFileIsStale());

        // No temp file exists yet, so the first number is chosen.
        assertEquals(tmp1, p.getTemp());
        tmp1.createNewFile();
        // An existing file that was just modified does not count as stale, so the same name comes
        // back.
        assertEquals(tmp1, p.getTemp()); // still being written by someone else: wait on it

        // One minute in the past is old enough for this staleness policy to skip .tmp1 and move on
        // to .tmp2.
        long old = System.currentTimeMillis() - 60 * 1000;
        tmp1.setLastModified(old);
        assertEquals(tmp2, p.getTemp());

        tmp2.createNewFile();
        tmp2.setLastModified(old);
        tmp3.createNewFile();
        tmp3.setLastModified(old);
        // With all three stale and the limit reached, no name is left, so the provider throws
        // instead.
        try {
            p.getTemp();
            fail("expected TempFileRetryException");
        } catch (CountingTempFileProvider.TempFileRetryException expected) {
        }
        // getProvidedFiles lists all numbered candidates up to the limit, whether or not they
        // exist.
        assertEquals(Arrays.asList(tmp1, tmp2, tmp3), CountingTempFileProvider.getProvidedFiles(pkg, 3));
    }
}
