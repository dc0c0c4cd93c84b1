/*
 * Table model over every AUSPOST_MANIFEST row not yet manifested, newest shipment first. populate
 * reads the query into ShipmentLine rows. Swing and ShipmentTable then read cells by the column
 * constants, and only the last column, a checkbox bound to each line's flag, is editable.
 * selectAll and unselectAll set the flag on every row and tell the table.
 */
package jpos.custorder.auspost;

import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class ShipmentTableModel extends AbstractTableModel {

	/**
	 * Positions shared with ShipmentTable, which hides columns 0 to 2 and sizes 3 to 7 by number.
	 * Changing an index here means changing it there too.
	 */
	public static final int SHIPID_COLUMN = 0;
	public static final int CARRIERIDX_COLUMN = 1;
	public static final int FREIGHTOPTION_COLUMN = 2;
	public static final int CORDER_COLUMN = 3;
	public static final int CONNOTE_COLUMN = 4;
	public static final int CARRIER_NAME_COLUMN = 5;
	public static final int SHIPMENT_DATE_COLUMN = 6;
	public static final int MANIFEST_COLUMN = 7;
	private static final int COL_COUNT = 8;

	/**
	 * The empty headings belong to the hidden columns and the checkbox column. The others are
	 * looked up once at class load.
	 */
	private static final String SHIPMENT_ID_HEADING = "";
	private static final String CARRIERIDX_HEADING = "";
	private static final String CORDER_HEADING = SP.getRS("Corder_Header");
	private static final String CONNOTE_HEADING = SP.getRS("Connote_Header");
	private static final String SHIPMENT_DATE_HEADING = SP.getRS("Shipdate_Header");
	private static final String CARRIER_NAME_HEADING = SP.getRS("Carrier_Name_Header");
	private static final String MANIFEST_HEADING = "";

	private Vector<ShipmentLine> data = new Vector<ShipmentLine>();

	public ShipmentTableModel() {}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return COL_COUNT;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		switch (col) {
		case SHIPID_COLUMN:
			return false;
		case CARRIERIDX_COLUMN:
			return false;
		case FREIGHTOPTION_COLUMN:
			return false;
		case CORDER_COLUMN:
			return false;
		case CONNOTE_COLUMN:
			return false;
		case CARRIER_NAME_COLUMN:
			return false;
		case SHIPMENT_DATE_COLUMN:
			return false;
		case MANIFEST_COLUMN:
			return true;
		default:
			return false;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		// An out-of-range row or unknown column returns an empty string instead of throwing.
		if (row < data.size() && row >= 0) {
			switch (col) {
			case SHIPID_COLUMN:
				return data.elementAt(row).getShipmentId();
			case CARRIERIDX_COLUMN:
				return data.elementAt(row).getCarrierIdx();
			case FREIGHTOPTION_COLUMN:
				return data.elementAt(row).getFreightOptionIdx();
			case CORDER_COLUMN:
				return data.elementAt(row).getCorderNumber();
			case CONNOTE_COLUMN:
				return data.elementAt(row).getConnoteNumber();
			case CARRIER_NAME_COLUMN:
				return data.elementAt(row).getCarrierName();
			case SHIPMENT_DATE_COLUMN:
				return data.elementAt(row).getShipmentDate();
			case MANIFEST_COLUMN:
				return data.elementAt(row).isManifested();
			}
		}
		return "";
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// Null values and out-of-range rows are ignored. Only the checkbox column stores anything,
		// yet every accepted call still fires a row update.
		if (row >= data.size() || row < 0 || value == null) {
			return;
		}
		switch (col) {
		case SHIPID_COLUMN:
			break;
		case CARRIERIDX_COLUMN:
			break;
		case FREIGHTOPTION_COLUMN:
			break;
		case CORDER_COLUMN:
			break;
		case CONNOTE_COLUMN:
			break;
		case CARRIER_NAME_COLUMN:
			break;
		case SHIPMENT_DATE_COLUMN:
			break;
		case MANIFEST_COLUMN:
			data.get(row).setIsManifested((Boolean)value);
			fireTableCellUpdated(row, col);
			break;
		}
		fireTableRowsUpdated(row, row);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case SHIPID_COLUMN:
			return String.class;
		case CORDER_COLUMN:
			return String.class;
		case CONNOTE_COLUMN:
			return String.class;
		case CARRIER_NAME_COLUMN:
			return String.class;
		case SHIPMENT_DATE_COLUMN:
			return String.class;
		// Boolean makes JTable draw and edit the column as a checkbox. The carrier index and
		// freight option columns fall back to Object.
		case MANIFEST_COLUMN:
			return Boolean.class;
		default:
			return super.getColumnClass(column);
		}
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case SHIPID_COLUMN:
			return SHIPMENT_ID_HEADING;
		case CARRIERIDX_COLUMN:
			return CARRIERIDX_HEADING;
		case CORDER_COLUMN:
			return CORDER_HEADING;
		case CONNOTE_COLUMN:
			return CONNOTE_HEADING;
		case CARRIER_NAME_COLUMN:
			return CARRIER_NAME_HEADING;
		case SHIPMENT_DATE_COLUMN:
			return SHIPMENT_DATE_HEADING;
		case MANIFEST_COLUMN:
			return MANIFEST_HEADING;
		}
		return "";
	}

	public void populate() {
		try (SqlQuery qry = new SqlQuery(SP.sParams.conn,
				"SELECT * FROM AUSPOST_MANIFEST WHERE MANIFESTED = 0 ORDER BY SHIPMENT_DATE DESC")) {
			while (qry.next()) {
				ShipmentLine line = new ShipmentLine();
				line.setShipmentId(qry.getString("shipment_id"));
				line.setCarrierIdx(qry.getString("carrierIdx"));
				line.setConnoteNumber(qry.getString("connote"));
				line.setFreightOptionIdx(qry.getString("freight_option"));
				line.setCorderNumber(qry.getString("corder_num"));
				// Reformats the stored date for display. A value in neither expected pattern
				// throws here, and only SQLException is caught.
				line.setShipmentDate(qry.getString("shipment_date"));
				line.setCarrierName(qry.getString("carrier_name"));
				// Rows are appended to those already held, so a second call lists each shipment
				// again.
				data.add(line);
			}
		} catch (SQLException e) {
			// A failed query is logged and leaves whatever rows were read before it.
			PosUtils.logError(e);
		}
	}

	public void selectAll() {
		boolean hasChanged = false;
		for (ShipmentLine line : data) {
			if (!line.isManifested()) {
				line.setIsManifested(true);
				hasChanged = true;
			}
		}
		// Notifies only when at least one flag flipped, so repeating selectAll fires nothing.
		if (hasChanged) {
			fireTableDataChanged();
		}
	}

	public void unselectAll() {
		boolean hasChanged = false;
		for (ShipmentLine line : data) {
			// Mirror of selectAll: clears each set flag and notifies only if one was set.
			if (line.isManifested()) {
				line.setIsManifested(false);
				hasChanged = true;
			}
		}
		if (hasChanged) {
			fireTableDataChanged();
		}
	}

}
