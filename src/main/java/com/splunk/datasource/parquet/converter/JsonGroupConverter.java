package com.splunk.datasource.parquet.converter;

import parquet.io.api.Converter;
import parquet.io.api.GroupConverter;
import parquet.schema.GroupType;
import parquet.schema.Type;

/**
 * Converter encapsulates logic of transforming parquet MessageType (Group) into the JSON representation.
 *
 * Converter is a tree of sub-converters - root contains (one-to-one relation) sub-converters for
 * each child type and so on.
 *
 */
public class JsonGroupConverter extends GroupConverter {

    /**
     * Reference to the parent converter - not null if this is not a root converter.
     */
    private JsonGroupConverter parent;

    /**
     * Index of this sub-converter within parent converter.
     */
    private int index;

    /**
     * Array of child converters, one item per child.
     */
    private Converter[] converters;

    /**
     * Schema related to this GroupConverter.
     */
    private GroupType schema;

    /**
     * Current group filled by child converters.
     * It is reset on the each start() method call.
     */
    private Group current;

    /**
     * Builds the whole converter tree eagerly, one child converter per schema field at the same
     * index, so field index i always maps to converters[i].
     */
    public JsonGroupConverter(JsonGroupConverter parent, int index, GroupType schema) {
        this.parent = parent;
        this.index = index;
        this.schema = schema;

        converters = new Converter[schema.getFieldCount()];
        for(int i=0; i<converters.length; i++) {
            Type type = schema.getType(i);
            if(type.isPrimitive()) {
                converters[i] = JsonPrimitiveConverter.getInstance(type, this, i);
            } else {
                converters[i] = new JsonGroupConverter(this, i, type.asGroupType());
            }
        }
    }

    @Override
    public Converter getConverter(int index) {
        if(index<0 || index>=converters.length) {
            throw new IndexOutOfBoundsException("Unable to get converter for group " + schema.getName()
                    + " with given index:" + index + ".");
        }

        return converters[index];
    }

    @Override
    public void start() {
        // A fresh group per record or nested occurrence; children add into it while it is current.
        current = new Group(schema);
    }

    /**
     * Attaches the finished group to the parent's current group under this converter's index. The
     * root has no parent and its group stays available through getCurrent().
     */
    @Override
    public void end() {
        if(parent!=null) {
            parent.current.add(index, current);
        }
    }

    public Group getCurrent() {
        return current;
    }

}
