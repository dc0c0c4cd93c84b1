/*
 * Holds a display's size as a line count and characters per line, both zero until set.
 */
package jpos.display.device;

public class DisplayDeviceCaps {
	
	public int lineCount = 0;
	public int characterCount = 0;
	

}
