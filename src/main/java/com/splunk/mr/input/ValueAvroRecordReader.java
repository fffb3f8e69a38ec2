/*
 * Reads Avro records up to the split end, emitting only the value of key/value pair records and
 * the whole record otherwise.
 */
package com.splunk.mr.input;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.hadoop.io.AvroKeyValue;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ValueAvroRecordReader extends BaseAvroRecordReader {
  @Override
  public boolean nextKeyValue() throws IOException {
    if (!_reader.hasNext() || _reader.pastSync(_end)) {
      return false;
    }

    Object obj = _reader.next();

    AvroKeyValue kv = new AvroKeyValue((GenericRecord) obj);
    // Both key and value must be non-null to take the pair path.
    if (kv.getValue() != null && kv.getKey()!= null) {
      _val.set(String.valueOf(processEvent(kv.getValue())));
    } else {
      _val.set(String.valueOf(processEvent(obj)));
    }
    return true;
  }

}
