package jpos.basscom.utils;

/**
 * Fixed-width field helpers for the messages sent to the head office servlet.
 */
public class guts
{
	/**
	 * Pads the string on the right with the pad string to the given length,
	 * as SQL RPAD does; a longer string is cut to the length.
	 */
	public static String rpad(String sSource, String sPad, int nLength)
	{
		return Utils.padLeft(sSource, sPad, nLength);
	}
}
