/*
 * Dialog that collects retail reference values in a BJTableRefPlus table. jbInit lays out the
 * table, the OK and Cancel buttons and a hidden F12 search field. initDialog moves focus into the
 * first reference cell after the dialog opens, and setRefs or setRefsXML preload values. okDialog
 * commits any open edit, then on a later event checks that no search is active and the mandatory
 * cells are filled. It stores getRefs into frSales.refs, which setRefsXML then prefers the next
 * time the dialog is filled.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.swing.BJTableRefPlus;
import jpos.searchfields.HintTextField;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

import org.jdom.Element;

public class RefsDlg extends PayDialog {

	LabelSubHeading lDetails = new LabelSubHeading();
	HintTextField tfSearch = new HintTextField(SP.getRS("Search_F12"));
	BJTableRefPlus tblRefs = new BJTableRefPlus(1);
	PosScrollPane spRefs = new PosScrollPane();
	DialogButton bOk = new DialogButton("", this);
	DialogButton bCancel = new DialogButton("", this);

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	public RefsDlg(FrSales frm, String title) {
		super(frm, title);
		try {
			jbInit();	
			pack();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	private void jbInit() throws Exception {
		panelAll.setLayout(gridBagLayout1);
		
		setupTblRefs();

		lDetails.setText(SP.getRS("enter_details"));	

		setOkButton(bOk);
		setCancelButton(bCancel);
		
	    getContentPane().add(panelAll);	    		   		
	    // One grid column pair: heading in row 0, table in row 1, OK and Cancel side by side in
	    // row 2, and the search field in row 3, where it stays hidden until the table uses it.
	    panelAll.add(lDetails, 			new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 20), 0, 0));
	    panelAll.add(spRefs, 			new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));
	    panelAll.add(bOk, 				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 40, 0));
	    panelAll.add(bCancel, 			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 40, 0));
	    panelAll.add(tfSearch, 			new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));

	    //put a focus policy in place
		setFocusCycleRoot(true);
	    // Only the table is listed in the traversal policy for this focus cycle root.
	    Vector<Component> v = new Vector<Component>();
	    v.add(tblRefs);
	    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
	    setFocusTraversalPolicy(ftp);
	}
	
	private void setupTblRefs() {
		tblRefs.setConnection(SP.sParams.conn);
		// The field starts hidden; the table is given the field and F12 as its search key.
		tfSearch.setVisible(false);
		tfSearch.setSearchKey(KeyEvent.VK_F12);
		tblRefs.setSearchField(tfSearch);	
		tblRefs.setCacher(SP.sParams.cacher);
		tblRefs.addRefObj(23, "", "", false, SP.sParams.sRetailReferencesToDisplay);
		// Editing starts on row 0, before the table is placed in the scroll pane and sized to its
		// preferred size.
		tblRefs.setEditingRow(0);
	    tblRefs.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	    tblRefs.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);
	    PayUtils.setTableTabing(tblRefs);  
	    
		spRefs.getViewport().add(tblRefs, null);
	    tblRefs.setPreferredScrollableViewportSize(tblRefs.getPreferredSize());
	    
	    //keep the editing cell selected when the table loses focus
	    tblRefs.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// Keeps the cell being edited highlighted after focus moves away, so the current
				// cell stays visible; when no cell is being edited the selection is left alone.
				if (tblRefs.isEditing()) {
					int row = tblRefs.getEditingRow();
					int column = tblRefs.getEditingColumn();
					if (row != -1 && column != -1) {
						tblRefs.setRowSelectionInterval(row, row);
						tblRefs.setColumnSelectionInterval(column, column);
					}
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				//nothing to do
			}
		});
	}
	
	//focus the first reference cell later in the event queue
	public boolean initDialog() {
		if (super.initDialog()) {
			// Deferred so it runs after the dialog has finished opening. The guard needs at least
			// one row and two columns, and the selection ends on row 0, column 1.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					if (tblRefs.getRowCount() > 0 && tblRefs.getColumnCount() > 1) {
						tblRefs.requestFocus();
						tblRefs.setRowSelectionInterval(0, 0);
						tblRefs.setColumnSelectionInterval(0, 0);
						tblRefs.setColumnSelectionInterval(1, 1);
					}
				}
			});
			return true;
		}
		return false;
	}

	public void okDialog() {
		  
		// Commits any text still in an open editor, so validateMand and getRefs see it.
		if (tblRefs.getCellEditor() != null)
			tblRefs.getCellEditor().stopCellEditing();
		
		bOk.requestFocus();
		
		// The checks are queued behind the focus change to the OK button. If a search is still
		// running or a mandatory reference is empty, the dialog simply stays open.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if (!(tfSearch.isSearching()) && tblRefs.validateMand()) {
					frSales.refs = getRefs();
					superOkDialog();
				}
			}
		});
		
	}
	
	/**
	 * Lets the Runnable in okDialog close the dialog through PayDialog, since calling okDialog
	 * from there would reenter this override.
	 */
	public void superOkDialog() {
		super.okDialog();
	}

	/**
	 * No keys are handled here; every key is reported as unhandled.
	 */
	public boolean myKeyPressed(KeyEvent k) {
		return false;
	}

	public boolean getResult() {
		return result;
	}

	/**
	 * Does nothing when the table has no rows.
	 */
	public void setRefs(String[] pIdxs) {
		if (tblRefs.getRowCount()!=0) tblRefs.populateIdxs(pIdxs);
	}
	public void setRefsXML(Element pReferences) {
		// Values already saved on the sales frame take precedence over the XML.
		if (frSales.refs!=null) {
			setRefs(frSales.refs);
		} else {
			// There are ten slots, one for each child from ref1 to ref10. Each slot gets that
			// child's rcidx attribute, or null when the child is absent or pReferences is null.
			// For example, a lone ref2 child fills refs[1] and leaves the other nine null.
			String[] refs=new String[10];
			if (pReferences==null) {
				refs[0]=null;
				refs[1]=null;
				refs[2]=null;
				refs[3]=null;
				refs[4]=null;
				refs[5]=null;
				refs[6]=null;
				refs[7]=null;
				refs[8]=null;
				refs[9]=null;
			} else {
				refs[0]=pReferences.getChild("ref1")!=null?pReferences.getChild("ref1").getAttribute("rcidx").getValue():null;
				refs[1]=pReferences.getChild("ref2")!=null?pReferences.getChild("ref2").getAttribute("rcidx").getValue():null;
				refs[2]=pReferences.getChild("ref3")!=null?pReferences.getChild("ref3").getAttribute("rcidx").getValue():null;
				refs[3]=pReferences.getChild("ref4")!=null?pReferences.getChild("ref4").getAttribute("rcidx").getValue():null;
				refs[4]=pReferences.getChild("ref5")!=null?pReferences.getChild("ref5").getAttribute("rcidx").getValue():null;
				refs[5]=pReferences.getChild("ref6")!=null?pReferences.getChild("ref6").getAttribute("rcidx").getValue():null;
				refs[6]=pReferences.getChild("ref7")!=null?pReferences.getChild("ref7").getAttribute("rcidx").getValue():null;
				refs[7]=pReferences.getChild("ref8")!=null?pReferences.getChild("ref8").getAttribute("rcidx").getValue():null;
				refs[8]=pReferences.getChild("ref9")!=null?pReferences.getChild("ref9").getAttribute("rcidx").getValue():null;
				refs[9]=pReferences.getChild("ref10")!=null?pReferences.getChild("ref10").getAttribute("rcidx").getValue():null;
			}
			if (tblRefs.getRowCount()!=0) tblRefs.populateIdxs(refs);
		}
	}

	public String[] getRefs() {
		// A 15-slot array filled by the table; any slot the table does not write stays null.
		String[] idxs=new String[15];
		tblRefs.getIdxs(idxs);
		return idxs;
	}

	public int getRefCount() {
		return tblRefs.getRowCount();
	}

}
