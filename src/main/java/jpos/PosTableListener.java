package jpos;

import javax.swing.event.TableModelListener;

/**
* Add this to the PosTable (via addTableModelListener), and get notified
* when a value changing is about to be done.
* If the event's new value is changed, that value is saved instead of what
* the user entered.
*/
public interface PosTableListener extends TableModelListener {
	/**
	 * Called before the edit is stored; may refuse it or replace the value.
	 */
	void tableValueChanging(PosTableModelEvent te);
}
