/*
 * Listener that receives the new boolean value whenever a status changes.
 */
package jpos;

public interface IStatusListener {
	public void statusChanged(boolean newStatus);
}
