/*
 * Swing table of shipments awaiting a manifest, each with a checkbox, over a ShipmentTableModel.
 * It hides the shipment id, carrier index and freight option columns but still reads them through
 * the model, so getSelectedShipmentId can group the checked shipment ids by carrier. Select-all,
 * unselect-all and loading pass through to the model after any open edit is ended.
 */
package jpos.custorder.auspost;

import java.awt.Window;
import java.util.Vector;

import jpos.PosTable;

public class ShipmentTable extends PosTable {

	ShipmentTableModel model;

	public ShipmentTable(Window parent, ShipmentTableModel model) {
		super(parent, model);
		this.model = model;
		init();
	}

	private void init() {
		// Zero width hides these columns from view while their values stay readable through the
		// model.
		hideColumn(0);
		hideColumn(1);
		hideColumn(2);
		setColumnSize(3, 140);
		setColumnSize(4, 120);
		setColumnSize(5, 140);
		setColumnSize(6, 140);
		setColumnSize(7, 60);
		getColumnModel().getColumn(4).setHeaderRenderer(headerLeftRen);
		getColumnModel().getColumn(3).setHeaderRenderer(headerLeftRen);
		getColumnModel().getColumn(5).setHeaderRenderer(headerLeftRen);
		
		getColumnModel().getColumn(6).setHeaderRenderer(headerLeftRen);
		getColumnModel().getColumn(7).setHeaderRenderer(headerCenterRen);
		renderer.setColumnFormat(4, null, 2);
		renderer.setColumnFormat(3, null, 2);
		renderer.setColumnFormat(5, null, 2);
		renderer.setColumnFormat(6, null, 2);
		renderer.setColumnFormat(7, null, 0);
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

	private void setColumnSize(int column, int size) {
		setColumnSize(column, size, size, size);
	}

	public void populate() {
		model.populate();
	}

	@Override
	public void selectAll() {
		// Stopping the editor first keeps a pending checkbox edit from overwriting the flags the
		// model is about to set.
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

	/**
	 * Counts how many shipments selected by user
	 */
	public int getSelectedCount() {
		int result = 0;
		for (int i = 0; i < model.getRowCount(); i++) {
			// Rows below the count always return the Boolean flag for this column, so the cast
			// holds.
			boolean isSelected = (Boolean)model.getValueAt(i, ShipmentTableModel.MANIFEST_COLUMN);
			if (isSelected) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Gives the selected shipment ids grouped by CarrierIdx.
	 * 
	 * @return Vector of selected shipments grouped by CarrierIdx
	 */
	public Vector<CarrierShipments> getSelectedShipmentId() {
		Vector<CarrierShipments> shipments = new Vector<CarrierShipments>();
		Vector<String> carriers = new Vector<String>();
		/**
		 * Identify available carriers (omits duplicates)
		 */
		for (int i = 0; i < model.getRowCount(); i++) {
			String carrierIdx = (String)model.getValueAt(i, ShipmentTableModel.CARRIERIDX_COLUMN);
			if (!carriers.contains(carrierIdx)) {
				carriers.add(carrierIdx);
			}
		}
		for (int i = 0; i < carriers.size(); i++) {
			CarrierShipments carrier = new CarrierShipments(carriers.elementAt(i));
			String carrierIdx = carriers.elementAt(i);
			// Rescans every row for each carrier, so cost grows as carriers times rows. Example:
			// rows A, B, A, B with both A rows checked give group A with two ids, while B has none
			// and is skipped below.
			for (int j = 0; j < model.getRowCount(); j++) {
				String rowCarrierIdx = (String)model.getValueAt(j, ShipmentTableModel.CARRIERIDX_COLUMN);
				boolean isSelected = (Boolean)model.getValueAt(j, ShipmentTableModel.MANIFEST_COLUMN);
				if (rowCarrierIdx.equals(carrierIdx) && isSelected) {
					carrier.shipments.add((String)model.getValueAt(j, ShipmentTableModel.SHIPID_COLUMN));
				}
			}
			if (!carrier.shipments.isEmpty()) {
				shipments.add(carrier);
			}
		}
		return shipments;
	}

	/**
	 * Class to hold a carrier id and an vector of shipments ids of that carrier
	 */
	class CarrierShipments {
		/**
		 * Matches the model's CARRIERIDX_COLUMN value, and shipments lists SHIPID_COLUMN values in
		 * row order.
		 */
		public String carrierIdx;
		public Vector<String> shipments;

		public CarrierShipments(String carrierIdx) {
			this.carrierIdx = carrierIdx;
			shipments = new Vector<String>();
		}
	}

}
