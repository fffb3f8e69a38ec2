package com.splunk.datasource;

/**
 * A named, typed column of the rows a Writer writes.
 */
public class Field {
    /**
     * OrcWriter and ParquetWriter map each type to a column type; STRING also takes their default
     * branch.
     */
    public static enum Type {
        STRING, LONG, DOUBLE, BOOLEAN
    }

    private final String name;
    private final Type type;

    public Field(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
