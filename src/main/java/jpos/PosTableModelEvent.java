package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
* A special TableModelEvent that gives the ability to prevent editing
* or change what the user is saying.
*/
public class PosTableModelEvent extends TableModelEvent {

	// This is an object EVERYTHING
	// is cast to it, but it doesn't matter, since
	// no conversion is done, and the actual value
	// is passed in.
	private Object currentValue;
	private Object newValue;

	private boolean hasChanged = false;			// was the value changed by the newValue property
	private boolean allow = true;				// allow the change by default.

	/**
	* Typical constructor.
	*
	* @param source the model
	* @param modelRowNo the model row no
	* @param column the table column
	* @param newValue the new value for the cell
	*/
	public PosTableModelEvent(TableModel source, int modelRowNo, int column, Object newValue) {
		// First and last row are both the model row, so the event covers one cell.
		super(source, modelRowNo, modelRowNo, column);
		this.newValue = newValue;
		// Read at construction, so it holds the value from before the edit.
		this.currentValue = source.getValueAt(modelRowNo, column);
	}

	public boolean getAllow() {
		return allow;
	}

	/**
	* Was the value changed?
	*/
	public boolean getHasChanged() {
		return hasChanged;
	}

	/**
	* Allow or refuse the change.
	*/
	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	/**
	* This gets the value that is currently in our table.
	*/
	public Object getCurrentValue() {
		return currentValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	/**
	* This sets the new, actual value of the PosTableModelEvent's destination.
	*/
	public void setNewValue(Object newValue) {
		this.newValue = newValue;
		// Any call, even with the same value, marks the event changed and ends the listener round
		// in fireTableValueChangingEvent.
		this.hasChanged = true;
	}
}
