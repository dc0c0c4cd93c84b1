/*
 * A modal pay dialog that asks for the reference of an earlier Openpay payment and stores it as
 * the transaction's original STAN when OK is accepted. The dialog is built the same way as the
 * customer-id dialog: jbInit runs in the constructor, and initDialog loads the texts and repacks.
 * The reference must be non-blank and parse as a long. For example, "12345" is accepted, while
 * "12a45" or an all-space entry shows the check message and keeps the dialog open.
 */
package jpos.pay.openpay;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.SwingConstants;

import jpos.DlgMessage;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.pay.PayDialog;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class DlgOriginalPaymentRefOpenpay extends PayDialog
{
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private LabelSubHeading lOriginalPaymentRef = new LabelSubHeading();
	private TouchTextField tfOriginalPaymentRef = new TouchTextField();
	private DialogButton bOk = new DialogButton("", this);
	private DialogButton bCancel = new DialogButton("", this);
	private OpenpayTran openpayTran;
	
	public DlgOriginalPaymentRefOpenpay(Frame parentFrame, OpenpayTran openpayTran)
	{
		// It starts with no title; initDialog sets the real one before the dialog is shown.
		super(parentFrame, "");
		this.openpayTran = openpayTran;
		try
		{
			jbInit();
			pack();
		} catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception
	{
		panelAll.setLayout(gridBagLayout1);
		
		lOriginalPaymentRef.setText("");
		tfOriginalPaymentRef.setText("");
		tfOriginalPaymentRef.setFieldWidth(10);
		tfOriginalPaymentRef.setHorizontalAlignment(SwingConstants.RIGHT);
		
		setOkButton(bOk);
		setCancelButton(bCancel);
		
		getContentPane().add(panelAll);
		
		panelAll.add(lOriginalPaymentRef, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
		panelAll.add(tfOriginalPaymentRef, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 10, 20), 0, 0));
		panelAll.add(bOk, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 20, 10, 20), 0, 0));
		panelAll.add(bCancel, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 20, 10, 20), 0, 0));
		
		// Only the reference field is in the focus cycle.
		setFocusCycleRoot(true);
		Vector<Component> v = new Vector<Component>();
		v.add(tfOriginalPaymentRef);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
	}
	
	public boolean initDialog()
	{
		lOriginalPaymentRef.setText(SP.getRS("openpay_origin_payment_ref"));
		setTitle(SP.getRS("openpay_dlg"));
		pack();
		return super.initDialog();
	}

	public void okDialog()
	{
		if (validateCode())
			super.okDialog();
	}
	
	protected boolean myKeyPressed(KeyEvent k)
	{
		return false;
	}
	
	private boolean validateCode()
	{
		String sOrigPayRef = tfOriginalPaymentRef.getText();
		
		// Blank or whitespace-only text fails here, before any parsing.
		if ((sOrigPayRef == null) || (sOrigPayRef.trim().length() < 1))
		{
			DlgMessage.showMessage(this, SP.getRS("openpay_origin_payment_ref_code_check"));
			return false;
		}
		else
		{
			try
	        {
	            // This only checks the format; the parsed value is dropped and the text as typed
	            // is what gets stored. Leading or trailing spaces fail, as does any value beyond
	            // the long range (more than 19 digits), while a sign such as "-5" passes.
	            Long.parseLong(sOrigPayRef);
	        } 
			catch(NumberFormatException e)
	        { 
				DlgMessage.showMessage(this, SP.getRS("openpay_origin_payment_ref_code_check"));
	            return false; 
	        }
	        
	        try
			{
	        	// Any exception while storing the reference keeps the dialog open, and no message
	        	// is shown.
	        	openpayTran.setOrigStan(sOrigPayRef);
			} catch (Exception e) 
			{
				return false;
			}
		}
		
		return true;
	}
}
