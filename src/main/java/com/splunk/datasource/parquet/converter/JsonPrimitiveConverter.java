/*
 * Pushes each primitive column value into the group that the parent converter is currently
 * building, at the field index this converter was created for. BINARY columns get a subclass that
 * accepts dictionary-encoded pages: it decodes the whole dictionary to UTF-8 strings once, then
 * resolves each id by array lookup. Other types add their boxed values. Values must arrive after
 * the parent's start(), which creates the group that getCurrent() returns.
 */
package com.splunk.datasource.parquet.converter;

import parquet.column.Dictionary;
import parquet.io.api.Binary;
import parquet.io.api.PrimitiveConverter;
import parquet.schema.Type;

/**
 * Primitive converter is responsible of populating current converter's group
 * with primitive value.
 *
 */
public class JsonPrimitiveConverter extends PrimitiveConverter {
    protected JsonGroupConverter parent;
    protected int index;

    private JsonPrimitiveConverter(JsonGroupConverter parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    public static JsonPrimitiveConverter getInstance(Type type, JsonGroupConverter parent, int index) {
        switch (type.asPrimitiveType().getPrimitiveTypeName()) {
            case BINARY:
                return new BinaryConverter(parent, index);
            default:
                return new JsonPrimitiveConverter(parent, index);
        }
    }

    public static class BinaryConverter extends JsonPrimitiveConverter {

        private String[] dict;

        private BinaryConverter(JsonGroupConverter parent, int index) {
            super(parent, index);
        }

        @Override
        public boolean hasDictionarySupport() {
            return true;
        }

        @Override
        public void setDictionary(Dictionary dictionary) {
            // Sized to getMaxId()+1 so every id from 0 to maxId indexes directly; a dictionary
            // with maxId 2 yields three decoded strings.
            dict = new String[dictionary.getMaxId() + 1];
            for(int i=0; i<=dictionary.getMaxId(); i++) {
                dict[i] = dictionary.decodeToBinary(i).toStringUsingUTF8();
            }
        }

        @Override
        public void addValueFromDictionary(int dictionaryId) {
            add(dict[dictionaryId]);
        }
    }

    @Override
    public void addBinary(Binary value) {
        // Binary values are stored as UTF-8 decoded strings, not raw bytes.
        add(value.toStringUsingUTF8());
    }

    @Override
    public void addBoolean(boolean value) {
        add(value);
    }

    @Override
    public void addDouble(double value) {
        add(value);
    }

    @Override
    public void addFloat(float value) {
        add(value);
    }

    @Override
    public void addInt(int value) {
        add(value);
    }

    @Override
    public void addLong(long value) {
        add(value);
    }

    public void add(Object value) {
        try {
            // Group.add rejects a bad index or a second value for a non-repeated field; those
            // failures, and a null current group before start(), are rethrown with the parent,
            // index and value attached.
            parent.getCurrent().add(index, value);
        } catch (Exception e) {
            throw new RuntimeException("Failed to add value to parent group: parent=" + parent
                    + ", parent.group=" + (parent == null ? null : parent.getCurrent())
                    + ", index=" + index + ", value=" + value, e);
        }
    }

}
