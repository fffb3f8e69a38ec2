/*
 * Matches Hive column definitions against wildcard field names and keeps the columns that are
 * needed. It also records which column positions, and which member positions inside struct and
 * union columns, must be read. Each call to the list filter records comma-joined names and
 * colon-joined types of every column in the table, matched or not. These three results live in
 * fields read through the accessors until reset() clears them or the next filter call replaces
 * them.
 */
package com.splunk.filter.schema;

import com.splunk.util.WildcardList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class HiveSchemaFilter extends SimpleListSchemaFilter <FieldSchema> {

    private Map<Integer, Map> readColumnIds;

    private String tableColumnNames;

    private String tableColumnTypes;

    public Map<Integer, Map> readColumnIds() {
        return readColumnIds;
    }

    public String tableColumnNames() {
        return tableColumnNames;
    }

    public String tableColumnTypes() {
        return tableColumnTypes;
    }

    /**
     * Returns null when nothing under this field is needed, an empty map when the field is read
     * whole, and otherwise a map from member position to that member's own result.
     */
    private Map<Integer, Map> filter(String prefix, FieldSchema field, WildcardList requiredFields) {
        String candidate = getMatchingCandidate(prefix, field);
        TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(field.getType());
        // Primitive columns need a full match of their path, such as 'a.b'.
        if (typeInfo.getCategory() == ObjectInspector.Category.PRIMITIVE) {
            if(requiredFields.matches(candidate)) {
                return Collections.EMPTY_MAP;
            }
        } else if ((typeInfo.getCategory() == ObjectInspector.Category.MAP || typeInfo.getCategory() == ObjectInspector.Category.LIST)
                && requiredFields.isPrefixMatch(candidate)) {
            // Maps and lists are read whole as soon as any required name reaches into them,
            // without per-entry ids.
            return Collections.EMPTY_MAP;
        } else if (requiredFields.isPrefixMatch(candidate)) {
            // Only structs and unions are descended; their members become candidate paths below
            // this one.
            ObjectInspector oi = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(typeInfo);
            Map<Integer, Map> fieldIds = new HashMap<Integer, Map>();

            int j = 0;
            if (typeInfo.getCategory() == ObjectInspector.Category.STRUCT) {
                StructObjectInspector soi = (StructObjectInspector) oi;
                for (StructField sf : soi.getAllStructFieldRefs()) {
                    // A struct member 'b' under candidate 'a' is matched as 'a.b', or as 'a.b{}'
                    // when its type is an array.
                    field = new FieldSchema(sf.getFieldName(), sf.getFieldObjectInspector().getTypeName(), null);
                    Map<Integer, Map> map = filter(candidate, field, requiredFields);
                    if (map != null) {
                        fieldIds.put(j, map);
                    }
                    ++j;
                }
            } else if (typeInfo.getCategory() == ObjectInspector.Category.UNION) {
                UnionObjectInspector uoi = (UnionObjectInspector) oi;
                for (ObjectInspector ufoi : uoi.getObjectInspectors()) {
                    // Union alternatives have no names, so their position serves as one: the
                    // second alternative under 'u' is matched as 'u.1'.
                    field = new FieldSchema(""+j, ufoi.getTypeName(), null);
                    Map<Integer, Map> map = filter(candidate, field, requiredFields);
                    if (map != null) {
                        fieldIds.put(j, map);
                    }
                    ++j;
                }
            }

            // A struct or union with no needed member yields null, so the column is dropped.
            if(!fieldIds.isEmpty()) {
                return fieldIds;
            }
        }

        return null;
    }

    @Override
    public List<FieldSchema> filter(String prefix, List<FieldSchema> schema, WildcardList requiredFields) {
        List<FieldSchema> result = new ArrayList<FieldSchema>();
        StringBuilder names = new StringBuilder();
        StringBuilder types = new StringBuilder();
        Map<Integer, Map> readFieldIds = null;
        int i = 0; 
        // When every field is required the id map is left untouched, so it keeps its previous
        // value, or null after reset().
        if(!requiredFields.matchesAll()) {
            readColumnIds = new HashMap<Integer, Map>();
        }
        for(FieldSchema field: schema) {
            if(requiredFields.matchesAll()) {
                // No filtering should be applied so return all fields
                // as they are.
                result.add(field);
            } else {
                readFieldIds = filter(prefix, field, requiredFields);
                if(readFieldIds != null) {
                    readColumnIds.put(i, readFieldIds);
                    result.add(field);
                }
            }
            // Names and types are appended for every column, matched or not; columns a int and b
            // string give 'a,b' and 'int:string'.
            names.append(field.getName()).append(",");
            types.append(field.getType()).append(":");
            ++i;
        }

        // Drops the trailing separator; an empty schema leaves both strings empty.
        if (names.length() > 0) {
            names.deleteCharAt(names.length() - 1);
            types.deleteCharAt(types.length() - 1);
        }

        tableColumnNames = names.toString();
        tableColumnTypes = types.toString();

        return result;
    }

    @Override
    public boolean isRepeatable(FieldSchema field) {
        // Array columns such as 'array<int>' get the repeatable suffix, '{}' by default, in their
        // candidate path.
        return field.getType().startsWith("array");
    }

    @Override
    protected String getFieldName(FieldSchema field) {
        return field.getName();
    }

    public void reset() {
        readColumnIds = null;
        tableColumnNames = null;
        tableColumnTypes = null;
    }

}
