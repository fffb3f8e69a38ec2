/*
 * Checks HiveMetaStoreUtils against an embedded metastore that is built once per class, holding
 * the partitioned table logs with the single partition dt=2020-01-01. The tests expect columns,
 * partition key, partition values and partition location to come back as created. They also expect
 * RuntimeExceptions whose messages name the missing table or the missing metastore URIs.
 */
package com.splunk.datasource.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.datasource.hive.HiveMetaStoreUtils.HivePartitionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.BeforeClass;
import org.junit.Test;

public class HiveMetaStoreUtilsTest {

	private static Configuration conf;
	private static File table;

	@BeforeClass
	public static void createMetastore() throws Exception {
		// The temporary directory holds the Derby database, the warehouse and the table files for
		// every test in the class.
		File dir = Files.createTempDirectory("hive-ms").toFile();
		HiveConf hconf = TestMetastore.conf(dir);
		Map<String, String> partitions = new LinkedHashMap<String, String>();
		partitions.put("2020-01-01", "1,alpha,10\n");
		table = TestMetastore.createLogsTable(hconf, dir, partitions);
		// Copies the HiveConf settings into a plain Configuration, the type HiveMetaStoreUtils is
		// called with.
		conf = new Configuration(hconf);
	}

	@Test
	public void tableAndPartitionComeFromTheMetastore() throws Exception {
		Table t = HiveMetaStoreUtils.getTable(conf, null, "logs");
		StringBuilder cols = new StringBuilder();
		for (FieldSchema f : t.getSd().getCols())
			cols.append(f.getName()).append(' ').append(f.getType()).append(',');
		assertEquals("id int,msg string,n int,", cols.toString());
		assertEquals("dt", t.getPartitionKeys().get(0).getName());

		// a null database is the default one here too
		HivePartitionInfo pi = HiveMetaStoreUtils.getPartitionInfo(conf, null, "logs");
		assertEquals("{dt=2020-01-01}", pi.kvs.toString());
		// Trailing slashes are stripped on both sides, so a directory URI compares equal with or
		// without one.
		assertEquals(new File(table, "dt=2020-01-01").toURI().toString().replaceAll("/$", ""),
				pi.location.replaceAll("/$", ""));
	}

	@Test
	public void missingTableAndUrisAreReported() throws Exception {
		try {
			HiveMetaStoreUtils.getTable(conf, "default", "nosuch");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Failed to get Hive metadata for table [nosuch]"));
		}
		try {
			// A configuration built without defaults has no hive.metastore.uris at all.
			HiveMetaStoreUtils.getHiveMetaStoreClient(new Configuration(false));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("hive.metastore.uris is missing"));
		}
	}
}
