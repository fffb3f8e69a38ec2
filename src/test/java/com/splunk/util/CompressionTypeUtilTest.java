/*
 * Checks how CompressionTypeUtil picks a bucket's journal file and tells compression types apart.
 * With an empty rawdata folder the journal is expected as journal.zst, and once journal.gz exists
 * that file is returned. Types are then detected from a path for gzip and plain text, and from an
 * open stream for zstd.
 */
package com.splunk.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.splunk.util.CompressionTypeUtil.CompressionType;

public class CompressionTypeUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tellsGzipFromZstd() throws Exception {
		File bucket = tmp.newFolder("db_1_2_3", "rawdata");
		assertEquals(new File(bucket, "journal.zst"), CompressionTypeUtil.getLocalJournalFile(bucket));

		File gz = new File(bucket, "journal.gz");
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
		out.write("event one\n".getBytes("UTF-8"));
		out.close();
		assertEquals(gz, CompressionTypeUtil.getLocalJournalFile(bucket));
		assertEquals(CompressionType.GZIP, CompressionTypeUtil.getCompressionTypeFromPath(gz.getPath()));

		// zstd frame magic 0xFD2FB528, little-endian
		File zst = tmp.newFile("journal.zst");
		// Three trailing zero bytes follow the four magic bytes.
		FileUtils.writeByteArrayToFile(zst, new byte[] {0x28, (byte) 0xb5, 0x2f, (byte) 0xfd, 0, 0, 0});
		FileInputStream in = new FileInputStream(zst);
		// Two bytes are consumed first. The read after detection returns the third byte, 0x2f, so
		// detection leaves the stream's position where it found it.
		in.read(new byte[2]);
		assertEquals(CompressionType.ZSTD, CompressionTypeUtil.getCompressionTypeFromStream(in, zst.getPath()));
		assertEquals(0x2f, in.read());
		in.close();

		File plain = tmp.newFile("journal");
		FileUtils.writeStringToFile(plain, "event one\n", "UTF-8");
		// Text with no known header is reported as UNKNOWN.
		assertEquals(CompressionType.UNKNOWN, CompressionTypeUtil.getCompressionTypeFromPath(plain.getPath()));
	}
}
