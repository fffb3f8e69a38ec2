/*
 * Exercises the setup path on the local file system, with "hdfs" and "dn" homes as folders under
 * one temporary root. A setup request run through StreamTestData.run packages a copied home
 * directory into a gzip tar under the hdfs home. A repeat of the same request finds that package
 * already in place. SetupCommandHandler.setupSplunk then installs it into the data node home. A
 * separate test checks that cleanupToDeleteDnHomeDirs removes a back-dated installed marker and
 * keeps a new one. The TemporaryFolder rule gives each test its own root, so the tests share no
 * files.
 */
package com.splunk.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupCommandHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String request(String action, String extra, File tmp, File shHome) {
        return "{\"action\":\"" + action + "\"," + extra + "\"args\":{},\"conf\":{\"provider\":{\"family\":\"hadoop\","
                + "\"fs.defaultFS\":\"file:///\",\"splunk.searchhead.home\":\"" + shHome.getAbsolutePath() + "\","
                + "\"splunk.home.hdfs\":\"" + new File(tmp, "hdfs").getAbsolutePath() + "\","
                + "\"splunk.home.datanode\":\"" + new File(tmp, "dn").getAbsolutePath() + "\"}}}";
    }

    @Test
    public void setupPackagesTheManifestOnceAndDataNodesInstallIt() throws Exception {
        File home = tmp.newFolder("sh");
        // Packaging works on a per-test copy of the directory, read relative to the working
        // directory.
        FileUtils.copyDirectory(new File("stubs/splunk-home"), home);
        String req = request("setup", "", tmp.getRoot(), home);

        // The first run must succeed and report a copy to the remote side.
        String first = StreamTestData.run(new Configuration(), req, new ByteArrayOutputStream());
        assertTrue(first, first.contains("\"status\":\"success\"") && first.contains("Copied src="));
        File pkg = new File(tmp.getRoot(), "hdfs/packages/splunk-stub.tgz");
        Map<String, Integer> modes = new HashMap<String, Integer>();
        TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(pkg)));
        // The mask 0777 keeps only the permission bits of each entry's mode. For example, 0100755
        // on a regular file compares as 0755.
        for (TarArchiveEntry e; (e = tar.getNextTarEntry()) != null; ) {
            modes.put(e.getName(), e.getMode() & 0777);
        }
        tar.close();
        // Both the launcher file and its bin/ directory entry must keep 0755 in the archive. The
        // install below checks that the unpacked launcher can be executed.
        assertEquals(Integer.valueOf(0755), modes.get("splunk/bin/splunk"));
        assertEquals(Integer.valueOf(0755), modes.get("splunk/bin/"));

        // The same request again finds the package written by the first run. It must still
        // succeed, but without copying.
        String second = StreamTestData.run(new Configuration(), req, new ByteArrayOutputStream());
        assertTrue(second, second.contains("\"status\":\"success\"") && second.contains("Remote package already exists"));

        // Configures the data node side directly rather than through a request, pointing at the
        // same hdfs and dn folders.
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", "file:///");
        conf.set(SplunkMR.CONF_HDFS_HOME, new File(tmp.getRoot(), "hdfs").getAbsolutePath());
        conf.set(SplunkMR.CONF_DN_HOME, new File(tmp.getRoot(), "dn").getAbsolutePath());
        conf.set(SplunkMR.CONF_SETUP_PACKAGE, new File(home, "splunk-stub.tgz").getAbsolutePath());
        SetupCommandHandler.setupSplunk(conf);
        // After install, the marker is the package file name plus ".installed", and the package
        // file itself must not remain in the dn home.
        assertTrue(new File(tmp.getRoot(), "dn/splunk/bin/splunk").canExecute());
        assertTrue(new File(tmp.getRoot(), "dn/splunk-stub.tgz.installed").exists());
        assertFalse(new File(tmp.getRoot(), "dn/splunk-stub.tgz").exists());
    }

    @Test
    public void staleInstalledMarkersAreCleanedAndFreshOnesKept() throws Exception {
        File stale = tmp.newFile("splunk-old.tgz.installed");
        // Back-dates the marker by 31 days, which is 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms.
        // The 31L keeps the product in long, because the value exceeds int's 2,147,483,647.
        stale.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        File fresh = tmp.newFile("splunk-new.tgz.installed");
        SetupCommandHandler.cleanupToDeleteDnHomeDirs(tmp.getRoot());
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }
}
