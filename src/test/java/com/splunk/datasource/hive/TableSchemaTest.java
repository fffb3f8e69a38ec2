package com.splunk.datasource.hive;

import static org.junit.Assert.assertEquals;

import com.splunk.filter.schema.HiveSchemaFilter;
import com.splunk.mr.input.HiveSplitGenerator.FileFormat;
import com.splunk.util.WildcardList;

import java.util.Arrays;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class TableSchemaTest {

	@Test
	public void jsonRoundTripKeepsColumnIdsAndSerDeSettings() throws Exception {
		HiveSchemaFilter filter = new HiveSchemaFilter();
		filter.filter(Arrays.asList(new FieldSchema("a", "int", null), new FieldSchema("s", "struct<x:int,y:string>", null),
				new FieldSchema("b", "string", null)), new WildcardList(Arrays.asList("s.y", "b")));
		TableSchema ts = new TableSchema();
		ts.readColIds = filter.readColumnIds();
		ts.fileFormat = FileFormat.orc;
		ts.serdeInfo.serializationLib = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
		ts.serdeInfo.parameters.setProperty("field.delim", "|");

		ObjectMapper mapper = new ObjectMapper();
		TableSchema back = mapper.readValue(mapper.writeValueAsString(ts), TableSchema.class);
		assertEquals("{1={1={}}, 2={}}", String.valueOf(back.readColIds));
		assertEquals(FileFormat.orc, back.fileFormat);
		assertEquals("org.apache.hadoop.hive.ql.io.orc.OrcSerde", back.serdeInfo.serializationLib);
		assertEquals("|", back.serdeInfo.parameters.getProperty("field.delim"));
	}
}
