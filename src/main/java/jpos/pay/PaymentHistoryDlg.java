/*
 * Shows the payments already taken for one sale: a docket number heading, a scrolling table of
 * RetTranP rows and a read-only total paid field. Callers first fill it through setSaleDets or
 * setLastSaleDets, which update the table model and the totalPaid value. initDialog then copies
 * totalPaid into the field before handing over to PayDialog. Only the OK button is placed in the
 * footer.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class PaymentHistoryDlg extends PayDialog{

  GridBagLayout gridBagLayoutAll = new GridBagLayout();
	LabelSubHeading lDocketNumber = new LabelSubHeading();

  GridBagLayout gridBagLayoutDets = new GridBagLayout();
  JPanel panelDets = new JPanel(gridBagLayoutDets);
  /**
   * The model owns the row list, and the table and scroll pane wrap it. All three are built as
   * fields so they exist before jbInit lays them out.
   */
  PayHistTM payHistTM = new PayHistTM();
  PayHistTbl payHistTbl = new PayHistTbl(payHistTM);
  PosScrollPane spPayHist = new PosScrollPane(payHistTbl);
  LabelSubHeading lTotalPaid = new LabelSubHeading();
  DecimalField dfTotalPaid = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
  /**
   * Kept apart from the field and shown only when initDialog runs, so the sale details must be set
   * before the dialog is opened.
   */
  double totalPaid;

  GridBagLayout gridBagLayoutFooter = new GridBagLayout();
  JPanel panelFooter = new JPanel(gridBagLayoutFooter);
  DialogButton bOk = new DialogButton("", this);
  DialogButton bCancel = new DialogButton("", this);

  /**
   * A failure while building the layout is logged and swallowed, so the dialog may still be
   * returned partly built.
   */
  public PaymentHistoryDlg(FrSales parentFrame, String title) {
    super(parentFrame, title);
    try {
      jbInit();
      pack();
    } catch(Exception e) {
      PosUtils.logError(e);
    }
  }

	/**
	 * Subpanels are filled before being added, at grid rows 0, 2 and 3 of panelAll; row 1 is left
	 * empty.
	 */
	private void jbInit() throws Exception{
		panelAll.setLayout(gridBagLayoutAll);

        initPanelDetails();
        initPanelFooter();

        panelAll.add(lDocketNumber,
        				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        									GridBagConstraints.NORTHWEST,
        									GridBagConstraints.BOTH,
        									new Insets(20, 20, 10, 20), 0, 0));		

        panelAll.add(panelDets,
        				new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
        									GridBagConstraints.NORTH,
        									GridBagConstraints.BOTH,
        									new Insets(10, 20, 10, 20), 0, 0));

        panelAll.add(panelFooter,
        				new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
        										GridBagConstraints.NORTH,
        										GridBagConstraints.BOTH,
        										new Insets(0, 0, 0, 0), 0, 0));
        
        getContentPane().add(panelAll);
        this.setFocusCycleRoot(true);

		Vector<Component> v = new Vector<Component>();		
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
	}
  
  private void initPanelDetails() {
	payHistTbl.revalidate();
	// The scroll pane is fixed at 500 by 100. The ipady of 100 given when it is added makes it
	// taller still.
	spPayHist.setPreferredSize(new Dimension(500,100));
	spPayHist.setMinimumSize(new Dimension(500,100));
	lTotalPaid.setText(SP.getRS("total_paid"));
	setAmtFieldProp(dfTotalPaid);
	// Disabled because the total is shown only for reading.
	dfTotalPaid.setEnabled(false);
    panelDets.setBorder(BorderFactory.createEtchedBorder());
    // An empty label fills row 0 as a spacer above the table.
    panelDets.add(new JLabel(),
                   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(20, 20, 10, 10), 0, 0));
                                           
    // The table spans all three columns. The total label and its field sit right-aligned beneath
    // it in columns 1 and 2.
    panelDets.add(spPayHist,
                           new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(10, 20, 10, 20), 0, 100));
    panelDets.add(lTotalPaid,
                           new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.EAST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(10, 20, 10, 10), 0, 0));
    panelDets.add(dfTotalPaid,
                         new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(10, 10, 10, 20), 0, 0));
    // Blank until populateFields writes the total.
    dfTotalPaid.setText("");
  }

  private void initPanelFooter() {
	// Both buttons are registered with PayDialog, but only bOk is added to the footer, so bCancel
	// is never shown.
	setOkButton(bOk);
	setCancelButton(bCancel);
    
    panelFooter.add(bOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(10, 10, 20, 10), 0, 0));

    panelFooter.setLayout(gridBagLayoutFooter);
  }

  /**
   * The field is filled before the parent initialises, so it shows the total set by the last
   * setSaleDets or setLastSaleDets call.
   */
  public boolean initDialog() {
	populateFields();
    return(super.initDialog());
  }

  private void populateFields() {
    dfTotalPaid.setText(totalPaid);
  }
  
  public void okDialog() {
	  super.okDialog();
  }

  public boolean myKeyPressed(KeyEvent k) {
	return(false);
  }

  public boolean getResult() {
    return(result);
  }

  /**
   * Clears the dialog: an empty heading, a fresh empty row list and a zero total. The table is
   * then refreshed.
   */
  public void setSaleDets() {
    lDocketNumber.setText("");	  
	payHistTM.setRetTranPs(new Vector<RetTranP>());
	totalPaid=0;	
	payHistTM.fireTableDataChanged();
	payHistTbl.revalidate();
  }
  
  public void setSaleDets(String pDocketNumber, List<?> pOldTendersXML) {
	// A null tender list changes nothing, so the previous docket, rows and total remain.
	if (pOldTendersXML != null) {
	  lDocketNumber.setText(pDocketNumber);  
	  // PayUtils fills the model's current list in place and returns the total paid. That return
	  // value replaces totalPaid.
	  totalPaid = PayUtils.tendersXMLToVRetTranPs(pOldTendersXML, payHistTM.getRetTranPs());  
	  payHistTM.fireTableDataChanged();
	  payHistTbl.revalidate();
	}
  }  

  /**
   * Puts the given vector in as the model's rows. The total is then recomputed from those rows
   * rather than passed in.
   */
  public void setLastSaleDets(String pDocketNumber, Vector<RetTranP> retTranPs) {	
    lDocketNumber.setText(pDocketNumber);  
	payHistTM.setRetTranPs(retTranPs);
    totalPaid = payHistTM.getTotal();	
    // The model is notified before revalidating, so the table redraws the new rows and the scroll
    // pane lays them out again.
    payHistTM.fireTableDataChanged();
    payHistTbl.revalidate();
  }

}
