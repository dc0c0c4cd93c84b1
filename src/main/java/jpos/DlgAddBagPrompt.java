/*
 * A modal prompt, shown from the sales frame, that asks the user to scan a bag before payment. Its
 * barcode search is limited by an SQL filter to the style ids passed in. A scanned SKU is checked
 * against those styles in validateSku; on a match its barcode is added to the sale's style table
 * and the dialog closes. Skip and F9 close through okDialog, while Cancel and a matched scan close
 * through cancelDialog. The caller reads the outcome from getContinueAfterDialog once the dialog
 * is disposed.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;

import jpos.searchfields.ProductClrSizeSearch;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class DlgAddBagPrompt extends PosDialog implements AutoCloseable {
	/**
	 * True only after okDialog. It starts false, and cancelDialog resets it to false, including
	 * after a successful bag scan.
	 */
	private boolean continuePayment = false;
	private Vector<Long> bagStyleList;

    private LabelSubHeading bagTitle;
    private ProductClrSizeSearch searchBag;

    private DialogButton bPayment;
    private DialogButton bCancel;

    /**
     * Constructor of Bag prompt
     * @param frame FrSales as frParent
     * @param bagStyleList a vector of style id for allowed style numbers for bags
     */
    public DlgAddBagPrompt(FrSales frame, Vector<Long> bagStyleList) {
        super(frame, SP.getRS("Scan_Bag_Header"), true, true);
        // frParent is kept so validateSku can reach the sales panel through it later.
        this.frParent = frame;
        this.bagStyleList = bagStyleList;

        try {
            init();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void init() throws Exception {
        this.setLayout(new GridBagLayout());
        this.setResizable(false);
        // The window's close button does nothing, so the dialog closes only through the buttons,
        // the keys or a matching scan.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setAcceptOnEnter(false);

        bagTitle = new LabelSubHeading(SP.getRS("Scan_Bag"));

        bPayment = new DialogButton("");
        bPayment.setText(SP.getRS("Skip"));
        bPayment.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        //Hotkeys
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter typed in the barcode field is left to the search field. Anywhere else it
                // presses Cancel when that button has focus and otherwise acts as Skip.
                if(e.getKeyCode() == KeyEvent.VK_F9) {
                    okDialog();
                } else if(e.getKeyCode() == KeyEvent.VK_ENTER && !searchBag.getBarcodeSearchField().isFocusOwner()) {
                    if(bCancel.isFocusOwner()) {
                        cancelDialog();
                    } else {
                        okDialog();
                    }
                }
            }
        });

        bCancel = new DialogButton("");
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });

        // Returning true after a match marks the scan as handled. A SKU outside the bag styles
        // returns false and leaves the dialog open for another scan.
        searchBag = new ProductClrSizeSearch(this, TouchTextField.FontSize.LARGE) {
            @Override
            public boolean processSku(long skuidx, String barcode) {
				//Check if it's a bag SKU
				if(validateSku(skuidx, barcode)) {
					cancelDialog();
					return true;
				}
				return false;
            }
        };
        searchBag.getBarcodeSearchField().setShowSearchForOneResult(true);
	    
		// Joins the style ids into a comma list and drops the trailing comma, e.g. ids 12 and 34
		// give "12,34" and the clause "AND S.STYLEIDX in (12,34)".
		String validStyles="";
	    for(long idx:bagStyleList){
			validStyles+=Long.toString(idx)+",";
		}
		validStyles=validStyles.substring(0,validStyles.length()-1);
		searchBag.getBarcodeSearchField().setWhere("AND S.STYLEIDX in ("+validStyles+")");

        JPanel panelMain = new JPanel(new GridBagLayout());
        JPanel panelHeader = new JPanel(new GridBagLayout());
        JPanel panelBody = new JPanel(new GridBagLayout());
        JPanel panelFooter = new JPanel(new GridBagLayout());

        this.getContentPane().add(panelMain, new GridBagConstraints(0, 0, 1,
                1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        panelMain.add(panelHeader, new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelBody, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMain.add(panelFooter, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        panelHeader.add(bagTitle, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(20, 15, 1, 15), 0, 0));

        panelBody.add(searchBag.getSearchPanel(), new GridBagConstraints(0, 0, 2, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 15, 5, 15), 0, 0));

        panelFooter.add(bPayment, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(15, 15, 20, 5), 0, 0));
        panelFooter.add(bCancel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(15, 1, 20, 15), 0, 0));

        // With this focus cycle, Tab moves from the barcode field to Skip and then to Cancel.
        this.setFocusCycleRoot(true);
        Vector<Component> tabVector = new Vector<>();
        tabVector.add(searchBag.getBarcodeSearchField());
        tabVector.add(bPayment);
        tabVector.add(bCancel);

        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(tabVector);
        this.setFocusTraversalPolicy(ftp);


        // Puts focus on the barcode field so a scan goes straight into it once the dialog shows.
        searchBag.getBarcodeSearchField().requestFocusInWindow();

        pack();
        PosUtils.centreWindow(this);
    }

    @Override
    public void okDialog() {
    	continuePayment = true;
        dispose();
    }

	/**
	 * Looks up the style of the scanned SKU and accepts it only when that style is in bagStyleList
	 * and the parent is a sales frame. A SKU of 0 returns false without a query, and an SQL error
	 * is logged and also gives false.
	 */
	private boolean validateSku(long sku, String barcode){
		boolean barcodeSCanned = false;

		if(sku != 0) {
			String sqlQuery = "SELECT C.STYLEIDX FROM CLR C JOIN SKU K ON C.CLRIDX = K.CLRIDX WHERE K.SKUIDX = " + sku;
			try(SqlQuery query = new SqlQuery(SP.sParams.conn, sqlQuery)) {
				if(query.next() ){
					// Boxed to Long so that contains compares it by value with the list's entries.
					Long styleidx = query.getLong(1);
					if(bagStyleList.contains(styleidx) &&  (frParent instanceof FrSales)) {
						FrSales salesFr = (FrSales)frParent;
						PaSales salesPa = (PaSales)salesFr.paBody;
						// Adding the barcode to the sale's style table is what actually puts the
						// bag on the sale.
						salesPa.tblStyles.addEAN(barcode);
						barcodeSCanned = true;
					}
				}
			} catch (SQLException e) {
				PosUtils.logError(e);
			}
		}
		return barcodeSCanned;
	}

    @Override
    public void close() throws Exception {

    }

	@Override
    public void cancelDialog() {
    	continuePayment = false;
        dispose();
    }


    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    /**
     * Read after the modal dialog returns: true when it was closed with Skip or F9, false after
     * Cancel or a matched bag scan.
     */
    public boolean getContinueAfterDialog() {
    	return continuePayment;
    }

}
