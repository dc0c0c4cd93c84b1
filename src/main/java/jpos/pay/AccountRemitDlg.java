/*
 * A modal dialog for remitting money onto a customer account. It shows the current balance only to
 * users who hold a given permission and reads the amount to remit. It then rounds the amount with
 * the pay type's rules and stores it negated on the transaction. setRetTranP and setCustBalance
 * must both be called before initDialog, which dereferences both fields. okDialog closes with OK
 * for a positive amount, closes as a cancel for zero and keeps the dialog open for rounding
 * changes or negative input.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.DecBuffer;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class AccountRemitDlg extends PayDialog {
	private LabelNormal lBalance = new LabelNormal();
	private TouchTextField dfBalance = new TouchTextField();
	private LabelSubHeading lDesc = new LabelSubHeading();
	private LabelNormal lAmount = new LabelNormal();
	private DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
	private DialogButton bOk = new DialogButton("", this);
	private DialogButton bCancel = new DialogButton("", this);
	private GridBagLayout gridBagLayoutAll = new GridBagLayout();
	private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
	private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
	private RetTranP retTranP;
	/**
	 * Supplied through setCustBalance. It is not created here, so initDialog fails if it was never
	 * set.
	 */
	private DecBuffer custBalance;

	public AccountRemitDlg(final FrSales parentFrame, String title) {
		super(parentFrame, title);
		try {
			jbInit();
			pack();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {
		panelAll.setLayout(gridBagLayoutAll);
		panelFooter.setLayout(gridBagLayoutFooter);
		
		lBalance.setText(SP.getRS("current_account_balance"));
		setAmtFieldProp(dfBalance);
		dfBalance.setDisabledTextColor(Colours.BLACK);
		dfBalance.setEnabled(false);
		dfBalance.setHorizontalAlignment(SwingConstants.RIGHT);

		lDesc.setText(SP.getRS("pay_off_account"));
		lAmount.setText(SP.getRS("enter_amount_to_remit"));
		setAmtFieldProp(dfAmount);
		
		setOkButton(bOk);
		setCancelButton(bCancel);
		dfAmount.setText("");

		getContentPane().add(panelAll);
		panelAll.add(lDesc, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		panelAll.add(lBalance, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
		panelAll.add(dfBalance, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
		panelAll.add(lAmount, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		panelAll.add(dfAmount, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		panelAll.add(panelFooter, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		
		panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
		panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));
		
		this.setFocusCycleRoot(true);
		Vector<Component> v=new Vector<Component>();
		v.add(dfAmount);
		PosFocusTraversalPolicy 	ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);
	}

	public void setRetTranP(RetTranP pRetTranP) {
		retTranP = pRetTranP;
	}
	
	public void setCustBalance(DecBuffer pCustBalance) {
		custBalance = pCustBalance;
	}
	
	public boolean initDialog() {
		dfAmount.setText(retTranP.getAmount());
		// Security right 11149 decides whether the balance row is visible. When it is hidden, or
		// when the balance is null, the field holds the not-available text.
		boolean bShowAccountBalance = frSales.hasSecurity(11149, 0);
		lBalance.setVisible(bShowAccountBalance);
		dfBalance.setVisible(bShowAccountBalance);
		if ((custBalance.isNull() == false) && bShowAccountBalance) {
			dfBalance.setText(SP.sParams.storeCurrency.formatDetailNoScale(custBalance.doubleValue()));
		} else {
			dfBalance.setText(SP.getRS("not_available"));
		}

		return super.initDialog();
	}

	public void okDialog() {
		double amountRnd = retTranP.getPayType().roundAmt(dfAmount.getDouble());
		// When rounding changes the input, the first OK only writes the rounded value back and the
		// dialog stays open. The user confirms the shown value with a second OK.
		if (amountRnd != dfAmount.getDouble()) {
			dfAmount.setText(amountRnd);
		} else {
			// Negative input is refused and reset to zero with the field selected, rather than
			// being turned into a charge to the account.
			if (amountRnd < 0) {
				DlgMessage.showMessage(this, SP.getRS("negative_account_amount"), SP.getRS("Error"), 0);
				dfAmount.setText(0D);
				dfAmount.selectAll();
			} else {
				// The amount is stored negated, so remitting 50.00 records -50.00 on the
				// transaction.
				retTranP.setAmount(-amountRnd);
				// An entry of 0 becomes -0.0, which compares equal to 0, so a zero remittance
				// closes the dialog as a cancel rather than an OK.
				if (retTranP.getAmount() == 0) {
					super.cancelDialog();
				} else {
					super.okDialog();
				}
			}
		}
	}

	public boolean myKeyPressed(KeyEvent k) {
		// Always returns false.
		return false;
	}

	public boolean getResult() {
		return result;
	}

}
