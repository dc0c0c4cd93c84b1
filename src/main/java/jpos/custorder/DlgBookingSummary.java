/*
 * Modal dialog that shows an order's booking summary from the despatcher, with Print Labels and
 * Close buttons. Print Labels calls despatcher.printLabels and keeps the dialog open. On success
 * it sets the printed flag; on failure it shows the despatcher's print error. Close disposes
 * straight away once labels have printed. Otherwise it asks the user to confirm closing without
 * labels.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextArea;

public class DlgBookingSummary extends PosDialog {
	DespatchInfo despatchInfo = null;
	IDespatcher despatcher;

	private GridBagLayout gridBagLayout = new GridBagLayout();
    private TouchTextArea taBookingSummary = new TouchTextArea();
    private LabelNormal lOrderNumber = new LabelNormal();
    private LabelNormal lBookingInformation = new LabelNormal();
    private DialogButton bPrintLabels = new DialogButton("");
    private DialogButton bClose = new DialogButton("");
    
    /**
     * Set true only after a successful print and never reset, so a later failed reprint still lets
     * the dialog close without the confirmation prompt.
     */
    private boolean printed = false;
   
    public DlgBookingSummary(PosFrame frame, DespatchInfo despatchInfo, IDespatcher despatcher) {
        super(frame, SP.getRS("Booking_Confirmation"), true);
        frParent = frame;
        this.despatchInfo = despatchInfo;
        this.despatcher = despatcher;
        // Layout failures are only logged, so the dialog can still be shown partly built.
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        lOrderNumber.setHorizontalAlignment(SwingConstants.LEFT);
        lOrderNumber.setText(MessageFormat.format(SP.getRS("Order_X"), despatchInfo.getOrderNumber()));
        
        lBookingInformation.setHorizontalAlignment(SwingConstants.LEFT);
        lBookingInformation.setText(SP.getRS("Booking_Information"));

        taBookingSummary.setEditable(false);
        // The summary text is fetched once when the dialog is built and is not refreshed after
        // printing.
        taBookingSummary.setText(despatcher.getBookingSummary(despatchInfo));
        taBookingSummary.setLineWrap(true);
        taBookingSummary.setWrapStyleWord(true);
        
        bPrintLabels.setText(StoreParams.res.getString("Print_Labels"));
        bPrintLabels.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Printing goes through okDialog, which prints but does not dispose, so the user
                // can print again.
                okDialog();
            }
        });

        bClose.setText(StoreParams.res.getString("Close"));
        bClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });

        setLayout(gridBagLayout);
        
        // Single-column grid; the summary area is the only row with vertical weight (2.0), so it
        // takes all extra height while the labels and buttons keep their natural size.
        getContentPane().add(lOrderNumber, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));
        getContentPane().add(lBookingInformation, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
        getContentPane().add(taBookingSummary, new GridBagConstraints(0, 2, 1, 1, 1.0, 2.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));
        getContentPane().add(bPrintLabels, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 10), 0, 0));
        getContentPane().add(bClose, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));

        setFocusCycleRoot(true);
        // Only the summary area is in the focus traversal list; the buttons are not.
        Vector<Component> v = new Vector<Component>();
        v.add(taBookingSummary);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
        
        // A fixed size is used instead of pack, so long summaries wrap and rely on the text area
        // rather than growing the window.
        setSize(new Dimension(315, 420));
        PosUtils.centreWindow(this);
    }

    public void cancelDialog() {
    	// Short-circuits when labels have printed; otherwise a return of 0 from the yes/no prompt
    	// confirms closing and any other answer leaves the dialog open.
    	if(printed 
    			|| 0 == DlgMessage.showMessage(this,
                        SP.getRS("labels_not_printed_message"), 
                        SP.getRS("labels_not_printed_title"), 
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE)) {
	    	dispose();
    	}
    }

	/**
	 * No dialog-specific keys are handled.
	 */
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public void okDialog() {
		printLabels();
	}
    
    private void printLabels() {
    	if (!despatcher.printLabels(despatchInfo)) {
    		// The error is shown over the parent frame rather than this dialog, and printed stays
    		// as it was.
    		DlgMessage.showMessage(frParent, despatcher.getPrintError());
    	} else {
    		printed = true;
    	}
    }
}
