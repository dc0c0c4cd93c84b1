/*
 * Callback that writes an action detail log for a given process id.
 */
package jpos;

public interface IActionDetailLogWriter {
	public void writeActionDetailLog(long processId);
}
