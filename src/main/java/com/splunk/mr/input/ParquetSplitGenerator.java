/*
 * Tags each file split for Parquet reading and stores the settings ParquetRecordReader reads back:
 * the "simplifyresult" flag, with true passed as the fallback, and the required fields as a JSON
 * array. The split is then handed on to the acceptor.
 */
package com.splunk.mr.input;

import com.splunk.mr.SplunkMR;
import com.splunk.util.StrUtil;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class ParquetSplitGenerator extends FileSplitGenerator {
  private ObjectMapper mapper = new ObjectMapper();

  @Override
  protected boolean sendSplitToAcceptor(ObjectAcceptor<VixInputSplit> acceptor, VixInputSplit split) throws IOException {
    split.setInputFormatClass(ParquetInputFormat.class);

    boolean simplifyResult = StrUtil.parseBoolean(getConfVar(split.getInputId(), "simplifyresult", null), true);
    split.putExtra("simplifyresult", Boolean.toString(simplifyResult));

    split.putExtra(SplunkMR.CONF_REQUIRED_FIELDS, mapper.writeValueAsString(_requiredFields.getWildcardList()));

    return acceptor.accept(split);
  }

  @Override
  public String getName() {
    return "parquet";
  }
}
