/*
 * Collects the amount, an optional cash-out and a transaction mode for an electronic card tender,
 * and writes them back into a RetTranP. setRetTranP must run before initDialog: it stores the
 * RetTranP and its PayType and works out which fields and mode buttons are shown, and initDialog
 * then copies the current amount, cash-out and mode into the widgets. okDialog reads the widgets,
 * then rounds and checks them against the pay type limits, which needs the PaymentTM from
 * setPaymentTM for the running total. Only when every check passes does it store the amounts and
 * the chosen mode and hand over to PayDialog.okDialog; any failed check returns early and keeps
 * the dialog open.
 */
package jpos.pay;

import bass.eftpos.TransactionMode;
import bass.eftpos.posnet.PosNetEftpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchToggleButton;

public class TenderEFTValsDlg extends PayDialog {
	private JPanel panel1 = new JPanel();
	private LabelSubHeading lAmt = new LabelSubHeading();
	private DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
	private LabelSubHeading lCashout = new LabelSubHeading();
	private DecimalField dfCashout = new DecimalField(SP.sParams.storeCurrency);
/**
 * The mode toggles are made mutually exclusive only when setRetTranP finds more than one supported
 * mode; otherwise they are never added to this group and toggle independently.
 */
private ButtonGroup group = new ButtonGroup();
private TouchToggleButton bMoto = new TouchToggleButton();
private TouchToggleButton bCard = new TouchToggleButton();
private TouchToggleButton bWallet = new TouchToggleButton();
private TouchToggleButton bQrpay = new TouchToggleButton();
	private DialogButton bOk = new DialogButton("", this);
	private DialogButton bCancel = new DialogButton("", this);
	private GridBagLayout gridBagLayout1 = new GridBagLayout();

	private RetTranP retTranP;
	private PayType payType;
	private PaymentTM paymentTM;
	/**
	 * True when the pay type has a non-null, non-zero maximum cash-out; it controls whether the
	 * cash-out label and field are shown.
	 */
	private boolean cashoutEnabled;
	/**
	 * The mode flags start false and are only ever set to true, in setRetTranP; initDialog uses
	 * them for button visibility.
	 */
	private boolean motoEnabled=false;
	private boolean cardEnabled=false;
	private boolean walletEnabled=false;
	private boolean qrpayEnabled=false;

	public TenderEFTValsDlg(FrSales parentFrame, String title) {
		super(parentFrame, title);
		// If jbInit throws, the error is only logged and construction still completes, possibly
		// with a partial layout.
		try {
			jbInit();
			pack();

		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		lAmt.setText(SP.getRS("enter_eftpos_amount_to_pay"));
		lCashout.setText(SP.getRS("enter_cash_out_amount"));
		setOkButton(bOk);
		setCancelButton(bCancel);
		// Placeholder values; initDialog replaces both from the RetTranP.
		dfAmount.setText("0.00");
		dfCashout.setText("0.00");
		// Each button caption is a resource string looked up by its TransactionMode's name.
		bMoto.setText(SP.getRS(TransactionMode.MOTO.getName()));// moto
		bCard.setText(SP.getRS(TransactionMode.STANDARD.getName()));// normal
		bQrpay.setText(SP.getRS(TransactionMode.QRPAY.getName()));// QRpay
		bWallet.setText(SP.getRS(TransactionMode.WALLET.getName()));// wallet

		getContentPane().add(panel1);

		 // The fields and mode buttons each span both grid columns on rows 0 to 7; OK and Cancel
		 // sit side by side on row 8.
		 panel1.add(lAmt, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(20, 20, 0, 20), 0, 0));
		 panel1.add(dfAmount, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0));
		 panel1.add(lCashout, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(10, 20, 0, 20), 0, 0));
		 panel1.add(dfCashout, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0));
		 panel1.add(bCard, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
		 panel1.add(bMoto, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0));
		 panel1.add(bQrpay, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0));
		 panel1.add(bWallet, new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0));
		 panel1.add(bOk, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		 GridBagConstraints.NONE, new Insets(20, 20, 20, 10), 0, 0));
		 panel1.add(bCancel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
		 GridBagConstraints.NONE, new Insets(20, 10, 20, 20), 0, 0));

		setFocusCycleRoot(true);
		// Focus moves through the inputs and mode buttons in this order; OK and Cancel are not in
		// the list.
		Vector<Component> v = new Vector<Component>();
		v.add(dfAmount);
		v.add(dfCashout);
		v.add(bCard);
		v.add(bMoto);
		v.add(bQrpay);
		v.add(bWallet);

		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
	}

	public void setPaymentTM(PaymentTM pPaymentTM) {
		paymentTM = pPaymentTM;
	}

	/**
	 * Must be called before initDialog and okDialog, which read retTranP, payType and the flags
	 * set here.
	 */
	public void setRetTranP(RetTranP pRetTranP) {
		retTranP = pRetTranP;
		payType = pRetTranP.getPayType();
		// A maxCashout of zero counts as no cash-out allowed, so 0 hides the field while 50 shows
		// it.
		cashoutEnabled = payType.maxCashout.isNotNull() && payType.maxCashout.doubleValue() != 0;
		
		
		List<TransactionMode> supportedTypes = frSales.sParams.eftpos.getSupportedTypes();
		// Each supported MOTO, WALLET or QRPAY mode enables its button; other entries in the list,
		// such as STANDARD, only count toward the size test below.
		for (TransactionMode mode : supportedTypes) {
			if (frSales!=null && mode == TransactionMode.MOTO ){
				motoEnabled = true;
			}
			else if( frSales!=null && mode== TransactionMode.WALLET ){
				walletEnabled = true;
			}
			else if( frSales!=null && mode == TransactionMode.QRPAY ){
				qrpayEnabled = true;
			}
		}
		// The standard card button appears only when the terminal offers a choice: a list of
		// [STANDARD, MOTO] enables it, while a one-entry list leaves it hidden.
		cardEnabled = (supportedTypes.size()>1)? true : false;
		if(cardEnabled){
		group.add(bCard);
		group.add(bMoto);
		group.add(bQrpay);
		group.add(bWallet);
		}
	}

	@Override
	public boolean initDialog() {
		// Cleared first so that a selection left from an earlier showing does not carry over
		// before the defaults below are applied.
		group.clearSelection();
		dfAmount.setText(retTranP.getAmount());
		dfCashout.setText(retTranP.getCashout());
		lCashout.setVisible(cashoutEnabled);
		dfCashout.setVisible(cashoutEnabled);
		bMoto.setVisible(motoEnabled);
		// Pre-selects MOTO only when it is offered and the RetTranP already carries MOTO mode.
		bMoto.setSelected(motoEnabled && retTranP.getEftMode() == TransactionMode.MOTO);
		bCard.setVisible(cardEnabled);
		// The card button starts selected only for a PosNetEftpos terminal; wallet and QRpay are
		// never pre-selected.
		bCard.setSelected(cardEnabled && frSales.sParams.eftpos instanceof PosNetEftpos);
		bWallet.setVisible(walletEnabled);
		bQrpay.setVisible(qrpayEnabled);
		// Re-packs because the visibility changes above alter the preferred size.
		pack();
		return super.initDialog();
	}

	@Override
	public void okDialog() {
		// The amount uses this tender's rounding, while the cash-out uses the cash pay type's
		// rounding.
		double amountRnd = retTranP.getPayType().roundAmt(dfAmount.getDouble());
		double cashoutRnd = PayTypes.cashPayType.roundAmt(dfCashout.getDouble());
		// If rounding changed either value, the rounded figures are shown and the dialog stays
		// open, so the operator confirms them with a second OK; for example, if roundAmt turned
		// 10.03 into 10.05, the field would show 10.05 and the next OK passes this test.
		if (amountRnd != dfAmount.getDouble() || cashoutRnd != dfCashout.getDouble()) {
			dfAmount.setText(amountRnd);
			dfCashout.setText(cashoutRnd);
			return;
		} else if (amountRnd < 0) {
			return;
		} else if (cashoutRnd < 0) {
			return;
		} else if (dfAmount.getDouble() == 0d) {
			return;
		} else if (payType.maxOverridePayment.isNotNull()
		    && PayType.roundDec(amountRnd + paymentTM.getTotalNoChange(payType)) > payType.maxOverridePayment
		        .doubleValue()
		    && !frSales.hasSecurity(11127L, 0)) {
			// Reached when this amount plus what PaymentTM already totals for the pay type exceeds
			// the override limit and the user lacks security 11127; for example, with a limit of
			// 500, 450 already tendered and 60 entered, the total of 510 stops here.
			Object[] objs = {SP.sParams.storeCurrency.formatDetailNoScale(payType.maxOverridePayment.doubleValue()),
			    retTranP.getPayType().code};
			DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("max_payment_noman"), objs), SP.getRS("Stop"),
			    0);
			return;
		} else if (payType.maxPayment.isNotNull()
		    && PayType.roundDec(amountRnd + paymentTM.getTotalNoChange(payType)) > payType.maxPayment.doubleValue()) {
			// Checked after the override limit and with no security bypass; the cash-out is left
			// out of both totals because it is tested on its own against maxCashout.
			Object[] objs = {SP.sParams.storeCurrency.formatDetailNoScale(payType.maxPayment.doubleValue()),
			    retTranP.getPayType().code};
			DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("max_payment_man"), objs), SP.getRS("Stop"),
			    0);
			return;
		} else if (payType.minPayment.isNotNull() && amountRnd < payType.minPayment.doubleValue()) {
			// The minimum applies to this entry alone, not to the running total.
			Object[] objs = {SP.sParams.storeCurrency.formatDetailNoScale(payType.minPayment.doubleValue()),
			    retTranP.getPayType().code};
			DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("min_payment"), objs), SP.getRS("Stop"),
			    0);
			return;
		} else if (payType.maxCashout.isNotNull() && cashoutRnd > payType.maxCashout.doubleValue()) {
			Object[] objs = {SP.sParams.storeCurrency.formatDetailNoScale(payType.maxCashout.doubleValue()),
			    retTranP.getPayType().code};
			DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("max_cashout"), objs), SP.getRS("Stop"),
			    0);
			return;
		} else if (cashoutRnd > 0 && bMoto.isSelected()) {
			DlgMessage.showMessage(this, SP.getRS("MOTO_no_cashout"), SP.getRS("Stop"), 0);
			return;
		}
		// The stored amount includes the cash-out, which is also stored separately: 50.00 with a
		// 20.00 cash-out stores an amount of 70.00 and a cash-out of 20.00.
		retTranP.setAmount(amountRnd + cashoutRnd);
		retTranP.setCashout(cashoutRnd);
		// Precedence is MOTO, then wallet, then QRpay; the card button, or no selection at all,
		// leaves STANDARD.
		TransactionMode mode = TransactionMode.STANDARD;
		if (bMoto.isSelected()) {// MOTO
			mode = TransactionMode.MOTO;
		} else if(bWallet.isSelected()){// wallet
			mode = TransactionMode.WALLET;
		} else if(bQrpay.isSelected()){// QRpay
			mode = TransactionMode.QRPAY;
		}

		retTranP.setEftMode(mode);
		// Runs only after every check has passed and retTranP has been updated.
		super.okDialog();
	}

	/**
	 * This dialog adds no key handling and returns false for every key.
	 */
	@Override
	public boolean myKeyPressed(KeyEvent k) {
		return false;
	}

	/**
	 * Returns the inherited result field.
	 */
	@Override
	public boolean getResult() {
		return result;
	}
}
