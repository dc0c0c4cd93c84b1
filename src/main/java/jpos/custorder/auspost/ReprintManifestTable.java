/*
 * Swing table that shows manifested entries from the last seven days, each with a checkbox, over a
 * ReprintManifestTableModel. The constructor hands the model to PosTable before init runs, so init
 * can size and align the five columns the model defines. Loading, select-all and unselect-all are
 * passed through to the model.
 */
package jpos.custorder.auspost;

import java.awt.Window;
import java.util.Vector;

import jpos.PosTable;

public class ReprintManifestTable extends PosTable {

	ReprintManifestTableModel model;

	public ReprintManifestTable(Window parent, ReprintManifestTableModel model) {
		super(parent, model);
		this.model = model;
		init();
	}

	private void init() {
		// Zero width keeps the carrier index column in the model but invisible on screen.
		hideColumn(0);
		setColumnSize(1, 163);
		setColumnSize(2, 173);
		setColumnSize(3, 194);
		setColumnSize(4, 70);
		getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
		getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
		getColumnModel().getColumn(3).setHeaderRenderer(headerLeftRen);
		
		getColumnModel().getColumn(4).setHeaderRenderer(headerCenterRen);
		renderer.setColumnFormat(1, null, 2);
		renderer.setColumnFormat(2, null, 2);
		renderer.setColumnFormat(3, null, 2);
		renderer.setColumnFormat(4, null, 0);
	}

	private void hideColumn(int column) {
		getColumnModel().getColumn(column).setPreferredWidth(0);
		getColumnModel().getColumn(column).setMinWidth(0);
		getColumnModel().getColumn(column).setMaxWidth(0);
	}

	private void setColumnSize(int column, int min, int max, int pref) {
		getColumnModel().getColumn(column).setPreferredWidth(pref);
		getColumnModel().getColumn(column).setMinWidth(min);
		getColumnModel().getColumn(column).setMaxWidth(max);
	}

	/**
	 * Equal min, max and preferred widths lock the column, so it cannot be resized.
	 */
	private void setColumnSize(int column, int size) {
		setColumnSize(column, size, size, size);
	}

	public void populate() {
		model.populate();
	}

	@Override
	public void selectAll() {
		// Ends any open checkbox edit first, so the editor cannot later write its old value back
		// over the rows the model has just changed.
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		model.selectAll();
	}

	public void unselectAll() {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		model.unselectAll();
	}

	public boolean isFullyManifested() {
		// True only when no rows are loaded, whatever the row flags hold.
		if(model.getRowCount() == 0)
			return true;
		return false;
	}
	
	public Vector<String> getSelectedManifests() {
		Vector<String> manifests = new Vector<String>();
		
		return manifests;
	}

	class CarrierShipments {  // stores shipment ids for same carrier
		public String carrierIdx;
		public Vector<String> shipments;

		public CarrierShipments(String carrierIdx) {
			this.carrierIdx = carrierIdx;
			shipments = new Vector<String>();
		}
	}

}
