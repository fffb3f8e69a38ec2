package com.splunk.datasource.parquet.converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

import parquet.schema.GroupType;
import parquet.schema.OriginalType;
import parquet.schema.Type;

/**
 * Representation of group within data record. Helpful to notice that group can have
 * NULL children at any position. If it occurs then this child is skipped on serialization.
 *
 */
public class Group {

    /**
     * Indexed like the schema's fields; an entry is null until the first add() for that field, and
     * serialization skips null entries.
     */
    private List<Object>[] data;

    private GroupType schema;

    public Group(GroupType schema) {
        this.schema = schema;

        // One list of values per field; a field without values stays NULL
        data = new List[schema.getFieldCount()];
    }

    /**
     * Check if the given GroupType is actually MAP according to some logical rules.
     */
    public static boolean isMap(GroupType gt) {
        // Root group should have only single child.
        if(gt.getFieldCount() != 1) {
            return false;
        }

        // Its child should not be primitive type.
        Type childType = gt.getType(0);
        if(childType.isPrimitive()) {
            return false;
        }

        // MAP entry also should contain only 2 elements: key and value.
        if(childType.asGroupType().getFieldCount() != 2) {
            return false;
        }

        // MAP must be described as 'repeated' section.
        if(!childType.isRepetition(Type.Repetition.REPEATED)) {
            return false;
        }

        // Originally it should be marked as 'MAP'
        if(OriginalType.MAP.equals(gt.getOriginalType())
                && OriginalType.MAP_KEY_VALUE.equals(childType.getOriginalType()))
        {
            return true;
        }

        // or MAP entries should use conventional names.
        GroupType childGroup = childType.asGroupType();
        if("key".equals(childGroup.getFieldName(0)) && "value".equals(childGroup.getFieldName(1))) {
            return true;
        }

        return false;
    }

    /**
     * Recognizes only the layout with one repeated single-field group named 'bag'; other list
     * encodings fall through to plain object output.
     */
    public static boolean isList(GroupType gt) {
        // LIST also should have only one field.
        if(gt.getFieldCount() != 1) {
            return false;
        }

        // should not be a primitive type.
        Type childType = gt.getType(0);
        if(childType.isPrimitive()) {
            return false;
        }

        // LIST must be typed REPEATED
        if(!childType.isRepetition(Type.Repetition.REPEATED)) {
            return false;
        }

        // The repeated child must be a single-field group named 'bag'.
        GroupType groupChild = childType.asGroupType();
        if(groupChild.getFieldCount() != 1) {
            return false;
        }

        if(!"bag".equals(groupChild.getName())) {
            return false;
        }

        return true;
    }

    /**
     * Returns false without writing anything when the schema is not a map, so the caller can try
     * the next shape. Each entry group must hold its key, or get(0) throws; an entry without a
     * value is written with a null value and a map without entries as an empty object.
     */
    private boolean serializeMap(JsonGenerator json, boolean simplify) throws JsonGenerationException, IOException {
        if(!isMap(schema)) {
            return false;
        }

        json.writeStartObject();
        for(Object v: data[0] == null ? Collections.emptyList() : data[0]) {
            Group entry = (Group)v;
            Object key = entry.data[0].get(0);
            Object value = entry.data[1] == null ? null : entry.data[1].get(0);
            if(value instanceof Group) {
                // Keys are written via String.valueOf, so a null key becomes the field name "null"
                // and duplicate keys produce duplicate JSON fields.
                json.writeFieldName(String.valueOf(key));
                ((Group)value).serializeInto(json, simplify);
            } else {
                json.writeObjectField(String.valueOf(key), value);
            }
        }
        json.writeEndObject();

        return true;
    }

    /**
     * Writes the single child of every 'bag' group as one array element, dropping the 'bag'
     * wrapper level; a bag without its child is written as null, a list without bags as [].
     */
    private boolean serializeBag(JsonGenerator json, boolean simplify) throws JsonGenerationException, IOException {
        if(!isList(schema)) {
            return false;
        }

        // Drill into bag.
        json.writeStartArray();
        for(Object d: data[0] == null ? Collections.emptyList() : data[0]) {
            Group bag = (Group)d;
            serializeObject(json, bag.data[0] == null ? null : bag.data[0].get(0), simplify);
        }
        json.writeEndArray();

        return true;
    }

    private static void serializeObject(JsonGenerator json, Object val, boolean simplify) throws JsonGenerationException, IOException {
        if(val instanceof Group) {
            ((Group)val).serializeInto(json, simplify);
        } else {
            json.writeObject(val);
        }
    }

    public void serializeInto(JsonGenerator json) throws JsonGenerationException, IOException {
        serializeInto(json, false);
    }

    /**
     * With simplify set, map and bag shapes are tried first and written as a JSON object or array;
     * otherwise the group is always written as an object keyed by field names.
     */
    public void serializeInto(JsonGenerator json, boolean simplify) throws JsonGenerationException, IOException {
        if(simplify && serializeMap(json, simplify)) {
            return;
        }

        if(simplify && serializeBag(json, simplify)) {
            return;
        }

        json.writeStartObject();

        for(int i=0; i<data.length; i++) {
            if(data[i]==null) {
                // data[i]=[NULL]
                continue;
            }

            Type type = schema.getType(i);

            List<Object> value = data[i];

            String name = type.getName();

            // Repeated fields are always written as arrays, even with one element.
            if(type.isRepetition(Type.Repetition.REPEATED)) {
                // Populate as array.
                json.writeArrayFieldStart(name);

                for(Object v : value) {
                    serializeObject(json, v, simplify);
                }

                json.writeEndArray();
            } else if(!value.isEmpty()) {
                Object v = value.get(0);
                if(v instanceof Group) {
                    json.writeFieldName(name);
                    ((Group) v).serializeInto(json, simplify);
                } else {
                    json.writeObjectField(name, v);
                }
            }
        }

        json.writeEndObject();

    }

    public void add(int index, Object value) {

        if(index<0 || index>=data.length) {
            throw new IndexOutOfBoundsException("Not found field with index=" + index + " in the group.");
        }

        if(data[index]==null) {
            Type type = schema.getType(index);
            // Repeated fields get a little spare capacity since they usually take several values;
            // others hold exactly one.
            int sizeHint = type.isRepetition(Type.Repetition.REPEATED) ? 4 : 1;
            data[index] = new ArrayList<Object>(sizeHint);
        }

        // A non-repeated field accepts one value; a second add throws instead of silently
        // overwriting.
        if(!schema.getType(index).isRepetition(Type.Repetition.REPEATED) && !data[index].isEmpty()) {
            throw new IllegalStateException("Field " + schema.getFieldName(index)
                    + " is not repeated and should not have multiple values. schema=" + schema);
        }

        data[index].add(value);
    }

}
