/*
 * Table model over entries manifested in the last seven days, one row per manifest. populate runs
 * the query and appends a ManifestLine per result. Swing then reads cells by the column constants,
 * and only the checkbox column is editable, writing back to the line's flag. selectAll and
 * unselectAll set every flag at once and notify the table.
 */
package jpos.custorder.auspost;

import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class ReprintManifestTableModel extends AbstractTableModel {

	/**
	 * Column positions shared with ReprintManifestTable, which hides column 0 and sizes columns 1
	 * to 4 by these numbers.
	 */
	public static final int CARRIERIDX_COLUMN = 0;
	public static final int MANIFEST_ID_COLUMN = 1;
	public static final int MANIFEST_DATE_COLUMN = 2;
	public static final int CARRIER_NAME_COLUMN = 3;
	public static final int MANIFEST_COLUMN = 4;
	private static final int COL_COUNT = 5;

	/**
	 * Looked up once when the class loads. The carrier index and checkbox columns get an empty
	 * header from getColumnName.
	 */
	private static final String MANIFEST_ID_HEADER = SP.getRS("ManifestId_Header");
	private static final String MANIFEST_DATE_HEADER = SP.getRS("Manifest_Date_Header");
	private static final String CARRIER_NAME_HEADER = SP.getRS("Carrier_Name_Header");

	private Vector<ManifestLine> data = new Vector<ManifestLine>();

	public ReprintManifestTableModel() {}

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
		case CARRIERIDX_COLUMN:
			return false;
		case MANIFEST_ID_COLUMN:
			return false;
		case MANIFEST_DATE_COLUMN:
			return false;
		case CARRIER_NAME_COLUMN:
			return false;
		case MANIFEST_COLUMN:
			return true;
		default:
			return false;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Rows outside the list, or an unlisted column, yield an empty string rather than an
		// exception.
		if (row < data.size() && row >= 0) {
			switch (col) {
			case CARRIERIDX_COLUMN:
				return data.elementAt(row).getCarrierIdx();
			case MANIFEST_ID_COLUMN:
				return data.elementAt(row).getManifestId();
			case MANIFEST_DATE_COLUMN:
				return data.elementAt(row).getManifestDate();
			case CARRIER_NAME_COLUMN:
				return data.elementAt(row).getCarrierName();
			case MANIFEST_COLUMN:
				return data.elementAt(row).isManifested();
			}
		}
		return "";
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// A null value or out-of-range row is ignored. For read-only columns nothing is stored,
		// but a row update is still fired.
		if (row >= data.size() || row < 0 || value == null) {
			return;
		}
		switch (col) {
		case CARRIERIDX_COLUMN:
			break;
		case MANIFEST_ID_COLUMN:
			break;
		case MANIFEST_DATE_COLUMN:
			break;
		case CARRIER_NAME_COLUMN:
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
		case MANIFEST_ID_COLUMN:
			return String.class;
		case MANIFEST_DATE_COLUMN:
			return String.class;
		case CARRIER_NAME_COLUMN:
			return String.class;
		// Boolean makes JTable draw and edit this column as a checkbox.
		case MANIFEST_COLUMN:
			return Boolean.class;
		default:
			return super.getColumnClass(column);
		}
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case MANIFEST_ID_COLUMN:
			return MANIFEST_ID_HEADER;
		case MANIFEST_DATE_COLUMN:
			return MANIFEST_DATE_HEADER;
		case CARRIER_NAME_COLUMN:
			return CARRIER_NAME_HEADER;
		}
		return "";
	}

	public void populate() {
		// GROUP BY folds the per-shipment rows into one per manifest, carrier and date, with the
		// newest manifest first.
		try (SqlQuery qry = new SqlQuery(SP.sParams.conn,
				"SELECT Manifest_ID, carrieridx, manifest_date, carrier_name FROM AUSPOST_MANIFEST " 
						 + "WHERE MANIFESTED = 1 AND MANIFEST_DATE > CURRENT_DATE - 7 "
						 + "GROUP BY Manifest_ID, carrieridx, carrier_name, manifest_date ORDER BY MANIFEST_DATE DESC")) {
			while (qry.next()) {
				ManifestLine line = new ManifestLine();
				line.setCarrierIdx(qry.getString("carrierIdx"));
				line.setManifestId(qry.getString("manifest_id"));
				line.setManifestDate(qry.getString("manifest_date"));
				line.setCarrierName(qry.getString("carrier_name"));
				// Rows are appended to any already loaded. A SQLException is logged and keeps the
				// rows read so far, while a date in neither expected pattern throws out of this
				// method.
				data.add(line);
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public void selectAll() {
		boolean hasChanged = false;
		for (ManifestLine line : data) {
			if (!line.isManifested()) {
				line.setIsManifested(true);
				hasChanged = true;
			}
		}
		// Fires only when some flag actually changed, so a repeated call causes no repaint.
		if (hasChanged) {
			fireTableDataChanged();
		}
	}

	public void unselectAll() {
		boolean hasChanged = false;
		for (ManifestLine line : data) {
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
