/*
 * Keeps a list of IStatusListener objects without duplicates, and setStatus passes its boolean to
 * each one in registration order.
 */
package jpos;

import java.util.Vector;

public class StatusListener {

	private Vector<IStatusListener> listeners = new Vector<>();
	
	public void registerListener(IStatusListener listener) {
		if (!listeners.contains(listener)) {
	    	listeners.add(listener);
		}
	}
	
	public void unregisterListener(IStatusListener listener) {
		listeners.remove(listener);
	}
	
	public void setStatus(boolean status) {
		for (IStatusListener listener : listeners) {
			listener.statusChanged(status);
		}
	}
}
