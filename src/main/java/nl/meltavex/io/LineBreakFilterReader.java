package nl.meltavex.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Removes all existing linebreaks for an input stream.
 * This helps in processing incoming streams that carry
 * unwanted breaks along with data.
 */
public class LineBreakFilterReader extends FilterReader {

	/**
	 * Create a new LineBreakFilterReader from an input stream.
	 * @param input The stream of data.
	 */
	public LineBreakFilterReader(Reader input) {
		super(input);
	}
	
	/* (non-Javadoc)
	  * @see java.io.FilterReader#read()
	  */
	public int read() throws IOException {
		// skip all line breaks because those are the ones that we remove
		int c = super.read();
		// Consecutive CR and LF characters are all skipped, so "\r\n" vanishes entirely. End of
		// stream still returns -1.
		while (c == '\n' || c == '\r') {
			c = super.read();
		}
		return c;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterReader#read(char[], int, int)
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// reads through read() so line breaks are filtered as well
		int i=0;
		int c=read();
		while (c != -1 && i<len) {
			cbuf[off+i]=(char)c;
			i++;
			// It reads ahead only while room remains, so no character is taken from the stream
			// without being stored.
			if (i<len) {
				c=read();
			}
		}
		return i==0 ? -1 : i;
	}
	
}
