/*
 * Prompts for a single tender amount for a RetTranP's pay type and, once the amount passes the
 * rounding and limit checks, stores it back into the RetTranP. setRetTranP supplies the RetTranP
 * and caches its PayType, and must come before initDialog, which loads the current amount and
 * builds the prompt from the pay type code. setPaymentTM must come before okDialog, which needs
 * the running total for the pay type. A failed check returns without closing, and only an accepted
 * entry reaches PayDialog.okDialog.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

public class TenderValDlg extends PayDialog {
    private LabelSubHeading lAmount = new LabelSubHeading();
    private DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
    private DialogButton bOk = new DialogButton("", this);
    private DialogButton bCancel = new DialogButton("", this);
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    
    private RetTranP retTranP;
    private PaymentTM paymentTM;
    private PayType payType;

	public TenderValDlg(FrSales parentFrame, String title) {
		super(parentFrame, title);
		try {
			jbInit();
			pack();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {
		// Lays out into the panelAll container inherited from PayDialog rather than a local panel.
		panelAll.setLayout(gridBagLayout1);
        // Left empty here; initDialog sets the prompt and the amount.
        lAmount.setText("");
        setOkButton(bOk);
        setCancelButton(bCancel);
        dfAmount.setText("");

        getContentPane().add(panelAll);
        panelAll.add(lAmount, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 20, 10, 20), 0, 0));
        // An ipadx of 100 widens the amount field beyond its preferred size.
        panelAll.add(dfAmount, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 100, 0));
        panelAll.add(bOk, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 20, 10), 0, 0));
        panelAll.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 20, 20), 0, 0));

        setFocusCycleRoot(true);
		// Only the amount field takes part in focus traversal.
		Vector<Component> v=new Vector<>();
		v.add(dfAmount);
		PosFocusTraversalPolicy ftp=new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
	}

    public void setPaymentTM(PaymentTM pPaymentTM)
    {
        paymentTM = pPaymentTM;
    }

    public void setRetTranP(RetTranP pRetTranP)
    {
        retTranP = pRetTranP;
        payType = pRetTranP.getPayType();
    }

	@Override
	public boolean initDialog() {
		dfAmount.setText(retTranP.getAmount());
		// The pay type code is the first MessageFormat argument of the prompt text.
		Object objs[] = {retTranP.getPayType().code};
		lAmount.setText( MessageFormat.format( SP.getRS("enter_amt_to_pay"), objs ));
		pack();
		return super.initDialog();
	}

	@Override
	public void okDialog() {
        // Refused before any rounding or limit check, so an oversized entry never reaches
        // roundAmt.
        if (dfAmount.getDouble() > 9.9999999999E10){
            DlgMessage.showMessage(this, SP.getRS("amount_too_large"), SP.getRS("Stop"),
                    0);
            return;
        }
        double amountRnd = payType.roundAmt(dfAmount.getDouble());

        // A changed rounding result is written back and the dialog stays open for a second OK; an
        // entry that rounding leaves unchanged passes on.
        if (amountRnd != dfAmount.getDouble()){
            dfAmount.setText(amountRnd);
            return;
        }else if (amountRnd < 0d){
            return;
        }else if (dfAmount.getDouble() == 0){
            return;
        }else if (payType.maxOverridePayment.isNotNull() && PayType.roundDec(amountRnd + paymentTM.getTotalNoChange(payType))
                > payType.maxOverridePayment.doubleValue() && !frSales.hasSecurity(11127L, 0)){
            // The limit figures are formatted with currFormat here, whereas the EFT dialog uses
            // the store currency's formatDetailNoScale.
            Object[] objs = {
                SP.sParams.currFormat.format(payType.maxOverridePayment.doubleValue()),
                retTranP.getPayType().code};
            DlgMessage.showMessage(this, MessageFormat.format( SP.getRS("max_payment_noman"), objs ), SP.getRS("Stop"),
                    0);
            return;
		}else if (payType.maxPayment.isNotNull()
				&& PayType.roundDec(amountRnd + paymentTM.getTotalNoChange(payType)) > payType.maxPayment.doubleValue()){
			// A hard maximum on this amount plus the running total for the pay type, checked after
			// the override limit and with no security bypass; with a maximum of 200 and 150
			// already tendered, entering 60 gives 210 and stops here.
			Object objs[] = {
					SP.sParams.currFormat.format(payType.maxPayment.doubleValue()),
					retTranP.getPayType().code };
			DlgMessage.showMessage(this, MessageFormat.format( SP.getRS( "max_payment_man"), objs ), SP.getRS("Stop"),
					0);
			return;
		}else if (payType.minPayment.isNotNull() && amountRnd < payType.minPayment.doubleValue()){
            // The minimum compares this single entry, not the running total.
            Object[] objs = {
                SP.sParams.currFormat.format(payType.minPayment.doubleValue()),
                retTranP.getPayType().code};
            DlgMessage.showMessage(this, MessageFormat.format( SP.getRS("min_payment"), objs ), SP.getRS("Stop"),
                    0);
            return;
        }
        // Only the rounded amount is stored; this dialog has no cash-out or mode.
        retTranP.setAmount(amountRnd);

        super.okDialog();
	}

	@Override
	public boolean myKeyPressed(KeyEvent k) {
		return false;
	}

	@Override
	public boolean getResult() {
		return result;
	}
}
