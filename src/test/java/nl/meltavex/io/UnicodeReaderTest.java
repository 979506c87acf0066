/*
 * Checks UnicodeReader's handling of byte-order marks. A mark chooses the encoding and is skipped
 * before the text is read. Input without a mark uses the encoding passed to the constructor. The
 * four-byte UTF-32 marks are refused with an IOException. writeBom is checked both for an encoding
 * name and for the UnicodeFileInfo taken from a reader.
 */
package nl.meltavex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nl.meltavex.io.UnicodeReader.UnicodeFileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnicodeReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAFileByItsBom() throws IOException {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		// The mark goes out before the text, so the file starts with the UTF-16LE mark followed by
		// the UTF-16LE bytes of "héllo".
		UnicodeReader.writeBom(out, "UTF-16LE");
		out.write("héllo".getBytes(StandardCharsets.UTF_16LE));
		out.close();
		assertTrue(UnicodeReader.hasBom(f.getPath()));
		assertEquals(UnicodeReader.UTF16LE, UnicodeReader.getEncoding(f.getPath()));
		UnicodeReader r = new UnicodeReader(f.getPath());
		// The file info is taken before the reader is closed, so its mark can still be copied out
		// afterwards.
		UnicodeFileInfo info = r.getFileInfo();
		assertEquals("héllo", new BufferedReader(r).readLine());
		r.close();
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		assertTrue(UnicodeReader.writeBom(copy, info));
		// Writing the mark from the file info gives exactly the two UTF-16LE mark bytes.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, copy.toByteArray());
	}

	/**
	 * Takes ints so that values above 0x7F can be listed without a cast at each call; each value
	 * is truncated to a byte.
	 */
	private static InputStream bytes(int... b) {
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			a[i] = (byte) b[i];
		}
		return new ByteArrayInputStream(a);
	}

	private static void assertRead(String encoding, boolean bom, String text, InputStream in) throws IOException {
		// ISO-8859-1 is the fallback, used only when the input starts with no known mark.
		UnicodeReader r = new UnicodeReader(in, "ISO-8859-1");
		assertEquals(encoding, r.getEncoding());
		assertEquals(bom, r.hasBom());
		assertEquals(text, new BufferedReader(r).readLine());
	}

	@Test
	public void eachBomSetsTheEncodingAndIsSkipped() throws IOException {
		// Encodings are reported by their java.io names, "UTF8" and "UnicodeBigUnmarked", not
		// "UTF-8" or "UTF-16BE". The mark bytes never reach the text.
		assertRead("UTF8", true, "é", bytes(0xEF, 0xBB, 0xBF, 0xC3, 0xA9));
		assertRead("UnicodeBigUnmarked", true, "A", bytes(0xFE, 0xFF, 0, 'A'));
		assertRead("ISO-8859-1", false, "AB", bytes('A', 'B'));
		// An empty stream gives the fallback encoding, no mark and null from readLine.
		assertRead("ISO-8859-1", false, null, bytes());
	}

	@Test
	public void utf32IsNotSupported() {
		assertRefused("UTF-32BE", bytes(0, 0, 0xFE, 0xFF, 0, 0, 0, 'A'));
		// The UTF-32LE mark begins with the same two bytes as the UTF-16LE one, so the refusal
		// shows the two zero bytes after them are examined too.
		assertRefused("UTF-32LE", bytes(0xFF, 0xFE, 0, 0, 'A', 0, 0, 0));
	}

	private static void assertRefused(String encoding, InputStream in) {
		try {
			new UnicodeReader(in, "UTF-8");
			fail("read as " + encoding);
		} catch (IOException e) {
			assertEquals("Unsupported encoding: " + encoding, e.getMessage());
		}
	}
}
