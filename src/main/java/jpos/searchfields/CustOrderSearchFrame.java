/*
 * Extends the generic search frame with a Print column of check boxes and a button that prints
 * pick lists for the ticked rows. loadCache appends the Print column's attributes after the base
 * load. initCustomisedUI adds the button and puts a check box editor and renderer on the last
 * table column. printPickSlips reads the ticked rows back from the data set. All three rely on the
 * Print column being the last column attribute, so loadCache must have added it before the other
 * two use its position.
 */
package jpos.searchfields;

import ReceiptPrinter.Receipt;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

import jpos.DlgMessage;
import jpos.SP;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.components.searchFrame;
import jpos.basscom.swing.BDefTblCellCheckBoxRenderer;
import jpos.basscom.swing.BDefTblCellEditor;
import jpos.basscom.swing.BJCheckBox;
import jpos.basscom.swing.BJTextField;
import jpos.ui.DialogButton;
import jpos.ui.TouchTable;

import org.jdom.Element;

public class CustOrderSearchFrame extends searchFrame
{
	public CustOrderSearchFrame(final BJTextField bjField, final Cacher cacher, final ToServ toserv, final long cacheidx, final String mandTable, final String fromTable, final String where, final Window parent, final String titleExt, final String[] hideCols, final boolean bMulti, final String spOrderByDir, final String customNoDataMessage)
	{
		super(bjField, cacher, toserv, cacheidx, mandTable, fromTable, where, parent, titleExt, hideCols, bMulti, spOrderByDir, customNoDataMessage, false);
	}

	@Override
	public void initCustomisedUI()
	{
		DialogButton printButton = new DialogButton("");
		printButton.setText(SP.getRS("Print_Picklists"));
		printButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				printPickSlips();
			}
		});
		southPanel.add(printButton, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
		TouchTable table = getTable();
		Hashtable<String, Hashtable<String, String>> colAttr = getColumnAttributes();
		// Column model indexes start at zero, so with five attribute entries the Print column,
		// appended last, sits at index 4.
		int checkBoxCol = colAttr.size() - 1;
		TableColumn tblCol = table.getColumnModel().getColumn(checkBoxCol);
		BJCheckBox checkBox = new BJCheckBox();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		tblCol.setCellEditor(new BDefTblCellEditor(checkBox));
		tblCol.setCellRenderer(new BDefTblCellCheckBoxRenderer());
	}
	
	private void printPickSlips()
	{
		// Hard-coded use of checkbox in final column
		int checkBoxCol = getColumnAttributes().size();
		// Column attributes are keyed from 1, so after loadCache the attribute count is the Print
		// column's own number. Each row stores that column's value under "col" plus that number,
		// e.g. "col5".
		Hashtable<String,Hashtable<String,String>> dataSet = getDataSet();
		ArrayList<String> dockets = new ArrayList<String>();
		if (dataSet != null)
		{
			for (int i=0; i<dataSet.size(); i++)
			{
				// Rows are keyed "1" to n, so loop index i maps to key i+1.
				Hashtable<String, String> cols = dataSet.get(String.valueOf(i+1));
				if (cols.get("col" + checkBoxCol) != null && cols.get("col" + checkBoxCol).equals("true"))
				{
					// The first character of the first column's value is dropped, and the rest is
					// the docket key passed to the online query.
					dockets.add(cols.get("col1").substring(1));
				}
			}
		}
		
		if (dockets.size() > 0)
		{
			// Pick lists are fetched through the online query provider, so nothing is asked or
			// printed if the connection check fails.
			if (!SP.sParams.checkIConn())
			{
				DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_OPTION);
				return;
			}
			
			// The singular or plural resource is chosen by count, and the number of selected
			// dockets is filled into it.
			if (DlgMessage.showMessage(CustOrderSearchFrame.this, MessageFormat.format((dockets.size() > 1 ? SP.getRS("Print_x_picklists") : SP.getRS("Print_x_picklist")), dockets.size()), SP.getRS("Print_Picklists"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
			{
				Receipt receipt = new Receipt(CustOrderSearchFrame.this, SP.getRS("Printing_Picklist"), false, SP.sParams.getDocketConnection(), 0, false);
				receipt.setVisible(true);
				
				for (String docket : dockets)
				{
					Element trans = SP.sParams.OnlineQueryProvider.getOnlineQuery("trans", docket).getXML();
					if (trans != null)
					{
						receipt.printCustOrderPicklist(trans);
					}
					else
					{
						// A missing transaction is skipped silently while the connection holds; if
						// it has dropped, the user is told and the remaining dockets are not
						// printed.
						if (!SP.sParams.checkIConn())
						{
							DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_OPTION);
							break;
						}
					}
				}
				
				// The receipt dialog is hidden and closed after the loop, whether it finished or
				// stopped early.
				receipt.setVisible(false);
				receipt.close();
			}
		}
		else
		{
			DlgMessage.showMessage(CustOrderSearchFrame.this, SP.getRS("No_transactions_selected_to_print"), SP.getRS("Print_Picklists"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	@Override
	public boolean loadCache()
	{
		// When the base load fails, no Print column is added and false is passed on.
		if (super.loadCache())
		{
			// Add column data for the Print column.
			Hashtable<String, String> checkBoxCol = new Hashtable<String, String>();
			checkBoxCol.put("COLNAME", "'0'");
			checkBoxCol.put("COLTITLE", "Print");
			checkBoxCol.put("COLWIDTH", "0.5");
			checkBoxCol.put("COLALIGN", "1");
			checkBoxCol.put("COLSORT", "0");
			checkBoxCol.put("EDITABLE", "true");
			Hashtable<String, Hashtable<String, String>> colAttr = getColumnAttributes();
			// Appending under size()+1 keeps the keys contiguous; four existing columns give the
			// key "5".
			int nextRecord = colAttr.size() + 1;
			colAttr.put(String.valueOf(nextRecord), checkBoxCol);
			return true;
		}
		
		return false;
	}
	
} // class CustOrderSearchFrame
