package com.splunk.mr.input;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.log4j.Logger;

/**
 * Derives a time in seconds for a file, from one of three sources: a regex over the path plus a
 * date format or "epoch", the literal "mtime", or a fixed number.
 */
public class VixTimeSpecifier {
	
	private static Logger gLogger = Logger.getLogger(VixTimeSpecifier.class);
	final static String VALUE_MTIME = "mtime";
	final static String FORMAT_EPOCH = "epoch";
	
	Pattern _regex = null;
	String _format = null;
	String _value = null;
	long _offset = 0;
	long _longValue = 0;
	SimpleDateFormat _timeFormat = null;
	
	/**
	 * A non-null regex takes precedence, and value is then ignored; a value other than "mtime"
	 * must parse as a long or the constructor throws NumberFormatException. A timezone id, if
	 * given, applies to the date format.
	 */
	VixTimeSpecifier(String regex, String format, String value, String offset, String timezone) {
		_format = format;
		if (regex != null) {
			_regex = Pattern.compile(regex);
			if (format != null && !format.equalsIgnoreCase(FORMAT_EPOCH)) {
				_timeFormat = new SimpleDateFormat(format); 				
				if (timezone != null) {
					_timeFormat.setTimeZone(TimeZone.getTimeZone(timezone));
				}
			}
		} else if (value != null) {
			_value = value;
			if (_value.equalsIgnoreCase(VALUE_MTIME)) {
				_value = VALUE_MTIME;
			} else {
				_longValue = Long.parseLong(_value);
			}
		}
		// An offset that does not parse is logged and left at 0, unlike value, which throws.
		if (offset != null) {
			try {
				_offset = Long.parseLong(offset);
			} catch (Exception e) {
				gLogger.warn("Failed to convert offset [" + offset + "] to long integer", e);
			}
		}
	}
		
	/**
	 * A source time of 0 means no time was found, and defaultValue is returned without the offset;
	 * e.g. 1700000000123 ms with offset 3600 returns 1700003600.
	 */
	public long getTime(FileStatus file, long defaultValue) {
		long result = getTimeImpl(file) / 1000; //return in SECONDS
		return result == 0? defaultValue : result + _offset;
	}
	
	/**
	 * Returns milliseconds, or 0 when no time can be derived.
	 */
	protected long getTimeImpl(FileStatus file) {
		if (_value == VALUE_MTIME) { //reference comparison; the constructor assigns the VALUE_MTIME constant itself
			return file.getModificationTime();
		} else if (_value != null) { // constant time value
			return _longValue;
		} else if (_regex != null) {
			String path = file.getPath().toUri().getPath();
			// need to handle the case that file is a directory, otherwise "regex against path" match will not match for them.
			if (file.isDir() && !path.endsWith("/")) {
				path = path + "/";
			}
			Matcher m = _regex.matcher(path);
			if (m.find()) {
				StringBuilder timeStr = new StringBuilder();
				// All capture groups are concatenated in order, so a format like yyyyMMdd can span
				// several groups in the path; group 0, the whole match, is skipped.
				for (int i = 0; i < m.groupCount(); i ++) {
					timeStr.append(m.group(i + 1));
				}
				if (_timeFormat != null) {
					try {
						Date d = _timeFormat.parse(timeStr.toString());
						return d.getTime();
					} catch (ParseException e) {
						gLogger.warn("Failed to parse timeStr [" + timeStr.toString() + "] with format [" 
								+ _timeFormat.toPattern() + "]", e);
						return 0;
					}
				} else if (FORMAT_EPOCH.equalsIgnoreCase(_format)) {
					//try to parse the unix timestamp
					try {
						return  Long.parseLong(timeStr.toString()) * 1000; // milliseconds
					} catch (Exception e) {
						gLogger.warn("Failed to convert timeStr [" + timeStr.toString() + "] to long integer", e);
						return 0;
					}
				}
			} else if (!file.isDir()) {
				gLogger.warn(String.format("Could not match time regex=\"%s\" against path=\"%s\"", _regex.pattern(), file.getPath().toUri().getPath()));
			}
		}
		return 0;
	}

}
