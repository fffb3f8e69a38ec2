/*
 * Sends action=searchpipe requests through the request handler over local files and checks the
 * chunked output of the metadata, erpadmin and presummarize processors, along with how a pipeline
 * is split. data() writes three dated log files once into a class-wide temp folder. Each test
 * builds a search_pipeline JSON, and run() wraps it in a fixed request whose time bounds come from
 * the file's directory name. The cleanup tests add files under the shared hdfs home and then check
 * what is left.
 */
package com.splunk.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MD5Hash;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * action=searchpipe through SplunkMR's request handling, over local files.
 */
public class SearchPipeModeTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Root of the class-wide temp folder, holding data/, hdfs/ and dn/.
   */
  static String dir;

  @BeforeClass
  public static void data() throws Exception {
    dir = tmp.getRoot().getAbsolutePath();
    // the directory holds the epoch of the file's first event; each file spans one day
    write("data/1418342400/a.log", 1418400000L);
    write("data/1418342400/b,\"1\".log", 1418410000L); // comma and quotes: the CSV field is quoted
    write("data/1418428800/c.log", 1418500000L);
  }

  static void write(String name, long mtime) throws Exception {
    // Writes one line and sets the modification time from seconds, hence the factor of 1000.
    File f = new File(dir, name);
    FileUtils.writeStringToFile(f, "line\n", "UTF-8");
    f.setLastModified(mtime * 1000);
  }

  static String run(String pipeline) throws Exception {
    // Both the earliest and latest time regexes capture the directory number as an epoch, and the
    // latest time adds 86400 to it. The _sid is the dispatch dir that the erpadmin test expects to
    // survive.
    String req = "{\"action\":\"searchpipe\",\"args\":{\"search\":{\"mode\":\"report\","
        + "\"info\":[{\"_sid\":\"1418400000.1\",\"_remote_search\":\"| metadata type=sources\"}],"
        + "\"search_pipeline\":[" + pipeline + "]}},"
        + "\"conf\":{\"provider\":{\"family\":\"hadoop\",\"fs.defaultFS\":\"file:///\","
        + "\"splunk.home.hdfs\":\"" + dir + "/hdfs\",\"splunk.home.datanode\":\"" + dir + "/dn\","
        + "\"splunk.setup.package\":\"" + dir + "/splunk-6.2.1-1.tgz\"},"
        + "\"indexes\":[{\"name\":\"idx\",\"input.1.path\":\"" + dir + "/data/...\","
        + "\"input.1.et.regex\":\".*/data/(\\\\d+)/.*\",\"input.1.et.format\":\"epoch\","
        + "\"input.1.lt.regex\":\".*/data/(\\\\d+)/.*\",\"input.1.lt.format\":\"epoch\",\"input.1.lt.offset\":\"86400\"}]}}";
    // presummarize reads the conf of the cached file system: the request's own only in a fresh process
    FileSystem.closeAll();
    // The output is returned as a string for the tests to match against.
    return StreamTestData.run(new Configuration(), req, new ByteArrayOutputStream());
  }

  /**
   * The metadata processor with its single type=sources option.
   */
  static final String METADATA = "{\"type\":\"processor\",\"name\":\"metadata\",\"search_string\":\"type=sources\","
      + "\"args\":[{\"type\":\"option\",\"raw\":\"type=sources\",\"name\":\"type\",\"value\":\"sources\"}]}";

  @Test
  public void metadataReportsEachSourceFromTheSplits() throws Exception {
    String out = run(METADATA);
    // For a.log the firstTime is the directory value 1418342400, the lastTime is 1418342400 +
    // 86400 = 1418428800, and the recentTime is the file's modification time 1418400000.
    String csv = "source,firstTime,lastTime,recentTime,type\n"
        + dir + "/data/1418342400/a.log,1418342400,1418428800,1418400000,sources\n"
        + "\"" + dir + "/data/1418342400/b,\"\"1\"\".log\",1418342400,1418428800,1418410000,sources\n"
        + dir + "/data/1418428800/c.log,1418428800,1418515200,1418500000,sources\n";
    assertTrue(out, out.startsWith("chunked 1.0,"));
    assertTrue(out, out.contains("\"stream_type\":\"report\""));
    // When the whole pipeline runs here, no post-process search is sent back.
    assertFalse(out, out.contains("report_post_process_search"));
    assertTrue(out, out.endsWith(csv));
  }

  @Test
  public void pipelineRules() throws Exception {
    // from the first processor not implemented here on, the rest goes back as the post-process search
    String stats = "{\"type\":\"processor\",\"name\":\"stats\",\"search_string\":\"count\",\"args\":[]}";
    String out = run(METADATA + "," + stats + "," + METADATA);
    // Each processor returned is written as its name and search string, joined by " | "; the
    // earlier metadata still yields rows, as the c.log row shows.
    assertTrue(out, out.contains("\"report_post_process_search\":\"stats count | metadata type=sources\""));
    assertTrue(out, out.contains("c.log,1418428800,"));
    // a pipeline that does not start with an implemented processor writes nothing
    assertEquals("", run(stats + "," + METADATA));
  }

  @Test
  public void erpadminCleansHdfsHomeButTheRunningSearchesDispatchDir() throws Exception {
    // The files cover a package, a cache entry, the dispatch dir of another search and the
    // dispatch dir of the running sid 1418400000.1.
    for (String d : new String[] {"packages/splunk-6.2.1-1.tgz", "cache/idx/x", "dispatch/1418300000.7/y", "dispatch/1418400000.1/z"})
      write("hdfs/" + d, 1418400000L);
    String erpadmin = "{\"type\":\"processor\",\"name\":\"erpadmin\",\"search_string\":\"action=cleanup location=hdfs\","
        + "\"args\":[{\"type\":\"option\",\"raw\":\"action=cleanup\",\"name\":\"action\",\"value\":\"cleanup\"},"
        + "{\"type\":\"option\",\"raw\":\"location=hdfs\",\"name\":\"location\",\"value\":\"hdfs\"}]}";
    String out = run(erpadmin);
    // The cache is deleted first and then the home; the provider column is empty because this
    // request sets no splunk.search.provider.
    assertTrue(out, out.endsWith("action,directory,location,status,provider\n"
        + "delete," + dir + "/hdfs/cache,hdfs,SUCCEEDED,\n"
        + "delete," + dir + "/hdfs,hdfs,SUCCEEDED,\n"));
    assertEquals("[dispatch]", Arrays.toString(new File(dir, "hdfs").list()));
    // Only the running search's dispatch dir survives; the other one and the package are gone.
    assertEquals("[1418400000.1]", Arrays.toString(new File(dir, "hdfs/dispatch").list()));
  }

  @Test
  public void presummarizeDeleteRemovesOneSummaryOfEachIndex() throws Exception {
    // Summary cache dirs are named by the MD5 hex of the summary id, so the delete for id=s1 must
    // remove exactly the first one.
    String gone = MD5Hash.digest("s1").toString(), kept = MD5Hash.digest("s2").toString();
    write("hdfs/cache/idx/" + gone + "/_no_id/a", 1418400000L);
    write("hdfs/cache/idx/" + kept + "/_no_id/a", 1418400000L);
    String presummarize = "{\"type\":\"processor\",\"name\":\"presummarize\",\"search_string\":\"action=delete id=s1\","
        + "\"args\":[{\"type\":\"option\",\"raw\":\"action=delete\",\"name\":\"action\",\"value\":\"delete\"},"
        + "{\"type\":\"option\",\"raw\":\"id=s1\",\"name\":\"id\",\"value\":\"s1\"}]}";
    run(presummarize);
    // Under index idx only s2's summary is left.
    assertEquals("[" + kept + "]", Arrays.toString(new File(dir, "hdfs/cache/idx").list()));
  }
}
