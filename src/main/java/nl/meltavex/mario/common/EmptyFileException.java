/*
 * An IOException whose message always reports that the file is empty.
 */
package nl.meltavex.mario.common;

import java.io.IOException;

public class EmptyFileException extends IOException {
	private static final long serialVersionUID = -4885287892218377595L;

	public EmptyFileException() {
		super("File is empty.");
	}
}
