/*
 * Shows a modal dialog for redeeming loyalty value against the current sale. The dialog builds a
 * redemption panel through a factory keyed by the loyalty's index and the gift-mode flag. It seeds
 * the panel with the person, the loyalty info and, for a sales parent, totals read from the sales
 * table. OK keeps the dialog open until the panel validates, then records the result and the
 * chosen gift before disposing. The points and coupon accessors only reach the panel when it is a
 * Capillary panel, and close() lets callers release the panel through try-with-resources.
 */
package jpos;

import java.awt.event.KeyEvent;

import jpos.capillary.CapillaryLoyaltyRedemptionPanel;
import jpos.rewards.GiftSku;

import org.jdom.Element;

public class DlgManualLoyaltyDiscount extends PosDialog implements AutoCloseable{

    private LoyaltyRedemptionPanel detailsPanel;
    private boolean okPressed = false;
    private Element person;
	private AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo;
	private boolean giftMode = false;
	private GiftSku selectedGift = null;

    /**
     * Delegates with gift mode off.
     */
    public DlgManualLoyaltyDiscount(FrSales frame, Element person, AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo ) {
    	this(frame, person, loyaltyInfo, false);
	}

    public DlgManualLoyaltyDiscount(FrSales frame, Element person, AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo, boolean giftMode ) {
        super(frame, SP.getRS("Loading_dots"), true, true );
        frParent = frame;
        this.person = person;
        this.loyaltyInfo = loyaltyInfo;
        this.giftMode = giftMode;
        // Any exception from building the UI is logged and not rethrown, so the dialog is still
        // constructed.
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        setResizable( false );

        // The factory picks the concrete panel from the loyalty index and giftMode, so the calls
        // below go through the base panel type.
        detailsPanel = LoyaltyRedemptionPanel.LoyaltyRedemptionPanelFactory.create(this, loyaltyInfo.getLoyaltyDetails().getLoyalty().getIdx(), giftMode);
        detailsPanel.setPerson(person);
        detailsPanel.setLoyaltyInfo(loyaltyInfo);

        if (frParent instanceof FrSales) {
        	FrSales sales = (FrSales) frParent;
            // The redeemable total is the due amount available for manual loyalty plus the new
            // loyalty amount already held in loyaltyInfo. For example, 40.00 due plus 10.00 gives
            // a total of 50.00.
            detailsPanel.setTransactionTotal(((PaSales) sales.paBody).tblStyles.getDueAvailableForManualLoyalty() +
                loyaltyInfo.getNewLoyaltyAmount());
            detailsPanel.setAccrueSpendTotal(((PaSales) sales.paBody).tblStyles.getDueApplicableForRewardsAccrual());
        }
        // load() runs after every setter so the panel sees the person, loyalty info and totals.
        detailsPanel.load();
        add(detailsPanel);

        pack();
        PosUtils.centreWindow(this);
    }

	public void okDialog() {
		// When validation fails, nothing is recorded and the dialog stays open.
		if (detailsPanel.validateInputs()) {
            okPressed = true;
            // The gift is copied before dispose so getSelectedGift still answers after the dialog
            // closes.
            selectedGift = detailsPanel.getSelectedGift();
            dispose();
		}
	}

	public void cancelDialog() {
        okPressed = false;
        dispose();
	}


    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public double getAmount() {
        return detailsPanel.getAmount();
    }

	public void setAmount(double amount) {
		detailsPanel.setAmount(amount);
	}

	public boolean isOkPressed() {
		return okPressed;
	}

    /**
     * Releases only the panel and does not dispose the window.
     */
    public void close() throws Exception {
		detailsPanel.destroyPanel();
	}

	public GiftSku getSelectedGift() {
		return selectedGift;
	}

	/**
	 * Non-Capillary panels have no points, so they report 0. The setters below do nothing for
	 * them.
	 */
	public double getPoints() {
		if (detailsPanel instanceof CapillaryLoyaltyRedemptionPanel) {
			return ((CapillaryLoyaltyRedemptionPanel)detailsPanel).getPoints();
		}
		return 0d;
	}

	public void setPoints(double points) {
		if (detailsPanel instanceof CapillaryLoyaltyRedemptionPanel) {
			((CapillaryLoyaltyRedemptionPanel)detailsPanel).setPoints(points);
		}
	}

	public double getPointsBalance() {
		if (detailsPanel instanceof CapillaryLoyaltyRedemptionPanel) {
			return ((CapillaryLoyaltyRedemptionPanel)detailsPanel).getPointsBalance();
		}
		return 0d;
	}

	public void setPointsBalance(double points) {
		if (detailsPanel instanceof CapillaryLoyaltyRedemptionPanel) {
			((CapillaryLoyaltyRedemptionPanel)detailsPanel).setPointsBalance(points);
		}
	}

	/**
	 * Returns null when the panel is not a Capillary panel.
	 */
	public String getThirdPartyCouponCode() {
		if (detailsPanel instanceof CapillaryLoyaltyRedemptionPanel) {
			return ((CapillaryLoyaltyRedemptionPanel)detailsPanel).getCouponCode();
		}
		return null;
	}

}
