/*
 * A checked exception carrying a message and, optionally, the underlying cause.
 */
package nl.meltavex.mario.common;

public class MarioException extends Exception {
	
	private static final long serialVersionUID = -8965525075856331438L;

	public MarioException(String message) {
		super(message);
	}
	
	public MarioException(String message, Throwable cause) {
		super(message,  cause);
		
		
	}
}
