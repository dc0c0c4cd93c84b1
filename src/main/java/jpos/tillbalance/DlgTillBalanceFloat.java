/*
 * Asks for a new float amount, starting from the value passed in, and checks it against the
 * tender's counted total and rounding rule. The caller builds the dialog, shows it, then reads
 * getFloat. OK stores the value only if it passes every check; otherwise it corrects the field and
 * waits for another press. Both OK and Cancel hide the dialog rather than dispose it, and Cancel
 * leaves the original amount in place.
 */
package jpos.tillbalance;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.DecimalField;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Allows the float to be changed
 * 
 */
public class DlgTillBalanceFloat extends PosDialog {
    /**
     * Used only in okDialog, for rounding the entry and capping it at nCounted.
     */
    private TenDets tenDet;
    /**
     * Starts as the amount passed in and is replaced only when OK accepts an entry, so getFloat
     * returns the original after a cancel.
     */
    private double floatAmount;

    //Declare controls
    private LabelSubHeading lAmount = new LabelSubHeading();
    private JPanel panelMain = new JPanel();
    private DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
    private DialogButton bOk = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    
    /**
     * Form constructor
     * @param frParent Frame form will be placed on
     * @param tenDet TenDets object
     * @param floatAmount Current float amount
     * @param title Title of form
     */
    public DlgTillBalanceFloat(PosFrame frParent, TenDets tenDet, double floatAmount, String title) {
        super(frParent, title, true);
        
        this.tenDet = tenDet;
        this.floatAmount = floatAmount;

        try  {
            jbInit();
            pack();
        } catch(Exception e) {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Initialise form, called from constructor.
     */
    private void jbInit() throws Exception  {
	    panelMain.setLayout(gridBagLayout1);
	    
        bOk.setText(StoreParams.res.getString("OK"));
        bOk.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
 
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        
        // The field opens showing the current float.
        dfAmount.setText(floatAmount);
        
        lAmount.setText(SP.getRS("enter_new_float"));

        this.getContentPane().add(panelMain);
        
        panelMain.add(lAmount, new GridBagConstraints(0, 0, 2, 1, 0, 0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE
                , new Insets(20, 20, 10, 20), 0, 0));
        panelMain.add(dfAmount, new GridBagConstraints(0, 1, 2, 1, 0, 0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE
                , new Insets(10, 20, 10, 20), 100, 0));
        panelMain.add(bOk, new GridBagConstraints(0, 2, 1, 1, 0, 0
                , GridBagConstraints.WEST, GridBagConstraints.NONE
                , new Insets(10, 20, 20, 10), 0, 0));
        panelMain.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 0, 0
                , GridBagConstraints.EAST, GridBagConstraints.NONE
                , new Insets(10, 10, 20, 20), 0, 0));
        
        //Initialise tab controls
        this.setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(dfAmount);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);

        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Check that entered values are acceptable, if so, hide popup.
     */
    public void okDialog() {
    	// The checks run in order, and the first one that fails rewrites the field and skips the
    	// rest. For example, with 200 counted, an entry of 250 is replaced by 200. An entry that
    	// roundAmt changes is replaced by its rounded value. Either way the user has to press OK
    	// again to accept the corrected value.
    	boolean bOk = true;
    	double amountRnd = tenDet.payType.roundAmt(dfAmount.getDouble());
    	
        if(bOk && amountRnd > tenDet.nCounted) {
        	bOk = false;
        	dfAmount.setText(tenDet.nCounted);
        }

        if(bOk && amountRnd != dfAmount.getDouble()) {
        	bOk = false;
        	dfAmount.setText(amountRnd);
        }
        
        // Negative entries are reset to zero.
        if(bOk && amountRnd < 0) {
        	bOk = false;
        	dfAmount.setText(0.00);
        }
        
        // Entries above 9.9999999999E10 are also reset to zero.
        if(bOk && amountRnd > 9.9999999999E10) {
        	bOk = false;
        	dfAmount.setText(0.00);
        }

        if(bOk) {
        	// The accepted value is read back from the field, which at this point equals its
        	// rounded form.
        	floatAmount = dfAmount.getDouble();
        	setVisible(false);
        } else {
        	// The select-all is deferred to the event queue so that it runs after the focus
        	// request has taken effect.
        	dfAmount.requestFocus();
        	SwingUtilities.invokeLater(new Runnable() { 
        		public void run() {
        			dfAmount.selectAll();
        		}
        	});
        }
    }

    /**
     * Called when cancelled, hides the dialog
     */
    public void cancelDialog() {
        setVisible(false);
    }
    
    protected boolean myKeyPressed(KeyEvent e) {
    	return false;
    }
    
    /**
     * Returns new float amount
     * @return Float
     */
    public double getFloat() {
    	return floatAmount;
    }
}
