package com.splunk.datasource.hive;

import com.splunk.mr.input.HiveSplitGenerator;

import java.util.Map;
import java.util.Properties;

/**
 * A Hive table's schema as HiveSplitGenerator hands it to HiveRecordReader (JSON in the split
 * extra splunk.hive.tableschema).
 */
public class TableSchema {
	// column position -> read ids of its children (empty: the whole column); null reads all columns
	@SuppressWarnings("rawtypes")
	public Map readColIds;
	public String tableColNames;
	public String tableColTypes;
	public String inputFormat;
	/**
	 * Defaults to textfile when no format is set.
	 */
	public HiveSplitGenerator.FileFormat fileFormat = HiveSplitGenerator.FileFormat.textfile;
	/**
	 * Created empty, so serdeInfo and its parameters are never null unless replaced.
	 */
	public SerDeInfo serdeInfo = new SerDeInfo();

	public static class SerDeInfo {
		public String serializationLib;
		public Properties parameters = new Properties();
	}
}
