package nl.meltavex.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A subclass of Reader that in turn uses an InputStreamReader for its
 * internal work. The purpose of this class is to guarantee that the
 * Byte Order Marker is read correctly and that the return encoding is
 * the right one.
 * <p/>
 * The first bytes of the stream are checked for a BOM: UTF-8 when ef bb bf,
 * UTF-16BE when fe ff, UTF-32LE when ff fe 00 00, UTF-16LE when ff fe,
 * UTF-32BE when 00 00 fe ff, anything else is the default encoding. The BOM
 * bytes are removed from the stream. From then on, a regular
 * InputStreamReader is used with the found encoding or the default encoding.
 * UTF-32 BOMs are recognized but not supported.
 * 
 * @see InputStreamReader
 */
public class UnicodeReader extends Reader {
	/**
	 * Four bytes is the longest BOM checked (UTF-32). The pushback buffer must hold every byte
	 * read for detection.
	 */
	public static final int BOM_SIZE = 4;
	/**
	 * This is read once, when the class loads.
	 */
	public static final String defaultCharset = Charset.defaultCharset().name();
	// common aliases
	public static final String UTF8 = "UTF8";
	public static final String UTF8nio = "UTF-8"; // jdk NIO standard name
	public static final String UTF16 = "UTF-16";
	public static final String UTF16BE = "UnicodeBigUnmarked";
	public static final String UTF16LE = "UnicodeLittleUnmarked";
	public static final String UTF16Default = UTF16BE;
	//
	private final PushbackInputStream internalIn;
	private InputStreamReader internalReader = null;
	private final String defaultEnc;
	private String usedEncoding;
	private Boolean hasBom;
	
	/**
	 * Construct UnicodeReader
	 * 
	 * @param in Input stream.
	 * @param defaultEncoding Default encoding to be used if BOM is not found.
	 * @throws IOException If an I/O error occurs; the stream is closed then.
	 */
	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		// Its capacity matches BOM_SIZE, so every byte read by init() can be pushed back.
		this.internalIn = new PushbackInputStream(in, BOM_SIZE);
		this.defaultEnc = defaultEncoding;
		this.hasBom = false;
		try {
			init();
		} catch (IOException e) {
			// The caller gets no reader to close, so the stream, such as the file that a file
			// name constructor opened, is closed here.
			FileUtil.close(this.internalIn);
			throw e;
		}
	}

	/**
	 * Construct UnicodeReader
	 * 
	 * @param fileName Input stream as a file name.
	 * @param defaultEncoding Default encoding to be used if BOM is not found.
	 * @throws IOException If an I/O error occurs.
	 */
	public UnicodeReader(String fileName, String defaultEncoding) throws IOException {
		this(new FileInputStream(fileName), defaultEncoding);
	}		
	
	/**
	 * Construct UnicodeReader.
	 * BOM-only, default encoding (platform default).
	 * 
	 * @param fileName Filename to read.
	 * @throws IOException If an I/O error occurs.
	 */
	public UnicodeReader(String fileName) throws IOException {
		this(new FileInputStream(fileName), defaultCharset);
	}		
	
	/**
	 * Initialize the underlying Reader using BOM and the set encoding.
	 * 
	 * @throws IOException If an I/O error occurs.
	 * @throws IOException If an illegal encoding is received from #getDefaultEncoding()
	 */
	protected void init() throws IOException {
		// init() does its work only once; later calls keep the reader and encoding found the first
		// time.
		if (this.internalReader != null) return;
		String encoding = null;
		byte bom [] = new byte[BOM_SIZE];
		// This may read fewer than four bytes, or return -1 on an empty stream. Slots that were
		// not filled stay 0.
		int bomBytesRead = this.internalIn.read(bom);
		this.hasBom = true;
		int unread;
		// The checks run in this order, and the first match decides the encoding: UTF-32LE comes
		// before UTF-16LE, whose BOM is its first two bytes.
		if (bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF) {
			encoding = "UTF-8";
			// Example: the stream EF BB BF 41 reads four bytes, so unread is 1 and only 41 is
			// pushed back.
			unread = bomBytesRead-3;
		} else if (bom[0] == (byte)0xFE && bom[1] == (byte)0xFF) {
			encoding = "UTF-16BE";
			unread = bomBytesRead-2;
		} else if (bom[0] == (byte)0xFF && bom[1] == (byte)0xFE && bom[2] == 0x00 && bom[3] == 0x00) {
			encoding = "UTF-32LE";
			unread = bomBytesRead-4;
		} else if (bom[0] == (byte)0xFF && bom[1] == (byte)0xFE) {
			encoding = "UTF-16LE";
			unread = bomBytesRead-2;
		} else if (bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == (byte)0xFE && bom[3] == (byte)0xFF) {
			encoding = "UTF-32BE";
			unread = bomBytesRead-4;
		} else {
			// default encoding
			this.hasBom = false;
			encoding = this.defaultEnc;
			// Without a BOM every byte read is pushed back. An empty stream gives -1, and nothing
			// is pushed back.
			unread = bomBytesRead;
		}
		if (unread > 0) {
			// This pushes back the bytes that follow the BOM, starting at index bomBytesRead -
			// unread.
			this.internalIn.unread(bom, (bomBytesRead - unread), unread);
		} else if (unread < -1) {
			this.internalIn.unread(bom, 0, 0);
		}
		// translate encoding to Java terminology
		if (encoding.equals("UTF-8")) encoding = UTF8;
		if (encoding.equals("UTF-16BE")) encoding = UTF16BE;
		if (encoding.equals("UTF-16LE")) encoding = UTF16LE;
		this.usedEncoding = encoding;
		// other encodings
		if (encoding.equals("UTF-32BE")) {
			// A UTF-32 BOM makes the constructor throw; the static helpers below then fall back to
			// their defaults.
			throw new IOException("Unsupported encoding: UTF-32BE");
		} else if (encoding.equals("UTF-32LE")) {
			throw new IOException("Unsupported encoding: UTF-32LE");			
		}
		//
		this.internalReader = new InputStreamReader(this.internalIn, this.usedEncoding);
	}
	
	/**
	 * Close this UnicodeReader. This also closes the underlying 
	 * InputStreamReader, which in turn also closes the original
	 * InputStream.
	 */
	public void close() throws IOException {
		this.internalReader.close();
	}

	/**
	 * Read from the stream into the given buffer.
	 * @param cbuf A buffer.
	 * @param off Offset.
	 * @param len Length.
	 * @return Number of characters read.
	 * @throws IOException  If an I/O error occurs.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		return this.internalReader.read(cbuf, off, len);
	}

	/**
	 * Returns the default encoding that is used when no BOM is found.
	 * @return The default encoding.
	 */
	public String getDefaultEncoding() {
		return defaultEnc;
	}
	
	/**
	 * Get stream encoding or <code>null</code> if stream
	 * has not than read yet.
	 * @return Encoding (of the underlying stream)
	 */
	public String getEncoding() {
		if (this.internalReader == null) return null;
		return this.usedEncoding;
	}
	
	/**
	 * Returns whether the underlying stream has a BOM or not.
	 * @return <code>true</code> when a BOM is in the underlying stream.
	 */
	public Boolean hasBom() {
		return this.hasBom;
	}
	
	/**
	 * Helper class for interpreting a readers properties, BOM and encoding.
	 */
	public class UnicodeFileInfo {
		/**
		 * This is a non-static inner class, so an instance needs an enclosing UnicodeReader, which
		 * getFileInfo() supplies.
		 */
		public boolean bom = false;
		public String encoding = null;
	}
	
	/**
	 * Return a UnicodeFileInfo class containing the BOM and encoding.
	 * @return UnicodeFileInfo
	 */
	public UnicodeFileInfo getFileInfo() {
		UnicodeFileInfo fi = new UnicodeFileInfo();
		fi.bom = hasBom();
		fi.encoding = getEncoding();
		return fi;
	}
	
	/**
	 * For any encoding with a BOM, return the size of the actual BOM.
	 * @param encoding The encoding to check. Partially allows for the same 
	 * translation as in Java, handles UTF8 included.
	 * @return encoding related byte size.
	 */
	public static byte getBomByteSize(String encoding) {
		// Names must match exactly, case included. "utf-8" has size 0, so writeBom writes nothing
		// for it and returns false.
		if (    encoding.equals("UTF-8")  || encoding.equals("UTF8")) return 3;
		if (    encoding.equals("UTF-16BE") || 
			    encoding.equals("UTF-16LE") || 
			    encoding.equals("UTF-16") || 
			    encoding.equals("UnicodeBigUnmarked") || 
			    encoding.equals("UnicodeLittleUnmarked")) return 2;
		if (    encoding.equals("UTF-32BE") || 
			    encoding.equals("UTF-32LE")) return 4;
		// No BOM for specified encoding
		return 0;
	}

	/**
	 * Writes the BOM header bytes corresponding to the requested encoding to the outputstream.
	 * @param bomOut The OutputStream to write to.
	 * @param ufi The UnicodeFileInfo obtained from getFileInfo().
	 * @return <code>true</code> when successful, <code>false</code> otherwise.
	 * @throws IOException When an i/o error occurs, i.e. when writing to bomOut goes wrong.
	 */
	public static boolean writeBom(OutputStream bomOut, UnicodeFileInfo ufi) throws IOException {
		/* No BOM in the source, no BOM written */
		if (!ufi.bom) {
			// A source without a BOM counts as success with nothing written, so a copy keeps the
			// BOM-less form.
			return true;
		}
		// getFileInfo() gives Java-style names such as "UTF8" or "UnicodeBigUnmarked", and the
		// string overload accepts them.
		return writeBom(bomOut, ufi.encoding);
	}
	
	/**
	 * Writes the BOM header bytes corresponding to the requested encoding to the outputstream.
	 * @param bomOut The OutputStream to write to.
	 * @param encoding The encoding to check. UTF8 handled, other than that exactly the same 
	 * as in Java handled. For all encodings with a BOM, a correct set of bytes is calculated 
	 * and returned to bomOut. All other encodings return <code>false</code>, and no bytes are 
	 * written.
	 * @return <code>true</code> when successful, <code>false</code> otherwise.
	 * @throws IOException When an i/o error occurs, i.e. when writing to bomOut goes wrong.
	 */
	public static boolean writeBom(OutputStream bomOut, String encoding) throws IOException {
		// An encoding with BOM size 0 returns false before any byte is written.
		byte bomSize = getBomByteSize(encoding);
		if (bomSize == 0) return false;
		// valid BOM request, see rules above
		if (    encoding.equals("UTF-8")  || encoding.equals("UTF8")) {
			bomOut.write((byte)0xEF);
			bomOut.write((byte)0xBB);
			bomOut.write((byte)0xBF);
			return true;
		}
		if (    encoding.equals("UTF-16BE") || encoding.equals("UnicodeBigUnmarked")) {
			bomOut.write((byte)0xFE);
			bomOut.write((byte)0xFF);
			return true;							
		}
		if (encoding.equals("UTF-16LE") || 
			encoding.equals("UnicodeLittleUnmarked")) {
			bomOut.write((byte)0xFF);
			bomOut.write((byte)0xFE);
			return true;
		}
		if (encoding.equals("UTF-32BE")) {
			bomOut.write((byte)0x00);
			bomOut.write((byte)0x00);
			bomOut.write((byte)0xFE);
			bomOut.write((byte)0xFF);
			return true;
		}
		if (encoding.equals("UTF-32LE")) {
			bomOut.write((byte)0xFF);
			bomOut.write((byte)0xFE);
			bomOut.write((byte)0x00);
			bomOut.write((byte)0x00);
			return true;
		}
		return false;
	}
	
	/**
	 * Gets whether or not the given File has a BOM in it.
	 * @param fileName Filename to read.
	 * @return <code>true</code> if it has a BOM; <code>false</code> otherwise. 
	 */
	public static boolean hasBom(String fileName) {
		boolean fhasBom = false;
		UnicodeReader in = null;
		try {
			in = new UnicodeReader(new FileInputStream(fileName), defaultCharset);
			// An unreadable file or a UTF-32 BOM is printed and reported as false.
			fhasBom = in.hasBom();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			FileUtil.close(in);
		}
		return fhasBom;
	}
	
	/**
	 * Returns the Java encoding for the given File.
	 * @param fileName Filename to read.
	 * @return The encoding as Java-style String. Default encoding by default.
	 */
	public static String getEncoding(String fileName) {
		// On any IOException, including a UTF-32 BOM, the platform default is returned.
		String encoding = defaultCharset;
		UnicodeReader in = null;
		try {
			in = new UnicodeReader(new FileInputStream(fileName), defaultCharset);
			encoding = in.getEncoding();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			FileUtil.close(in);
		}
		return encoding;
	}
	
}
