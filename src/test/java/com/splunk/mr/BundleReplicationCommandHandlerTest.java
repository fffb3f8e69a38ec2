/*
 * Sends a bundle-replication request through StreamTestData with a stub Splunk home and an example
 * bundle. It then installs the copied bundle with setupBundle into a data-node directory in the
 * temporary folder. Success is expected to copy the bundle into hdfs/bundles and to unpack it
 * under searchpeers with an .installed marker, after which a second setup returns false. A missing
 * bundle is expected to answer status failed and then throw IOException.
 */
package com.splunk.mr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleReplicationCommandHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute paths, because they are placed in a JSON request and in configuration values read
     * from other code.
     */
    static final File HOME = new File("stubs/splunk-home").getAbsoluteFile();
    static final File BUNDLE = new File("examples/sh1-1418400000.bundle").getAbsoluteFile();

    @Test
    public void bundleIsCopiedToHdfsAndInstalledOnDataNodes() throws Exception {
        String req = SetupCommandHandlerTest.request("bundle-replication",
                "\"splunk.search.bundle.path\":\"" + BUNDLE + "\",", tmp.getRoot(), HOME);
        String out = StreamTestData.run(new Configuration(), req, new ByteArrayOutputStream());
        // The out string is passed as the message, so a failure shows the whole response.
        assertTrue(out, out.contains("\"status\":\"success\"") && out.contains("Copied src="));
        assertTrue(new File(tmp.getRoot(), "hdfs/bundles/sh1-1418400000.bundle").isFile());

        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", "file:///");
        conf.set(SplunkMR.CONF_HDFS_HOME, new File(tmp.getRoot(), "hdfs").getAbsolutePath());
        conf.set(SplunkMR.CONF_DN_HOME, new File(tmp.getRoot(), "dn").getAbsolutePath());
        conf.set(SplunkMR.CONF_SETUP_PACKAGE, "splunk-stub.tgz");
        conf.set(SplunkMR.CONF_BUNDLE_PATH, BUNDLE.getPath());
        // The settings point setup at the HDFS home the request copied into, a data-node home and
        // the stub package, all under the temporary folder.
        assertTrue(BundleReplicationCommandHandler.setupBundle(conf));
        File peers = new File(tmp.getRoot(), "dn/splunk/var/run/searchpeers");
        assertTrue(new File(peers, "sh1-1418400000/system/local/props.conf").isFile());
        assertTrue(new File(peers, "sh1-1418400000.bundle.installed").exists());
        // With the bundle already installed and marked, a second call is expected to return false.
        assertFalse(BundleReplicationCommandHandler.setupBundle(conf));
    }

    @Test
    public void missingBundleAnswersFailed() throws Exception {
        String req = SetupCommandHandlerTest.request("bundle-replication",
                "\"splunk.search.bundle.path\":\"" + new File(tmp.getRoot(), "none.bundle") + "\",", tmp.getRoot(), HOME);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            StreamTestData.run(new Configuration(), req, buf);
            fail("expected IOException");
        } catch (IOException expected) {
        }
        // The failed status must already be in the buffer even though the run ended with an
        // exception.
        assertTrue(buf.toString("UTF-8").contains("\"status\":\"failed\""));
    }
}
