/*
 * Checked exception whose message is the given feedback text, optionally chained to a cause.
 */
package nl.meltavex.mario.work;

public class RejectedException extends Exception
{
	private static final long serialVersionUID = -7630173677683487340L;

	public RejectedException(String feedback)
	{
		super(feedback);
	}

	/**
	 * The cause shows up through getCause and in printed stack traces.
	 */
	public RejectedException(String feedback, Exception cause)
	{
		super(feedback, cause);
	}
}
