package com.splunk.mr.input;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.hadoop.io.AvroKeyValue;

/*
 * Takes an Avro container as input, and outputs one plain-text Avro datum as a string record
 * per call to nextKeyValue();
 */
public class KeyAvroRecordReader extends BaseAvroRecordReader {

    @Override
    public boolean nextKeyValue() throws IOException {

        // Use Avro's dataFileReader for syncing to next data block
        if (_reader.hasNext() && !_reader.pastSync(_end)) {
            AvroKeyValue<GenericRecord, Void> kv = new AvroKeyValue<GenericRecord, Void>((GenericRecord) _reader.next());
            // Each datum is emitted as text through processEvent.
            _val.set(String.valueOf(processEvent(kv.getKey())));
            return true;
        } else {
            return false;
        }
    }
}
