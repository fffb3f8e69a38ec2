package com.splunk.datasource.hive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Embedded metastore (Derby under a temp dir) for the Hive tests, and a partitioned text table
 * "logs" (id int, msg string, n int; partition dt) made through the metastore client.
 */
public class TestMetastore {

	/**
	 * Makes the metastore and table of examples/hive-search.json under the given directory
	 * (default /tmp/splunkmr-hive).
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "/tmp/splunkmr-hive");
		Map<String, String> partitions = new LinkedHashMap<String, String>();
		partitions.put("2020-01-01", "1,alpha,10\n2,beta,20\n");
		partitions.put("2020-01-02", "3,gamma,30\n4,delta,40\n");
		System.out.println("table logs at " + createLogsTable(conf(dir), dir, partitions));
	}

	/** Settings of an embedded metastore whose database and warehouse lie under dir. */
	public static Map<String, String> settings(File dir) {
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		Map<String, String> s = new LinkedHashMap<String, String>();
		s.put("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + new File(dir, "ms_db") + ";create=true");
		s.put("datanucleus.schema.autoCreateAll", "true");
		s.put("hive.metastore.schema.verification", "false");
		s.put("hive.metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
		return s;
	}

	public static HiveConf conf(File dir) {
		HiveConf conf = new HiveConf();
		for (Map.Entry<String, String> e : settings(dir).entrySet())
			conf.set(e.getKey(), e.getValue());
		conf.set("hive.metastore.uris", "");
		return conf;
	}

	/** Creates table logs with files under dir/logs, one per partition: dt -> rows. */
	public static File createLogsTable(HiveConf conf, File dir, Map<String, String> partitions) throws Exception {
		File location = new File(dir, "logs");
		HiveMetaStoreClient client = new HiveMetaStoreClient(conf);
		try {
			StorageDescriptor sd = new StorageDescriptor();
			sd.setCols(Arrays.asList(new FieldSchema("id", "int", null), new FieldSchema("msg", "string", null),
					new FieldSchema("n", "int", null)));
			sd.setLocation(location.toURI().toString());
			sd.setInputFormat(TextInputFormat.class.getName());
			sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
			Map<String, String> serdeParams = new HashMap<String, String>();
			serdeParams.put("field.delim", ",");
			sd.setSerdeInfo(new SerDeInfo("logs", LazySimpleSerDe.class.getName(), serdeParams));
			Table t = new Table();
			t.setDbName("default");
			t.setTableName("logs");
			t.setTableType("EXTERNAL_TABLE");
			t.setSd(sd);
			t.setPartitionKeys(Arrays.asList(new FieldSchema("dt", "string", null)));
			t.setParameters(new HashMap<String, String>());
			client.createTable(t);
			for (Map.Entry<String, String> p : partitions.entrySet()) {
				File pdir = new File(location, "dt=" + p.getKey());
				pdir.mkdirs();
				Files.write(new File(pdir, "part-00000").toPath(), p.getValue().getBytes(StandardCharsets.UTF_8));
				StorageDescriptor psd = new StorageDescriptor(sd);
				psd.setLocation(pdir.toURI().toString());
				Partition part = new Partition();
				part.setDbName("default");
				part.setTableName("logs");
				part.setValues(Arrays.asList(p.getKey()));
				part.setSd(psd);
				part.setParameters(new HashMap<String, String>());
				client.add_partition(part);
			}
		} finally {
			client.close();
		}
		return location;
	}
}
