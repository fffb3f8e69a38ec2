package com.splunk.datasource.hive;

import com.splunk.datasource.Field;
import com.splunk.datasource.Writer;
import com.splunk.datasource.WriterFactory;
import com.splunk.mr.SplunkMR;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Embedded metastore (Derby under a temp dir) for the Hive tests, and partitioned text or Parquet
 * tables (partition dt) made through the metastore client.
 */
public class TestMetastore {

	/**
	 * Makes the metastore and table of examples/hive-search.json under the given directory
	 * (default /tmp/splunkmr-hive).
	 */
	public static void main(String[] args) throws Exception {
		// LinkedHashMap keeps the partitions in the order they are added.
		File dir = new File(args.length > 0 ? args[0] : "/tmp/splunkmr-hive");
		Map<String, String> partitions = new LinkedHashMap<String, String>();
		partitions.put("2020-01-01", "1,alpha,10\n2,beta,20\n");
		partitions.put("2020-01-02", "3,gamma,30\n4,delta,40\n");
		System.out.println("table logs at " + createLogsTable(conf(dir), dir, partitions));
	}

	/** Settings of an embedded metastore whose database and warehouse lie under dir. */
	public static Map<String, String> settings(File dir) {
		// Otherwise Derby writes derby.log to the working directory.
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		Map<String, String> s = new LinkedHashMap<String, String>();
		// create=true lets Derby make the database on first connect, so an empty directory needs
		// no setup.
		s.put("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + new File(dir, "ms_db") + ";create=true");
		// The new database has no metastore tables and no schema version, so the tables are made
		// on demand and version checks are skipped.
		s.put("datanucleus.schema.autoCreateAll", "true");
		s.put("hive.metastore.schema.verification", "false");
		s.put("hive.metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
		return s;
	}

	/**
	 * A HiveConf for the embedded metastore under dir.
	 */
	public static HiveConf conf(File dir) {
		HiveConf conf = new HiveConf();
		for (Map.Entry<String, String> e : settings(dir).entrySet())
			conf.set(e.getKey(), e.getValue());
		// An empty hive.metastore.uris makes HiveMetaStoreClient run the metastore in process
		// instead of connecting to a server.
		conf.set("hive.metastore.uris", "");
		return conf;
	}

	/** Creates table logs with files under dir/logs, one per partition: dt -> rows. */
	public static File createLogsTable(HiveConf conf, File dir, Map<String, String> partitions) throws Exception {
		return createTable(conf, dir, "logs", false, partitions);
	}

	/**
	 * Creates a table with files under dir/name, one per partition: dt -> rows. A text table has
	 * columns id int, msg string, n int; a Parquet one (STORED AS PARQUET) id bigint, msg string,
	 * n bigint, its files written by WriterFactory.
	 */
	public static File createTable(HiveConf conf, File dir, String name, boolean parquet, Map<String, String> partitions) throws Exception {
		File location = new File(dir, name);
		HiveMetaStoreClient client = new HiveMetaStoreClient(conf);
		try {
			StorageDescriptor sd = new StorageDescriptor();
			// writeParquet writes LONG fields, so the Parquet table's numeric columns are bigint.
			// The text table uses int.
			String number = parquet ? "bigint" : "int";
			sd.setCols(Arrays.asList(new FieldSchema("id", number, null), new FieldSchema("msg", "string", null),
					new FieldSchema("n", number, null)));
			sd.setLocation(location.toURI().toString());
			sd.setInputFormat(parquet ? MapredParquetInputFormat.class.getName() : TextInputFormat.class.getName());
			sd.setOutputFormat(parquet ? MapredParquetOutputFormat.class.getName() : "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
			Map<String, String> serdeParams = new HashMap<String, String>();
			// The comma matches the rows of the partition map, e.g. "1,alpha,10" gives id 1, msg
			// alpha, n 10.
			serdeParams.put("field.delim", ",");
			sd.setSerdeInfo(new SerDeInfo(name, parquet ? ParquetHiveSerDe.class.getName() : LazySimpleSerDe.class.getName(), serdeParams));
			Table t = new Table();
			t.setDbName("default");
			t.setTableName(name);
			t.setTableType("EXTERNAL_TABLE");
			t.setSd(sd);
			t.setPartitionKeys(Arrays.asList(new FieldSchema("dt", "string", null)));
			t.setParameters(new HashMap<String, String>());
			client.createTable(t);
			for (Map.Entry<String, String> p : partitions.entrySet()) {
				// Hive's partition layout, e.g. dir/logs/dt=2020-01-01/part-00000.
				File pdir = new File(location, "dt=" + p.getKey());
				pdir.mkdirs();
				if (parquet)
					writeParquet(new File(pdir, "part-00000"), p.getValue());
				else
					Files.write(new File(pdir, "part-00000").toPath(), p.getValue().getBytes(StandardCharsets.UTF_8));
				// The partition keeps the table's columns, formats and serde, and only its
				// location differs.
				StorageDescriptor psd = new StorageDescriptor(sd);
				psd.setLocation(pdir.toURI().toString());
				Partition part = new Partition();
				part.setDbName("default");
				part.setTableName(name);
				part.setValues(Arrays.asList(p.getKey()));
				part.setSd(psd);
				part.setParameters(new HashMap<String, String>());
				client.add_partition(part);
			}
		} finally {
			// The client is closed even when creating the table or a partition fails.
			client.close();
		}
		return location;
	}

	/** Writes CSV lines id,msg,n to a Parquet file. */
	public static void writeParquet(File file, String lines) throws Exception {
		Configuration conf = new Configuration();
		conf.set(SplunkMR.CONF_DATASOURCE_FORMAT, "parquet");
		Writer w = WriterFactory.getInstance(conf, new Path(file.toURI()), Arrays.asList(new Field("id", Field.Type.LONG),
				new Field("msg", Field.Type.STRING), new Field("n", Field.Type.LONG)));
		// split drops trailing empty strings, so a final newline adds no row. An empty string
		// still yields one empty line, which fails in Long.valueOf, as does a line with fewer than
		// three fields.
		for (String line : lines.split("\n")) {
			String[] v = line.split(",");
			w.write(Arrays.<Object>asList(Long.valueOf(v[0]), v[1], Long.valueOf(v[2])));
		}
		w.close();
	}
}
