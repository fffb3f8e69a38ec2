/*
 * Runs full search requests through StreamTestData against text and Parquet tables that
 * TestMetastore creates once for the class, and checks the JSON rows each search emits. The search
 * helper builds the request map, with provider settings that include the embedded metastore's, one
 * index and the required fields, and serialises it with Jackson. The tests vary where the table
 * description comes from (the metastore, splitter settings or both) and which file format or input
 * format reads the files.
 */
package com.splunk.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.splunk.datasource.hive.TestMetastore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Table;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import parquet.hadoop.example.ExampleInputFormat;

/**
 * A search over a Hive table: HiveSplitGenerator takes the table from an embedded metastore,
 * HiveRecordReader emits its rows as JSON.
 */
public class HiveSearchTest {

	/**
	 * Shared by all tests: dir holds the Derby database, the warehouse and every table created
	 * here.
	 */
	private static File dir;
	private static File table;
	private static File parquetTable;

	@BeforeClass
	public static void createTable() throws Exception {
		dir = Files.createTempDirectory("hive-search").toFile();
		Map<String, String> partitions = new LinkedHashMap<String, String>();
		partitions.put("2020-01-01", "1,alpha,10\n2,beta,20\n");
		partitions.put("2020-01-02", "3,gamma,30\n4,delta,40\n");
		table = TestMetastore.createLogsTable(TestMetastore.conf(dir), dir, partitions);
		parquetTable = TestMetastore.createTable(TestMetastore.conf(dir), dir, "plogs", true, partitions);
	}

	private static String search(Map<String, Object> index, List<String> requiredFields, String metastoreUris) throws Exception {
		// Starting from the embedded metastore settings lets the search open the same Derby
		// database the tables were created in.
		Map<String, Object> provider = new HashMap<String, Object>(TestMetastore.settings(dir));
		provider.put("family", "hadoop");
		provider.put("fs.defaultFS", "file:///");
		provider.put("splunk.home.hdfs", new File(dir, "hdfs-home").getPath());
		provider.put("splunk.home.datanode", new File(dir, "dn-home").getPath());
		provider.put("splunk.setup.package", new File(dir, "splunk-stub.tgz").getPath());
		// The caller's index map is changed in place. putIfAbsent keeps a table name a test has
		// already set, and otherwise uses logs.
		index.put("name", "hive");
		index.put("splitter", "HiveSplitGenerator");
		index.putIfAbsent("splitter.hive.tablename", "logs");
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("_remote_search", "search index=hive");
		info.put("_sid", "hive-test");
		Map<String, Object> search = new HashMap<String, Object>();
		search.put("info", Arrays.asList(info));
		search.put("required_fields", requiredFields);
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("provider", provider);
		conf.put("indexes", Arrays.asList(index));
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("action", "search");
		request.put("args", java.util.Collections.singletonMap("search", search));
		request.put("conf", conf);

		// an empty hive.metastore.uris selects the embedded metastore (main: -D hive.metastore.uris=)
		Configuration hconf = new Configuration();
		// With null the key stays unset; the splitter-settings tests use that.
		if (metastoreUris != null)
			hconf.set("hive.metastore.uris", metastoreUris);
		return StreamTestData.run(hconf, new ObjectMapper().writeValueAsString(request), new ByteArrayOutputStream());
	}

	private static List<String> rows(String output) {
		List<String> rows = new ArrayList<String>();
		// Each row is matched from its id field to the last closing brace on its line. Sorting
		// makes the comparison independent of output order.
		Matcher m = Pattern.compile("\\{\"id\".*\\}").matcher(output);
		while (m.find())
			rows.add(m.group());
		java.util.Collections.sort(rows);
		return rows;
	}

	/** An index over the table's files whose search keeps partition dt=2020-01-02. */
	private static Map<String, Object> secondDayIndex(File table) {
		Map<String, Object> index = new HashMap<String, Object>();
		Map<String, Object> expr = new HashMap<String, Object>();
		expr.put("type", "cmp");
		expr.put("op", "=");
		expr.put("lhs", "dt");
		expr.put("rhs", "2020-01-02");
		// The comparison dt = 2020-01-02 is expected to leave out rows 1 and 2 of the first
		// partition.
		index.put("search_expr", expr);
		index.put("input.1.path", table.getPath() + "/...");
		return index;
	}

	@Test
	public void rowsOfTheMatchingPartitionWithRequiredColumns() throws Exception {
		String output = search(secondDayIndex(table), Arrays.asList("id", "msg"), "");
		assertEquals("[{\"id\":3,\"msg\":\"gamma\"}, {\"id\":4,\"msg\":\"delta\"}]", rows(output).toString());
		// The partition value is expected in the output as field.dt rather than inside the row
		// JSON.
		assertTrue(output.contains("\"field.dt\":\"2020-01-02\""));
	}

	@Test
	public void parquetTableFromTheMetastoreAndFromSplitterSettings() throws Exception {
		Map<String, Object> index = secondDayIndex(parquetTable);
		// First case: the Parquet table plogs is described by the metastore.
		index.put("splitter.hive.tablename", "plogs");
		assertEquals("[{\"id\":3,\"msg\":\"gamma\"}, {\"id\":4,\"msg\":\"delta\"}]",
				rows(search(index, Arrays.asList("id", "msg"), "")).toString());

		index = secondDayIndex(parquetTable);
		// Second case: columns, types and file format come from splitter settings, with
		// hive.metastore.uris left unset; the required fields id and n pick the columns.
		index.put("splitter.hive.columnnames", "id,msg,n");
		index.put("splitter.hive.columntypes", "bigint,string,bigint");
		index.put("splitter.hive.fileformat", "parquet");
		assertEquals("[{\"id\":3,\"n\":30}, {\"id\":4,\"n\":40}]",
				rows(search(index, Arrays.asList("id", "n"), null)).toString());
	}

	@Test
	public void tableWhoseInputFormatSubclassesAKnownFormat() throws Exception {
		File etable = TestMetastore.createTable(TestMetastore.conf(dir), dir, "elogs", true,
				java.util.Collections.singletonMap("2020-01-02", "3,gamma,30\n4,delta,40\n"));
		HiveMetaStoreClient client = new HiveMetaStoreClient(TestMetastore.conf(dir));
		Table t = client.getTable("default", "elogs");
		// The table now names a subclass of a known format, so the search must still find a way to
		// read it as Parquet.
		t.getSd().setInputFormat(ExampleInputFormat.class.getName());  // a ParquetInputFormat
		client.alter_table("default", "elogs", t);
		client.close();
		Map<String, Object> index = secondDayIndex(etable);
		index.put("splitter.hive.tablename", "elogs");
		assertEquals("[{\"id\":3,\"msg\":\"gamma\"}, {\"id\":4,\"msg\":\"delta\"}]",
				rows(search(index, Arrays.asList("id", "msg"), "")).toString());
	}

	@Test
	public void splitterColumnNamesWithSpacesAfterCommas() throws Exception {
		Map<String, Object> index = secondDayIndex(table);
		// The spaces after the commas must not end up in the column names or types, or the
		// required fields would not match.
		index.put("splitter.hive.columnnames", "id, msg, n");
		index.put("splitter.hive.columntypes", "int, string, int");
		index.put("splitter.hive.rowformat.fields.terminated", ",");
		assertEquals("[{\"id\":3,\"n\":30}, {\"id\":4,\"n\":40}]",
				rows(search(index, Arrays.asList("id", "n"), null)).toString());
	}

	@Test
	public void withoutMetastoreTheSplitterSettingsDescribeTheTable() throws Exception {
		File plain = new File(dir, "plain");
		plain.mkdirs();
		// Pipes separate fields and colons separate struct members, so p:q is s with x = p and y =
		// q.
		Files.write(new File(plain, "rows.txt").toPath(), "5|eps|50|p:q\n6|zeta|60|r:s\n".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> index = new HashMap<String, Object>();
		index.put("input.1.path", plain.getPath() + "/...");
		index.put("splitter.hive.columnnames", "id,msg,n,s");
		index.put("splitter.hive.columntypes", "int,string,int,struct<x:string,y:string>");
		index.put("splitter.hive.rowformat.fields.terminated", "|");
		index.put("splitter.hive.rowformat.collectionitems.terminated", ":");
		// a mapreduce input format: its reader is initialised with the split's file split
		index.put("splitter.hive.fileformat", "inputformat");
		index.put("splitter.hive.fileformat.inputformat", "org.apache.hadoop.mapreduce.lib.input.TextInputFormat");
		// s.y asks for one nested member, so each output struct s is expected to hold only y.
		String output = search(index, Arrays.asList("id", "n", "s.y"), null);
		assertEquals("[{\"id\":5,\"n\":50,\"s\":{\"y\":\"q\"}}, {\"id\":6,\"n\":60,\"s\":{\"y\":\"s\"}}]", rows(output).toString());
	}
}
