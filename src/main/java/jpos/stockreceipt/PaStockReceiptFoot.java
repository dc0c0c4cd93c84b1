/*
 * Builds the footer button bar shared by the stock receipt, transfer out and stock take frames,
 * and sends each button press back to the owning frame. The constructor keeps the parent frame,
 * then jbInit sets labels, attaches listeners and lays out a button set chosen by the parent's
 * concrete type in a two-row grid, with the status bar on a third row. Each handler first calls
 * frParent.isLoggedIn(true) and does nothing more when it returns false. Handlers for actions that
 * exist on only one frame type cast frParent to that type. Some handlers also check a numeric
 * right through hasSecurity and show an insufficient-security message when it is refused.
 */
package jpos.stockreceipt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.DlgImportAPNs;
import jpos.DlgMessage;
import jpos.FrStkTake;
import jpos.FrTransferOut;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.StatusBar;
import jpos.StoreParams;
import jpos.ui.FormButton;

public class PaStockReceiptFoot extends JPanel
{
	//~Instance fields/////////////////////////////////////////////////////
	FormButton bComplete = new FormButton(StatusBar.status_Complete);
	/**
	 * Relabelled in jbInit, and relabelled again with void wording when the parent is a stock take
	 * frame.
	 */
	FormButton bVoid = new FormButton(StoreParams.res.getString("Clear_the_current"));
    FormButton bRevalidateBarcodes = new FormButton(StoreParams.res.getString("Revalidate_invalid_barcodes"));
    FormButton bDelete = new FormButton(StoreParams.res.getString("Delete_the_selected"));
	GridBagLayout gridBagLayout = new GridBagLayout();
    FormButton bSave = new FormButton(StoreParams.res.getString("Save_all_currently"));
	/**
	 * Starts with an empty label because its text depends on the parent type and is chosen in
	 * jbInit.
	 */
	FormButton bDirect = new FormButton("");
	FormButton bTrReq = new FormButton(StoreParams.res.getString("Search_Transfer_Req"));
	/**
	 * Both this and bRecAll start with the same resource text; jbInit gives them different F8
	 * labels, one per layout.
	 */
	FormButton bTrReqRecAll = new FormButton(StoreParams.res.getString("Set_Rec"));
	FormButton bRecAll = new FormButton(StoreParams.res.getString("Set_Rec"));
	FormButton bSearch = new FormButton(StoreParams.res.getString("Search_for_transfers"));
	FormButton bSearchPO = new FormButton(StoreParams.res.getString("Search_for_purchase_orders"));
	FormButton bPrintCheckList = new FormButton(StoreParams.res.getString("Print_Check"));
	FormButton bCancelTransfer = new FormButton(StoreParams.res.getString("Cancel_Transfer"));
	FormButton bImport = new FormButton(StoreParams.res.getString("Import_from_file"));
	FormButton bTransferOrders = new FormButton(StoreParams.res.getString("Planned_Transfers"));
	/**
	 * Placed on grid row 2 below the two button rows; it is the only component that fills
	 * horizontally.
	 */
	StatusBar statusBar = new StatusBar();
    /**
     * Every handler delegates to this frame, and its concrete type decides both the layout and
     * which casts in the handlers are valid.
     */
    PosFrame frParent;
    StoreParams sParams;


    //~Constructors////////////////////////////////////////////////////////
    public PaStockReceiptFoot(PosFrame pFrame)
    {
        frParent = pFrame;
        // Reading sParams dereferences pFrame outside the try, so a null parent makes the
        // constructor throw before any layout is built.
        sParams = frParent.sParams;
        try
        {
            // Any exception from jbInit is logged and swallowed, so the constructor returns
            // normally with whatever components were added before the failure.
            jbInit();
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }


    //~Methods/////////////////////////////////////////////////////////////
    private void jbInit() throws Exception
    {
        // The layout must be set before the add calls below, because they pass GridBagConstraints
        // that only GridBagLayout understands.
        this.setLayout(gridBagLayout);
        bComplete.setText(StoreParams.res.getString("F9_Complete"));
        bComplete.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bComplete_actionPerformed(e);
            }
        });
        bVoid.setText(StoreParams.res.getString("F3_Reset"));
        bVoid.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bVoid_actionPerformed(e);
            }
        });
        bDelete.setText(StoreParams.res.getString("F2_Delete"));
        bDelete.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bDelete_actionPerformed(e);
            }
        });
        bRevalidateBarcodes.setText(StoreParams.res.getString("ALT_V_RevalidateBarcodes"));
        bRevalidateBarcodes.addActionListener(new java.awt.event.ActionListener()
        {
    		public void actionPerformed(ActionEvent e) {
    			bRevalidateBarcodes_actionPerformed(e);
    		}
        });

        bSave.setText(StoreParams.res.getString("F8_Save"));
        bSave.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bSave_actionPerformed(e);
            }
        });
        // A transfer out parent gets the direct-return label; every other parent type gets the
        // direct-transfer label.
        if (frParent instanceof FrTransferOut)
        	bDirect.setText(StoreParams.res.getString("F5_Direct_Ret"));
        else 
        	bDirect.setText(StoreParams.res.getString("F5_Direct_Trans"));
        bDirect.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                bDirect_actionPerformed(e);
            }
        });
        bTrReq.setText(StoreParams.res.getString("F6_Transfer_Req"));
        bTrReq.addActionListener(new java.awt.event.ActionListener()
        {
    		public void actionPerformed(ActionEvent e) {
    			bTrReq_actionPerformed(e);
    		}
        });
        bTrReqRecAll.setText(StoreParams.res.getString("F8_Send_All"));
        bTrReqRecAll.addActionListener(new java.awt.event.ActionListener()
        {
    		public void actionPerformed(ActionEvent e) {
    			bTrReqRecAll_actionPerformed(e);
    		}
        });
        bRecAll.setText(StoreParams.res.getString("F8_Receipt_All"));
        bRecAll.addActionListener(new java.awt.event.ActionListener()
        {
    		public void actionPerformed(ActionEvent e) {
    			bRecAll_actionPerformed(e);
    		}
        });
        bSearch.setText(StoreParams.res.getString("F6_Trans"));
        bSearch.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bSearch_actionPerformed(e);
            }
        });
        bSearchPO.setText(StoreParams.res.getString("F4_PO"));
        bSearchPO.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bSearchPO_actionPerformed(e);
            }
        });
        // No text is set here; each of the receipt and transfer out branches below sets its own
        // label and message.
        bPrintCheckList.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bPrintCheckList_actionPerformed(e);
            }
        });
        bCancelTransfer.setText(StoreParams.res.getString("F4_Cancel_Transfer"));
        bCancelTransfer.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bCancelTransfer_actionPerformed(e);
            }
        });
        bImport.setText(StoreParams.res.getString("Alt_I_Import"));
        // Starts disabled, and no code in this panel enables it again.
        bImport.setEnabled(false);
        bImport.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bImport_actionPerformed(e);
            }
        });
        bTransferOrders.setText(StoreParams.res.getString("Planned_Transfers"));
        bTransferOrders.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	bTransferOrder_actionPerformed(e);
            }
        });
        
        // Exactly one branch runs, keyed on the parent type; a parent of none of the three types
        // gets its listeners attached but no components added to the panel.
        if (frParent instanceof FrStockReceipt)
        {
        	// Spans seven columns here but six in the other two layouts. The buttons sit in
        	// columns 2 to 5, and the 1.0 weights on the EAST-anchored column-2 button and the
        	// WEST-anchored column-5 button give those outer columns the spare width, so the
        	// anchors pull the button group toward the middle.
        	add(statusBar, new GridBagConstraints(0, 2, 7, 1, 1.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        	//Top row.
        	add(bDirect, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bPrintCheckList, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bImport, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            // Planned transfers button only when the transfer orders feature is enabled
            if (Security.isFeatureOn(SP.sParams.conn, 2786L)) {
                	// When the check fails, column 5 of the top row stays empty and the top row
                	// ends at bImport in column 4.
                	add(bTransferOrders, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            }
          //Second row.
            add(bDelete, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bVoid, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bRecAll, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bComplete, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                
            // The status messages set here and below are specific to the receipt layout; the
            // transfer out branch sets its own.
            bDirect.setMessage(StoreParams.res.getString("Enter_a_direct_stockR"));
            bPrintCheckList.setText(StoreParams.res.getString("F7_Print_Check"));
            bPrintCheckList.setMessage(StoreParams.res.getString("Print_Check"));
            // Delete is disabled while the receipt frame's forceScan flag is true. The cast is
            // valid only because this branch runs for FrStockReceipt parents.
            bDelete.setEnabled(!((FrStockReceipt)frParent).forceScan);
        }
        else if (frParent instanceof FrTransferOut)
        {
            // Six columns are spanned because this layout uses only columns 2 to 5 in both rows.
            add(statusBar, new GridBagConstraints(0, 2, 6, 1, 1.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        	//Top row.
        	add(bDirect, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bTrReq, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bTrReqRecAll, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bPrintCheckList, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            //Second row.
            add(bDelete, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bVoid, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bCancelTransfer, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                add(bComplete, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            bDirect.setMessage(StoreParams.res.getString("Enter_a_direct_stock"));
            bPrintCheckList.setText(StoreParams.res.getString("F7_Print_Picklist"));
            bPrintCheckList.setMessage(StoreParams.res.getString("Print_Picklist"));
        }
        else if (frParent instanceof FrStkTake) {
        	add(statusBar, new GridBagConstraints(0, 2, 6, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
            // Only the stock take layout places a button in column 0. Its 1.0 weight with EAST
            // anchoring pushes it toward the delete button in column 2, and column 1 stays empty.
            add(bRevalidateBarcodes, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            add(bDelete, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            add(bVoid, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            add(bSave, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            add(bComplete, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                
            // The label and message are replaced again, so the stock take frame shows void wording
            // instead of the reset label set earlier.
            bVoid.setText(StoreParams.res.getString("F3_Void"));
            bVoid.setMessage(StoreParams.res.getString("Void_the_current"));
            // Save starts disabled in the stock take layout; nothing in this panel enables it.
            bSave.setEnabled(false);
        }
    }
    /*************************************************************************
     ** FUNCTION:  bComplete_actionPerformed
     **************************************************************************/
    void bComplete_actionPerformed(ActionEvent e)
    {
    	// Every handler uses this guard: when isLoggedIn(true) returns false, the handler stops
    	// and the parent frame is not called.
    	if (frParent.isLoggedIn(true)) {
        	frParent.completeTrans();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bDelete_actionPerformed
     **************************************************************************/
    void bDelete_actionPerformed(ActionEvent e)
    {
    	// delLines acts on the parent frame's current selection; this panel holds no line state of
    	// its own.
    	if (frParent.isLoggedIn(true))
            frParent.delLines();
    }
    /*************************************************************************
     ** FUNCTION:  bRevalidateBarcodes_actionPerformed
     **************************************************************************/
    void bRevalidateBarcodes_actionPerformed(ActionEvent e)
    {
    	// The cast to FrStkTake holds because this button is added to the panel only in the stock
    	// take layout.
    	if (frParent.isLoggedIn(true))
    	    ((FrStkTake)frParent).revalidateBarcodesSaveAndRefresh();
    }
    /*************************************************************************
     ** FUNCTION:  bVoid_actionPerformed
     **************************************************************************/
    void bVoid_actionPerformed(ActionEvent e)
    {
    	// voidTrans is called with true on every parent type; the stock take layout changes only
    	// the label, not this call.
    	if (frParent.isLoggedIn(true)) 
    		frParent.voidTrans(true);
    }
    /*************************************************************************
     ** FUNCTION:  bSave_actionPerformed
     **************************************************************************/
    void bSave_actionPerformed(ActionEvent e)
    {
    	if (frParent.isLoggedIn(true)) {
        	((FrStkTake) frParent).save();
        	// Focus goes back to the stock take frame after saving, so keyboard input continues
        	// there and not on the button.
        	frParent.setFocus();
    	}
    }

    /*************************************************************************
     ** FUNCTION:  bDirect_actionPerformed
     **************************************************************************/
    void bDirect_actionPerformed(ActionEvent e)
    {
    	if (frParent.isLoggedIn(true)) {
    		
    	    // The right checked and the transaction type set both depend on the parent type. A
    	    // receipt parent checks 11140L and sets 248, a transfer out parent checks 11139L and
    	    // sets 252, and any other parent does nothing after login.
    	    if (frParent instanceof FrStockReceipt)
    	    {
		// When hasSecurity refuses, the transaction type is left unchanged and only the
		// insufficient-security message is shown.
		if ( frParent.hasSecurity( 11140L, 0) )
                		frParent.setTransType(248);
    			else
    				DlgMessage.showMessage(frParent,
    					  StoreParams.res.getString("no_security"),
    					  StoreParams.res.getString("Insufficient_security"),
    					  -1, 0);		
    		}
    	    else if (frParent instanceof FrTransferOut)
		    {
    	    	// Same pattern as the receipt branch but with the transfer-out values. A refused
    	    	// right leaves transType as it was.
    	    	if ( frParent.hasSecurity( 11139L, 0) )
	        		frParent.setTransType(252);
    			else
    				DlgMessage.showMessage(frParent,
    					  StoreParams.res.getString("no_security"),
    					  StoreParams.res.getString("Insufficient_security"),
    					  -1, 0);      	    		
		    }
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bTrReq_actionPerformed
     **************************************************************************/
    void bTrReq_actionPerformed(ActionEvent e)
    {
    	// The cast is valid because bTrReq is added only in the transfer out layout.
    	if (frParent.isLoggedIn(true)) {
        	((FrTransferOut) frParent).transferReqSearch();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bTrReqRecAll_actionPerformed
     **************************************************************************/
    void bTrReqRecAll_actionPerformed(ActionEvent e)
    {
    	// This calls receiptAll on FrTransferOut, while bRecAll calls the method of the same name
    	// on FrStockReceipt; the two buttons live in different layouts.
    	if (frParent.isLoggedIn(true)) {
        	((FrTransferOut) frParent).receiptAll();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bCancelTransfer_actionPerformed
     **************************************************************************/
    void bCancelTransfer_actionPerformed(ActionEvent e)
    {
    	// The cast holds because bCancelTransfer is placed only in the transfer out layout.
    	if (frParent.isLoggedIn(true)) {
        	((FrTransferOut) frParent).cancelTransfer();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bRecAll_actionPerformed
     **************************************************************************/
    void bRecAll_actionPerformed(ActionEvent e)
    {
    	// bRecAll appears only in the stock receipt layout, which is what makes this cast valid.
    	if (frParent.isLoggedIn(true)) {
        	((FrStockReceipt) frParent).receiptAll();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bSearch_actionPerformed
     **************************************************************************/
    void bSearch_actionPerformed(ActionEvent e)
    {
    	// The cast requires a stock receipt parent; bSearch is wired to this handler in jbInit but
    	// is not placed in any of the three layouts.
    	if (frParent.isLoggedIn(true)) {
        	((FrStockReceipt) frParent).transferSearch();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bSearchPO_actionPerformed
     **************************************************************************/
    void bSearchPO_actionPerformed(ActionEvent e)
    {
    	// As with bSearch, the cast requires a stock receipt parent.
    	if (frParent.isLoggedIn(true)) {
        	((FrStockReceipt) frParent).purchOrderSearch();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bPrintCheckList_actionPerformed
     **************************************************************************/
    void bPrintCheckList_actionPerformed(ActionEvent e)
    {
    	if (frParent.isLoggedIn(true)) {
        	// A stock take parent matches neither test, so after a successful login nothing is
        	// printed.
        	if (frParent instanceof FrStockReceipt)
        		((FrStockReceipt) frParent).printCheckList();
        	else if (frParent instanceof FrTransferOut)
        		((FrTransferOut) frParent).printPickList();
    	}
    }
    /*************************************************************************
     ** FUNCTION:  bImport_actionPerformed
     **************************************************************************/
    void bImport_actionPerformed(ActionEvent e)
    {
        // Short-circuit order matters here. The transaction-type tests run before isLoggedIn, so
        // no login prompt appears unless one case holds, and the cast for pordidx runs only when
        // transType is 251. Example: transType 250 with transnum null makes all three cases false,
        // so the noTrans message shows and isLoggedIn is never called.
        if (((frParent.transType == 250 && frParent.transnum != null) ||
             (frParent.transType == 251 && 
              ((FrStockReceipt)frParent).pordidx > 0L) ||
              (frParent.transType == 248)) &&
            frParent.isLoggedIn(true))
        {
            StringBuffer sbFilePath = new StringBuffer();
            // The dialog fills this vector, and ImportBarcodes then receives whatever it holds,
            // which is an empty vector if the dialog added nothing.
            Vector<String> vBarcodes = new Vector<String>();
            DlgImportAPNs.showDialog(frParent, 
                        StoreParams.res.getString("Import_from_file"),
                        vBarcodes, sbFilePath);
            ((FrStockReceipt)frParent).ImportBarcodes(vBarcodes);
        } 
        else  {
            // The same noTrans text is used as both the title and the body of the dialog.
            DlgMessage.showMessage(frParent,
                                   StoreParams.noTrans,
                                   StoreParams.noTrans,
                                   -1, 0);
        }
    }
    /*************************************************************************
     ** FUNCTION:  bTransferOrder_actionPerformed
     **************************************************************************/
    void bTransferOrder_actionPerformed(ActionEvent e) {
    	// The login check comes before the type test, so a non-receipt parent can still show a
    	// login prompt but then does nothing.
    	if (frParent.isLoggedIn(true) && frParent instanceof FrStockReceipt)
    	{
    		// The same 2786L value gates the button's placement in jbInit. The button appears only
    		// when that feature check passes, and pressing it also requires hasSecurity to allow
    		// this value.
    		if (frParent.hasSecurity(2786L, 0))
    			((FrStockReceipt) frParent).transferOrderSearch();
    		else
    			DlgMessage.showMessage(frParent,
					  StoreParams.res.getString("no_security"),
					  StoreParams.res.getString("Insufficient_security"),
					  -1, 0);      	    		

    	}
    }
}
