/*
 * Holds one reference group: its index, names, display flag and the active codes loaded from
 * REFCODE. It also holds the combo box and the offline text field that show the chosen code. Both
 * widgets are set from outside after construction and must be set before setComboSelected or
 * setOfflineVisible.
 */
package jpos.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JComboBox;

import jpos.Reference;
import jpos.SP;
import jpos.basscom.swing.BJTextField;

public class PersonRefGrp {
	private Vector<Reference> references = new Vector<Reference>();
	private Long rgidx;
	private String shortName;
	private String longName;
	private Integer flag;
	
	private JComboBox<Reference> combo;
	private BJTextField offlineTextField;
	
	public PersonRefGrp(Long rgidx, String shortName, String longName) throws Exception {
		this.rgidx = rgidx;
		this.shortName = shortName;
		this.longName = longName;
		
		// Codes come sorted by name, and a blank entry goes first so the combo can show no choice.
		// For example, codes B and A give blank, A, B.
		try(PreparedStatement pstmt = SP.sParams.conn.prepareStatement("SELECT RCIDX, CODE, NAME FROM REFCODE WHERE RGIDX = ? AND \"ACTIVE\" = 1  ORDER BY NAME")) { 
			pstmt.setLong(1, rgidx);
			try(ResultSet result = pstmt.executeQuery()) {
				references.add(new Reference("", "", 0L, 0L, "", 0));
				while(result.next()) {
					Reference reference = new Reference(result.getString(3), result.getString(2), result.getLong(1), rgidx, "", 0);
					reference.setShowName(true);
					references.add(reference);
				}
			} 
		}
	}
	
	/**
	 * Selects the matching code and shows its name in the offline field, with the caret at 0 so
	 * the name's start is visible. With no match the combo is cleared, but the text field keeps
	 * its old text.
	 */
	public void setComboSelected(Long rcidx) {
		for(Reference ref: references) {
			if(ref.getIdx() == rcidx) {
				combo.setSelectedItem(ref);
				offlineTextField.setText(ref.getName());
				offlineTextField.setCaretPosition(0);
				return;
			}
		}
		
		combo.setSelectedIndex(-1);
	}
	
	public Vector<Reference> getReferences() {
		return references;
	}

	public Long getRgidx() {
		return rgidx;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public Integer getFlag() {
		return flag;
	}
	
	public void setFlag(Integer flag) {
		this.flag = flag;
	}

	public JComboBox<Reference> getCombo() {
		return combo;
	}

	public void setCombo(JComboBox<Reference> combo) {
		this.combo = combo;
	}

	public BJTextField getOfflineTextField() {
		return offlineTextField;
	}

	public void setOfflineTextField(BJTextField offlineTextField) {
		this.offlineTextField = offlineTextField;
	}
	
	public void setOfflineVisible(boolean isOnline) {
		combo.setVisible(isOnline);
		offlineTextField.setVisible(!isOnline);
	}
}
