/*
 * Base for the modal payment dialogs: it shows them, routes keys to them and records whether they
 * closed with OK or Cancel. While a dialog is visible it is registered with the keyboard focus
 * manager, so key events reach its own key listener even when a child component has focus. That
 * listener records activity in the sales frame and calls thisKeyPressed, which tries the
 * subclass's myKeyPressed before the built-in F1, Escape and Enter keys. Showing a dialog runs
 * initDialog first and resets result; okDialog and cancelDialog set result and hide the dialog,
 * which ends the modal wait so the caller can read getResult.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.FrSales;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.StatusButton;
import jpos.ui.TouchTextField;

public abstract class PayDialog extends JDialog implements KeyEventDispatcher {

    /**
     * Set by button handlers while their action is queued, so repeated presses are dropped;
     * subclasses use it for their own buttons too.
     */
    protected boolean isRunning = false;

    public FrSales frSales = null;
    protected JPanel panelAll = new JPanel();
    protected boolean result;

    /**
     * Counts dispatcher registrations; setVisible keeps it at 0 or 1, so the dialog is added and
     * removed at most once.
     */
    int kedCount = 0;

    protected static final int PAD0 = 0;
    protected static final int PAD1 = 5;
    protected static final int PAD2 = 10;
    /**
     * Pixel gaps that subclasses use in their Insets.
     */
    protected static final int PAD3 = 20;

    /**
     * Component the focus policy picks when the dialog is shown; it gets focus again each time the
     * window gains focus.
     */
    Component initComp;

    private boolean stealthModeDone = false;

    public PayDialog(Frame parentFrame, String title) {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden. frSales stays
        // null for any other kind of parent frame, and setLastAction then does nothing.
        super(parentFrame, title, true);
        if (parentFrame instanceof FrSales) {
            frSales = (FrSales) parentFrame;
        }
        jbInit();
    }

    private void jbInit() {

        // Closing the window goes through cancelDialog, so result is false, the same as with
        // Escape.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                cancelDialog();
            }
        });

        this.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                setLastAction();
                thisKeyPressed(e);
            }
        });

        this.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                setLastAction();
            }
        });
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setLastAction();
            }
        });

        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent e) {
            }

            @Override
            public void windowGainedFocus(WindowEvent e) {
                if (initComp != null) {
                    // Focus is requested after the current focus event has been handled. initComp
                    // is checked again because it may change before the task runs.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (initComp != null) {
                                initComp.requestFocusInWindow();
                            }
                        }
                    });
                }
            }
        });

    }

    public void setAmtFieldProp(TouchTextField tf) {
        tf.setFieldWidth(160);
    }

    public void setDateFieldProp(TouchTextField tf) {
        tf.setFieldWidth(110);
    }

    public void setOkButton(StatusButton bOk) {
        bOk.setText(SP.getRS("ok"));
        bOk.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            okDialog();
                            isRunning = false;
                        }
                    });
                }
            }
        });
    }

    public void setCancelButton(StatusButton bCancel) {
        bCancel.setText(SP.getRS("cancel"));
        bCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!isRunning && isVisible()) {
                    isRunning = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            cancelDialog();
                            isRunning = false;
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {

        // Passes key events to the dialog's own listeners only while it is the active window.
        // Returning false lets normal dispatch go on, so the focused component still gets the key.
        if (isActive() && isVisible()) {
            processKeyEvent(e);
        }

        return false;

    }

    @Override
    public void dispose() {

        super.dispose();

    }

    @Override
    public void setVisible(boolean visible) {

        if (visible) {
            // A subclass can return false from initDialog to keep the dialog closed; nothing is
            // then registered or shown.
            if (!initDialog()) {
                return;
            }
            result = false;
            FocusTraversalPolicy ftp = getFocusTraversalPolicy();
            initComp = ftp.getInitialComponent(this);
        }

        if (visible) {
            if (kedCount == 0) {
                KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                kfm.addKeyEventDispatcher(this);
                kedCount++;
            }
        }
        else {
            try {
                if (kedCount > 0) {
                    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    kfm.removeKeyEventDispatcher(this);
                    kedCount--;
                }
            }
            catch (Exception ex) {
            }
        }

        // In stealth mode, until setStealthModeDone(true) is called, showing runs
        // stealthModeAction instead and hiding skips super.setVisible as well.
        if (!stealthModeDone && inStealthMode()) {
            if (visible) {
                stealthModeAction();
            }
        }
        else {
            super.setVisible(visible);
        }
    }

    public boolean initDialog() {

        PosUtils.centreWindow(this);
        return true;
    }

    /**
     * Subclass keys come first: the F1, Escape and Enter defaults apply only when myKeyPressed
     * returns false. Enter goes through the subclass's okDialog, so its own checks still run.
     */
    protected synchronized boolean thisKeyPressed(KeyEvent e) {

        boolean actionPerformed = myKeyPressed(e);

        if (!actionPerformed) {

            if (e.getKeyCode() == KeyEvent.VK_F1 && SP.sParams != null) {
                SP.sParams.runHelp();
                actionPerformed = true;
            }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                cancelDialog();
                actionPerformed = true;
            }
            else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                okDialog();
                actionPerformed = true;
            }

        }

        return actionPerformed;

    }

    protected void setLastAction() {
        if (frSales != null) {
            frSales.setLastAction();
        }
    }

    public void cancelDialog() {
        result = false;
        // Hiding the dialog also removes the key dispatcher and ends the modal wait in the caller.
        this.setVisible(false);
    }

    public void okDialog() {
        result = true;
        this.setVisible(false);
    }

    public boolean getResult() {
        return result;
    }

    protected abstract boolean myKeyPressed(KeyEvent e);

    protected boolean inStealthMode() {
        return false;
    }

    protected void stealthModeAction() {

    }

    public void setStealthModeDone(boolean stealthModeDone) {
        this.stealthModeDone = stealthModeDone;
    }

}
