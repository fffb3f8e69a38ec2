/*
 * Starts SplunkMR as a child JVM on the test's own classpath and writes one JSON request to its
 * stdin. Everything the child prints on stdout is parsed into chunks with
 * StreamTestData.readChunks. One test fills a folder with CSV, Avro, Parquet, SequenceFile and
 * plain-text files. It checks that each file is streamed as raw chunks limited to the required
 * fields. The other test sends a request without a search string and one naming a provider family
 * other than hadoop. Each must yield exactly one report chunk with an error message.
 */
package com.splunk.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.splunk.mr.StreamTestData.Chunk;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SplunkMR.main in its own JVM, as the search head does: one request on stdin, chunked
 * records on stdout (main ends with System.exit).
 */
public class SplunkMRStreamingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<Chunk> runMain(String request) throws Exception {
        // Uses the java binary of the running JVM, so the child runs on the same runtime as the
        // test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SplunkMR.class.getName());
        // Sending stderr to a file keeps stdout purely chunked output, and the child cannot block
        // on an unread stderr pipe.
        pb.redirectError(new File(tmp.getRoot(), "stderr.log"));
        Process p = pb.start();
        OutputStream stdin = p.getOutputStream();
        stdin.write(request.getBytes("UTF-8"));
        // Closing stdin gives the child end-of-input after the single request.
        stdin.close();
        // Drains stdout to end-of-stream before waitFor, so the child cannot stall on a full pipe.
        // The exit code is not checked; the tests judge only the chunks.
        byte[] out = IOUtils.toByteArray(p.getInputStream());
        p.waitFor();
        return StreamTestData.readChunks(out);
    }

    /**
     * searchInfo is spliced unescaped into the info array, and family goes into the provider. The
     * single index "people" reads data followed by "/...". It lists four record reader names and
     * asks for the fields name, city and the nested addr.city.
     */
    private String request(String searchInfo, String family, File data) {
        String home = tmp.getRoot().getAbsolutePath();
        return "{\"action\":\"search\",\"args\":{\"search\":{\"info\":[" + searchInfo + "],"
                + "\"required_fields\":[\"name\",\"city\",\"addr.city\"]}},"
                + "\"conf\":{\"provider\":{\"family\":\"" + family + "\",\"fs.defaultFS\":\"file:///\","
                + "\"splunk.home.hdfs\":\"" + home + "/hdfs\",\"splunk.home.datanode\":\"" + home + "/dn\","
                + "\"splunk.setup.package\":\"" + home + "/splunk-test.tgz\"},"
                + "\"indexes\":[{\"name\":\"people\",\"input.1.path\":\"" + data.getAbsolutePath() + "/...\","
                + "\"recordreader\":\"SimpleCSVRecordReader,BaseAvroRecordReader,SequenceFileRecordReader,ParquetRecordReader\"}]}}";
    }

    @Test
    public void streamsEachFormatAsRawChunks() throws Exception {
        File data = tmp.newFolder("data");
        FileUtils.writeStringToFile(new File(data, "people.csv"), "name,age,city\nalice,30,\"New York, NY\"\n", "UTF-8");
        StreamTestData.writeAvro(new File(data, "people.avro"));
        StreamTestData.writeParquet(new File(data, "people.parquet"));
        StreamTestData.writeSequence(new File(data, "people.seq"));
        FileUtils.writeStringToFile(new File(data, "notes.log"), "plain line\n", "UTF-8");

        // A complete search request with a search string and a search id.
        List<Chunk> chunks = runMain(request("{\"_remote_search\":\"search *\",\"_sid\":\"t1\"}", "hadoop", data));

        Map<String, String> bodyBySource = new HashMap<String, String>();
        // One file's output may span several chunks, so bodies are concatenated per source file
        // name.
        for (Chunk c : chunks) {
            assertEquals("raw", c.header.get("stream_type"));
            assertEquals("people", c.header.get("field.index"));
            // field.source may be a full path; only its last component is used as the map key.
            String source = new File(String.valueOf(c.header.get("field.source"))).getName();
            String body = bodyBySource.containsKey(source) ? bodyBySource.get(source) : "";
            bodyBySource.put(source, body + c.body);
        }
        // The CSV row keeps only the required fields: age is dropped, and the quoted comma stays
        // inside city.
        assertEquals("{\"name\":\"alice\",\"city\":\"New York, NY\"}\n", bodyBySource.get("people.csv"));
        // The Avro record keeps name and the nested addr with only city; age and zip are dropped.
        assertEquals("{\"name\": \"carol\", \"addr\": {\"city\": \"Rome\"}}\n", bodyBySource.get("people.avro"));
        // The Parquet row has no city column, so only name remains.
        assertEquals("{\"name\":\"dave\"}\n", bodyBySource.get("people.parquet"));
        // The SequenceFile value comes through unchanged, without its key "k1".
        assertEquals("erin 33 Oslo\n", bodyBySource.get("people.seq"));
        assertEquals("plain line\n", bodyBySource.get("notes.log"));
        // Exactly five sources, so no file was streamed under an extra name.
        assertEquals(5, bodyBySource.size());
    }

    @Test
    public void badRequestsEndInAnErrorRecord() throws Exception {
        File data = tmp.newFolder("data");
        FileUtils.writeStringToFile(new File(data, "people.csv"), "name,age,city\nalice,30,Paris\n", "UTF-8");
        List<String> requests = new ArrayList<String>();
        // This request has a search id but no _remote_search.
        requests.add(request("{\"_sid\":\"t2\"}", "hadoop", data));
        // This request is complete except for the unknown provider family "other".
        requests.add(request("{\"_remote_search\":\"search *\",\"_sid\":\"t3\"}", "other", data));
        for (String req : requests) {
            List<Chunk> chunks = runMain(req);
            // Each bad request must produce exactly one chunk: a report whose header carries
            // message.0.ERROR.
            assertEquals(1, chunks.size());
            Map<String, Object> header = chunks.get(0).header;
            assertEquals("report", header.get("stream_type"));
            assertTrue(String.valueOf(header), header.containsKey("message.0.ERROR"));
        }
    }
}
