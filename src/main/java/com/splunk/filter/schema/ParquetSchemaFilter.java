/*
 * Prunes a Parquet schema tree down to the fields named by wildcard dotted paths and returns it as
 * a new MessageType. Primitive fields stay only on an exact path match. Groups are entered when a
 * required name starts with their path, then rebuilt with just their matching children. Groups
 * shaped as maps or lists are instead kept whole on such a prefix match unless prefixMatch is off.
 */
package com.splunk.filter.schema;

import com.splunk.datasource.parquet.converter.Group;
import com.splunk.util.WildcardList;

import java.util.List;

import parquet.schema.GroupType;
import parquet.schema.MessageType;
import parquet.schema.Type;

public class ParquetSchemaFilter extends BaseSchemaFilter <Type, Type> {

    private boolean prefixMatch = true;

    public ParquetSchemaFilter() {
    }

    public ParquetSchemaFilter(boolean prefixMatch) {
        this.prefixMatch = prefixMatch;
    }

    @Override
    public MessageType filter(Type schema, WildcardList requiredFields) {
        // The result is either the passed schema itself or a MessageType from createSchema, so the
        // passed schema must be a MessageType for the cast to hold.
        return (MessageType)super.filter(schema, requiredFields);
    }

    @Override
    public MessageType filter(Type
            schema, WildcardList requiredFields, boolean noMatchReturnAll, boolean matchAllNoFiltering) {
        return (MessageType)super.filter(schema, requiredFields, noMatchReturnAll, matchAllNoFiltering);
    }

    @Override
    public boolean isLeaf(Type field) {
        return field.isPrimitive();
    }

    @Override
    public boolean isRepeatable(Type field) {
        return field.isRepetition(Type.Repetition.REPEATED);
    }

    @Override
    public Type createSchema(List<Type> fields) {
        return new MessageType(FILTERED_SCHEMA_NAME, fields);
    }

    @Override
    public void processLeafField(List<Type> result, Type field, int fieldIndex, String candidate, WildcardList requiredFields) {
        if(requiredFields.matches(candidate)) {
            result.add(field);
        }
    }

    @Override
    public void processNonLeafField(List<Type> result, Type field, int fieldIndex, String candidate, WildcardList requiredFields) {
        // A map 'm' is kept with both key and value when a required name such as 'm.key'
        // prefix-matches 'm'.
        if(prefixMatch && (Group.isMap(field.asGroupType()) || Group.isList(field.asGroupType())) && requiredFields.isPrefixMatch(candidate)) {
            result.add(field);
        } else if(requiredFields.isPrefixMatch(candidate)) {
            List<Type> finalMatches = filter(candidate, field, requiredFields);
            if (!finalMatches.isEmpty()) {
                // The rebuilt group keeps repetition, name and original type but only the matched
                // children; a group with none is left out.
                result.add(new GroupType(field.getRepetition(), field.getName(), field.getOriginalType(), finalMatches));
            }
        }
    }

    @Override
    protected List<Type> getFields(Type schema) {
        // filter only calls this for the root and for non-leaf groups, so a primitive here means
        // the root itself was primitive.
        if (schema.isPrimitive()) { throw new RuntimeException("Not a group type: " + schema); }
        return schema.asGroupType().getFields();
    }

    @Override
    protected String getFieldName(Type field) {
        return field.getName();
    }

    public void setPrefixMatch(boolean prefixMatch) {
        this.prefixMatch = prefixMatch;
    }

}
