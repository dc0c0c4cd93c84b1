package jpos;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import ReceiptPrinter.Receipt;
import jpos.capillary.CapillaryCustomer;
import jpos.labelprinting.BulkLabelPrintDlg;
import jpos.labelprinting.ILabelDialog;
import jpos.labelprinting.LabelDialogType;
import jpos.labelprinting.LabelPrintingDlg;
import jpos.labelprinting.ScanLabelPrintDlg;
import jpos.menu.PosMenuItem;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.rewards.RewardsUtils;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupFactory;
import jpos.ui.Colours;
import jpos.ui.Fonts;
import jpos.voucher.BaseAdapter;
import jpos.voucher.CreditNoteBalanceAdapter;
import jpos.voucher.DlgVoucherIssue;
import jpos.voucher.VoucherBalanceAdapter;

import org.jdom.Element;

/**
 * The base of every POS screen (Fr* classes). It holds the heading panel with the signed in user
 * (paHead), the screen's body and foot panels that the sub class builds, the menu bar (File to switch
 * screens, Functions, Help), the user of the screen, and the life of one transaction:
 * voidTrans - validateTrans - completeTrans - printReceipt, with its notes and locks.
 */
public abstract class PosFrame extends JFrame implements KeyEventDispatcher {

    /** frame number of the File menu item that exits the program */
    public static final int EXIT_FRAME = -1;

    public PosMenuController menu;
    public StoreParams sParams;

    public JPanel contentPane;
    public PaHead paHead;
    public JPanel paBody;
    public JPanel paFoot;

    public JMenuBar menuBar = new JMenuBar();
    public JMenu menuFile = new JMenu();
    public JMenu menuFunc = new JMenu();
    public JMenu menuHelp = new JMenu();
    public PosMenuItem menuNotes = new PosMenuItem();
    public PosMenuItem menuSearch = new PosMenuItem();
    public PosMenuItem menuSearchAll = new PosMenuItem();
    public PosMenuItem menuReprint = new PosMenuItem();
    public PosMenuItem menuImage = new PosMenuItem();
    public PosMenuItem menuClockOffAll = new PosMenuItem();
    public PosMenuItem menuHelpContents = new PosMenuItem();
    public PosMenuItem menuAbout = new PosMenuItem();
    private PosMenuItem menuClockOff = null;

    /** the screen's number in the menu (1 sales, 2 transfer out, ... see PosMenuController) */
    public int frameType;
    /** the security feature (GRPSEC.SECIDX) a user needs to sign in to this screen */
    public long secidx;

    // the current transaction
    public long vhidx = -1;
    public int transType;
    public String docknum = null;
    public String transnum = null;
    public boolean editable = true;
    public boolean transactionAvailable = false;
    public boolean partialCCAllowed = false;
    /** the last transaction each screen completed (vhidx, docket number, type), for Reprint once it is cleared or closed */
    private static final Map<Integer, Object[]> lastCompleted = new HashMap<>();

    // notes of the current transaction
    public Vector<NoteType> noteTypes = new Vector<>();
    public Vector<Note> notes = new Vector<>();
    public Color notesColor = Colours.BLUE;

    private User user;
    private long lastAction = System.currentTimeMillis();

    private boolean promotionsEnabled = true;
    private boolean taxLookupDisabledForSession = false;
    private boolean taxLookupDisabledForTransaction = false;
    protected CapillaryCustomer capillaryCustomer = null;
    private Boolean omneoPersonMaint = null;

    // transaction locks (POS_TRANS_LOCK) taken by this screen: "trType:key"
    private Vector<String> screenLocks = new Vector<>();

    private DlgImage dlgImage = null;

    // shows on the heading whether the till is online to head office (told when the link goes down)
    private final IStatusListener statusListener = status -> paHead.setStatus(status);

    /**
     * @param pmenu the menu controller that opened the screen
     * @param puser the user to start the screen with, or null to start signed out
     * @param pframeType the screen's number in the menu
     * @param psecidx the security feature needed to sign in to the screen
     * @param psParams the store parameters
     * @param ptitle the screen's title
     */
    public PosFrame(PosMenuController pmenu, User puser, int pframeType, long psecidx, StoreParams psParams, String ptitle) {
        menu = pmenu;
        frameType = pframeType;
        secidx = psecidx;
        sParams = psParams;
        // A fresh User is used when none is given.
        user = (puser != null) ? puser : new User(sParams);
        try {
            jbInit(ptitle);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(String ptitle) throws Exception {
        setTitle(ptitle);
        // Closing goes through windowClosing below, which can ask before an entered transaction is
        // lost.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(1024, 768));
        setSize(new Dimension(1024, 768));
        // At least 1024 x 768, and opened maximized.
        setExtendedState(JFrame.MAXIMIZED_BOTH);

        contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout());
        paHead = new PaHead(this, ptitle);
        contentPane.add(paHead, BorderLayout.NORTH);
        paHead.setStatus(sParams.checkIConn());
        // Unregistered in dispose; otherwise the status service would keep updating a closed
        // frame.
        sParams.getStatusListener().registerListener(statusListener);

        // The note types of RET_TRANH, read once for the screen's life.
        NoteType.readNoteTypes(noteTypes, NoteType.OBJ_RET_TRANH, 0L, sParams);

        // File: one item a screen, the action command is the screen's number
        menuFile.setText(SP.getRS("File"));
        menuFile.setFont(Fonts.PlainText);
        ActionListener fileListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuFile_actionPerformed(e);
            }
        };
        if (menu != null) {
            for (int frameNumber : menu.getMenuFrames()) {
                PosMenuItem item = new PosMenuItem(menu.getFrameTitle(frameNumber));
                item.setActionCommand(String.valueOf(frameNumber));
                // This screen's own item is disabled; menuFile_actionPerformed ignores it anyway.
                item.setEnabled(frameNumber != frameType);
                item.addActionListener(fileListener);
                menuFile.add(item);
            }
            menuFile.addSeparator();
        }
        PosMenuItem menuExit = new PosMenuItem(SP.getRS("Exit"));
        // Parsed back by menuFile_actionPerformed; EXIT_FRAME asks the menu to exit.
        menuExit.setActionCommand(String.valueOf(EXIT_FRAME));
        menuExit.addActionListener(fileListener);
        menuFile.add(menuExit);

        // Functions
        menuFunc.setText(SP.getRS("Functions"));
        menuFunc.setFont(Fonts.PlainText);
        menuNotes.setText(SP.getRS("Notes"));
        menuNotes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isLoggedIn(true))
                    setNotes(noteTypes);
            }
        });
        menuSearch.setText(SP.getRS("Search"));
        menuSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                search(false);
            }
        });
        menuSearchAll.setText(SP.getRS("Search_All_Stores"));
        menuSearchAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                search(true);
            }
        });
        menuReprint.setText(SP.getRS("Reprint"));
        menuReprint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reprint();
            }
        });
        menuImage.setText(SP.getRS("Image"));
        menuImage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showImage();
            }
        });
        menuClockOffAll.setText(SP.getRS("Clock_Off_All"));
        menuClockOffAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clockOffAll();
            }
        });
        menuFunc.add(menuNotes);
        menuFunc.add(menuSearch);
        menuFunc.add(menuSearchAll);
        menuFunc.add(menuReprint);
        menuFunc.add(menuImage);
        // the till's own functions (cash drawer, budget, password, labels, reports, slide show)
        addFunction("Open_Till", this::openTill);
        addFunction("Budget", this::showBudget);
        addFunction("change_pass_button", () -> changePassword(false));
        addFunction("Label_Printing", this::printLabels);
        addFunction("Reports", this::runReport);
        addFunction("SlideShow", () -> new SlideShow(this, sParams).start());
        // the balance and status of a gift voucher or credit note
        addFunction("Gift_Voucher_Balance_Enquiry", () -> enquire(Security.GIFT_VOUCHER_BALANCE_ENQUIRY, "Gift_Voucher_Balance_Enquiry", new VoucherBalanceAdapter(this)));
        addFunction("Credit_Note_Enquiry", () -> enquire(Security.CREDIT_NOTE_ENQUIRY, "Credit_Note_Enquiry", new CreditNoteBalanceAdapter(this)));

        // Help
        menuHelp.setText(SP.getRS("Help"));
        menuHelp.setFont(Fonts.PlainText);
        menuHelpContents.setText(SP.getRS("Help_Contents"));
        menuHelpContents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sParams.runHelp();
            }
        });
        menuAbout.setText(SP.getRS("About"));
        menuAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DlgAbout dlg = new DlgAbout(PosFrame.this, SP.getRS("About"), true);
                dlg.setVisible(true);
            }
        });
        menuHelp.add(menuHelpContents);
        menuHelp.add(menuAbout);

        menuBar.add(menuFile);
        menuBar.add(menuFunc);
        // the tax lookup's menu (AvaTax) on the screens that look tax up (see StyleTable.externalTaxLookup)
        ITaxLookup taxLookup = (frameType == 1 || frameType == 12) ? TaxLookupFactory.getTaxLookup() : null;
        if (taxLookup != null)
            menuBar.add(taxLookup.getMenu(this));
        menuBar.add(menuHelp);
        setJMenuBar(menuBar);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the open screen exits through the menu controller; any other screen
                // closes itself after asking about an entered transaction.
                if (menu != null && menu.getOpenFrame() == PosFrame.this)
                    menu.openFrame(EXIT_FRAME, false, null);
                else
                    dispose(true);
            }

            public void windowActivated(WindowEvent e) {
                // Coming back to the window counts as an action for the idle time (getLastAction).
                setLastAction();
            }
        });
        // Every key of the application passes through dispatchKeyEvent from here on; dispose
        // removes it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    // ---------------------------------------------------------------------------------------------
    // What each screen provides

    /** puts the focus on the screen's first field */
    public abstract void setFocus();

    /** sets transType to the screen's default transaction type */
    protected abstract void setTransType();

    /** @return true when the transaction may be completed (messages shown to the user otherwise) */
    public abstract boolean validateTrans();

    /** writes the transaction to the database; @return true when it was written */
    public abstract boolean completeTrans(boolean pcomplete);

    /** deletes the selected lines (F2) */
    public abstract void delLines();

    /** the screen's own keys; @return true when the key was used */
    public abstract boolean keyPressed(KeyEvent e);

    public abstract void setStatusText(String msg);

    public abstract void setStatusMsg(String msg);

    public abstract void resetStatus();

    /** @return true when nothing has been entered */
    public abstract boolean isVoid();

    /** prints the docket of the transaction just completed, or a copy of it */
    public abstract void printReceipt(boolean reprint);

    /** sets transnum before the transaction is written */
    protected abstract void setTransnum();

    /** enables the screen's parts by the signed in user's security on the screen (read, add, edit, delete) */
    protected abstract void updateSec(boolean[] formSec);

    /** called after the notes changed, to show that the transaction has notes */
    public abstract void notesSet();

    /** shows the image of the selected product again */
    public abstract void refreshImage();

    /** called after a user signed in */
    public abstract void processLogin();

    // ---------------------------------------------------------------------------------------------
    // Transaction life

    public void setTransType(int ptype) {
        transType = ptype;
    }

    /** sets docknum to the till's next docket number */
    protected void setDocketnum() {
        // The caller's name passed along identifies the screen class that took the number.
        docknum = PosUtils.padZeroes(sParams.getNextDocketNum(getClass().getSimpleName() + ".setDocketnum"), 8);
    }

    protected void setEditable(boolean peditable) {
        editable = peditable;
    }

    /**
     * Clears the screen for a new transaction.
     *
     * @param logout true when the transaction is voided because the user signs out
     */
    public void voidTrans(boolean logout) {
        // lastCompleted is kept, so Reprint still finds the last completed transaction after a
        // void.
        vhidx = -1;
        docknum = null;
        transnum = null;
        notes.clear();
        promotionsEnabled = true;
        taxLookupDisabledForTransaction = false;
        capillaryCustomer = null;
        // Locks are released before setTransType resets the type to the screen's default.
        clearScreenLocks();
        setTransType();
        setEditable(true);
        resetStatus();
    }

    /**
     * Validates, numbers, writes, and prints the transaction, and saves its notes. On success the
     * screen shows the completed transaction (not editable) and the user is signed out when automatic
     * sign out after a transaction is set.
     *
     * @return true when the transaction was written
     */
    public boolean completeTrans() {
        if (!editable || !isLoggedIn(true))
            return false;
        if (!validateTrans()) {
            setFocus();
            return false;
        }
        boolean completed = false;
        setCursor(StoreParams.waitCursor);
        try {
            // Numbers are taken only after validateTrans has passed.
            setTransnum();
            setDocketnum();
            completed = completeTrans(true);
            // Notes are written only after the transaction, since saveNotes keys them by vhidx.
            if (completed)
                saveNotes();
        } finally {
            setCursor(StoreParams.normalCursor);
        }
        if (completed) {
            // Static and keyed by screen number, so it outlives the frame and a reopened screen
            // can still reprint.
            lastCompleted.put(frameType, new Object[] { vhidx, docknum, transType });
            // Not editable from here on, so F9 and the close checks leave the completed
            // transaction alone.
            setEditable(false);
            printReceipt(false);
            paHead.voidTrans(true);
        }
        return completed;
    }

    /**
     * Asks whether the transaction being entered may be left.
     *
     * @return true when the user agrees to lose it
     */
    public boolean checkExit() {
        return DlgMessage.showMessage(this, SP.getRS("trans_in_progress", "\n"), SP.getRS("Warning"), 0, 2) == 0;
    }

    /**
     * Shows a transaction from head office.
     *
     * @param docket the store number followed by the docket number
     */
    public boolean populate(String docket) {
        // The transactions are fetched from head office, so nothing is tried offline.
        if (!sParams.checkIConn()) {
            DlgMessage.showMessage(this, SP.getRS("must_be_online"), SP.getRS("Offline"), -1, 0);
            return false;
        }
        Element trans = sParams.OnlineQueryProvider.getOnlineQuery("trans", docket).getXML();
        if (trans == null) {
            DlgMessage.showMessage(this, SP.getRS("Unable_retrieve", "\n"), SP.getRS("Error"), 0);
            return false;
        }
        return populate(trans);
    }

    /**
     * Clears the screen and takes the header values and notes of the transaction. Sub classes show the rest.
     */
    public boolean populate(Element trans) {
        if (trans == null)
            return false;
        // Clears the screen first, which also drops the notes and locks.
        voidTrans(false);
        try {
            // A non-numeric value throws, and false is returned with the screen already cleared.
            if (trans.getAttribute("vhidx") != null)
                vhidx = trans.getAttribute("vhidx").getLongValue();
            if (trans.getAttribute("tr_type") != null)
                transType = trans.getAttribute("tr_type").getIntValue();
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
        if (trans.getAttribute("docket_number") != null)
            docknum = trans.getAttribute("docket_number").getValue();
        if (trans.getAttribute("trans_number") != null)
            transnum = trans.getAttribute("trans_number").getValue();
        // Each note child becomes a Note; any for which createNote returns null are skipped.
        addNotes(noteTypes, trans.getChildren("note"));
        notesSet();
        return true;
    }

    /**
     * Deletes a transaction that was never completed (a held sale), with its lines.
     */
    public void deleteTrans(Long pvhidx) {
        try {
            // The three deletes run in one database transaction; on an error it is released and
            // the caller is not told.
            PosUtils.startTrans(sParams.conn);
            SqlQuery.executeUpdate(sParams.conn, "DELETE FROM RET_TRAND WHERE VHIDX = ?", pvhidx);
            SqlQuery.executeUpdate(sParams.conn, "DELETE FROM DELIVERY_INFO WHERE VHIDX = ?", pvhidx);
            SqlQuery.executeUpdate(sParams.conn, "DELETE FROM RET_TRANH WHERE VHIDX = ? AND COMPLETE = 0", pvhidx);
            PosUtils.endTrans(sParams.conn);
        } catch (Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
        }
    }

    /**
     * Finds a transaction by its docket number and shows it.
     *
     * @param allStores true to enter the store number with the docket, otherwise this store's
     */
    protected void search(boolean allStores) {
        if (!isLoggedIn(true))
            return;
        if (allStores && !hasSecurity(Security.ACCESS_HISTORY_ALL_STORES, Security.READ)) {
            DlgMessage.showMessage(this, SP.getRS("no_security"), SP.getRS("Insufficient_security"), -1, 0);
            return;
        }
        // A transaction being entered is given up only after the user agrees.
        if (editable && !isVoid() && !checkExit())
            return;
        String docket = JOptionPane.showInputDialog(this, SP.getRS(allStores ? "Enter_store_and_docket" : "Enter_docket"),
                SP.getRS("Search"), JOptionPane.QUESTION_MESSAGE);
        // Cancel (null) or a blank entry does nothing.
        if (docket == null || docket.trim().length() == 0)
            return;
        // For example, "D123" becomes "123". For this store the store number goes in front, so
        // store "05" gives "05123".
        docket = docket.trim();
        if (docket.startsWith("D") || docket.startsWith("d"))
            docket = docket.substring(1);
        if (!allStores)
            docket = sParams.getStore().getStoreNo() + docket;
        setCursor(StoreParams.waitCursor);
        try {
            populate(docket);
        } finally {
            setCursor(StoreParams.normalCursor);
        }
    }

    private void reprint() {
        if (!isLoggedIn(true))
            return;
        // last is used only when no docket is shown; a shown docket is reprinted as it is.
        Object[] last = docknum == null ? lastCompleted.get(frameType) : null;
        if (docknum == null && last == null) {
            DlgMessage.showMessage(this, SP.getRS("no_transaction_to_reprint"), SP.getRS("Reprint"), 1);
            return;
        }
        if (!hasSecurity(Security.REPRINT, Security.READ))
            DlgMessage.showMessage(this, SP.getRS("no_security"), SP.getRS("Insufficient_security"), -1, 0);
        else if (last == null)
            printReceipt(true);
        else {
            // the screen was cleared (or closed) since it completed its last transaction: that one is printed again
            long shownVhidx = vhidx;
            int shownType = transType;
            // The last completed values are put in for the print only and restored in finally,
            // even when printing throws. docknum goes back to null, which it had to be for last to
            // be used.
            vhidx = (Long) last[0];
            docknum = (String) last[1];
            transType = (Integer) last[2];
            try {
                printReceipt(true);
            } finally {
                vhidx = shownVhidx;
                docknum = null;
                transType = shownType;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Switching screens and closing

    /**
     * File menu: opens the screen whose number is the action command, or exits the program (-1).
     */
    public void menuFile_actionPerformed(ActionEvent e) {
        int frameNumber = PosUtils.intVal(e.getActionCommand());
        // The screen already shown is not reopened.
        if (frameNumber == frameType)
            return;
        menu.openFrame(frameNumber, true, getUser());
    }

    /**
     * Closes the screen.
     *
     * @param pcheckExit true to ask first when a transaction is being entered
     */
    public void dispose(boolean pcheckExit) {
        if (pcheckExit && editable && !isVoid() && !checkExit())
            return;
        dispose();
    }

    public void dispose() {
        // Order: locks, then the image window (settings saved first), then the heading, then the
        // listener and key dispatcher added in jbInit. The menu hears of the close last.
        clearScreenLocks();
        if (dlgImage != null) {
            saveImageSettings();
            dlgImage.dispose();
            dlgImage = null;
        }
        if (paHead != null)
            paHead.close();
        sParams.getStatusListener().unregisterListener(statusListener);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        super.dispose();
        if (menu != null)
            menu.frameClosed(this);
    }

    // ---------------------------------------------------------------------------------------------
    // User and security

    public User getUser() {
        return user;
    }

    public void setUser(User puser) {
        user = puser;
    }

    /**
     * Forgets the user (signing out with the button): the sign in box, which offers the name of
     * the screen's last user, then starts empty.
     */
    public void clearLastLoggedInUser() {
        user = new User(sParams);
    }

    /**
     * @param signIn true to ask for a sign in when no one is signed in
     * @return true when a user is signed in to this screen
     */
    public boolean isLoggedIn(boolean signIn) {
        // Signed in means a member index above -1 and hasLoginSec true.
        if (user != null && user.getMemidx() > -1 && user.hasLoginSec())
            return true;
        if (signIn && paHead.signIn()) {
            // Offline the policy has no attributes, so "expired" defaults to "0"; "1" or "true"
            // forces a password change.
            if (passwordPolicy().getAttributeValue("expired", "0").matches("1|true"))
                changePassword(true);
            return true;
        }
        return false;
    }

    /**
     * Signs the user of another screen in to this one, when the user may use it.
     */
    public boolean autoSignIn(User puser) {
        // A user from another screen comes in only with read security on this screen's secidx.
        if (puser == null || puser.getMemidx() <= -1)
            return false;
        if (!Security.hasSecurity(secidx, puser.getMemidx(), Security.READ))
            return false;
        return paHead.login(puser);
    }

    public boolean hasSecurity(long psecidx, int levelwanted) {
        // False when there is no user.
        return user != null && user.hasSecurity(psecidx, levelwanted);
    }

    public boolean[] getSecurity(long psecidx) {
        return user.getSecurity(psecidx);
    }

    /** adds the item that clocks the signed in user off, at the top of the Functions menu */
    public void addClockOffMenu(String loginName) {
        // The previous item is removed first, so the menu has at most one; index 0 puts it at the
        // top.
        removeClockOffMenu();
        menuClockOff = new PosMenuItem(SP.getRS("Clock_Off_User", loginName));
        menuClockOff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                paHead.clockOff();
            }
        });
        menuFunc.add(menuClockOff, 0);
    }

    public void removeClockOffMenu() {
        if (menuClockOff != null) {
            menuFunc.remove(menuClockOff);
            menuClockOff = null;
        }
    }

    /**
     * Clock off all: ends every clock on at this store (MEMBER_CLOCK) and signs out the user when
     * the user was clocked on.
     */
    private void clockOffAll() {
        if (!isLoggedIn(true) || !hasSecurity(Security.CLOCK_OFF_ALL, Security.READ))
            return;
        if (DlgMessage.showMessage(this, SP.getRS("Clock_off_all_users"), SP.getRS("Clock_Off_All"), 0, 3) != 0)
            return;
        // Read before the update, which clocks this user off too.
        boolean userClockedOn = user.clockedOn();
        try {
            // Ends every open clock at this store, whoever it belongs to, with this till as the
            // clock off till.
            SqlQuery.executeUpdate(sParams.conn, "UPDATE MEMBER_CLOCK SET CLOCK_OFF = CURRENT_TIMESTAMP, CLOCK_OFF_TILL_NUMBER = ? "
                    + "WHERE CLOCK_OFF IS NULL AND WIDX = ?", sParams.tillnum, sParams.getStoreIdx());
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        if (userClockedOn)
            paHead.logoff(true);
    }

    /** records the time of the user's last key or mouse action */
    public void setLastAction() {
        lastAction = System.currentTimeMillis();
    }

    public long getLastAction() {
        return lastAction;
    }

    // ---------------------------------------------------------------------------------------------
    // Keys: F1 help; while signed in F2 delete lines, F9 complete, then the screen's own keys, then F3 reset.
    // While no one is signed in PaHead passes the keys to the screen.

    public boolean dispatchKeyEvent(KeyEvent e) {
        // The focus manager hands this every key of every window, so only the active frame acts,
        // and only on key presses. Returning false lets the key go on to the focused component.
        if (isActive() && e.getID() == KeyEvent.KEY_PRESSED)
            this_keyPressed(e);
        return false;
    }

    protected void this_keyPressed(KeyEvent e) {
        setLastAction();
        // F1 works while signed out too.
        if (e.getKeyCode() == KeyEvent.VK_F1) {
            sParams.runHelp();
            return;
        }
        if (!isLoggedIn(false))
            return;
        if (e.getKeyCode() == KeyEvent.VK_F2) {
            delLines();
        } else if (e.getKeyCode() == KeyEvent.VK_F9) {
            completeTrans();
        } else if (!keyPressed(e) && e.getKeyCode() == KeyEvent.VK_F3) {
            voidTrans(true);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Notes

    /**
     * Shows the notes of the transaction, to read or to add to.
     */
    public void setNotes(Vector<NoteType> pnoteTypes) {
        // A completed transaction without notes has nothing to show; when not editable, the dialog
        // is read only.
        if (!editable && notes.size() == 0)
            return;
        DlgNotes dlgNotes = new DlgNotes(this, SP.getRS("Notes"), true, getUser(), notes, pnoteTypes, !editable);
        dlgNotes.setVisible(true);
        // With no vhidx yet, the notes wait for completeTrans to save them.
        if (vhidx != -1)
            saveNotes();
        notesSet();
    }

    /**
     * Adds the notes in the XML elements to the transaction's notes.
     */
    public void addNotes(Vector<NoteType> pnoteTypes, List<?> notesXml) {
        if (notesXml == null)
            return;
        for (Object noteXml : notesXml) {
            Note note = Note.createNote((Element) noteXml, pnoteTypes);
            if (note != null)
                notes.add(note);
        }
    }

    public Vector<Note> getNotes() {
        return notes;
    }

    /** writes the notes not yet saved, against the transaction vhidx */
    protected void saveNotes() {
        boolean newNotes = false;
        for (Note note : notes) {
            // nLogidx 0 marks a note not yet written.
            if (note.nLogidx == 0)
                newNotes = true;
        }
        if (!newNotes)
            return;
        for (NoteType noteType : noteTypes) {
            // The RET_TRANH note types take vhidx as their key before the notes are written.
            if (noteType.getTblidx() == NoteType.OBJ_RET_TRANH)
                noteType.setKeyIdx(vhidx, true);
        }
        try {
            // All new notes are written in one database transaction.
            PosUtils.startTrans(sParams.conn);
            for (Note note : notes) {
                if (note.nLogidx == 0)
                    note.db_save();
            }
            PosUtils.endTrans(sParams.conn);
        } catch (SQLException e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Locks on transactions other tills may edit (POS_TRANS_LOCK)

    /**
     * Locks a transaction for this till.
     *
     * @param key the transaction number
     * @param name the transaction as shown to the user
     * @param trType the transaction type
     * @return true when this till holds the lock, false (after a message) when another till does
     */
    public boolean lockTransaction(String key, String name, int trType) {
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT TILL_NUMBER FROM POS_TRANS_LOCK WHERE TR_TYPE = ? AND TRANS_NUMBER = ?", trType, key)) {
            // A row for this till, or with no till, counts as held by this till; a row for another
            // till stops the lock and names that till.
            if (sql.next()) {
                String till = sql.getString(1);
                if (till != null && !till.equals(sParams.tillnum)) {
                    DlgMessage.showMessage(this, SP.getRS("Transaction_locked", name, till), SP.getRS("Stop"), 0);
                    return false;
                }
            } else {
                SqlQuery.executeUpdate(sParams.conn, "INSERT INTO POS_TRANS_LOCK(TR_TYPE, TRANS_NUMBER, TILL_NUMBER, MEMIDX, LOCK_DATE) "
                        + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", trType, key, sParams.tillnum, getUser().getMemidx());
            }
        } catch (SQLException e) {
            // On a database error the lock is treated as not held, and the message names no till.
            PosUtils.logError(e);
            DlgMessage.showMessage(this, SP.getRS("Transaction_locked", name, ""), SP.getRS("Stop"), 0);
            return false;
        }
        // Kept once each as "trType:key", for example "5:T100", for clearScreenLocks.
        if (!screenLocks.contains(trType + ":" + key))
            screenLocks.add(trType + ":" + key);
        return true;
    }

    public void clearLock(String key, int trType) {
        try {
            // Only this till's row is deleted; the entry leaves screenLocks even when the delete
            // fails.
            SqlQuery.executeUpdate(sParams.conn, "DELETE FROM POS_TRANS_LOCK WHERE TR_TYPE = ? AND TRANS_NUMBER = ? AND TILL_NUMBER = ?",
                    trType, key, sParams.tillnum);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        screenLocks.remove(trType + ":" + key);
    }

    /** releases every lock this screen holds */
    public void clearScreenLocks() {
        // Iterates a copy, since clearLock removes from screenLocks. The split is at the first
        // ':', so "5:T100" gives type 5 and key "T100".
        for (String lock : new Vector<>(screenLocks)) {
            int i = lock.indexOf(':');
            clearLock(lock.substring(i + 1), PosUtils.intVal(lock.substring(0, i)));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Product image window

    private String getImageSettingsFile() {
        // One file per till, so till "3" uses "3StyleImage.ini".
        return sParams.tillnum + "StyleImage.ini";
    }

    private void showImage() {
        // Created once and reused; dispose saves its settings.
        if (dlgImage == null) {
            dlgImage = new DlgImage(this, SP.getRS("Image"), getImageSettingsFile(), false);
        }
        dlgImage.setVisible(true);
        refreshImage();
    }

    private void saveImageSettings() {
        try {
            dlgImage.save(getImageSettingsFile());
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Shows the image of the product (imagepath + style code + .jpg) when the image window is open.
     */
    public void ChangeImage(String stylecode, String styledesc) {
        if (dlgImage != null && dlgImage.isVisible()) {
            // Only while the image window is shown. For example, imagepath "img/" and style "ABC"
            // load "img/ABC.jpg".
            if (stylecode == null || stylecode.length() == 0)
                dlgImage.setImage("", SP.getRS("Image"));
            else
                dlgImage.setImage(sParams.imagepath + stylecode + ".jpg", stylecode + " " + StringUtils.nullToEmpty(styledesc));
            dlgImage.repaint();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Simple values

    public Color getDefaultColor() {
        return Colours.BLACK;
    }

    public long getVhidx() {
        return vhidx;
    }

    public void setVhidx(long pvhidx) {
        vhidx = pvhidx;
    }

    public boolean getPromotionsEnabled() {
        return promotionsEnabled;
    }

    public void setPromotionsEnabled(boolean enabled) {
        promotionsEnabled = enabled;
    }

    public boolean isTaxLookupDisabled() {
        // Either flag disables it; voidTrans resets the transaction flag, while the session flag
        // stays.
        return taxLookupDisabledForSession || taxLookupDisabledForTransaction;
    }

    public void setTaxLookupDisabledForSession(boolean disabled) {
        taxLookupDisabledForSession = disabled;
    }

    public void setTaxLookupDisabledForTransaction(boolean disabled) {
        taxLookupDisabledForTransaction = disabled;
    }

    /** recalculates the transaction after a setting changed; screens with prices override it */
    public void refreshTransaction() {
    }

    /**
     * Takes a reservation into the transaction; the sales screen overrides it.
     *
     * @return true when the reservation was taken
     */
    public boolean addReservation(SkuReservation reservation) {
        return false;
    }

    public boolean isOmneoPersonMaintEnabled() {
        // Worked out on first use and kept; null means not yet known.
        if (omneoPersonMaint == null)
            omneoPersonMaint = new OmneoLoyaltySetup().getPersonScreenUrl().length() > 0;
        return omneoPersonMaint;
    }

    public boolean isCapillaryPersonMaintEnabled() {
        return RewardsUtils.usingCapillaryRewards();
    }

    public boolean isAlternativePersonMaintEnabled() {
        return isOmneoPersonMaintEnabled() || isCapillaryPersonMaintEnabled();
    }

    private void addFunction(String key, Runnable action) {
        PosMenuItem item = new PosMenuItem(SP.getRS(key));
        // Every function asks for a sign in first.
        item.addActionListener(e -> {
            if (isLoggedIn(true))
                action.run();
        });
        menuFunc.add(item);
    }

    /**
     * Functions, Open Till: opens the cash drawer through the open till docket (printed when
     * PRINT_DOCKET_ON_OPEN_TILL is set).
     */
    public void openTill() {
        if (Security.hasSecurity(this, Security.OPEN_TILL, user.getMemidx(), Security.READ, true))
            new Receipt(this, SP.getRS("Open_Till"), false, sParams.getDocketConnection(), 0L, false).PrintOpenTillDocket();
    }

    /** Functions, Budget: the store's sales against its budget, from head office */
    public void showBudget() {
        if (!Security.hasSecurity(this, Security.BUDGETS, user.getMemidx(), Security.READ, true))
            return;
        DlgBudget dlg = new DlgBudget(this, SP.getRS("Budget"), true);
        // Disposed whether or not the budget loaded.
        if (dlg.populateBudget())
            dlg.setVisible(true);
        dlg.dispose();
    }

    /**
     * Functions, Gift Voucher Balance Enquiry and Credit Note Enquiry: each number scanned or typed shows its balance
     * and status (DlgStatusDetails) until the user cancels.
     */
    private void enquire(long psecidx, String title, BaseAdapter adapter) {
        if (!Security.hasSecurity(this, psecidx, user.getMemidx(), Security.READ, true))
            return;
        DlgVoucherIssue dlg = new DlgVoucherIssue(this, SP.getRS(title), adapter);
        dlg.setVisible(true);
        dlg.dispose();
    }

    /**
     * The password rules of the signed in user, from head office (attributes length, uppercase, lowercase,
     * numeric, special, history and expired); none when offline.
     */
    private Element passwordPolicy() {
        Element policy = sParams.checkIConn() ? sParams.OnlineQueryProvider.getOnlineQuery("password_policy", user.getMemName()).getXML(false) : null;
        // Never null. Offline, or with no reply, this is an empty password_policy element, so
        // callers get each attribute's default.
        return policy == null ? new Element("password_policy") : policy;
    }

    /** Functions, Change Password (and at sign in when head office says the password has expired) */
    public void changePassword(boolean expired) {
        Element p = passwordPolicy();
        // Missing rules default to "0".
        DlgChangePassword dlg = new DlgChangePassword(this, user, p.getAttributeValue("length", "0"), p.getAttributeValue("uppercase", "0"),
                p.getAttributeValue("lowercase", "0"), p.getAttributeValue("numeric", "0"), p.getAttributeValue("special", "0"),
                p.getAttributeValue("history", "0"), expired);
        dlg.dispose();
    }

    /** Functions, Label Printing: the single label dialog, then the scan or bulk dialog its buttons ask for */
    public void printLabels() {
        LabelDialogType type = LabelDialogType.SINGLE;
        // Each dialog's getNextDialogType picks the next one; NONE ends the loop.
        while (type != LabelDialogType.NONE) {
            ILabelDialog dlg = type == LabelDialogType.SINGLE ? new LabelPrintingDlg(this)
                    : type == LabelDialogType.SCAN ? new ScanLabelPrintDlg(this) : new BulkLabelPrintDlg(this);
            dlg.showDialog();
            type = dlg.getNextDialogType();
        }
    }

    /** Functions, Reports: lists the reports (GENREP) and runs the one chosen with its selections */
    public void runReport() {
        Vector<Reference> reports = new Vector<Reference>();
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT GENREPIDX, DESCRIP FROM GENREP ORDER BY DESCRIP")) {
            while (sql.next()) {
                // The description serves as both the code and the name of the Reference.
                reports.add(new Reference(sql.getString(2), sql.getString(2), sql.getLong(1)));
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        // Nothing is selected at first; cancel (null) runs nothing.
        Reference report = (Reference) DlgList.showDialog(this, "", SP.getRS("Reports"), reports.toArray(), null);
        if (report == null)
            return;
        RemPosReport dlg = new RemPosReport(sParams.conn, this, true, user.getMemidx(), report.getIdx(), sParams);
        PosUtils.centreWindow(dlg);
        dlg.setVisible(true);
    }

    public void setCapillaryCustomer(CapillaryCustomer pcapillaryCustomer) {
        capillaryCustomer = pcapillaryCustomer;
    }
}
