package jpos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jpos.quickreceipts.FrQuickReceipts;
import jpos.stockreceipt.FrStockReceipt;
import jpos.tillbalance.FrTillBalance;
import jpos.tillbalance.TillBalanceUtils.TillBalanceType;
import jpos.transreq.FrTransferRequest;

/**
 * Opens the POS screens by their menu number, keeps one of each open (hidden when another is shown)
 * and knows which screen is in front.
 */
public class PosMenuController {

    /**
     * Built lazily by getInstance from SP.sParams, so the first call must come after StoreParams
     * is loaded.
     */
    private static PosMenuController instance = null;

    /** a screen of the menu */
    private static class MenuFrame {
        final int frameNumber;
        final long secidx;
        final String title;

        MenuFrame(int frameNumber, long secidx, String title) {
            this.frameNumber = frameNumber;
            this.secidx = secidx;
            this.title = title;
        }
    }

    /** frame number -> screen. The frame numbers and security ids are the ones the screens' constructors use. */
    private final Map<Integer, MenuFrame> menuFrames = new TreeMap<>();

    private final StoreParams sParams;
    /**
     * Frame number -> the one screen created for it; the entry is removed when that screen is
     * disposed.
     */
    private final Hashtable<Integer, PosFrame> frames = new Hashtable<>();
    private PosFrame openFrame = null;
    private boolean exiting = false;

    /** the screen opened at start-up and after the end of day (till setting defaultFrame) */
    public int defaultFrame;

    private PosMenuController(StoreParams psParams) {
        sParams = psParams;
        // Screen 1 when the till setting is absent.
        defaultFrame = Settings.getInt("defaultFrame", 1);

        // These numbers must match the cases of createFrame and the values of
        // getFrameForTransType; 1, 10 and 12 are all FrSales, told apart by the number passed in.
        addFrame(1, Security.SALES, SP.getRS("Sales"));
        addFrame(2, Security.TRANSFERS, SP.getRS("Transfer_Out"));
        addFrame(3, Security.TRANSFERS, SP.getRS("Stock_Receipt"));
        addFrame(4, Security.STOCK_ENQUIRY, SP.getRS("Stock_Enquiry"));
        addFrame(5, Security.STOCK_TAKE, SP.getRS("Stock_Take"));
        addFrame(6, Security.TILL_BALANCE, TillBalanceType.TILL_BALANCE.getDisplayValue());
        addFrame(7, Security.EXPENSE_TRANS, SP.getRS("Expenses_Withdrawal"));
        addFrame(8, Security.EXPENSE_TRANS, SP.getRS("Expense_Detail"));
        addFrame(9, Security.TRANSFER_REQUESTS, SP.getRS("Transfer_Requests"));
        addFrame(10, Security.DEBTOR_SALE, SP.getRS("Debtor_Sales"));
        addFrame(11, Security.RESERVATIONS, SP.getRS("Stock_Reservations"));
        addFrame(12, Security.CUST_ORDERS, SP.getRS("Customer_Orders"));
        addFrame(13, Security.QUICK_RECEIPTS, SP.getRS("Quick_Receipts"));
        addFrame(14, Security.TILL_BALANCE, TillBalanceType.START_OF_DAY.getDisplayValue());
        addFrame(15, Security.TILL_BALANCE, TillBalanceType.END_OF_DAY.getDisplayValue());
    }

    private void addFrame(int frameNumber, long secidx, String title) {
        menuFrames.put(frameNumber, new MenuFrame(frameNumber, secidx, title));
    }

    public static synchronized PosMenuController getInstance() {
        if (instance == null)
            instance = new PosMenuController(SP.sParams);
        return instance;
    }

    /** @return the screen in front */
    public PosFrame getOpenFrame() {
        return openFrame;
    }

    /** @return the numbers of the screens of the File menu (those not disabled in the till settings) */
    public List<Integer> getMenuFrames() {
        List<Integer> list = new ArrayList<>();
        // The TreeMap keeps its keys ascending, so the menu lists the screens in number order.
        for (int frameNumber : menuFrames.keySet()) {
            if (Settings.isScreenEnabled(frameNumber))
                list.add(frameNumber);
        }
        return list;
    }

    public String getFrameTitle(int frameNumber) {
        MenuFrame menuFrame = menuFrames.get(frameNumber);
        return menuFrame == null ? "" : menuFrame.title;
    }

    /**
     * Brings a screen to the front, creating it when it is not open yet.
     *
     * @param frameNumber the screen's number, or -1 to exit the program
     * @param signIn true to sign the user in to the screen
     * @param user the user signed in to the screen it is opened from, or null
     * @return the screen, or null when it could not be opened
     */
    public PosFrame openFrame(int frameNumber, boolean signIn, User user) {
        // Also returns null when a screen with an unfinished transaction stops the exit.
        if (frameNumber == PosFrame.EXIT_FRAME) {
            exit();
            return null;
        }
        MenuFrame menuFrame = menuFrames.get(frameNumber);
        if (menuFrame == null || !Settings.isScreenEnabled(frameNumber)) {
            DlgMessage.showMessage(openFrame, SP.getRS("Screen_not_available", String.valueOf(frameNumber)), SP.getRS("Stop"), 0);
            return null;
        }
        // A member index below 0 counts as no user, and the security check is then skipped.
        boolean userSignedIn = user != null && user.getMemidx() > -1;
        if (userSignedIn && !user.hasSecurity(menuFrame.secidx, Security.READ)) {
            DlgMessage.showMessage(openFrame, SP.getRS("no_security"), SP.getRS("Insufficient_security"), -1, 0);
            return null;
        }

        PosFrame frame = frames.get(frameNumber);
        // A screen that was disposed but is still mapped is built again.
        if (frame == null || !frame.isDisplayable()) {
            if (openFrame != null)
                openFrame.setCursor(StoreParams.waitCursor);
            // The finally restores the cursor even when construction throws something createFrame
            // does not catch.
            try {
                frame = createFrame(menuFrame);
            } finally {
                if (openFrame != null)
                    openFrame.setCursor(StoreParams.normalCursor);
            }
            if (frame == null) {
                DlgMessage.showMessage(openFrame, SP.getRS("Screen_not_available", menuFrame.title), SP.getRS("Stop"), 0);
                return null;
            }
            frames.put(frameNumber, frame);
        }

        // The new screen is shown before the previous one is hidden; previous equals frame when
        // the screen in front is asked for again.
        PosFrame previous = openFrame;
        openFrame = frame;
        frame.setVisible(true);
        frame.toFront();
        if (previous != null && previous != frame && previous.isDisplayable())
            previous.setVisible(false);

        // Signs in only when the screen has nobody signed in or has another member; the same
        // member is left as is.
        if (signIn && userSignedIn
                && (!frame.isLoggedIn(false) || frame.getUser().getMemidx() != user.getMemidx())) {
            frame.autoSignIn(user);
        }
        // With nobody signed in, focus goes to the header panel instead.
        if (frame.isLoggedIn(false))
            frame.setFocus();
        else
            frame.paHead.setFocus();
        return frame;
    }

    /**
     * Creates the screen of a frame number.
     */
    private PosFrame createFrame(MenuFrame menuFrame) {
        try {
            switch (menuFrame.frameNumber) {
                case 1: case 10: case 12: return new FrSales(this, sParams, menuFrame.frameNumber);
                case 2: return new FrTransferOut(this, sParams);
                case 3: return new FrStockReceipt(this, sParams);
                case 4: return new FrStkEnquiry(this, sParams);
                case 5: return new FrStkTake(this, sParams);
                case 6: return new FrTillBalance(this, sParams, TillBalanceType.TILL_BALANCE);
                case 7: return new FrWithDrawal(this, sParams);
                case 8: return new FrExpense(this, sParams);
                case 9: return new FrTransferRequest(this, sParams);
                case 11: return new FrReservations(this, sParams);
                case 13: return new FrQuickReceipts(this, sParams);
                case 14: return new FrTillBalance(this, sParams, TillBalanceType.START_OF_DAY);
                case 15: return new FrTillBalance(this, sParams, TillBalanceType.END_OF_DAY);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return null;
    }

    /**
     * Called by a screen that was disposed. When it was the screen in front, another open screen comes
     * to the front, or the program ends when none is left.
     */
    void frameClosed(PosFrame frame) {
        // Removes every mapping to this screen, whichever number it is under.
        frames.values().remove(frame);
        // While exiting, exit() disposes all screens; without this return each dispose would bring
        // another screen forward or call exit() again.
        if (exiting || frame != openFrame)
            return;
        openFrame = null;
        for (PosFrame other : frames.values()) {
            if (other.isDisplayable()) {
                openFrame = other;
                other.setVisible(true);
                other.toFront();
                return;
            }
        }
        exit();
    }

    /**
     * Ends the program, after every screen with a transaction being entered agreed to lose it.
     */
    public void exit() {
        // A copy, because dispose leads to frameClosed, which removes from frames while it would
        // be iterated.
        List<PosFrame> open = new ArrayList<>(frames.values());
        for (PosFrame frame : open) {
            // Only screens with an unfinished, non-void transaction are asked; a hidden one is
            // shown first so the user sees which, and hidden again if the exit is refused, leaving
            // every screen open.
            if (frame.isDisplayable() && frame.editable && !frame.isVoid()) {
                if (frame != openFrame) {
                    frame.setVisible(true);
                    frame.toFront();
                }
                if (!frame.checkExit()) {
                    if (frame != openFrame)
                        frame.setVisible(false);
                    return;
                }
            }
        }
        // Set before disposing so frameClosed returns early.
        exiting = true;
        for (PosFrame frame : open)
            frame.dispose();
        frames.clear();
        openFrame = null;
        System.exit(0);
    }

    /**
     * @return the number of the screen that shows transactions of this type, or 0
     */
    public static int getFrameForTransType(int trType) {
        // Must agree with the numbers in the constructor; 0 means no screen, and screens 4, 13, 14
        // and 15 are never returned.
        switch (trType) {
        case TransTypes.SALE:
        case TransTypes.LAYBY:
        case TransTypes.LAYBYUPDATE:
        case TransTypes.LAYBYPAYMENT:
        case TransTypes.SPECIALORDER:
        case TransTypes.SPECORDUPDATE:
        case TransTypes.SPECORDPAYMENT:
            return 1;
        case TransTypes.TRANSOUT:
        case TransTypes.STKPORETURN:
            return 2;
        case TransTypes.TRANSIN:
        case TransTypes.STKPORECEIPT:
        case TransTypes.DIRECTSTKRECEIPT:
            return 3;
        case TransTypes.STKTAKE:
            return 5;
        case TransTypes.TILL_BALANCE:
            return 6;
        case TransTypes.WITHDRAWAL:
            return 7;
        case TransTypes.EXPENSE:
            return 8;
        case TransTypes.TRANSFER_REQUEST:
            return 9;
        case TransTypes.DEBTOR_SALE:
        case TransTypes.INVOICEPAYMENT:
            return 10;
        case TransTypes.RESERVATION:
            return 11;
        case TransTypes.CUST_ORDER:
        case TransTypes.CUST_ORDER_UPDATE:
            return 12;
        default:
            return 0;
        }
    }

    /**
     * Shows a transaction in the screen for its type.
     *
     * @param from the screen asking
     * @param trType the transaction type
     * @param docket the store number followed by the docket number
     * @return true when the transaction is shown
     */
    public boolean populate(PosFrame from, int trType, String docket) {
        int frameNumber = getFrameForTransType(trType);
        if (frameNumber == 0) {
            DlgMessage.showMessage(from, SP.getRS("Screen_not_available", String.valueOf(trType)), SP.getRS("Stop"), 0);
            return false;
        }
        // The asking screen is reused when it is already the right one; otherwise the target is
        // opened with the asking screen's user signed in.
        PosFrame frame = (from != null && from.frameType == frameNumber && from.isDisplayable()) ? from
                : openFrame(frameNumber, true, from == null ? null : from.getUser());
        // openFrame gives null when the screen is disabled, the user lacks security or
        // construction fails.
        if (frame == null || frame.frameType != frameNumber)
            return false;
        // The target screen's own unfinished transaction is dropped only if the user agrees.
        if (frame.editable && !frame.isVoid() && !frame.checkExit())
            return false;
        frame.setCursor(StoreParams.waitCursor);
        try {
            return frame.populate(docket);
        } finally {
            frame.setCursor(StoreParams.normalCursor);
        }
    }

    /**
     * Takes a reservation into a sale on the sales screen.
     *
     * @return true when the sales screen took it
     */
    public boolean addReservation(FrReservations from, SkuReservation reservation) {
        // Screen 1 is the sales screen; the reservation screen's user is signed in to it.
        PosFrame sales = openFrame(1, true, from.getUser());
        if (sales == null || sales.frameType != 1)
            return false;
        return sales.addReservation(reservation);
    }
}
