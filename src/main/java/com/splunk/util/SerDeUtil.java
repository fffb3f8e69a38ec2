/*
 * Writes Hive rows as JSON through a Jackson generator by recursing over object inspectors.
 * buildJSONString writes a struct and picks its columns, and buildJSON dispatches on the
 * inspector's category, calling back into buildJSONString for nested structs. Column selection
 * therefore nests: the map stored under a column's position selects that column's children. List
 * elements and map values are always written in full. A union becomes an object whose single field
 * is named by its tag.
 */
package com.splunk.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.codehaus.jackson.JsonGenerator;

@SuppressWarnings("rawtypes")
public class SerDeUtil {

	/**
	 * Writes a Hive row as one JSON object. readColumnIds maps a column position to the read ids
	 * of its struct or union children; null or an empty map selects everything at that level.
	 */
	public static void buildJSONString(JsonGenerator jg, StructObjectInspector oi, Object row,
			Map<Integer, Map> readColumnIds) throws IOException {
		jg.writeStartObject();
		List<? extends StructField> fields = oi.getAllStructFieldRefs();
		for (int i = 0; i < fields.size(); i++) {
			// For example, readColumnIds {0: null, 2: {1: null}} writes only columns 0 and 2.
			// Column 0 is written whole, and if column 2 is a struct, only its child 1 is written.
			if (readColumnIds != null && !readColumnIds.isEmpty() && !readColumnIds.containsKey(i))
				continue;
			StructField field = fields.get(i);
			jg.writeFieldName(field.getFieldName());
			// The field name is written before the value, so a null value still appears as "name":
			// null.
			buildJSON(jg, field.getFieldObjectInspector(), oi.getStructFieldData(row, field),
					readColumnIds == null ? null : readColumnIds.get(i));
		}
		jg.writeEndObject();
	}

	@SuppressWarnings("unchecked")
	private static void buildJSON(JsonGenerator jg, ObjectInspector oi, Object o, Map<Integer, Map> readIds) throws IOException {
		if (o == null) {
			jg.writeNull();
			return;
		}
		switch (oi.getCategory()) {
		case PRIMITIVE:
			PrimitiveObjectInspector poi = (PrimitiveObjectInspector) oi;
			Object v = poi.getPrimitiveJavaObject(o);
			if (v == null) {
				jg.writeNull();
				return;
			}
			switch (poi.getPrimitiveCategory()) {
			case BOOLEAN:
				jg.writeBoolean((Boolean) v);
				break;
			case BYTE:
			case SHORT:
			case INT:
			case LONG:
				// Integer kinds are widened to long, and float is widened to double.
				jg.writeNumber(((Number) v).longValue());
				break;
			case FLOAT:
			case DOUBLE:
				jg.writeNumber(((Number) v).doubleValue());
				break;
			case DECIMAL:
				jg.writeNumber(((HiveDecimal) v).bigDecimalValue());
				break;
			case BINARY:
				// Jackson writes binary values as a Base64 string.
				jg.writeBinary((byte[]) v);
				break;
			default:
				// Other primitives, such as strings and dates, are written as their toString text.
				jg.writeString(v.toString());
			}
			break;
		case LIST:
			ListObjectInspector loi = (ListObjectInspector) oi;
			jg.writeStartArray();
			List<?> list = loi.getList(o);
			for (Object e : list)
				buildJSON(jg, loi.getListElementObjectInspector(), e, null);
			jg.writeEndArray();
			break;
		case MAP:
			MapObjectInspector moi = (MapObjectInspector) oi;
			jg.writeStartObject();
			for (Map.Entry<?, ?> e : moi.getMap(o).entrySet()) {
				Object k = e.getKey();
				// A key is turned into its Java object when the key inspector is primitive, then
				// written with String.valueOf, so a null key becomes the name "null".
				if (k != null && moi.getMapKeyObjectInspector() instanceof PrimitiveObjectInspector)
					k = ((PrimitiveObjectInspector) moi.getMapKeyObjectInspector()).getPrimitiveJavaObject(k);
				jg.writeFieldName(String.valueOf(k));
				buildJSON(jg, moi.getMapValueObjectInspector(), e.getValue(), null);
			}
			jg.writeEndObject();
			break;
		case STRUCT:
			buildJSONString(jg, (StructObjectInspector) oi, o, readIds);
			break;
		case UNION:
			UnionObjectInspector uoi = (UnionObjectInspector) oi;
			int tag = uoi.getTag(o);
			jg.writeStartObject();
			// If the tag is not selected, the result is an empty object {}. For example, tag 1
			// holding the int 5 gives {"1": 5}.
			if (readIds == null || readIds.isEmpty() || readIds.containsKey(tag)) {
				jg.writeFieldName(String.valueOf(tag));
				buildJSON(jg, uoi.getObjectInspectors().get(tag), uoi.getField(o),
						readIds == null ? null : readIds.get(tag));
			}
			jg.writeEndObject();
			break;
		default:
			jg.writeString(o.toString());
		}
	}
}
