/*
 * A modal dialog that asks for the amount to pay on a customer account. It rounds the amount with
 * the pay type's rules, caps it at a maximum, stores it on the transaction and then runs a credit
 * check before closing. setRetTranP, and normally setMaxAmt, must be called before initDialog and
 * okDialog, because both read those fields. The static creditCheck first tries an online customer
 * lookup, which it stores in the shared SP.sParams.root. If that lookup returns nothing, it falls
 * back to an offline authorisation dialog.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingConstants;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.DlgOfflineCredCheck;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.DecBuffer;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class AccountPaymentDlg extends PayDialog {
	private LabelNormal lBalance = new LabelNormal();
	private TouchTextField dfBalance = new TouchTextField(); 
	private LabelSubHeading lAmount = new LabelSubHeading();
	private DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
	private DialogButton bOk = new DialogButton("", this);
	private DialogButton bCancel = new DialogButton("", this);
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private RetTranP retTranP;
	/**
	 * The upper limit that okDialog enforces. It stays 0 unless setMaxAmt is called, and in that
	 * case every positive rounded amount is refused.
	 */
	private double maxAmount;

	public AccountPaymentDlg(final FrSales parentFrame, String title) {
		super(parentFrame, title);
		try {
			jbInit();
			pack();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {
		panelAll.setLayout(gridBagLayout1);
		lBalance.setText(SP.getRS("current_account_balance"));
		dfBalance.setDisabledTextColor(Colours.BLACK);
		dfBalance.setEnabled(false);
		dfBalance.setHorizontalAlignment(SwingConstants.RIGHT);
		dfBalance.setFieldWidth(137);
		
		lAmount.setText(SP.getRS("enter_amount_to_pay"));
		dfAmount.setFieldWidth(137);
		setOkButton(bOk);
		setCancelButton(bCancel);
		dfAmount.setText("");

		getContentPane().add(panelAll);
		panelAll.add(lBalance, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
		panelAll.add(dfBalance, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
		panelAll.add(lAmount, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 20), 0, 0));
		panelAll.add(dfAmount, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		panelAll.add(bOk, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
		panelAll.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));

		this.setFocusCycleRoot(true);
		Vector<Component> v=new Vector<Component>();
		v.add(dfAmount);
		PosFocusTraversalPolicy 	ftp = new PosFocusTraversalPolicy(v);
		
		this.setFocusTraversalPolicy(ftp);
	}

	
	public void setRetTranP(RetTranP pRetTranP) {
		retTranP = pRetTranP;
	}
	
	
	public void setMaxAmt(double pMaxAmount) {
		maxAmount = pMaxAmount;
	}
	
	
	public boolean initDialog() {
		// retTranP must already be set; the amount field starts from the transaction's current
		// amount.
		dfAmount.setText(retTranP.getAmount());
		
		Object [] objs = {retTranP.getPayType().code};
		lAmount.setText(MessageFormat.format(SP.getRS("enter_amt_to_pay"), objs));

		DecBuffer custBalance = PayUtils.getBalance(this, frSales);
		// bShowAccountBalance is fixed at false, so the balance row stays hidden and the field
		// always gets the not-available text, even though the balance was fetched.
		boolean bShowAccountBalance = false;
		lBalance.setVisible(bShowAccountBalance);
		dfBalance.setVisible(bShowAccountBalance);

		if ((custBalance.isNull() == false) && bShowAccountBalance) {
			dfBalance.setText(SP.sParams.storeCurrency.formatDetailNoScale(custBalance.doubleValue()));
		} else {
			dfBalance.setText(SP.getRS("not_available"));
		}

		// Packs again because the label text and the visibility of the balance row changed after
		// the constructor's pack.
		pack();
		return super.initDialog();
	}

	public void okDialog() {
		double amountRnd = retTranP.getPayType().roundAmt(dfAmount.getDouble());
		// When rounding changes the input, the first OK only puts the rounded value back into the
		// field and the dialog stays open. For example, if roundAmt turns 10.02 into 10.00, the
		// field shows 10.00 and a second OK is needed.
		if (amountRnd != dfAmount.getDouble()) {
			dfAmount.setText(amountRnd);
		} else if (amountRnd > maxAmount) {
			DlgMessage.showMessage(this, SP.getRS("max_account_amount"), SP.getRS("Error"), 0);
			dfAmount.setText(maxAmount);
			dfAmount.selectAll();
		} else {
			// The amount is written to the transaction before the credit check, because
			// creditCheck reads it from retTranP. If the check fails, the dialog stays open with
			// that amount already stored.
			retTranP.setAmount(amountRnd);
			if (creditCheck(this, frSales, retTranP) ) {
				super.okDialog();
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


	/**
	 * Returns true only when the online credit check passes or an offline authoriser is entered. A
	 * person with no custidx attribute is always refused, without any lookup.
	 */
	public static boolean creditCheck(JDialog dlgParent, FrSales frSales, RetTranP retTranP) {
		boolean bRetVal = false;
		Element person = frSales.getPerson();
		if (person.getAttribute("custidx") != null) {
			// The reply overwrites the shared SP.sParams.root. getXML() uses showDialogs true, so
			// errors in the reply may pop up a message.
			SP.sParams.root=SP.sParams.OnlineQueryProvider.getOnlineQuery("cust", person.getAttribute("custidx").getValue()).getXML();
			if (SP.sParams.root == null) { // no online result, fall back to offline check
				StringBuffer sbResult = new StringBuffer();
				DlgOfflineCredCheck dlgOffline = new DlgOfflineCredCheck(frSales, dlgParent, SP.getRS("offline_credit_check"), true, sbResult);
				dlgOffline.setVisible(true);
				// The offline dialog leaves either the literal <CANCEL> or the authoriser text in
				// sbResult. Anything else, including empty text, counts as authorised and is
				// recorded on the transaction.
				if (sbResult.toString().equals("<CANCEL>")) {
					bRetVal = false;
				} else {
					retTranP.setAuthorisedBy(sbResult.toString());
					bRetVal = true;
				}
			} else {
				// The checker gets its own copy of the element, not the shared root itself.
				Element cust = (Element) SP.sParams.root.clone();
				// A reply without custidx means no customer details came back, so the payment is
				// refused with a message.
				if (cust.getAttribute("custidx") == null) {
					DlgMessage.showMessage(dlgParent, SP.getRS("no_cust_dets"), SP.getRS("Error"), 0);
					bRetVal = false;
				} else {
					if ( ((PaSales)frSales.paBody).creditCheck(dlgParent, cust, false, false, true, retTranP.getAmount()) == true) {
						bRetVal = true;
					} else {
						bRetVal = false;
					}
				}
			}
		} else {
			bRetVal = false;
		}
		return bRetVal;
	}

}
