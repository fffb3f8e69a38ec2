/*
 * Builds a JSON table schema for each Hive input split, attaches it to the split and hands the
 * split on. HiveRecordReader later uses the schema to pick a serde, input format and column
 * projection. The schema comes from the Hive metastore when the job configuration names metastore
 * URIs. Otherwise it comes from splitter settings: column names and types, file format, serde,
 * row-format delimiters and extra serde properties. In both cases the column lists go into the
 * serde parameters, the file format selects an input-format class, and a default serde fills any
 * gap. Schemas are cached in the job configuration per database and table.
 */
package com.splunk.mr.input;

import com.splunk.datasource.hive.TableSchema;
import com.splunk.filter.schema.HiveSchemaFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.ql.io.RCFileInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

// a bit hive-aware:
// sending the data type
/* Hive Splitter Configuration example:
 * 
 * [myhive:hiveconfig]
 * splitters=hive 
 * columnnames = shippingdate, orderid customer
 * columntypes = string, int string
 * fileformat = sequencefile
 * serde = endecoder
 * serde.properties= name1=value1,name2=value2
 * rowformat.lines.terminated
 * rowformat.fields.terminated
 * rowformat.escapted
 * rowformat.collectionitems.terminated
 * rowformat.mapkeys.terminated
 * 
 * */
public class HiveSplitGenerator extends FileSplitGenerator {
	/**
	 * Extras key under which the schema JSON travels with the split; HiveRecordReader reads it
	 * through the same constant.
	 */
	public static final String HIVE_TABLE_SCHEMA ="splunk.hive.tableschema";

	/**
	 * Logs cache hits and misses and the resolved column lists at debug level.
	 */
	private static Logger gLogger = Logger.getLogger(HiveSplitGenerator.class);
	private ObjectMapper mapper = new ObjectMapper();

	@Override
	public String getName() {
		return "hive";
	}

	@Override
	protected boolean sendSplitToAcceptor(ObjectAcceptor<VixInputSplit> acceptor,
			VixInputSplit split) throws IOException {
		// The job configuration doubles as the schema cache shared by every split this generator
		// sends.
		Configuration conf = _job.getConfiguration();

		// Whether this is null decides, in getTableSchema, between the metastore and the splitter
		// settings.
		String metaStoreUris = conf.get(HiveConf.ConfVars.METASTOREURIS.toString());
		// dbname defaults to "default"; tablename must be configured.
		String dbName = getConfVar (split.getInputId(), "dbname", "default");
		String tableName = getRequiredConfVar(split.getInputId(), "tablename");
		//  cache the table schema in Configuration object
		String hash = MD5Hash.digest(dbName + "." + tableName).toString();
		String schema = conf.get(hash);

		TableSchema ts = null;
		// On a miss the schema is built once and stored as JSON; a hit only parses the stored JSON
		// back.
		if (schema == null) {
			ts = getTableSchema(split, metaStoreUris, dbName, tableName);
			schema = mapper.writeValueAsString(ts);
			conf.set(hash, schema);
			gLogger.debug("cache MISS. path=" + split.getPath());
		} else {
			gLogger.debug("cache HIT. path=" + split.getPath());
			ts = mapper.readValue(schema, TableSchema.class);
		}

		// The JSON string, not the object, goes into the split, and HiveInputFormat becomes the
		// split's input format.
		split.putExtra(HIVE_TABLE_SCHEMA, schema);
		split.setInputFormatClass(HiveInputFormat.class);		
		return acceptor.accept(split);
	}

	private TableSchema getTableSchema (VixInputSplit split, String metaStoreUris,
			String dbName, String tableName) {
		TableSchema ts = new TableSchema();
		Configuration conf = _job.getConfiguration();
		if (metaStoreUris != null) {
			// The metastore's storage descriptor supplies the columns, input format and serde.
			// HiveSchemaFilter narrows the columns to _requiredFields and reports the read column
			// ids along with the table's names and types.
			StorageDescriptor sd = getStorageDescriptor(conf, metaStoreUris, dbName, tableName);
			HiveSchemaFilter filter = new HiveSchemaFilter();
			filter.filter(sd.getCols(), _requiredFields);
			ts.readColIds = filter.readColumnIds();
			ts.tableColNames = filter.tableColumnNames();
			ts.tableColTypes = filter.tableColumnTypes();

			ts.inputFormat = sd.getInputFormat();
			// map the metastore's input format class to a known file format
			try {
				// Loaded through the thread context class loader; a class missing there fails with
				// IllegalArgumentException.
				Class<?> clazz =  Thread.currentThread().getContextClassLoader().loadClass(ts.inputFormat);
				// The named class matches a known format class when it is that class or a subclass of
				// it. A class matching none leaves fileFormat at its TableSchema default.
				if (SequenceFileInputFormat.class.isAssignableFrom(clazz) ||
					org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat.class.isAssignableFrom(clazz)) {
					ts.fileFormat = FileFormat.sequencefile;
				} else if (TextInputFormat.class.isAssignableFrom(clazz) ||
					org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class.isAssignableFrom(clazz)) {
					ts.fileFormat = FileFormat.textfile;
				} else if (RCFileInputFormat.class.isAssignableFrom(clazz)) {
				    ts.fileFormat = FileFormat.rcfile;
				} else if (OrcInputFormat.class.isAssignableFrom(clazz)) {
				    ts.fileFormat = FileFormat.orc;
				} else if (MapredParquetInputFormat.class.isAssignableFrom(clazz) ||
					parquet.hadoop.ParquetInputFormat.class.isAssignableFrom(clazz)) {
				    ts.fileFormat = FileFormat.parquet;
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("inputformat class is not found, className=" + ts.inputFormat + ":" + e.getMessage(), e);
			}

			// The serde class and all its table parameters are copied from the metastore.
			SerDeInfo si = sd.getSerdeInfo();
			ts.serdeInfo.serializationLib = si.getSerializationLib();			
			ts.serdeInfo.parameters.putAll(si.getParameters());
		} else {
			// Example: columnnames " a , b,c " becomes "a,b,c" after trim and removal of spaces
			// around commas, and columntypes "String, INT" becomes "string,int".
			ts.tableColNames = getRequiredConfVar(split.getInputId(), "columnnames").trim().replaceAll("\\s*,\\s*", ",");
			ts.tableColTypes = StringUtils.remove(getRequiredConfVar(split.getInputId(), "columntypes").toLowerCase(), ' ');

			HiveSchemaFilter filter = new HiveSchemaFilter();

			// Column names are split on commas (spaces around them are dropped above); Hive's
			// type-string parser handles the types, so both lists must give the same count.
			String [] names = ts.tableColNames.split(",");
			List<TypeInfo> types = TypeInfoUtils.getTypeInfosFromTypeString(ts.tableColTypes);

			// Example: names "a,b" with types "int" give 2 against 1 and fail here.
			if (names.length != types.size()) {
				throw new IllegalArgumentException("The number of column names"
						+ " is different from the number of column types.");
			}

			// Builds the same FieldSchema form the metastore returns, so one filter computes the
			// read column ids. The comment of each column is null.
			List<FieldSchema> schema = new ArrayList<FieldSchema>(names.length);
			for (int i = 0; i < names.length; i++) {
				schema.add(new FieldSchema(names[i], types.get(i).getTypeName(), null));
			}
			filter.filter(schema, _requiredFields);
			// Unlike the metastore path, names and types keep their configured form rather than
			// the filter's output.
			ts.readColIds = filter.readColumnIds();

			// line.delim lets HiveRecordReader decide whether to use its own LineRecordReader
			setOptionalProperty(split, ts, serdeConstants.LINE_DELIM, "rowformat.lines.terminated");
			setOptionalProperty(split, ts, serdeConstants.FIELD_DELIM, "rowformat.fields.terminated");
			setOptionalProperty(split, ts, serdeConstants.ESCAPE_CHAR, "rowformat.escapted");
			setOptionalProperty(split, ts, serdeConstants.COLLECTION_DELIM, "rowformat.collectionitems.terminated");
			setOptionalProperty(split, ts, serdeConstants.MAPKEY_DELIM, "rowformat.mapkeys.terminated");

			// Comma-separated name=value pairs, trimmed. Example: "a = 1, b=2" puts a→1 and b→2.
			// They are applied after the delimiters above, so a pair naming the same property
			// replaces that delimiter.
			String serDeProperties = getConfVar (split.getInputId(), "serde.properties", null);
			if (!StringUtils.isEmpty(serDeProperties)) {
				String [] props= serDeProperties.split(",");
				for (String p : props) {
					String [] kv = p.split("=");
					ts.serdeInfo.parameters.put(kv[0].trim(), kv[1].trim());
				}
			}

			// A blank fileformat means textfile; any other value must match an enum name exactly.
			ts.fileFormat = FileFormat.value(getConfVar(split.getInputId(), "fileformat", null));

			// May be null here; a default serde is chosen further down.
			ts.serdeInfo.serializationLib = getConfVar(split.getInputId(), "serde", null) ;
		}

		// Set after both branches, so every serde receives the column list, replacing any
		// metastore parameter of the same name.
		ts.serdeInfo.parameters.setProperty(serdeConstants.LIST_COLUMNS, ts.tableColNames);
		ts.serdeInfo.parameters.setProperty(serdeConstants.LIST_COLUMN_TYPES, ts.tableColTypes);

		gLogger.debug("tableColNames=" + ts.tableColNames);
		gLogger.debug("tableColTypes=" + ts.tableColTypes);
		gLogger.debug("readColIds=" + ts.readColIds);


		// LazySimpleSerDe is the fallback except for orc and parquet, which set their own below.
		String defaultSerDeClass = LazySimpleSerDe.class.getName();
		// populate input format and default serde
		switch (ts.fileFormat) {
		// Each named format replaces inputFormat with its standard class, even a class read from
		// the metastore.
		case textfile:
			ts.inputFormat = TextInputFormat.class.getName();
			break;
		case sequencefile:
			ts.inputFormat = SequenceFileInputFormat.class.getName();
			break;
		case rcfile:
			ts.inputFormat = RCFileInputFormat.class.getName();
			break;
		case orc:
			defaultSerDeClass = OrcSerde.class.getName();
			ts.inputFormat = OrcInputFormat.class.getName();
			break;
        case parquet:
            defaultSerDeClass = ParquetHiveSerDe.class.getName();
            ts.inputFormat = MapredParquetInputFormat.class.getName();
            break;
		case inputformat:
			// For inputformat, the class name comes from the required fileformat.inputformat
			// setting.
			ts.inputFormat = getRequiredConfVar(split.getInputId(),  "fileformat.inputformat");
			break;
		default:
			break;
		}

		// Only when no serde was named: rcfile demands an explicit serde, and every other format
		// takes defaultSerDeClass.
		if (StringUtils.isEmpty(ts.serdeInfo.serializationLib)) {
		    if (ts.fileFormat == FileFormat.rcfile) {
		        throw new RuntimeException("Due to a Hive breaking change https://issues.apache."
		                + "org/jira/browse/HIVE-6210, you must specify which serde class used to "
		                + "generate the given rcfile."
		                + "The default rcfile serde before hive 0.12 is "
		                + "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe."
		                + "The default recfile serde starting from hive 0.12 is "
		                + "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe."
		                + "You can get the serde classname from hive property "
		                + HiveConf.ConfVars.HIVEDEFAULTRCFILESERDE.varname + ".");
		    }
			ts.serdeInfo.serializationLib = defaultSerDeClass;
		}

		return ts;
	}

	/**
	 * Copies a splitter setting into the serde parameters under its Hive name, only when the
	 * setting is present.
	 */
	protected void setOptionalProperty(VixInputSplit split, TableSchema ts, String hivePropertyName, String splunkPropertyName) {
		String value =  getConfVar(split.getInputId(), splunkPropertyName, null); 
		if (value != null) {
			ts.serdeInfo.parameters.setProperty(hivePropertyName, value);
		}
	}

	public static StorageDescriptor getStorageDescriptor(Configuration conf, String metaStoreUris, String dbName, String tableName) {
		// HiveConf is built from the job configuration, so metastore connection settings placed
		// there apply.
		HiveConf hiveConf = new HiveConf(conf, HiveSplitGenerator.class);

		HiveMetaStoreClient client = null;
		try {
			client = new HiveMetaStoreClient(hiveConf);
			// Any failure, including a missing table, is rethrown as a RuntimeException naming the
			// URIs, database and table. The finally block closes the client either way.
			return client.getTable(dbName, tableName).getSd();
		} catch (Exception e) {
			throw new RuntimeException("Failed to get Hive Metadata from metastore, metaStoreUris="
					+ metaStoreUris + ", dbName=" + dbName + ", tableName=" + tableName + ":" + e.getMessage(), e);
		} finally {
			if (client != null)
				client.close();
		}
	}

	public enum FileFormat {
		textfile, sequencefile, rcfile, orc, parquet, inputformat;
		/**
		 * Null or empty gives textfile; otherwise the name must match a constant exactly. Example:
		 * "orc" works, but "ORC" throws IllegalArgumentException listing the valid names.
		 */
		public static FileFormat value(String s) {
			try {
				if (StringUtils.isEmpty(s)) {
					return textfile;
				}
				return valueOf(s);
			} catch (Exception e) {
				throw new IllegalArgumentException ("Invalid file format, format=" + s + ", valid formats are:" + Arrays.asList(values()));
			}
		}
	};
}
