/*
 * Checks that LineBreakFilterReader drops CR, LF and CRLF alike, so that a BufferedReader sees the
 * whole input as the single line "abcdef" followed by end of stream.
 */
package nl.meltavex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class LineBreakFilterReaderTest {

	@Test
	public void readsAStreamWithoutLineBreaks() throws IOException {
		BufferedReader r = new BufferedReader(new LineBreakFilterReader(new StringReader("ab\r\ncd\n\nef\r")));
		assertEquals("abcdef", r.readLine());
		assertNull(r.readLine());
	}
}
