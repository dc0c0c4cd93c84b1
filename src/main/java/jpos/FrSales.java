package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jpos.basscom.utils.Utils;
import jpos.coupons.Coupon;
import jpos.coupons.CouponManager;
import jpos.custorder.CurrentOrder;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.custorder.DlgReassignOrderReasons;
import jpos.menu.PosMenuItem;
import jpos.person.PersonDlgProxy;
import jpos.person.PersonUtils;
import jpos.pointspartner.PointsPartnerManager;
import jpos.rewards.Gift;
import jpos.rewards.GiftSku;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsUtils;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;
import jpos.tillbalance.TillBalanceUtils;
import jpos.voucher.VoucherGatewayManager;

import org.jdom.Element;

/**
 * The sales screen. One class serves three screens of the menu:
 * frame 1 (sales, lay-bys, special orders, returns, held sales), frame 10 (debtor sales and
 * invoice payments of account customers) and frame 12 (customer orders).
 *
 * The body (PaSales) holds the product table and takes the payment (PaSales.payment through
 * DoPayments and the payment dialogs); when the payment is tendered the payment dialog completes
 * the transaction through PosFrame.completeTrans(), which calls completeTrans(true) here to write
 * RET_TRANH, the lines and the payments, then printReceipt.
 */
public class FrSales extends PosFrame {

    // ---------------------------------------------------------------------------------------------
    // State of the transaction, used by the body, the foot and the payment dialogs

    /** the loyalty cards attached to the sale */
    public AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();
    /** the rewards / loyalty API of the store (retail rewards, Capillary or Omneo) */
    public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();
    /** the points partners (frequent flyer programmes...) and the membership entered for this sale */
    public PointsPartnerManager pointsPartners = new PointsPartnerManager();

    /** the lay-by / special order loaded is paid in full */
    public boolean lbsoComplete = false;
    /** the lay-by / special order loaded is cancelled */
    public boolean lbsoCancel = false;
    /** the transaction loaded from head office (lay-by, special order, customer order, invoice, docket), or the customer of a debtor sale */
    public Element transRoot = null;
    /**
     * Replaced for each transaction. Saved at completion only for a customer order with a delivery
     * method other than customer pickup.
     */
    public DeliveryInfo deliveryInfo = new DeliveryInfo();
    /**
     * Set on the customer orders screen (frame 12) and for a loaded customer order, null
     * otherwise. The reassign and reprint buttons and the lock depend on it.
     */
    public DespatchInfo despatchInfo = null;
    /** the quantity of the order loaded (0 when nothing is left on it) */
    public int totOrder = 0;
    /** the references chosen in the references dialog (RefsDlg) */
    public String[] refs = null;
    /**
     * Written to RET_TRANH only for lay-bys and special orders (insertHeader).
     */
    public Date nextPayDate = null;
    public Date dueDate = null;
    /** the person attached to the sale (an empty "person" element when none) */
    public Element person = new Element("person");
    public SalesRep salesRep = null;
    /** the currency name of the store that owns the order loaded, when it is not this store's */
    public String ownerCurrency = null;
    /** the amount paid on the order loaded */
    public double totPaidOrder = 0;
    /** the discount reasons the user may choose (F4) */
    public Vector<Discount> discTypes = new Vector<Discount>();
    /** the date the lay-by due date is calculated from */
    public java.util.Date dateCalc = null;
    /** the note types of the debtor customer */
    public Vector<NoteType> custNoteTypes = new Vector<NoteType>();

    private Vector<NoteType> perNoteTypes = new Vector<NoteType>();
    /**
     * Store the transaction was created at. voidTrans sets it to this store; a loaded transaction
     * takes from_widx, or else its owner.
     */
    private long fromWidx = -1;
    /**
     * Owner store of the transaction loaded, -1 when none is loaded.
     */
    private long ownerWidx = -1;
    private boolean recallSale = false;
    private boolean returningSale = false;
    private boolean webOrderUpdate = false;
    private boolean refundFloorToDoorOrder = false;
    private boolean custOrderOnHold = false;
    private boolean completingOrder = false;
    private boolean laybyCancelling = false;
    private boolean personValid = true;
    /**
     * Set only while completeTrans() runs, so a second call in that time writes nothing.
     */
    private boolean bCompleting = false;
    /**
     * Type of the transaction last written, kept for its first print; a reprint uses the current
     * transType.
     */
    private int printTransType = TransTypes.SALE;
    private String filledEmail = "";
    /** how the customer chose to get the receipt of the transaction just completed (PROMPT_FOR_DIGITAL_RECEIPT) */
    private jpos.pay.PayUtils.ReceiptDeliveryMethod receiptDelivery = jpos.pay.PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
    private CouponManager couponManager = new CouponManager();
    private Coupon coupon = null;
    private String couponCode = "";
    /**
     * True only while this screen holds the head office lock of the customer order loaded.
     * releaseOrderLock and an accepted reject clear it.
     */
    private boolean orderLocked = false;
    /**
     * Reservations taken into the sale. Deleting their line drops them, and completing the sale
     * releases the rest.
     */
    private Vector<SkuReservation> reservations = new Vector<SkuReservation>();

    /**
     * Creates the sales screen for frame 1 (sales), 10 (debtor sales) or 12 (customer orders).
     */
    public FrSales(PosMenuController pmenu, StoreParams psParams, int pframeType) {
        // Frame types other than 10 and 12 get the rights and title of the sales screen.
        super(pmenu, null, pframeType, getFrameSecidx(pframeType), psParams, getFrameTitle(pframeType));
        try {
            jbInit();
        } catch (Exception e) {
            // A failed jbInit is only logged and leaves paBody and paFoot null. The null checks in
            // the hooks below cover that screen.
            PosUtils.logError(e);
        }
    }

    public FrSales(PosMenuController pmenu, StoreParams psParams) {
        this(pmenu, psParams, 1);
    }

    private static long getFrameSecidx(int pframeType) {
        switch (pframeType) {
        case 10:
            return Security.DEBTOR_SALE;
        case 12:
            return Security.CUST_ORDERS;
        default:
            return Security.SALES;
        }
    }

    private static String getFrameTitle(int pframeType) {
        switch (pframeType) {
        case 10:
            return SP.getRS("Debtor_Sales");
        case 12:
            return SP.getRS("Customer_Orders");
        default:
            return SP.getRS("Sales");
        }
    }

    private void jbInit() throws Exception {
        // perNoteTypes are keyed to each person attached (setPerson); custNoteTypes belong to the
        // debtor customer.
        NoteType.readNoteTypes(perNoteTypes, 12L, 0L, sParams);
        NoteType.readNoteTypes(custNoteTypes, 3L, 0L, sParams);
        loadDiscTypes();

        paBody = new PaSales(this);
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = new PaSalesFoot(this);
        contentPane.add(paFoot, BorderLayout.SOUTH);
        // Functions, Line Notes (after Notes): the notes of the selected line
        PosMenuItem menuLineNotes = new PosMenuItem(SP.getRS("Line_Notes"));
        menuLineNotes.addActionListener(e -> {
            if (isLoggedIn(true))
                tblStyles().setNotes();
        });
        // Placed right after the Notes item of the Functions menu.
        menuFunc.add(menuLineNotes, menuFunc.getPopupMenu().getComponentIndex(menuNotes) + 1);
        // Puts the screen in the state of a new sale: type, sales rep, editable flags and focus.
        voidTrans(false);
        // Starts with the edit right off: payment, discount, delete, kit, reserve and barcode
        // entry are disabled.
        updateSec(new boolean[] { false, false, false, false });
    }

    /**
     * The discount reasons offered by F4: the active codes of the discount reason group (the group
     * of the wholesale discount 557), without the discounts the program applies itself and without
     * those only loyalty programmes use.
     */
    private void loadDiscTypes() {
        discTypes.clear();
        // The group is the one holding MultiLineDisc.WHOLESALE. The LEFT JOIN keeps codes that
        // have no BLOBTEXT row.
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT R.RCIDX, R.RGIDX, R.CODE, R.NAME, R.LINKIDX, R.\"EXTEND\", B.BLOBTEXT, G.S_NAME, G.L_NAME "
                + "FROM REFGRP G, REFCODE R LEFT JOIN BLOBTEXT B ON R.LINKIDX = B.BLOBIDX "
                + "WHERE G.RGIDX = R.RGIDX AND R.\"ACTIVE\" = 1 "
                + "AND R.RGIDX = (SELECT D.RGIDX FROM REFCODE D WHERE D.RCIDX = ?) "
                + "AND R.RCIDX NOT IN (557, 720, 786, 787, 849) ORDER BY R.NAME", MultiLineDisc.WHOLESALE)) {
            while (sql.next()) {
                String blobText = StringUtils.nullToEmpty(sql.getString(7));
                // A code without blob text is built from its RCIDX alone; the others are built
                // from all the selected columns.
                Discount disc = blobText.length() == 0 ? new Discount(sql.getLong(1), false)
                        : new Discount(sql.getLong(1), sql.getLong(2), sql.getString(3), sql.getString(4), sql.getDouble(5),
                                sql.getString(6), blobText, sql.getString(8), sql.getString(9));
                // The loyalty-only flag comes from the Discount built, so it is filtered here
                // rather than in the SQL.
                if (!disc.getLoyaltyOnly())
                    discTypes.add(disc);
            }
        } catch (SQLException e) {
            // A failed query leaves the list empty or partly filled, so F4 offers fewer reasons.
            PosUtils.logError(e);
        }
    }

    private PaSales paSales() {
        return (PaSales) paBody;
    }

    private PaSalesFoot paSalesFoot() {
        return (PaSalesFoot) paFoot;
    }

    private StyleTable tblStyles() {
        return paSales().tblStyles;
    }

    // ---------------------------------------------------------------------------------------------
    // PosFrame hooks

    public void setFocus() {
        if (paBody == null)
            return;
        // a completed sale is cleared for the next one once the payment dialogs are closed
        if (pendingVoid && !isModalChildVisible()) {
            pendingVoid = false;
            voidTrans(false, false, false);
            return;
        }
        // A debtor sale without a customer starts at the customer field.
        if (frameType == 10 && person.getAttribute("peridx") == null && editable)
            paSales().tfCust.requestFocus();
        else
            paSales().tfBarcode.requestFocus();
    }

    protected void setTransType() {
        switch (frameType) {
        case 10:
            setTransType(TransTypes.DEBTOR_SALE);
            break;
        case 12:
            setTransType(TransTypes.CUST_ORDER);
            break;
        default:
            setTransType(TransTypes.SALE);
        }
    }

    public void setTransType(int ptype) {
        super.setTransType(ptype);
        if (paFoot != null) {
            paSalesFoot().setButtons(ptype);
            setReturnEnabled();
        }
    }

    public void setStatusText(String msg) {
        if (paFoot != null)
            paSalesFoot().statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        if (paFoot != null)
            paSalesFoot().statusBar.setMessage(msg);
    }

    public void resetStatus() {
        if (paFoot != null)
            paSalesFoot().statusBar.reset();
    }

    public boolean isVoid() {
        if (paBody == null)
            return true;
        // An attached person alone makes the screen not void, so voiding then asks first.
        return tblStyles().getRowCount() == 0 && transRoot == null && person.getAttribute("peridx") == null;
    }

    public void delLines() {
        if (!editable || !tblStyles().isEditable())
            return;
        if (TransTypes.isSpecialOrder(transType) && !tblStyles().canEditSpecialOrder())
            return;
        Vector<Object> deleted = paSales().delLines();
        for (Object line : deleted) {
            // The customer display hears about removed product lines only on the sales screen
            // (frame 1).
            if (line instanceof StyleLine && sParams.useDisplayDevice && frameType == 1)
                sParams.displayDevice.productChange(((StyleLine) line).getSkuidx(), ((StyleLine) line).getPrice(), false, tblStyles().getDisc());
        }
        // Walks backwards so removing an entry does not shift the ones still to be checked. A
        // reservation whose line was deleted is no longer released when the sale completes.
        for (int i = reservations.size() - 1; i >= 0; i--) {
            if (deleted.contains(reservations.elementAt(i).getStyleLine()))
                reservations.remove(i);
        }
        setFocus();
    }

    public void refreshImage() {
        tblStyles().RefreshImage();
    }

    public void processLogin() {
        if (isLoggedIn(false)) {
            // The signed-in user becomes the sales rep only when there is no valid rep or nothing
            // has been entered yet. A sale in progress keeps its rep.
            if (!SalesRep.isSalesRepValid(salesRep) || isVoid())
                setSalesRep(new SalesRep(getUser()));
            setReturnEnabled();
        }
    }

    protected void updateSec(boolean[] formSec) {
        // formSec[0] is the edit right; an empty array means no rights.
        boolean canEdit = formSec.length > 0 && formSec[0];
        if (paFoot == null)
            return;
        PaSalesFoot foot = paSalesFoot();
        foot.bPayment.setEnabled(canEdit && editable);
        foot.bDisc.setEnabled(canEdit && editable && frameType != 10);
        foot.bDelete.setEnabled(canEdit && editable);
        // Reset stays available whatever the rights, so the screen can always be cleared.
        foot.bReset.setEnabled(true);
        foot.bKit.setEnabled(canEdit && sParams.kitOrderEntry && hasSecurity(Security.KIT_ENTRY, Security.READ));
        foot.bReserve.setEnabled(canEdit && Settings.isScreenEnabled(11));
        // Reassign only for a customer order loaded from head office (original VHIDX above 0) and
        // created at this store.
        foot.bReassignOrder.setEnabled(canEdit && despatchInfo != null && despatchInfo.getOriginalVhidx() > 0
                && fromWidx == sParams.getStoreIdx());
        // Label reprint only for a loaded customer order that is despatched by the store.
        foot.bReprintLabels.setEnabled(canEdit && despatchInfo != null && despatchInfo.getOriginalVhidx() > 0
                && despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH);
        paSales().tfBarcode.setEnabled(canEdit);
        paSales().tblStyles.setPriceChangeAllowed(canEdit && hasSecurity(Security.OVERRIDE_PRICE, Security.READ));
        setReturnEnabled();
    }

    public void notesSet() {
        boolean hasNotes = false;
        for (Note note : notes) {
            // Only notes on the transaction header (OBJ_RET_TRANH) colour the feedback text.
            if (note.noteType.getTblidx() == NoteType.OBJ_RET_TRANH)
                hasNotes = true;
        }
        paSales().lFeedBack.setForeground(hasNotes ? notesColor : getDefaultColor());
    }

    /**
     * A new lay-by, special order or customer order takes the next order number; a payment on an
     * order or an invoice keeps the order's number; a sale has none.
     */
    protected void setTransnum() {
        // New lay-bys and special orders, and customer orders whose transRoot has no trans_number,
        // are tested first. They take a new number even if the wider tests below would match them
        // too.
        if (transType == TransTypes.LAYBY || transType == TransTypes.SPECIALORDER
                || (transType == TransTypes.CUST_ORDER && XMLUtils.getValue(transRoot, "trans_number").length() == 0)) {
            // Padded to 8 digits, so 1234 becomes "00001234".
            transnum = PosUtils.padZeroes(sParams.getNextTransferNum(getClass().getSimpleName() + ".setTransnum"), 8);
        } else if (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType) || TransTypes.isCustOrder(transType)
                || transType == TransTypes.INVOICEPAYMENT) {
            transnum = XMLUtils.getValue(transRoot, "trans_number");
        } else {
            transnum = null;
        }
    }

    protected void setEditable(boolean peditable) {
        super.setEditable(peditable);
        if (paBody == null)
            return;
        // On debtor sales the lines can be edited only once a customer is attached.
        tblStyles().setEditable(peditable && (frameType != 10 || person.getAttribute("peridx") != null));
        paSales().tfBarcode.setEditable(true);
        paSalesFoot().bPayment.setEnabled(peditable);
        paSalesFoot().bDisc.setEnabled(peditable && frameType != 10);
        paSalesFoot().bDelete.setEnabled(peditable);
    }

    /**
     * The keys of the sales screen; F9 is the payment (the Payment button), not PosFrame's completeTrans.
     */
    protected void this_keyPressed(KeyEvent e) {
        // Plain F9 goes through the Payment button, so it does nothing while that button is
        // disabled. Alt+F9 and Ctrl+F9 go to PosFrame.
        if (e.getKeyCode() == KeyEvent.VK_F9 && !e.isAltDown() && !e.isControlDown()) {
            setLastAction();
            if (isLoggedIn(false))
                paSalesFoot().bPayment.doClick();
            return;
        }
        super.this_keyPressed(e);
    }

    /**
     * Returns true when the key was handled. The Alt keys listed are taken even when the frame
     * type does not use them or the button is hidden.
     */
    public boolean keyPressed(KeyEvent e) {
        PaSalesFoot foot = paSalesFoot();
        if (e.isAltDown()) {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_S:
                clickIfShown(foot.bChangeSalesRep);
                return true;
            case KeyEvent.VK_K:
                clickIfShown(foot.bKit);
                return true;
            case KeyEvent.VK_Z:
                if (frameType == 1)
                    clickIfShown(foot.bReserve);
                return true;
            case KeyEvent.VK_C:
                if (frameType != 10)
                    clickIfShown(foot.bPerson);
                return true;
            case KeyEvent.VK_R:
                if (frameType == 12)
                    clickIfShown(foot.bReassignOrder);
                return true;
            default:
                return false;
            }
        }
        switch (e.getKeyCode()) {
        case KeyEvent.VK_F3:
            foot.bReset.doClick();
            return true;
        case KeyEvent.VK_F4:
            clickIfShown(foot.bDisc);
            return true;
        case KeyEvent.VK_F5:
            if (frameType == 1)
                clickIfShown(foot.bSpecialOrder);
            else if (frameType == 10)
                clickIfShown(foot.bAccountSearch);
            else if (frameType == 12)
                clickIfShown(foot.bCustOrder);
            return true;
        case KeyEvent.VK_F6:
            if (frameType == 1)
                clickIfShown(foot.bCancelLayBy.isVisible() ? foot.bCancelLayBy : foot.bLayBy);
            else if (frameType == 10)
                clickIfShown(foot.bRefresh);
            else if (frameType == 12)
                clickIfShown(foot.bCancelCustOrder);
            return true;
        case KeyEvent.VK_F7:
            if (frameType == 12)
                clickIfShown(foot.bPrintPickList);
            else
                clickIfShown(foot.bReturn);
            return true;
        case KeyEvent.VK_F8:
            if (frameType != 10)
                clickIfShown(foot.bHistory);
            return true;
        default:
            return false;
        }
    }

    private void clickIfShown(javax.swing.AbstractButton button) {
        // isShowing is false for a hidden button and for one in a container not on screen.
        if (button.isShowing() && button.isEnabled())
            button.doClick();
    }

    // ---------------------------------------------------------------------------------------------
    // Voiding

    public void voidTrans(boolean logout) {
        voidTrans(logout, false, true);
    }

    /**
     * Clears the screen for a new transaction.
     *
     * @param logout true when voided by the user (F3 / Reset): only done while signed in
     * @param confirm true to ask first when a transaction is being entered
     * @param releaseRequests true to reverse the loyalty redemptions and coupons requested for the
     *        transaction and release the lock of a customer order
     */
    public void voidTrans(boolean logout, boolean confirm, boolean releaseRequests) {
        // F3 does nothing when no one is signed in.
        if (logout && !isLoggedIn(false))
            return;
        // Asks only when an editable transaction has something to lose; declining keeps
        // everything.
        if (confirm && editable && !isVoid() && !checkExit())
            return;
        // Must run before the fields are reset below: it needs rewardsApiManager, coupon,
        // despatchInfo and orderLocked.
        if (releaseRequests) {
            if (rewardsApiManager != null && rewardsApiManager.hasUncommittedRedemption())
                rewardsApiManager.reverseTransaction();
            if (coupon != null && getUser() != null)
                couponManager.cancel(getUser().getMemidx());
            releaseOrderLock(false);
        }
        super.voidTrans(logout);
        if (paBody == null)
            return;
        PaSales body = paSales();
        body.tblStyles.clear();
        body.tblStyles.setPopulatingRecall(false);
        body.tblStyles.setAllowInvalid(false);
        body.tfBarcode.clear();
        body.tfHeldSales.clear();
        body.tfSecSearch.clear();
        body.lFeedBack.setText("");
        body.lFeedBack.setForeground(getDefaultColor());
        body.lPerson.setText("");
        body.lRewards.setVisible(false);
        body.lGift.setVisible(false);
        body.lCoupons.setVisible(false);
        body.OldLBSOCancFee = null;
        body.crDolChecked = false;
        body.tfOSBalance.setText(0.0);
        body.tfCustOrderNum.setText("");
        if (frameType == 10) {
            body.tfCust.clear();
            body.tfCust.setEnabled(true);
            body.lCustDets.setText("");
        }
        transRoot = null;
        person = new Element("person");
        personValid = true;
        attachedLoyaltyCards.clear();
        // A new rewards manager for each transaction, so no account or redemption carries over.
        rewardsApiManager = RewardsApiFactory.getApiManager();
        pointsPartners.setCurrentPartner((jpos.pointspartner.PointsPartner) null);
        pointsPartners.setMembershipNumber("");
        deliveryInfo = new DeliveryInfo();
        // The customer orders screen always has a DespatchInfo for a new order; the other screens
        // have none.
        despatchInfo = frameType == 12 ? new DespatchInfo() : null;
        lbsoComplete = false;
        lbsoCancel = false;
        totOrder = 0;
        totPaidOrder = 0;
        refs = null;
        nextPayDate = null;
        dueDate = null;
        dateCalc = null;
        ownerCurrency = null;
        fromWidx = sParams.getStoreIdx();
        ownerWidx = -1;
        recallSale = false;
        returningSale = false;
        webOrderUpdate = false;
        refundFloorToDoorOrder = false;
        custOrderOnHold = false;
        completingOrder = false;
        laybyCancelling = false;
        filledEmail = "";
        coupon = null;
        couponCode = "";
        orderLocked = false;
        reservations.clear();
        body.doPayments.setXMLOldRetTranPsNull();
        body.doPayments.setOrderXMLTransDetsNull();
        PaSalesFoot foot = paSalesFoot();
        foot.lCoupon.setText("");
        foot.lOnHold.setVisible(false);
        foot.bHold.setEnabled(true);
        foot.bReserve.setEnabled(true);
        foot.bPerson.setEnabled(true);
        foot.bReassignOrder.setEnabled(false);
        foot.bReprintLabels.setEnabled(false);
        foot.changeAttachPersonButton(false);
        // A new transaction's sales rep is the signed-in user, or none.
        if (isLoggedIn(false))
            setSalesRep(new SalesRep(getUser()));
        else
            setSalesRep(null);
        setTransType();
        tblStyles().showOrHideRefundQtyColumns();
        setEditable(true);
        if (sParams.useDisplayDevice && frameType == 1)
            sParams.displayDevice.displayWelcomeMessage();
        setFocus();
    }

    public boolean checkExit() {
        // Nothing to lose: closing or loading goes ahead without asking.
        if (editable && !isVoid())
            return super.checkExit();
        return true;
    }

    public void dispose() {
        // Closing the screen gives back a head office order lock this screen still holds.
        releaseOrderLock(false);
        super.dispose();
    }

    /**
     * @return true when a modal dialog of this screen is showing (the payment keys are then ignored)
     */
    public boolean isModalChildVisible() {
        for (Window window : getOwnedWindows()) {
            if (window.isVisible() && window instanceof Dialog && ((Dialog) window).isModal())
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Completing the transaction

    /**
     * Checked when the payment is complete, before the transaction is written.
     */
    public boolean validateTrans() {
        // Trading needs the start of day done first.
        if (!TillBalanceUtils.canTrade()) {
            DlgMessage.showMessage(this, SP.getRS("start_of_day_required_before_trading"), SP.getRS("Stop"), 0);
            return false;
        }
        if (!SalesRep.isSalesRepValid(salesRep)) {
            DlgMessage.showMessage(this, SP.getRS("invalid_sales_rep"), SP.getRS("Stop"), 0);
            return false;
        }
        // Debtor sales, lay-bys, special orders and customer orders all need a person attached.
        if ((frameType == 10 || TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType) || TransTypes.isCustOrder(transType))
                && person.getAttribute("peridx") == null) {
            DlgMessage.showMessage(this, SP.getRS("enter_cust"), SP.getRS("no_cust"), 2);
            return false;
        }
        // Commits a cell still being edited, so the typed value is what gets written.
        if (tblStyles().isEditing())
            tblStyles().getCellEditor().stopCellEditing();
        return true;
    }

    /**
     * Called by the payment dialog once the payment is tendered: validates, numbers, writes and
     * prints the transaction (PosFrame.completeTrans). The screen is cleared for the next sale once
     * the payment dialogs are closed (setFocus).
     */
    public boolean completeTrans() {
        // A call made while one is running returns false without writing anything.
        if (bCompleting)
            return false;
        bCompleting = true;
        try {
            boolean completed = super.completeTrans();
            // The screen is not cleared here. setFocus does it once the payment dialogs are
            // closed.
            if (completed)
                pendingVoid = true;
            return completed;
        } finally {
            bCompleting = false;
        }
    }

    private boolean pendingVoid = false;
    /**
     * VHIDX of the sale written for goods picked up from a customer order, 0 when none. It is
     * printed after the order's docket.
     */
    private long custOrderSaleVhidx = 0;

    /**
     * Writes the transaction in one database transaction: the header (RET_TRANH), the lines
     * (RET_TRAND, through the lines' own inserts), the payments (RET_TRANP, through DoPayments and
     * the payment dialog), the delivery details of a customer order, the sale of the goods picked up
     * from a customer order, and the release of the reservations taken into the sale. The header is
     * written as not complete and set complete last.
     *
     * @param pcomplete true to write the payments and complete the header (false holds the sale)
     */
    public boolean completeTrans(boolean pcomplete) {
        PaSales body = paSales();
        boolean written = false;
        // Reset on each call, so a held or failed write prints no pickup sale and the PRINT_ONLY
        // default holds.
        custOrderSaleVhidx = 0;
        receiptDelivery = jpos.pay.PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
        // Held sales (pcomplete false) never ask how the receipt is delivered.
        if (pcomplete && SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_DIGITAL_RECEIPT)) {
            // the e-mail address chosen for the receipt is kept with the transaction (RECEIPT_EMAIL)
            jpos.pay.ReceiptDeliveryMethodDlg dlg = new jpos.pay.ReceiptDeliveryMethodDlg(this, receiptDelivery, true, false,
                    getAttachedPersonEmail(), "", "");
            receiptDelivery = dlg.getDeliveryMethod();
            setFilledEmail(dlg.getEmail());
        }
        // the lines of a sale loaded for returns that were not returned are not sold again
        Map<StyleLine, Double> notReturned = new HashMap<StyleLine, Double>();
        // A sale loaded for returns still holds its original lines. Those not returned are set to
        // quantity 0 so they are not sold again, and the catch below restores them.
        if (returningSale) {
            for (StyleLine line : body.tblStyles.getStyleLines()) {
                if (!line.isNew() && line.getQty() > 0) {
                    notReturned.put(line, line.getQty());
                    line.setQty(0.0);
                }
            }
        }
        try {
            // Everything up to endTrans is one database transaction; any exception rolls it back
            // in the catch.
            PosUtils.startTrans(sParams.conn);
            // Each write takes a new VHIDX, held sales too.
            vhidx = sParams.nextVal("XRET_TRANH");
            // The header is inserted with COMPLETE = 0; the UPDATE below completes it after the
            // lines and payments.
            insertHeader(pcomplete);
            Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
            // Digital vouchers are ordered only on completion, against this VHIDX. The catch
            // cancels those orders if the write fails.
            if (pcomplete)
                for (StyleLine line : body.tblStyles.getNewGatewayVoucherLines())
                    line.orderDigitalVoucher(vhidx);
            // The lines of a held sale are written as SALE whatever the transaction type.
            body.tblStyles.db_insertLines(pcomplete ? transType : TransTypes.SALE);
            if (pcomplete) {
                body.doPayments.setTansNumber(transnum);
                body.doPayments.dbInserts(sParams.conn);
                // Delivery details are saved only for a customer order with a delivery method
                // other than customer pickup.
                if (TransTypes.isCustOrder(transType) && deliveryInfo.getDeliveryMethod() != null
                        && deliveryInfo.getDeliveryOption() != DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP)
                    deliveryInfo.saveToDatabase(vhidx);
                // TAX_LOOKUP records whether the tax service accepted the commit
                // (commitTaxLookup).
                SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET COMPLETE = 1, TAX_LOOKUP = ? WHERE VHIDX = ?",
                        commitTaxLookup() ? 1 : 0, vhidx);
                sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
            }
            // Goods picked up from a customer order become a separate sale. If it is not written,
            // the exception rolls back the order too.
            if (pcomplete && TransTypes.isCustOrder(transType) && body.tblStyles.getPickUpQty() > 0) {
                jpos.custorder.CustomerOrderSale pickup = new jpos.custorder.CustomerOrderSale(this, vhidx,
                        new Vector<Object>(body.tblStyles.model.getData()), sParams.bUsingTaxLookup && !isTaxLookupDisabled(),
                        ownerWidx, null, 0);
                if (!pickup.createSaleTransaction())
                    throw new SQLException("The sale of the goods picked up from order " + transnum + " was not written");
                custOrderSaleVhidx = pickup.getSaleVhidx();
            }
            // Reservations are released only on completion; a held sale keeps them.
            if (pcomplete) {
                for (SkuReservation reservation : reservations)
                    reservation.reverseReservation(getUser().getMemidx(), getUser().getPeridx(), docknum);
            }
            PosUtils.endTrans(sParams.conn);
            written = true;
        } catch (Exception e) {
            // The rollback comes first, then the voucher orders taken for this VHIDX are cancelled
            // and the quantities restored. Returning false leaves the sale on screen.
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            if (pcomplete && !body.tblStyles.getNewGatewayVoucherLines().isEmpty())
                VoucherGatewayManager.getInstance().getGateway().cancelNewOrderRequests(vhidx);
            for (Map.Entry<StyleLine, Double> entry : notReturned.entrySet())
                entry.getKey().setQty(entry.getValue().doubleValue());
            DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("error_saving_transaction"), "\n", e.getMessage()),
                    SP.getRS("Error"), 0);
            return false;
        }
        // Runs after the commit, outside the database transaction.
        if (pcomplete) {
            afterComplete();
        }
        return written;
    }

    /**
     * Confirms what was requested from outside systems for the transaction just written.
     */
    private void afterComplete() {
        // The type written is kept for printReceipt.
        printTransType = transType;
        // The redemption is confirmed against the VHIDX just written.
        if (rewardsApiManager != null && rewardsApiManager.hasUncommittedRedemption())
            rewardsApiManager.commitTransaction(vhidx);
        if (coupon != null)
            couponManager.finalise(vhidx, getUser().getMemidx());
        if (!tblStyles().getNewGatewayVoucherLines().isEmpty())
            VoucherGatewayManager.getInstance().getGateway().finaliseTransaction(vhidx);
        // true tells head office that the order was changed.
        releaseOrderLock(true);
        if (sParams.useDisplayDevice && frameType == 1)
            sParams.displayDevice.ambushNextWelcomeWithAThankyou();
    }

    /**
     * Commits the tax of the lines to the external tax service (AvaTax) when the store uses one.
     *
     * @return true when the tax was committed
     */
    private boolean commitTaxLookup() {
        // Customer orders never commit tax here.
        if (!sParams.bUsingTaxLookup || isTaxLookupDisabled() || TransTypes.isCustOrder(transType))
            return false;
        if ((TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType)) && !lbsoComplete)
            return false; // an order's tax is committed when it is completed
        ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();
        if (taxLookup == null)
            return false;
        Vector<StyleLine> lines = tblStyles().getTaxLookupStyleLines();
        if (lines.isEmpty())
            return false;
        // The document code is "D", the store number and the docket: store "12", docket "00000345"
        // gives "D1200000345". Without a sales rep the user's name is sent.
        if (taxLookup.commitTax("D" + sParams.getStore().getStoreNo() + docknum, lbsoComplete, "",
                salesRep == null ? getUser().getMemName() : salesRep.getName(), lines,
                new TaxLookupPerson(person), new TaxLookupDeliveryInfo(deliveryInfo, despatchInfo), true))
            return true;
        PosUtils.logError(taxLookup.getLastErrorMessage());
        return false;
    }

    private void insertHeader(boolean pcomplete) throws SQLException {
        String[] refIdxs = paSales().doPayments.getRefTblIdxs();
        // 0 when no person is attached; offline persons are negative.
        long peridx = XMLUtils.getLongValue(person, "peridx");
        long origVhidx = transRoot == null ? 0 : XMLUtils.getLongValue(transRoot, "vhidx");
        String reference = paSales().tfCustOrderNum.getText().trim();
        try (PreparedStatement stmt = sParams.conn.prepareStatement(
                "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, FROM_WIDX, TRAND, SALE_DATE, TILL_NUMBER, STAFF_SALE_FLAG, "
                + "CORDER, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, CLIENTIDX, DOCKET_NUMBER, TRANS_NUMBER, "
                + "COMPLETE, ORIG_TRANIDX, DESPATCH_WIDX, LAYBY_CANCEL, POINTS_PARTNER_RCIDX, POINTS_PARTNER_NUM, COUPON_IDX, COUPON_CAMPAIGN_IDX, "
                + "REF1, REF2, REF3, REF4, REF5, REF6, REF7, REF8, REF9, REF10) "
                + "VALUES (?, ?, 1, ?, ?, CURRENT_TIMESTAMP, CURRENT_DATE, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            int i = 1;
            stmt.setLong(i++, vhidx);
            // A held transaction keeps its type only as a customer order, new lay-by or new
            // special order; anything else is held as SALE.
            stmt.setInt(i++, pcomplete ? transType : (TransTypes.isCustOrder(transType) ? transType : heldTransType()));
            stmt.setLong(i++, sParams.getStoreIdx());
            // A fromWidx of 0 or less falls back to this store.
            stmt.setLong(i++, fromWidx > 0 ? fromWidx : sParams.getStoreIdx());
            stmt.setString(i++, sParams.tillnum);
            // An empty order reference is stored as NULL.
            stmt.setString(i++, reference.length() > 0 ? reference : null);
            setLongOrNull(stmt, i++, salesRep == null ? 0 : salesRep.getPeridx());
            setLongOrNull(stmt, i++, salesRep == null ? 0 : salesRep.getMemidx());
            setLongOrNull(stmt, i++, getUser().getPeridx());
            setLongOrNull(stmt, i++, getUser().getMemidx());
            // setObject keeps a negative number; setLongOrNull would turn the offline person -1
            // into NULL.
            stmt.setObject(i++, peridx == 0 ? null : peridx, Types.BIGINT); // offline persons are numbered from -1
            // Held sales get no docket number.
            stmt.setString(i++, pcomplete ? docknum : null);
            stmt.setString(i++, transnum);
            setLongOrNull(stmt, i++, origVhidx);
            // DESPATCH_WIDX is this store only when the order ships from here.
            setLongOrNull(stmt, i++, despatchInfo != null && despatchInfo.getShipFromCurrent() ? sParams.getStoreIdx() : 0);
            stmt.setInt(i++, laybyCancelling || lbsoCancel ? 1 : 0);
            setLongOrNull(stmt, i++, pointsPartners.getCurrentPartner() == null ? 0 : pointsPartners.getCurrentPartner().getPartnerIdx());
            stmt.setString(i++, pointsPartners.getCurrentPartner() == null ? null : pointsPartners.getMembershipNumber());
            setLongOrNull(stmt, i++, coupon == null ? 0 : coupon.getId());
            setLongOrNull(stmt, i++, coupon == null ? 0 : coupon.getCampaignId());
            // All ten REF columns are always bound. Missing entries and the string "null" become
            // NULL.
            for (int r = 0; r < 10; r++) {
                String ref = (refIdxs != null && r < refIdxs.length) ? refIdxs[r] : null;
                setLongOrNull(stmt, i++, ref == null || ref.equals("null") ? 0 : PosUtils.longVal(ref));
            }
            stmt.executeUpdate();
        }
        // the dates of a lay-by / special order, and the e-mail typed for a digital receipt or voucher
        if (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType))
            SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET NEXT_PAY_DATE = ?, DUE_DATE = ? WHERE VHIDX = ?",
                    nextPayDate, dueDate, vhidx);
        // RECEIPT_EMAIL is set only when an address was typed.
        if (filledEmail.length() > 0)
            SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET RECEIPT_EMAIL = ? WHERE VHIDX = ?", filledEmail, vhidx);
    }

    private int heldTransType() {
        // Only a new lay-by or special order keeps its type when held; payments on them are held
        // as SALE.
        if (transType == TransTypes.LAYBY || transType == TransTypes.SPECIALORDER)
            return transType;
        return TransTypes.SALE;
    }

    private static void setLongOrNull(PreparedStatement stmt, int index, long value) throws SQLException {
        // 0 and -1 both mean none and are stored as NULL; for example no coupon gives 0.
        if (value == 0 || value == -1)
            stmt.setNull(index, Types.BIGINT);
        else
            stmt.setLong(index, value);
    }

    /**
     * Prints the docket of the transaction just written (or a copy): the sale, lay-by, special order or
     * customer order docket, the gift docket when asked for in the payment dialog, and the sale of
     * the goods picked up from a customer order.
     */
    public void printReceipt(boolean reprint) {
        // The first print uses the choice made in completeTrans; a reprint asks again.
        jpos.pay.PayUtils.ReceiptDeliveryMethod delivery = reprint ? redeliverReceipt() : receiptDelivery;
        // A cancelled choice (null) or a method without PRINT in its name, such as e-mail only,
        // prints nothing.
        if (delivery == null || !delivery.name().contains("PRINT")) {
            // no paper receipt: the cash drawer still opens for the tenders that need it
            if (!reprint && ReceiptPrinter.Gen.openTillRequired(sParams.conn, vhidx))
                new ReceiptPrinter.OpenCashDrawer(sParams.printerPort, "").start();
            return;
        }
        int type = reprint ? transType : printTransType;
        // On debtor sales transRoot holds the customer, so that is what the docket shows.
        Element docketPerson = (frameType == 10 && transRoot != null) ? transRoot : person;
        Receipt receipt = new Receipt(this, SP.getRS("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
        try {
            if (!receipt.isValidReceipt()) {
                DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("Unable_retrieve"), "\n"), SP.getRS("Error"), 0);
                return;
            }
            // The customer address flag from the payment dialog applies to the first print only.
            if (!reprint)
                receipt.setPrintCustAddr(paSales().doPayments.isPrintingCustAddr());
            if (TransTypes.isLayby(type))
                receipt.PrintLayBy(docketPerson);
            else if (TransTypes.isSpecialOrder(type))
                receipt.PrintSpecialOrder(docketPerson);
            else if (TransTypes.isCustOrder(type))
                receipt.PrintCustOrder(docketPerson);
            else
                receipt.PrintSale(docketPerson);
            // Gift dockets are never printed for lay-bys or special orders, nor on a reprint.
            if (!reprint && !TransTypes.isLayby(type) && !TransTypes.isSpecialOrder(type)
                    && paSales().doPayments.isPrintingGiftDocket())
                receipt.PrintGiftPurchDoc(docketPerson);
        } finally {
            // Closed even when the receipt is invalid or printing throws.
            receipt.close();
        }
        // The pickup sale is printed only the first time, after the order docket.
        if (!reprint && custOrderSaleVhidx > 0) {
            Receipt saleReceipt = new Receipt(this, SP.getRS("Printing_Receipt"), false, sParams.getDocketConnection(), custOrderSaleVhidx, false);
            if (saleReceipt.isValidReceipt())
                saleReceipt.PrintSale(docketPerson);
            saleReceipt.close();
        }
    }

    /**
     * Asks on a reprint, when PROMPT_FOR_DIGITAL_RECEIPT is set, whether the receipt is printed or e-mailed again (to
     * the address kept with the transaction, or one typed now).
     *
     * @return the way chosen, null when cancelled
     */
    private jpos.pay.PayUtils.ReceiptDeliveryMethod redeliverReceipt() {
        if (!SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_DIGITAL_RECEIPT))
            return jpos.pay.PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
        String email = "";
        // A failed lookup leaves the address empty in the dialog.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT RECEIPT_EMAIL FROM RET_TRANH WHERE VHIDX = ?", vhidx)) {
            if (sql.next())
                email = sql.getString(1);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        jpos.pay.ReceiptReDeliveryMethodDlg dlg = new jpos.pay.ReceiptReDeliveryMethodDlg(this,
                jpos.pay.PayUtils.ReceiptDeliveryMethod.PRINT_ONLY, true, true, email, "", "");
        jpos.pay.PayUtils.ReceiptDeliveryMethod delivery = dlg.getDeliveryMethod();
        // The address is saved and queued only when an e-mail method was chosen.
        if (delivery != null && delivery.name().contains("EMAIL")) {
            try {
                SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET RECEIPT_EMAIL = ? WHERE VHIDX = ?", dlg.getEmail(), vhidx);
                sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
        }
        return delivery;
    }

    // ---------------------------------------------------------------------------------------------
    // Showing transactions

    /**
     * Shows a transaction scanned or typed on the sales screen.
     *
     * @param docket the store number followed by the docket number (D barcode), or the invoice number (I barcode)
     * @param invoice true for an invoice of an account customer (debtor sales)
     */
    public boolean populate(String docket, boolean invoice) {
        // A scanned docket is loaded for returns; an invoice is loaded to be paid.
        return populate(docket, invoice, !invoice);
    }

    /**
     * @param docket the store number followed by the docket number, or the invoice number
     * @param invoice true for an invoice of an account customer, to be paid
     * @param forReturn true when the sale is loaded to return its goods
     */
    public boolean populate(String docket, boolean invoice, boolean forReturn) {
        if (editable && !isVoid() && !checkExit())
            return false;
        return loadTrans(docket, invoice, forReturn);
    }

    private boolean loadTrans(String docket, boolean invoice, boolean forReturn) {
        // Loading needs the head office connection.
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
            return false;
        }
        setCursor(StoreParams.waitCursor);
        try {
            Element trans = sParams.OnlineQueryProvider.getOnlineQuery(invoice ? "invoice" : "trans", docket).getXML();
            // A result without vhidx means nothing was found.
            if (trans == null || trans.getAttribute("vhidx") == null) {
                DlgMessage.showMessage(this, SP.getRS("Unable_retrieve_trans"), SP.getRS("Error"), 0);
                return false;
            }
            return populate(trans, invoice, forReturn);
        } finally {
            setCursor(StoreParams.normalCursor);
        }
    }

    /** shows a transaction found with the Search menu or from another screen (already asked whether to lose the sale) */
    public boolean populate(String docket) {
        // The caller already asked about the current sale, so there is no checkExit here.
        return loadTrans(docket, false, true);
    }

    public boolean populate(Element trans) {
        // Only a plain SALE is loaded for returns.
        return populate(trans, false, XMLUtils.getLongValue(trans, "tr_type") == TransTypes.SALE);
    }

    private boolean populate(Element trans, boolean invoice, boolean forReturn) {
        if (!super.populate(trans))
            return false;
        PaSales body = paSales();
        try {
            transRoot = trans;
            // Keeps the loaded type, since setTransType below replaces transType with the payment
            // or update type.
            long trType = transType;
            long widx = XMLUtils.getLongValue(trans, "widx");
            ownerWidx = widx;
            // Without from_widx the owner store counts as the store the order was created at.
            fromWidx = XMLUtils.hasValue(trans, "from_widx") ? XMLUtils.getLongValue(trans, "from_widx") : widx;
            // The currency is kept only for another store's transaction.
            if (widx > 0 && widx != sParams.getStoreIdx() && XMLUtils.hasValue(trans, "currency"))
                ownerCurrency = XMLUtils.getValue(trans, "currency");
            Element transPerson = trans.getChild("person");
            // A clone, so editing the person does not change transRoot.
            if (transPerson != null && transPerson.getAttribute("peridx") != null)
                setPerson((Element) transPerson.clone());
            if (XMLUtils.hasValue(trans, "corder"))
                body.tfCustOrderNum.setText(XMLUtils.getValue(trans, "corder"));
            String storeNo = widx > 0 ? sParams.getStore(widx).getStoreNo() : sParams.getStore().getStoreNo();

            if (TransTypes.isLayby(trType) || TransTypes.isSpecialOrder(trType)) {
                boolean layby = TransTypes.isLayby(trType);
                PosDateFormatter next = new PosDateFormatter(null, 3, 3, 0);
                PosDateFormatter due = new PosDateFormatter(null, 3, 3, 0);
                jpos.pay.PayUtils.getLaybyDates(trans, next, due);
                // Converted to java.sql.Date for the RET_TRANH update.
                nextPayDate = next.getTimestamp() == null ? null : new Date(next.getTimestamp().getTime());
                dueDate = due.getTimestamp() == null ? null : new Date(due.getTimestamp().getTime());
                if (XMLUtils.hasValue(trans, "trand")) {
                    PosDateFormatter start = new PosDateFormatter(null);
                    start.setTimestampInternal(XMLUtils.getValue(trans, "trand"));
                    dateCalc = start.getTimestamp();
                }
                // With no due date in the transaction it is worked out from the start date.
                // dateCalc stays null when trand is missing.
                if (dueDate == null)
                    dueDate = sParams.getLDueDate(dateCalc);
                for (Object sub : trans.getChildren("subtrans")) {
                    // Any subtransaction marked layby_cancel makes the whole order cancelled.
                    if (((Element) sub).getAttribute("layby_cancel") != null)
                        lbsoCancel = true;
                }
                setTransType(layby ? TransTypes.LAYBYPAYMENT : TransTypes.SPECORDPAYMENT);
                // paid before the lines are shown: the outstanding balance is worked out as they are
                totPaidOrder = body.getLBSOPaid(trans.getChildren("payments"));
                if (!body.tblStyles.populate(trans))
                    return false;
                // The old cancellation fee line, which may be null.
                body.OldLBSOCancFee = body.tblStyles.getStyle(layby ? sParams.lbCancFeeSku : sParams.specOrdCancFeeSku);
                // The cast truncates: a quantity of 2.5 gives 2.
                totOrder = (int) body.tblStyles.getQty();
                // Complete when the amount due less the amount paid rounds to 0 or less at 2
                // decimals: due 100.004 and paid 100 gives 0.00. A cancelled order is never
                // complete.
                lbsoComplete = !lbsoCancel && PosUtils.scale(body.tblStyles.getDue() - totPaidOrder, 2) <= 0;
                body.lFeedBack.setText(SP.getRS(layby ? "Layby_" : "SpecialOrder_") + " " + (layby ? "L" : "S") + storeNo + transnum
                        + (lbsoCancel ? " " + SP.getRS("Cancelled") : lbsoComplete ? " " + SP.getRS("Complete") : ""));
                if (lbsoComplete && fromWidx != sParams.getStoreIdx())
                    DlgMessage.showMessage(this, SP.getRS("layby_complete_message"), SP.getRS("layby_complete_title"), 1);
                body.tblStyles.setEditable(!lbsoCancel && !lbsoComplete);
                // super.setEditable and not this class's override, which would reset the table
                // editability set just above. A complete order stays editable for its payment; a
                // cancelled one does not.
                super.setEditable(!lbsoCancel);
            } else if (TransTypes.isCustOrder(trType)) {
                setTransType(TransTypes.CUST_ORDER_UPDATE);
                despatchInfo = new DespatchInfo();
                despatchInfo.setOriginalVhidx(vhidx);
                despatchInfo.setOriginalDocketNumber(storeNo + docknum);
                despatchInfo.setOrderNumber(transnum);
                despatchInfo.setCustomerOrderNumber(XMLUtils.getValue(trans, "corder"));
                despatchInfo.setCustomerName(PersonUtils.getPerName(person));
                despatchInfo.setEmail(PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.EMAIL));
                despatchInfo.setDespatchType(DespatchInfo.DespatchType.mapDespatchType((int) XMLUtils.getLongValue(trans, "despatch_type")));
                despatchInfo.setDateLastModified(XMLUtils.getValue(trans, "last_updated"));
                despatchInfo.setOrderCurrencyCode(XMLUtils.getValue(trans, "currency_code"));
                deliveryInfo.populateFromPerson(person);
                // A web order has a wstidx or the web_order flag.
                webOrderUpdate = XMLUtils.hasValue(trans, "wstidx") || XMLUtils.getBooleanValue(trans, "web_order");
                // A floor-to-door refund has a sordidx and the refund flag.
                refundFloorToDoorOrder = XMLUtils.hasValue(trans, "sordidx") && XMLUtils.getBooleanValue(trans, "refund");
                custOrderOnHold = XMLUtils.getBooleanValue(trans, "on_hold");
                paSalesFoot().lOnHold.setVisible(custOrderOnHold);
                totPaidOrder = body.getLBSOPaid(trans.getChildren("payments"));
                if (!body.tblStyles.populate(trans))
                    return false;
                // totOrder is the quantity still outstanding, not the ordered total.
                totOrder = (int) body.tblStyles.getOutstandingQty();
                body.lFeedBack.setText(SP.getRS("Customer_order_feedback_message_simple", "O" + storeNo + transnum));
                paSalesFoot().bReassignOrder.setEnabled(fromWidx == sParams.getStoreIdx());
                paSalesFoot().bReprintLabels.setEnabled(despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH);
                // An order on hold is shown without a lock. Any other order needs the lock, or the
                // screen is cleared.
                if (!custOrderOnHold && !GetLock()) {
                    voidTrans(false);
                    return false;
                }
            } else if (invoice) {
                setTransType(TransTypes.INVOICEPAYMENT);
                if (!body.tblStyles.populate(trans))
                    return false;
                // Invoice lines are read only; the invoice is only paid.
                body.tblStyles.setEditable(false);
                // With no transaction number, the store and docket number are shown.
                body.lFeedBack.setText(SP.getRS("Invoice_", transnum == null ? storeNo + docknum : transnum));
                if (frameType == 10 && transPerson != null)
                    body.lCustDets.setText(PersonUtils.getPerName(person));
            } else {
                // a completed sale: its goods can be returned (F7) or exchanged
                returningSale = forReturn;
                setTransType(frameType == 10 ? TransTypes.DEBTOR_SALE : TransTypes.SALE);
                if (!body.tblStyles.populate(trans))
                    return false;
                body.tblStyles.showOrHideRefundQtyColumns();
                body.lFeedBack.setText(SP.getRS("Docket_") + " D" + storeNo + docknum);
            }
            addAllLoyaltyCards(false);
            updatePersonDisplayText();
            setReturnEnabled();
            notesSet();
            // An empty beginUpdate/endUpdate pair is used throughout as a refresh of the table
            // (see refreshTransaction).
            body.tblStyles.beginUpdate();
            body.tblStyles.endUpdate();
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            // Any failure clears the screen, releasing the requests and any order lock taken.
            voidTrans(false);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The person attached to the sale

    public Element getPerson() {
        return person;
    }

    public void setPerson(Element pperson) {
        // The field is never null: null gives an empty person.
        person = pperson == null ? new Element("person") : pperson;
        personValid = person.getAttribute("peridx") != null;
        for (NoteType noteType : perNoteTypes) {
            long peridx = XMLUtils.getLongValue(person, "peridx");
            // A negative peridx is an offline person.
            noteType.setKeyIdx(peridx, peridx < 0);
        }
        if (paBody != null) {
            // On debtor sales the lines can be edited only with a customer attached.
            if (frameType == 10)
                tblStyles().setEditable(editable && person.getAttribute("peridx") != null);
            updatePersonDisplayText();
        }
    }

    public void setPerson(Object pperson) {
        setPerson(pperson instanceof Element ? (Element) pperson : null);
    }

    /** @return true when the person of a recalled held sale could be found */
    public boolean isPersonValid() {
        return personValid;
    }

    public boolean isAccountCustomer() {
        return XMLUtils.getLongValue(person, "custidx") > 0;
    }

    public String getAttachedPersonEmail() {
        return PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.EMAIL);
    }

    public String getAttachedPersonFirstname() {
        return PersonUtils.getPerFirstname(person);
    }

    public String getAttachedPersonSurname() {
        return PersonUtils.getPerSurname(person);
    }

    /** the e-mail address typed for a digital voucher or receipt, saved with the transaction */
    public void setFilledEmail(String email) {
        filledEmail = StringUtils.nullToEmpty(email).trim();
    }

    /**
     * Opens the person maintenance to attach a person to the sale (Alt+C, or when a person is
     * needed: lay-by, special order, customer order, returns).
     *
     * @param title the dialog's title, "" for the default
     * @param forReturn true when the person is needed for a return
     */
    public void attachPerson(String title, boolean forReturn) {
        if (!isLoggedIn(true))
            return;
        String dlgTitle = (title == null || title.length() == 0)
                ? SP.getRS(forReturn ? "Return_Person" : "Attach_Person") : title;
        // The dialog edits a clone; the sale's person changes only when attaching is confirmed
        // with a person.
        Element editPerson = (Element) person.clone();
        boolean attached = false;
        try (PersonDlgProxy personDlg = new PersonDlgProxy(this, dlgTitle, editPerson, getSecurity(Security.LOYALTY),
                new boolean[] { false, false, false, false }, XMLUtils.getLongValue(transRoot, "custidx"), person.getAttribute("peridx") != null)) {
            personDlg.setVisible(true);
            attached = personDlg.isAttachRequested();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        if (attached && editPerson.getAttribute("peridx") != null) {
            // The old cards and their loyalty discounts are removed before the new person's cards
            // are added.
            attachedLoyaltyCards.clear();
            tblStyles().removeAllLoyalyDiscounts();
            setPerson(editPerson);
            addAllLoyaltyCards(true);
            tblStyles().beginUpdate();
            tblStyles().endUpdate();
            // A rewards gift is offered after attaching only when the store prompts for persons
            // and uses retail rewards.
            if (sParams.promptForPerson > 0 && RewardsUtils.usingAp21RetailRewards())
                promptForRewardsGift(false);
        }
        setFocus();
    }

    /**
     * Changes the person of a transaction loaded from head office (a lay-by, special order or
     * customer order): the person is changed at head office.
     */
    public void changePersonOnExistingTransaction() {
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
            return;
        }
        long oldPeridx = XMLUtils.getLongValue(person, "peridx");
        Element editPerson = (Element) person.clone();
        boolean attached = false;
        try (PersonDlgProxy personDlg = new PersonDlgProxy(this, SP.getRS("Change_Person"), editPerson, getSecurity(Security.LOYALTY),
                new boolean[] { false, false, false, false }, 0, true, SP.getRS("Change"))) {
            personDlg.setVisible(true);
            attached = personDlg.isAttachRequested();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        long newPeridx = XMLUtils.getLongValue(editPerson, "peridx");
        // Nothing changes when the dialog was cancelled, no person was chosen or the person is the
        // same.
        if (!attached || newPeridx == 0 || newPeridx == oldPeridx)
            return;
        // Sent as "vhidx,peridx,memidx".
        Element result = sParams.OnlineQueryProvider.getOnlineQuery("change_trans_person",
                XMLUtils.getValue(transRoot, "vhidx") + "," + newPeridx + "," + getUser().getMemidx()).getXML();
        if (result == null || XMLUtils.hasValue(result, "error")) {
            DlgMessage.showMessage(this, result == null ? SP.getRS("must_be_online") : XMLUtils.getValue(result, "error"),
                    SP.getRS("Error"), 0);
            return;
        }
        // The person on screen changes only after head office accepted the change.
        setPerson(editPerson);
        if (despatchInfo != null)
            despatchInfo.setCustomerName(PersonUtils.getPerName(person));
    }

    /**
     * Called after a user signed in: asks for the person of the sale when the store asks for the
     * person at the start of each sale (SYSPARAM 593 = 2).
     */
    public void loadAttachPersonDlg() {
        if (frameType == 1 && sParams.promptForPerson == 2 && editable && isVoid())
            attachPerson("", false);
    }

    /**
     * @return the person owning a loyalty card (from head office when online, else from this store),
     *         or an empty person
     */
    public Element getPersonByLoyalty(String cardNo) {
        boolean online = sParams.checkIConn();
        // Online, head office is tried first, then this store; offline, only this store.
        if (sParams.getXML(this, "loyalty", cardNo, online) || (online && sParams.getXML(this, "loyalty", cardNo, false))) {
            if (sParams.root != null && sParams.root.getAttribute("peridx") != null)
                return (Element) sParams.root.clone();
        }
        return new Element("person");
    }

    public void clearAttachedLoyaltyCards() {
        attachedLoyaltyCards.clear();
    }

    /**
     * Attaches a scanned loyalty card and its person to the sale.
     */
    public void addLoyalty(String cardNo, Element cardPerson) {
        // The person is attached even when no card matches the number.
        setPerson(cardPerson);
        for (Object loyalty : cardPerson.getChildren("perloyalty")) {
            Element card = (Element) loyalty;
            // Only the scanned card is attached; card numbers are compared ignoring case.
            if (cardNo.equalsIgnoreCase(XMLUtils.getValue(card, "cardno")))
                attachedLoyaltyCards.addCard(card);
        }
        updatePersonDisplayText();
    }

    /**
     * Attaches all the current loyalty cards of the person.
     *
     * @param showExpired true to tell the user about expired cards
     */
    public void addAllLoyaltyCards(boolean showExpired) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Object loyalty : person.getChildren("perloyalty")) {
            Element card = (Element) loyalty;
            // A card without an expiry never expires. An expiry that cannot be read is treated as
            // current.
            if (XMLUtils.hasValue(card, "expiry")) {
                PosDateFormatter expiry = new PosDateFormatter(null);
                expiry.setTimestampInternal(XMLUtils.getValue(card, "expiry"));
                if (expiry.getTimestamp() != null && expiry.getTimestamp().before(now)) {
                    if (showExpired)
                        DlgMessage.showMessage(this, SP.getRS("Loyalty_card_expired", XMLUtils.getValue(card, "cardno")), SP.getRS("Loyalty"), 1);
                    continue;
                }
            }
            attachedLoyaltyCards.addCard(card);
        }
        // The retail rewards card is added only when the person's rewards account loads.
        if (RewardsUtils.usingAp21RetailRewards() && XMLUtils.getLongValue(person, "peridx") != 0
                && rewardsApiManager.loadAccount(XMLUtils.getLongValue(person, "peridx")))
            attachedLoyaltyCards.addCard(RewardsUtils.RETAIL_REWARDS_CARD, new Reference(RewardsUtils.RETAIL_REWARDS_LOYALTY, true));
        updatePersonDisplayText();
    }

    /**
     * Shows the attached person, the loyalty cards and the rewards, gift and coupon icons.
     */
    public void updatePersonDisplayText() {
        if (paBody == null)
            return;
        PaSales body = paSales();
        if (person.getAttribute("peridx") == null) {
            body.lPerson.setText("");
            body.lRewards.setVisible(false);
            body.lGift.setVisible(false);
            body.lCoupons.setVisible(false);
            paSalesFoot().changeAttachPersonButton(false);
            return;
        }
        StringBuilder text = new StringBuilder(PersonUtils.getPerName(person));
        for (AttachedLoyaltyManager.LoyaltyInfo info : attachedLoyaltyCards.getCards()) {
            if (info.getLoyaltyDetails().getLoyalty() != null)
                text.append(", ").append(info.getLoyaltyDetails().getLoyalty().getName());
        }
        body.lPerson.setText(text.toString());
        body.lRewards.setVisible(attachedLoyaltyCards.getPromptCards().size() > 0);
        body.lGift.setVisible(RewardsUtils.usingAp21RetailRewards() && rewardsApiManager.getAccount() != null
                && rewardsApiManager.getAccount().getAvailableGifts().size() > 0);
        body.lCoupons.setVisible(SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.REDEEM_COUPONS_AT_POS) > 0);
        // The change person button applies only to a transaction loaded from head office that is
        // not a return or a recalled sale.
        paSalesFoot().changeAttachPersonButton(transRoot != null && !returningSale && !recallSale);
        if (frameType == 10)
            body.lCustDets.setText(XMLUtils.getValue(transRoot, "name").length() > 0
                    ? XMLUtils.getValue(transRoot, "name") + " - " + PersonUtils.getPerName(person) : PersonUtils.getPerName(person));
    }

    // ---------------------------------------------------------------------------------------------
    // Loyalty, rewards and coupons

    /**
     * Asks for the amounts of the attached cards whose amount is entered by the user.
     *
     * @param all true to ask for every such card (rewards icon), false for those without an amount yet
     * @param auto true when asked automatically before the payment (SYSPARAM 735)
     */
    public void promptForLoyaltyAmounts(boolean all, boolean auto) {
        if (!isLoggedIn(true) || !editable)
            return;
        boolean changed = false;
        for (AttachedLoyaltyManager.LoyaltyInfo info : attachedLoyaltyCards.getPromptCards()) {
            // Without all, cards that already have an amount are skipped.
            if (!all && info.getNewLoyaltyAmount() != 0)
                continue;
            if (info.getLoyaltyDetails().getManagerOnly() && !hasSecurity(Security.MANAGER_LOYALTY, Security.READ)) {
                // Asked automatically, manager-only cards are skipped without a message.
                if (!auto)
                    DlgMessage.showMessage(this, SP.getRS("cant_apply_manager_loyalty", info.getLoyaltyDetails().getLoyalty().getName()),
                            SP.getRS("Loyalty"), 1);
                continue;
            }
            try (DlgManualLoyaltyDiscount dlg = new DlgManualLoyaltyDiscount(this, person, info)) {
                if (info.getNewLoyaltyAmount() != 0)
                    dlg.setAmount(info.getNewLoyaltyAmount());
                dlg.setVisible(true);
                if (dlg.isOkPressed()) {
                    // A negative amount is stored as 0.
                    info.setNewLoyaltyAmount(Math.max(dlg.getAmount(), 0.0));
                    changed = true;
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
        if (changed) {
            tblStyles().beginUpdate();
            tblStyles().endUpdate();
        }
        setFocus();
    }

    /**
     * Lets the customer choose a rewards gift; the gift's product is added to the sale with a 100%
     * rewards discount.
     *
     * @param prompt true when the user asked for it (gift icon), false when offered after attaching the person
     */
    public void promptForRewardsGift(boolean prompt) {
        if (!isLoggedIn(true) || !editable || !RewardsUtils.usingAp21RetailRewards())
            return;
        // Offered automatically only when the account has more gifts than are already on the sale.
        if (!prompt && (rewardsApiManager.getAccount() == null || rewardsApiManager.getAccount().getAvailableGifts().size()
                <= tblStyles().getGifts().size()))
            return;
        AttachedLoyaltyManager.LoyaltyInfo info = attachedLoyaltyCards.getCard(RewardsUtils.RETAIL_REWARDS_LOYALTY);
        if (info == null)
            return;
        GiftSku giftSku = null;
        try (DlgManualLoyaltyDiscount dlg = new DlgManualLoyaltyDiscount(this, person, info, true)) {
            dlg.setVisible(true);
            if (dlg.isOkPressed())
                giftSku = dlg.getSelectedGift();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        // Cancelled, or the gift has no product.
        if (giftSku == null || giftSku.getSkuidx() <= 0) {
            setFocus();
            return;
        }
        StyleLine giftLine = new StyleLine(giftSku.getSkuidx(), 1.0, sParams);
        if (!giftLine.isValid()) {
            DlgMessage.showMessage(this, SP.getRS("Gift_product_not_found"), SP.getRS("Error"), 0);
            return;
        }
        Gift gift = giftSku.getGift();
        giftLine.setGift(gift);
        tblStyles().beginUpdate();
        try {
            int row = tblStyles().addStyleLine(giftLine);
            // A row of -1 means the line was not added, so no discount is set.
            if (row > -1)
                tblStyles().setDisc(RewardsUtils.RETAIL_REWARDS_DISCOUNT, 100.0, row, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL);
        } finally {
            tblStyles().endUpdate();
        }
        updatePersonDisplayText();
        setFocus();
    }

    /** @return true when the rewards discounts of the returned lines go back to the rewards balance */
    public boolean shouldReturnRewards() {
        return RewardsUtils.usingAp21RetailRewards() && returningSale && person.getAttribute("peridx") != null;
    }

    /**
     * @return the extra properties of the discount engine: the loyalty cards and amounts, and the coupon
     */
    public HashMap<String, String> generatePromoEngineExtraProperties() {
        HashMap<String, String> properties = attachedLoyaltyCards.getPromoEngineProperties();
        if (coupon != null) {
            properties.put("coupon_code", coupon.getCode());
            properties.put("coupon_promo_idx", String.valueOf(coupon.getPromoIdx()));
        }
        return properties;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public String getCouponCode() {
        return couponCode;
    }

    /**
     * Applies a coupon to the sale (or removes it with ""): the coupon is reserved at head office
     * and its promotion is applied by the discount engine.
     */
    public void setCouponCode(String code) {
        code = StringUtils.nullToEmpty(code).trim();
        // Any coupon held is cancelled first, even when the same code is entered again; "" only
        // removes it.
        if (coupon != null) {
            couponManager.cancel(getUser().getMemidx());
            coupon = null;
        }
        couponCode = "";
        if (code.length() > 0) {
            // The redemption is tied to the attached person and the signed-in user.
            if (couponManager.tryRedeemCoupon(code, XMLUtils.getValue(person, "peridx"), getUser().getMemidx())) {
                coupon = couponManager.getCoupon();
                couponCode = code;
            } else {
                DlgMessage.showMessage(this, couponManager.getLastError(), SP.getRS("Coupons_ApplyCouponButton_Text"), 0);
            }
        }
        // The label shows only a code that was accepted.
        paSalesFoot().lCoupon.setText(couponCode);
        tblStyles().beginUpdate();
        tblStyles().endUpdate();
    }

    // ---------------------------------------------------------------------------------------------
    // Kind of transaction

    /** @return true when the sale was recalled from the held sales */
    public boolean isRecallSale() {
        return recallSale;
    }

    /** @return true when a completed sale was loaded to return its goods */
    public boolean isReturningSale() {
        return returningSale;
    }

    /** @return true when the sale both sells and returns goods */
    public boolean isExchange() {
        return tblStyles().isExchange();
    }

    public boolean isCustOrderOnHold() {
        return custOrderOnHold;
    }

    /** @return true when the customer order loaded came from the web store (no products may be added) */
    public boolean isWebOrderUpdate() {
        return webOrderUpdate;
    }

    /** @return true when the customer order loaded is a floor-to-door order being refunded */
    public boolean isRefundFloorToDoorOrder() {
        return refundFloorToDoorOrder;
    }

    /** @return the store the order loaded was created at (this store for a new transaction) */
    public long getFromWidx() {
        return fromWidx;
    }

    public void setFromWidx(long pfromWidx) {
        fromWidx = pfromWidx;
    }

    public void setFromWidx(Object pfromWidx) {
        // Anything that is not a Number is parsed from its text: "17" gives 17.
        fromWidx = pfromWidx instanceof Number ? ((Number) pfromWidx).longValue() : PosUtils.longVal(String.valueOf(pfromWidx));
    }

    /** @return the store that owns the transaction loaded (its WIDX), or -1 */
    public long getOwnerWidx() {
        return ownerWidx;
    }

    /** set by the lay-by / order payment dialogs: the payment completes the order */
    public void setCompletingOrder(boolean pcompleting) {
        completingOrder = pcompleting;
        // Only lay-bys and special orders set lbsoComplete; false always clears it.
        lbsoComplete = pcompleting && (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType));
    }

    public boolean isCompletingOrder() {
        return completingOrder;
    }

    public void setLaybyCancelling(boolean pcancelling) {
        laybyCancelling = pcancelling;
    }

    /**
     * Sets the next payment date of a new lay-by: two weeks from today, at the latest the due date.
     */
    public void setPaymentDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 14);
        Date next = new Date(cal.getTimeInMillis());
        // The due date caps the next payment: a due date 10 days away gives a next payment in 10
        // days, not 14.
        if (dueDate != null && next.after(dueDate))
            next = dueDate;
        nextPayDate = next;
    }

    /**
     * The lay-by dates changed in the order history: kept for the next lay-by payment written.
     */
    public void changeLayByDates(Date pnextPayDate, Date pfinalPayDate) {
        // A null leaves that date as it was.
        if (pnextPayDate != null)
            nextPayDate = pnextPayDate;
        if (pfinalPayDate != null)
            dueDate = pfinalPayDate;
    }

    /** Enables the Return button of a sale with lines. */
    public void setReturnEnabled() {
        if (paFoot == null)
            return;
        // Only sales and debtor sales change the button; other types leave it as it is.
        if (transType == TransTypes.SALE || transType == TransTypes.DEBTOR_SALE)
            paSalesFoot().bReturn.setEnabled(editable && isLoggedIn(false) && tblStyles().getRowCount() > 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Returns

    public boolean checkGiftVoucherLines(int[] rows) {
        return tblStyles().checkTableForGiftVouchers(rows);
    }

    public boolean checkReturnLines(int[] rows) {
        return tblStyles().checkTableForReturns(rows);
    }

    /**
     * Returns the goods of the selected lines (F7): each line asks for its refund reason and
     * becomes a negative quantity. A manager may credit the return to the original sales rep.
     */
    public void returnGoods(int[] rows) {
        if (!editable || !tblStyles().isEditable())
            return;
        SalesRep returnRep = null;
        // The return is credited to the original sales rep only with that right, when the rep is
        // still valid and differs from the current one.
        if (transRoot != null && XMLUtils.hasValue(transRoot, "srepidx") && hasSecurity(Security.CHANGE_ORIG_SALES_REP, Security.READ)) {
            SalesRep original = new SalesRep(XMLUtils.getLongValue(transRoot, "srepidx"), sParams);
            if (SalesRep.isSalesRepValid(original) && !original.equals(salesRep))
                returnRep = original;
        }
        tblStyles().beginUpdate();
        try {
            for (int row : rows) {
                // A row refused by refund stops the rows after it.
                if (!tblStyles().refund(row, this, returnRep))
                    break;
            }
        } finally {
            tblStyles().endUpdate();
        }
        tblStyles().showOrHideRefundQtyColumns();
        setReturnEnabled();
    }

    // ---------------------------------------------------------------------------------------------
    // Held sales

    /**
     * Holds the sale being entered (written with COMPLETE = 0 and no docket), or recalls a held sale
     * when the screen is empty.
     */
    public void HoldRecall() {
        if (!editable)
            return;
        if (tblStyles().isEditing())
            tblStyles().getCellEditor().stopCellEditing();
        if (tblStyles().getRowCount() > 0) {
            // Dockets, returns and types other than new sales, lay-bys, special orders and
            // customer orders cannot be held.
            if (docknum != null || returningSale || (transType != TransTypes.SALE && transType != TransTypes.LAYBY
                    && transType != TransTypes.SPECIALORDER && transType != TransTypes.CUST_ORDER)) {
                DlgMessage.showMessage(this, SP.getRS("cannot_hold_sale"), SP.getRS("Hold_Sale"), 1);
                return;
            }
            // A held sale is written with no transaction number.
            transnum = null;
            if (completeTrans(false)) {
                DlgMessage.showMessage(this, SP.getRS("Sale_held"), SP.getRS("Hold_Sale"), 1);
                // releaseRequests is true: the held sale keeps no redemption, coupon or order
                // lock.
                voidTrans(false, false, true);
            }
        } else {
            recallHeldSale();
        }
    }

    private void recallHeldSale() {
        PaSales body = paSales();
        body.tfHeldSales.clear();
        body.tfHeldSales.doSearch(SP.getRS("Recall_a_held_sale"), this);
        long heldVhidx = body.tfHeldSales.getidx();
        // Nothing was chosen.
        if (heldVhidx <= 0)
            return;
        Element root = new Element("trans");
        long clientidx = 0;
        long srepidx = 0;
        int trType = TransTypes.SALE;
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT TR_TYPE, CLIENTIDX, SREPIDX, CORDER, NOTES1 FROM RET_TRANH WHERE VHIDX = ? AND COMPLETE = 0", heldVhidx)) {
            if (!sql.next()) {
                DlgMessage.showMessage(this, SP.getRS("held_sale_not_found"), SP.getRS("Recall_Sale"), 0);
                return;
            }
            trType = sql.getInt(1);
            clientidx = sql.getLong(2);
            srepidx = sql.getLong(3);
            if (sql.getString(4) != null)
                body.tfCustOrderNum.setText(sql.getString(4));
            root.setAttribute("tr_type", String.valueOf(trType));
        } catch (SQLException e) {
            PosUtils.logError(e);
            return;
        }
        Element styles = new Element("styles");
        root.addContent(styles);
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT LINE_TYPE, SKUIDX, QTY, PRICE, DESCRIP1, DISCOUNT_PER, DISCOUNT_REASIDX, LINE_CODE, PROMOIDX, DESCRIP2 "
                + "FROM RET_TRAND WHERE VHIDX = ? AND \"ACTIVE\" = 1 ORDER BY SEQUENCE_NUMBER, VSHIDX", heldVhidx)) {
            while (sql.next()) {
                int lineType = sql.getInt(1);
                // Types 6 and 7 become discount elements, and 7 also carries the loyalty flag and
                // line code. Any other line needs a SKU or is skipped.
                if (lineType == 6 || lineType == 7) {
                    Element disc = new Element("discount");
                    disc.setAttribute("reasonidx", String.valueOf(sql.getLong(7)));
                    if (lineType == 7) {
                        disc.setAttribute("loyalty", "true");
                        disc.setAttribute("line_code", String.valueOf(sql.getLong(8)));
                    }
                    if (sql.getLong(9) != 0)
                        disc.setAttribute("promoidx", String.valueOf(sql.getLong(9)));
                    if (sql.getString(5) != null)
                        disc.setAttribute("descrip1", sql.getString(5));
                    if (sql.getString(10) != null)
                        disc.setAttribute("descrip2", sql.getString(10));
                    // The element text is the discount percent; for products it is the quantity.
                    disc.setText(String.valueOf(sql.getDouble(6)));
                    styles.addContent(disc);
                } else if (sql.getLong(2) != 0) {
                    Element style = new Element("style");
                    style.setAttribute("skuidx", String.valueOf(sql.getLong(2)));
                    style.setAttribute("price", String.valueOf(sql.getDouble(4)));
                    if (sql.getString(5) != null)
                        style.setAttribute("descrip1", sql.getString(5));
                    style.setText(String.valueOf(sql.getDouble(3)));
                    styles.addContent(style);
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return;
        }
        // voidTrans clears the order reference, so it is saved and put back.
        String reference = body.tfCustOrderNum.getText();
        // Requests are not released while recalling.
        voidTrans(false, false, false);
        body.tfCustOrderNum.setText(reference);
        recallSale = true;
        setTransType(trType);
        body.tblStyles.setPopulatingRecall(true);
        try {
            if (!body.tblStyles.populate(root)) {
                voidTrans(false);
                return;
            }
        } finally {
            // Reset even when populating throws.
            body.tblStyles.setPopulatingRecall(false);
        }
        if (clientidx != 0) {
            try {
                Element heldPerson = XMLLocal.getElement(sParams.conn, "person", String.valueOf(clientidx));
                setPerson(heldPerson);
                // isPersonValid reports a held person that could not be found at this store.
                personValid = heldPerson != null && heldPerson.getAttribute("peridx") != null;
                if (personValid)
                    addAllLoyaltyCards(false);
            } catch (Exception e) {
                PosUtils.logError(e);
                personValid = false;
            }
        }
        if (srepidx > 0)
            setSalesRep(new SalesRep(srepidx, sParams));
        // Passed to deleteTrans once its lines are on screen; holding again writes a new header.
        deleteTrans(Long.valueOf(heldVhidx));
        body.lFeedBack.setText(SP.getRS("Recall_Sale"));
        tblStyles().beginUpdate();
        tblStyles().endUpdate();
        setReturnEnabled();
    }

    // ---------------------------------------------------------------------------------------------
    // Reservations

    /**
     * Reserves the products of the sale for the attached person (Alt+Z): writes a reservation
     * (RET_TRANH type 614, its lines with QTY_AVAIL), prints its dockets and clears the sale.
     */
    public void reserveStk() {
        // Only a plain sale with lines and no docket number can be reserved.
        if (!editable || tblStyles().getRowCount() == 0 || transType != TransTypes.SALE || docknum != null)
            return;
        if (tblStyles().isEditing())
            tblStyles().getCellEditor().stopCellEditing();
        // Returns and gift vouchers cannot be reserved.
        if (tblStyles().hasNegQtys() || tblStyles().checkTableForGiftVouchers()) {
            DlgMessage.showMessage(this, SP.getRS("cannot_reserve_lines"), SP.getRS("Reserve_Stock"), 1);
            return;
        }
        // A person is required; the reservation stops if none is attached.
        if (person.getAttribute("peridx") == null) {
            attachPerson("", false);
            if (person.getAttribute("peridx") == null)
                return;
        }
        // the quantity of each line available now (the rest waits for stock): from head office, or asked when offline
        if (!tblStyles().setStkAvailability())
            return;
        // a reservation is known by its docket number (SkuReservation finds it by both numbers)
        String reservationDocket = PosUtils.padZeroes(sParams.getNextDocketNum(getClass().getSimpleName() + ".reserveStk"), 8);
        // The reservation's number is its docket number, 8 digits.
        String reservationNum = reservationDocket;
        long resVhidx;
        Vector<StyleLine> lines = tblStyles().getStyleLines();
        try {
            PosUtils.startTrans(sParams.conn);
            resVhidx = sParams.nextVal("XRET_TRANH");
            SqlQuery.executeUpdate(sParams.conn,
                    "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, FROM_WIDX, TRANS_NUMBER, TRAND, TILL_NUMBER, STAFF_SALE_FLAG, "
                    + "SREPIDX, MEMBER_GENERATEDIDX, TRANSMEMIDX, TRANSSREPIDX, DOCKET_NUMBER, COMPLETE, CLIENTIDX, SALE_DATE) "
                    + "VALUES (?, ?, 1, ?, ?, ?, CURRENT_TIMESTAMP, ?, 0, ?, ?, ?, ?, ?, 1, ?, CURRENT_DATE)",
                    resVhidx, TransTypes.RESERVATION, sParams.getStoreIdx(), sParams.getStoreIdx(), reservationNum, sParams.tillnum,
                    salesRep.getPeridx(), salesRep.getMemidx(), getUser().getMemidx(), getUser().getPeridx(), reservationDocket,
                    XMLUtils.getLongValue(person, "peridx"));
            Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", resVhidx);
            // Only lines with a positive quantity are reserved.
            for (StyleLine line : lines) {
                if (line.getQty() > 0)
                    line.db_insertline();
            }
            sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(resVhidx));
            PosUtils.endTrans(sParams.conn);
        } catch (Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("error_saving_transaction"), "\n", e.getMessage()), SP.getRS("Error"), 0);
            return;
        }
        // The dockets are printed once, through the reservation of the first positive line.
        for (StyleLine line : lines) {
            if (line.getQty() > 0) {
                SkuReservation reservation = new SkuReservation(reservationNum, line.getSkuidx(), sParams, false);
                reservation.printDockets(this, false);
                break;
            }
        }
        // Clears the sale and releases its requests.
        voidTrans(false, false, true);
    }

    /**
     * Takes a reservation (from the reservations screen) into the sale: its line is added and its
     * person attached; the reservation is released when the sale is completed.
     */
    public boolean addReservation(SkuReservation reservation) {
        if (!isLoggedIn(true) || !editable || (transType != TransTypes.SALE && transType != TransTypes.CUST_ORDER))
            return false;
        // The same reservation and SKU cannot be taken into the sale twice.
        for (SkuReservation taken : reservations) {
            if (taken.getVhidx() == reservation.getVhidx() && taken.getStyleLine().getSkuidx() == reservation.getStyleLine().getSkuidx())
                return false;
        }
        Element resPerson = reservation.getPerson();
        // The reservation's person is attached only when the sale has none.
        if (person.getAttribute("peridx") == null && resPerson != null && resPerson.getAttribute("peridx") != null) {
            setPerson((Element) resPerson.clone());
            addAllLoyaltyCards(false);
        }
        StyleLine line = reservation.getStyleLine();
        // Marked new so it is written as a line of this sale and is not among the not-returned
        // lines of completeTrans.
        line.setNew(true);
        tblStyles().beginUpdate();
        try {
            // If the line cannot be added, the reservation is not kept.
            if (tblStyles().addStyleLine(line) < 0)
                return false;
        } finally {
            tblStyles().endUpdate();
        }
        reservations.add(reservation);
        setReturnEnabled();
        setFocus();
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Sales rep

    private void setSalesRep(SalesRep psalesRep) {
        salesRep = psalesRep;
        if (paBody != null)
            paSales().lSalesRep.setText(salesRep == null ? "" : SP.getRS("Sales_Rep_", salesRep.getName()));
    }

    /**
     * Changes the sales rep of the sale (Alt+S) to one of the store's sales reps.
     */
    public void changeSalesRep() {
        Vector<SalesRep> reps = new Vector<SalesRep>();
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT P.PERIDX FROM PERSON P, MEMBER M WHERE M.MEMIDX = P.MEMIDX AND P.\"ACTIVE\" = 1 AND M.\"ACTIVE\" = 1 "
                + "AND P.RETAIL_REP = 1 " + sParams.sWhseRefSecWherePERSON + " ORDER BY P.FIRSTNAME, P.SURNAME")) {
            while (sql.next())
                reps.add(new SalesRep(sql.getLong(1), sParams));
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        if (reps.isEmpty()) {
            DlgMessage.showMessage(this, SP.getRS("invalid_sales_rep"), SP.getRS("Change_Sales_Rep"), 1);
            return;
        }
        Object chosen = DlgSalesReps.showDialog(this, SP.getRS("Select_Sales_Rep"), SP.getRS("Change_Sales_Rep"), reps.toArray(),
                salesRep != null && reps.contains(salesRep) ? salesRep : reps.firstElement());
        // A cancelled choice leaves the rep unchanged.
        if (chosen instanceof SalesRep)
            setSalesRep((SalesRep) chosen);
    }

    // ---------------------------------------------------------------------------------------------
    // Kits

    /** Adds the products of a kit of the debtor customer, at the customer's prices (Alt+K, debtor sales). */
    public void kitEntryDebtor() {
        if (person.getAttribute("peridx") == null || transRoot == null) {
            DlgMessage.showMessage(this, SP.getRS("enter_cust"), SP.getRS("no_cust"), 2);
            return;
        }
        Kit kit = chooseKit(XMLUtils.getLongValue(transRoot, "custidx"), Kit.KitType.WHOLESALE);
        // A debtor kit must load from head office before anything is added.
        if (kit == null || !kit.loadFromHeadOffice(getUser().getMemidx()))
            return;
        addKit(kit, true);
    }

    /** Adds the products of a kit to a customer order (Alt+K). */
    public void kitEntryCustOrder() {
        Kit kit = chooseKit(XMLUtils.getLongValue(person, "custidx"), Kit.KitType.RETAIL);
        if (kit == null)
            return;
        kit.loadFromDatabase();
        addKit(kit, false);
    }

    private Kit chooseKit(long custidx, Kit.KitType kitType) {
        if (!editable || !hasSecurity(Security.KIT_ENTRY, Security.READ))
            return null;
        Vector<Kit> kits = Kit.loadKitList(this, custidx, kitType);
        if (kits.isEmpty()) {
            DlgMessage.showMessage(this, SP.getRS("no_kits"), SP.getRS("Kit_entry"), 1);
            return null;
        }
        Object[] list = kits.toArray();
        return (Kit) DlgList.showDialog(this, SP.getRS("Select_Kit"), SP.getRS("Kit_entry"), list, list[0]);
    }

    private void addKit(Kit kit, boolean accountPrices) {
        tblStyles().beginUpdate();
        try {
            for (Kit.KitDet det : kit.getKitDets()) {
                int row = tblStyles().addSku(det.skuidx, 1.0, false, false);
                // SKUs that could not be added are skipped; the rest of the kit is still added.
                if (row < 0)
                    continue;
                if (accountPrices) {
                    // Kit prices include tax, which is divided out: price 110 at tax 10 gives 110
                    // / 1.10 = 100.
                    double taxRate = det.tax / 100.0;
                    tblStyles().setPriceDets(det.skuidx, det.price / (1 + taxRate), det.origPrice / (1 + taxRate), det.tax,
                            det.discount, true);
                }
            }
        } finally {
            tblStyles().endUpdate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Searching lay-bys, special orders, customer orders and invoices

    public void secSearch(int trType, String text) {
        secSearch(trType, text, true);
    }

    /**
     * Finds a transaction at head office (F5 / F6 with an empty sale) and shows it.
     *
     * @param trType 240 lay-bys, 243 special orders, 714 customer orders, 556 invoices of debtor sales
     * @param text the text to search for
     * @param pcheckExit true to ask first when a transaction is being entered
     */
    public void secSearch(int trType, String text, boolean pcheckExit) {
        if (pcheckExit && editable && !isVoid() && !checkExit())
            return;
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
            return;
        }
        jpos.searchfields.TransactionSearchField field = paSales().tfSecSearch;
        String title;
        switch (trType) {
        case TransTypes.LAYBY:
            // The cache filter adds the store security clause to the transaction types searched.
            field.setCache(sParams.cacher, sParams.iconn, ORDER_SEARCH_CACHE, "", "", "H.TR_TYPE IN (240, 241, 242)" + sParams.sWhseRefSecWhereRETAIL, false);
            field.setSearchMode(jpos.searchfields.TransactionSearchField.SearchMode.NORMAL);
            title = "- " + SP.getRS("Layby");
            break;
        case TransTypes.SPECIALORDER:
            field.setCache(sParams.cacher, sParams.iconn, ORDER_SEARCH_CACHE, "", "", "H.TR_TYPE IN (243, 244, 245)" + sParams.sWhseRefSecWhereRETAIL, false);
            field.setSearchMode(jpos.searchfields.TransactionSearchField.SearchMode.NORMAL);
            title = "- " + SP.getRS("SpecialOrder");
            break;
        case TransTypes.CUST_ORDER:
            field.setCache(sParams.cacher, sParams.iconn, ORDER_SEARCH_CACHE, "", "", "H.TR_TYPE IN (714, 715)" + sParams.sWhseRefSecWhereRETAIL, false);
            field.setSearchMode(jpos.searchfields.TransactionSearchField.SearchMode.CUSTOMER_ORDERS);
            title = "- " + SP.getRS("Customer_Order");
            break;
        // Debtor invoices keep the cache the field already has.
        default:
            title = "";
        }
        // Cleared before searching; the caller or the check above already asked about the current
        // sale.
        voidTrans(false, false, true);
        field.clear();
        field.setText(text);
        field.doSearch(title, this);
        String code = field.getText().trim();
        // Nothing chosen, or a code too short to use.
        if (field.getidx() <= 0 || code.length() < 2)
            return;
        if (trType == TransTypes.DEBTOR_SALE)
            populate(code.substring(1), true, false);
        else
            populate(code, false, false);
    }

    /** the head office search cache of retail transactions by order number */
    private static final long ORDER_SEARCH_CACHE = 462L;

    // ---------------------------------------------------------------------------------------------
    // Customer orders

    /**
     * @return the order as it is now at head office (to check that it did not change since it was loaded)
     */
    public CurrentOrder GetCurrentOrder() {
        if (despatchInfo == null)
            return new CurrentOrder();
        return despatchInfo.getCurrentOrder();
    }

    /**
     * Locks the customer order loaded at head office, so no other till or system changes it.
     *
     * @return true when this till holds the lock
     */
    public boolean GetLock() {
        // Without a customer order there is nothing to lock.
        if (despatchInfo == null)
            return true;
        DespatchInfo.Lock lock = despatchInfo.getLock(getUser().getMemidx());
        switch (lock.OrderLockStatus) {
        case LOCKED:
            orderLocked = true;
            return true;
        case ALREADY_LOCKED:
            DlgMessage.showMessage(this, SP.getRS("Order_Locked_By", lock.lockedByName, lock.LockedBySystem), SP.getRS("Stop"), 0);
            return false;
        case OFFLINE:
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
            return false;
        default:
            DlgMessage.showMessage(this, lock.Error == null || lock.Error.length() == 0 ? SP.getRS("Order_Lock_Failed") : lock.Error,
                    SP.getRS("Stop"), 0);
            // Other statuses show the error. The user continues only when ErrorDontContinue is
            // false and the error text is empty but not null.
            return !lock.ErrorDontContinue && lock.Error != null && lock.Error.length() == 0;
        }
    }

    private void releaseOrderLock(boolean modified) {
        // Releases only a lock this screen took; true tells head office the order was changed.
        if (orderLocked && despatchInfo != null) {
            despatchInfo.getUnlock(modified);
            orderLocked = false;
        }
    }

    /**
     * Before a floor-to-door order is refunded: the order must still be locked by this till and
     * unchanged at head office since it was loaded.
     */
    public boolean reassignItemsForRefund() {
        if (despatchInfo == null)
            return false;
        // Takes the lock when this screen does not hold it yet.
        if (!orderLocked && !GetLock())
            return false;
        if (despatchInfo.getTransactionModifiedStatus() != DespatchInfo.OrderModifiedStatus.ORDER_NOT_MODIFIED) {
            DlgMessage.showMessage(this, SP.getRS("Order_Modified_Message"), SP.getRS("Order_Modified"), 0);
            return false;
        }
        return true;
    }

    /**
     * Gives the customer order loaded back to head office to be sent from another store (Alt+R).
     */
    public void reassignDespatchLocation() {
        if (despatchInfo == null || despatchInfo.getOriginalVhidx() <= 0)
            return;
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED)) {
            DlgReassignOrderReasons dlg = new DlgReassignOrderReasons(this, tblStyles().getStyleLines(),
                    SP.getRS("Confirm_Reassign_Order"), true, vhidx, getUser());
            dlg.setVisible(true);
        } else if (DlgMessage.showMessage(this, SP.getRS("Reject_cust_order"), SP.getRS("Confirm_Reassign_Order"), 0, 3) == 0) {
            if (rejectCustOrder(vhidx, getUser().getMemidx()))
                voidTrans(false, false, true);
        }
    }

    public boolean rejectCustOrder(long pvhidx, long memidx) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("vhidx", Long.valueOf(pvhidx));
        payload.put("memidx", Long.valueOf(memidx));
        payload.put("widx", Long.valueOf(sParams.getStoreIdx()));
        return rejectCustOrder(payload);
    }

    public boolean rejectCustOrder(long pvhidx, Object memidx) {
        return rejectCustOrder(pvhidx, PosUtils.longVal(String.valueOf(memidx)));
    }

    /**
     * Rejects (gives back to head office) a customer order sent to this store to be packed.
     *
     * @param payload vhidx, memidx, widx, and optionally reason_rcidx, reason_notes and products
     * @return true when head office took the order back
     */
    public boolean rejectCustOrder(Map<String, Object> payload) {
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
            return false;
        }
        Element reject = new Element("reject");
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            // products is never sent as an attribute; null values are left out.
            if (!entry.getKey().equals("products") && entry.getValue() != null)
                reject.setAttribute(entry.getKey(), entry.getValue().toString());
        }
        long rejectVhidx = PosUtils.longVal(String.valueOf(payload.get("vhidx")));
        // Products are listed only when rejecting the order loaded here. Each stock line sends
        // what is not packed yet: 3 ordered, 1 packed gives 2.
        if (payload.containsKey("products") && rejectVhidx == vhidx) {
            for (StyleLine line : tblStyles().getStyleLines()) {
                double outstanding = line.getQty() - line.getPackedQty();
                if (line.getStkFlag() == 1 && outstanding > 0) {
                    Element product = new Element("product");
                    product.setAttribute("skuidx", String.valueOf(line.getSkuidx()));
                    product.setAttribute("qty", String.valueOf(outstanding));
                    reject.addContent(product);
                }
            }
        }
        Element result = sParams.OnlineQueryProvider.getOnlineQuery("corder_reject", XMLUtils.toString(reject)).getXML();
        if (result == null || XMLUtils.hasValue(result, "error")) {
            DlgMessage.showMessage(this, result == null ? SP.getRS("must_be_online") : XMLUtils.getValue(result, "error"),
                    SP.getRS("Error"), 0);
            return false;
        }
        // Head office took the order back, so this screen no longer holds its lock.
        if (rejectVhidx == vhidx)
            orderLocked = false;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Screen

    public void refreshTransaction() {
        tblStyles().beginUpdate();
        tblStyles().endUpdate();
    }
}
