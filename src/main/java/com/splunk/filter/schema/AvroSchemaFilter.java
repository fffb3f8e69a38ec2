package com.splunk.filter.schema;

import com.splunk.util.WildcardList;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;

/**
 * Projects an Avro record schema onto the required fields, for use as the reader's expected
 * schema. Nested records are filtered recursively ("a.b"); arrays are named with the "{}" suffix
 * and, like maps, are kept whole once their name prefix-matches.
 */
public class AvroSchemaFilter extends BaseSchemaFilter <Schema, Schema.Field> {

    /**
     * Holds the record given to the latest filter call. createSchema names every result after it.
     */
    private Schema topSchema;

    @Override
    public Schema filter(Schema schema, WildcardList requiredFields, boolean noMatchReturnAll, boolean matchAllNoFiltering) {
        // Only a record can be projected, so any other schema is returned as given.
        if (schema.getType() != Schema.Type.RECORD) {
            return schema;
        }
        topSchema = schema;
        return super.filter(schema, requiredFields, noMatchReturnAll, matchAllNoFiltering);
    }

    @Override
    public Schema createSchema(List<Schema.Field> fields) {
        return copyRecord(topSchema, fields);
    }

    @Override
    public boolean isLeaf(Schema.Field field) {
        // A union holding two records counts as a leaf, because recordOf returns null for it.
        return recordOf(field.schema()) == null;
    }

    @Override
    public boolean isRepeatable(Schema.Field field) {
        return typeOf(field.schema()) == Schema.Type.ARRAY;
    }

    @Override
    public void processLeafField(List<Schema.Field> result, Schema.Field field, int fieldIndex, String candidate, WildcardList requiredFields) {
        Schema.Type type = typeOf(field.schema());
        // Any leaf is kept on an exact match. Arrays and maps are also kept whole when only a
        // deeper path under them is required.
        if (requiredFields.matches(candidate)
                || ((type == Schema.Type.ARRAY || type == Schema.Type.MAP) && requiredFields.isPrefixMatch(candidate))) {
            result.add(copyField(field, field.schema()));
        }
    }

    @Override
    public void processNonLeafField(List<Schema.Field> result, Schema.Field field, int fieldIndex, String candidate, WildcardList requiredFields) {
        if (!requiredFields.isPrefixMatch(candidate)) {
            return;
        }
        Schema record = recordOf(field.schema());
        List<Schema.Field> matches = filter(candidate, record, requiredFields);
        // A record with no kept field is dropped rather than written as an empty record.
        if (matches.isEmpty()) {
            return;
        }
        Schema filtered = copyRecord(record, matches);
        Schema fieldSchema = filtered;
        // The branch order of the union is kept. This matters because an Avro union default must
        // match its first branch.
        if (field.schema().getType() == Schema.Type.UNION) {
            List<Schema> branches = new ArrayList<Schema>();
            for (Schema branch : field.schema().getTypes()) {
                // Identity comparison works because recordOf returned this very branch object.
                branches.add(branch == record ? filtered : branch);
            }
            fieldSchema = Schema.createUnion(branches);
        }
        result.add(copyField(field, fieldSchema));
    }

    @Override
    protected List<Schema.Field> getFields(Schema schema) {
        return schema.getFields();
    }

    @Override
    protected String getFieldName(Schema.Field field) {
        return field.name();
    }

    /** The record a field holds, directly or as the only record branch of a union; else null. */
    private static Schema recordOf(Schema schema) {
        if (schema.getType() == Schema.Type.RECORD) {
            return schema;
        }
        Schema record = null;
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema branch : schema.getTypes()) {
                if (branch.getType() == Schema.Type.RECORD) {
                    if (record != null) return null;
                    record = branch;
                }
            }
        }
        return record;
    }

    /** The type of a field, looking through a union with null. */
    private static Schema.Type typeOf(Schema schema) {
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema branch : schema.getTypes()) {
                // The first non-null branch decides, so a union of several non-null types counts
                // as its first one.
                if (branch.getType() != Schema.Type.NULL) return branch.getType();
            }
        }
        return schema.getType();
    }

    private static Schema copyRecord(Schema record, List<Schema.Field> fields) {
        // Only the name, doc, namespace and error flag carry over to the new record.
        Schema copy = Schema.createRecord(record.getName(), record.getDoc(), record.getNamespace(), record.isError());
        copy.setFields(fields);
        return copy;
    }

    // Avro refuses a field that already belongs to another record, so each kept field is copied.
    private static Schema.Field copyField(Schema.Field field, Schema schema) {
        Schema.Field copy = new Schema.Field(field.name(), schema, field.doc(), field.defaultValue(), field.order());
        for (String alias : field.aliases()) {
            copy.addAlias(alias);
        }
        return copy;
    }
}
