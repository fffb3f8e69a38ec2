/*
 * Applies WildcardList required-field lists through the three schema filters, to a CSV header
 * list, an Avro schema and a Parquet message type, and checks which fields survive. The CSV filter
 * keeps a read mask from its latest filter call, so the test reads readColumns right after each
 * call. Nested Avro and Parquet fields are selected by dotted names, and Avro arrays by a "{}"
 * suffix.
 */
package com.splunk.filter.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.splunk.util.WildcardList;

import java.util.Arrays;

import org.apache.avro.Schema;
import org.junit.Test;

import parquet.schema.MessageType;
import parquet.schema.MessageTypeParser;

/** Required-field lists ("*" wildcards, dotted names for nested fields) applied to each schema kind. */
public class FieldFilterTest {

    /**
     * Each name becomes one trimmed wildcard; an empty name gives a pattern that matches only an
     * empty name.
     */
    private static WildcardList fields(String... names) {
        return new WildcardList(Arrays.asList(names));
    }

    @Test
    public void csvColumns() {
        CSVSchemaFilter f = new CSVSchemaFilter();
        // n* keeps name and nick, zip matches no column, and the result keeps the header order.
        assertEquals(Arrays.asList("name", "nick", "city"), f.filter(Arrays.asList("name", "nick", "age", "city"), fields("n*", "city", "zip")));
        // The mask follows the input header: only age, the third column, is not read.
        assertArrayEquals(new boolean[] {true, true, false, true}, f.readColumns());
        // an empty required-field list selects nothing
        assertEquals(Arrays.asList(), f.filter(Arrays.asList("name", "age"), fields("")));
        // a schema returned whole marks every column to be read
        assertEquals(Arrays.asList("name", "age"), f.filter(Arrays.asList("name", "age"), fields("*"), false, true));
        assertArrayEquals(new boolean[] {true, true}, f.readColumns());
        // zip matches nothing, yet with these flags the whole header is returned and every column
        // is marked read.
        assertEquals(Arrays.asList("name", "age"), f.filter(Arrays.asList("name", "age"), fields("zip"), true, false));
        assertArrayEquals(new boolean[] {true, true}, f.readColumns());
    }

    @Test
    public void avroNestedRecordsAndArrays() {
        Schema s = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"P\",\"namespace\":\"n\",\"fields\":["
                + "{\"name\":\"name\",\"type\":\"string\"},"
                + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
                + "{\"name\":\"addr\",\"type\":[\"null\",{\"type\":\"record\",\"name\":\"A\",\"fields\":["
                + "{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"zip\",\"type\":\"string\"}]}]}]}");
        AvroSchemaFilter f = new AvroSchemaFilter();

        // A "*" list is expected to return the very same Schema instance, not a copy.
        assertSame(s, f.filter(s, fields("*")));

        // addr.c* keeps addr but prunes its record to city, and the top record keeps its full name
        // n.P.
        Schema r = f.filter(s, fields("name", "addr.c*"));
        assertEquals("n.P", r.getFullName());
        assertEquals(2, r.getFields().size());
        // addr is a union of null and the record, so the record is the second branch, index 1.
        Schema addr = r.getField("addr").schema().getTypes().get(1);
        assertEquals(1, addr.getFields().size());
        assertEquals("city", addr.getFields().get(0).name());

        // arrays are named with "{}"; a field below the array keeps the whole array
        assertEquals("tags", f.filter(s, fields("tags{}")).getFields().get(0).name());
        assertEquals("tags", f.filter(s, fields("tags{}.x")).getFields().get(0).name());
        // tags without "{}" and a top-level zip match nothing (zip exists only as addr.zip), so no
        // field remains.
        assertEquals(0, f.filter(s, fields("tags", "zip")).getFields().size());
    }

    @Test
    public void parquetGroups() {
        MessageType s = MessageTypeParser.parseMessageType(
                "message m { required binary name; optional group addr { required binary city; required binary zip; } }");
        MessageType r = new ParquetSchemaFilter().filter(s, fields("addr.city"));
        // The expected result is renamed filtered_schema and keeps the optional group addr with
        // only city.
        assertEquals(MessageTypeParser.parseMessageType("message filtered_schema { optional group addr { required binary city; } }"), r);
    }
}
